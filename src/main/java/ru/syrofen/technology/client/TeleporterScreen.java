/*
 * Screen for a teleporter container: the left side shows energy, jump cost, progress, status and
 * the selected station, and the right side shows the station list filtered by search text and
 * favorites, five rows per page. Clicks become numeric button ids sent to the server menu: 0
 * power, 1 start, 2 cancel, 90 settings, 100 plus index to select, 1000 plus index to toggle a
 * favorite; renaming goes through ManagementNetwork instead. update runs after init and on every
 * container tick, rebuilding the filtered list and relabelling the widgets. The selection and all
 * row lookups use positions in menu.stations, not station ids.
 */
package ru.syrofen.technology.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;
import ru.syrofen.technology.ManagementNetwork;
import ru.syrofen.technology.TeleporterEntity;
import ru.syrofen.technology.TeleporterMenu;

public final class TeleporterScreen extends FactoryContainerScreen<TeleporterMenu>
{
    /**
     * Builds a key with the teleport_ prefix, so "on" becomes gui.lectoriatechnology.teleport_on.
     */
    private static Component teleport(String key, Object... arguments) { return Component.translatable("gui.lectoriatechnology.teleport_" + key, arguments); }
    private static Component manage(String key) { return Component.translatable("gui.lectoriatechnology.manage_" + key); }

    /**
     * Position in menu.stations, with -1 meaning nothing is selected; it starts from the menu and
     * then changes locally when a row is clicked.
     */
    private int selected = -1;
    /**
     * Zero-based page of the filtered list, five entries per page.
     */
    private int page;
    private boolean onlyFavorites;
    private EditBox search;
    private EditBox name;
    private Button on;
    private Button go;
    private Button favorites;
    private final Button[] rows = new Button[5];
    private final Button[] stars = new Button[5];

    public TeleporterScreen(TeleporterMenu menu, Inventory inventory, Component title)
    {
        super(menu, inventory, title);
        this.selected = menu.selected;
        this.imageWidth = 500;
        this.imageHeight = 276;
    }

    private void send(int id)
    {
        // When gameMode is null the click is dropped and nothing is sent.
        if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /**
     * Returns positions in menu.stations that pass the filters, matching the lowercased query
     * against the name plus the dimension id. An empty query matches every station, because every
     * string contains "". For example, "Base" in minecraft:overworld gives "base
     * minecraft:overworld", which the query "over" matches.
     */
    private List<Integer> list()
    {
        var query = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT);
        var result = new ArrayList<Integer>();
        for (var i = 0; i < menu.stations.size(); i++)
        {
            var station = menu.stations.get(i);
            var haystack = (station.name() + " " + station.dimension().location()).toLowerCase(Locale.ROOT);
            if ((!onlyFavorites || menu.favorites.contains(station.id())) && haystack.contains(query)) result.add(i);
        }
        return result;
    }

    @Override
    protected void init()
    {
        super.init();
        name = addRenderableWidget(new EditBox(font, leftPos + 12, topPos + 61, 172, 20, manage("station_name")));
        name.setMaxLength(64);
        name.setValue(menu.stationName);
        addRenderableWidget(FactoryButton.builder(manage("rename"), b ->
        {
            var value = name.getValue().strip();
            if (!value.isEmpty()) ManagementNetwork.rename(menu.containerId, value);
        }).bounds(leftPos + 188, topPos + 61, 84, 20).build());
        search = addRenderableWidget(new EditBox(font, leftPos + 296, topPos + 32, 192, 20, manage("search")));
        search.setMaxLength(64);
        // Jumps back to the first page on every edit, so a narrower filter cannot leave the page
        // past the end of the list.
        search.setResponder(text -> page = 0);
        for (var i = 0; i < 5; i++)
        {
            final var row = i;
            rows[i] = addRenderableWidget(FactoryButton.builder(Component.empty(), b ->
            {
                var indexes = list();
                // Page 2, row 3 gives n = 13, the fourteenth filtered entry; a row beyond the list
                // does nothing. The selection is stored locally before 100 plus the index is sent.
                var n = page * 5 + row;
                if (n < indexes.size()) send(100 + (selected = indexes.get(n)));
            }).bounds(leftPos + 296, topPos + 61 + i * 23, 164, 20).build());
            stars[i] = addRenderableWidget(FactoryButton.builder(Component.literal("☆"), b ->
            {
                var indexes = list();
                var n = page * 5 + row;
                if (n < indexes.size())
                {
                    var index = indexes.get(n);
                    var id = menu.stations.get(index).id();
                    // Sends the index, not the id, then flips the local favorites set at once so
                    // the star and filter react before the server replies; remove returns false
                    // when the id was absent, and the id is then added.
                    send(1000 + index);
                    if (!menu.favorites.remove(id)) menu.favorites.add(id);
                }
            }).bounds(leftPos + 464, topPos + 61 + i * 23, 24, 20).build());
        }
        favorites = addRenderableWidget(FactoryButton.builder(manage("favorites_all"), b ->
        {
            onlyFavorites = !onlyFavorites;
            page = 0;
        }).bounds(leftPos + 296, topPos + 181, 192, 20).build());
        addRenderableWidget(FactoryButton.builder(Component.literal("<"), b -> page = Math.max(0, page - 1)).bounds(leftPos + 296, topPos + 208, 40, 20).build());
        addRenderableWidget(FactoryButton.builder(Component.literal(">"), b ->
        {
            // Advances only if an entry lies beyond this page; with 10 entries on page 1, (1 + 1)
            // * 5 = 10 is not below 10, so the page stays.
            if ((page + 1) * 5 < list().size()) page++;
        }).bounds(leftPos + 342, topPos + 208, 40, 20).build());
        addRenderableWidget(FactoryButton.builder(manage("settings"), b -> send(90)).bounds(leftPos + 388, topPos + 208, 100, 20).build());
        on = addRenderableWidget(FactoryButton.builder(teleport("on"), b -> send(0)).bounds(leftPos + 12, topPos + 150, 74, 20).build());
        go = addRenderableWidget(FactoryButton.builder(teleport("start"), b -> send(1)).bounds(leftPos + 90, topPos + 150, 94, 20).build());
        addRenderableWidget(FactoryButton.builder(teleport("cancel"), b -> send(2)).bounds(leftPos + 188, topPos + 150, 84, 20).build());
        update();
    }

    private void update()
    {
        on.setMessage(teleport(menu.value(4) == 1 ? "on" : "off"));
        // Start is enabled only with a selection, value(4) equal to 1, and value(2), the quantity
        // drawn as the progress bar, at zero.
        go.active = selected >= 0 && menu.value(4) == 1 && menu.value(2) == 0;
        favorites.setMessage(manage(onlyFavorites ? "favorites_only" : "favorites_all"));
        var indexes = list();
        // Resets the page when the station list or filters shrank below it.
        if (page * 5 >= indexes.size()) page = 0;
        for (var i = 0; i < 5; i++)
        {
            var n = page * 5 + i;
            // Rows past the end of the list are hidden together with their stars.
            rows[i].visible = stars[i].visible = n < indexes.size();
            if (n < indexes.size())
            {
                var index = indexes.get(n);
                var station = menu.stations.get(index);
                // Names are cut to 154 pixels so the marker and text fit the 164-wide button.
                rows[i].setMessage(Component.literal(font.plainSubstrByWidth((selected == index ? "> " : "") + station.name(), 154)));
                stars[i].setMessage(Component.literal(menu.favorites.contains(station.id()) ? "★" : "☆"));
            }
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods)
    {
        // While either edit box has focus, every key except Escape goes only to the focused widget
        // and is consumed, so typed letters never reach the container screen's own key handling;
        // Escape still falls through.
        if (key != GLFW.GLFW_KEY_ESCAPE && ((search != null && search.isFocused()) || (name != null && name.isFocused())))
        {
            if (getFocused() != null) getFocused().keyPressed(key, scan, mods);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void containerTick()
    {
        super.containerTick();
        update();
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int x, int y)
    {
        FactoryGui.panel(g, leftPos, topPos, imageWidth, imageHeight);
        g.fill(leftPos + 282, topPos + 24, leftPos + 284, topPos + 264, FactoryGui.EDGE);
        for (var slot : menu.slots)
        {
            g.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17, topPos + slot.y + 17, FactoryGui.EDGE);
            g.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16, topPos + slot.y + 16, FactoryGui.SLOT);
        }
        g.fill(leftPos + 12, topPos + 28, leftPos + 234, topPos + 33, FactoryGui.SLOT);
        // The fill width is 222 pixels times value(0) over CAPACITY, computed as a long so the
        // product cannot overflow int; half capacity gives 111 pixels.
        g.fill(leftPos + 12, topPos + 28, leftPos + 12 + (int) (menu.value(0) * 222L / TeleporterEntity.CAPACITY), topPos + 33, FactoryGui.ENERGY);
        // value(2) out of 60 maps onto 260 pixels, so 30 draws 130 pixels.
        g.fill(leftPos + 12, topPos + 139, leftPos + 12 + menu.value(2) * 260 / 60, topPos + 143, FactoryGui.PROGRESS);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int x, int y)
    {
        g.drawString(font, font.plainSubstrByWidth(title.getString(), 260), 12, 9, FactoryGui.WHITE, false);
        g.drawString(font, manage("stations"), 296, 9, FactoryGui.WHITE, false);
        // Energy and cost are shown as half their raw menu values, using integer division.
        g.drawString(font, teleport("energy", menu.value(0) / 2), 12, 40, FactoryGui.ENERGY, false);
        if (selected >= 0)
        {
            var station = menu.stations.get(selected);
            g.drawString(font, font.plainSubstrByWidth(station.name(), 260), 12, 88, FactoryGui.BLUE, false);
            // The vanilla namespace is stripped, so minecraft:the_nether shows as the_nether,
            // while other namespaces stay.
            var dim = station.dimension().location().toString().replace("minecraft:", "");
            g.drawString(font, font.plainSubstrByWidth(dim + " · " + station.pos().getX() + "," + station.pos().getY() + "," + station.pos().getZ(), 260), 12, 100, FactoryGui.MUTED, false);
        }
        g.drawString(font, teleport("cost", menu.value(1) / 2), 12, 112, FactoryGui.MUTED, false);
        // The status key comes from value(3), so 2 looks up teleport_status.2.
        g.drawString(font, font.plainSubstrByWidth(teleport("status." + menu.value(3)).getString(), 260), 12, 125, FactoryGui.BLUE, false);
        g.drawString(font, playerInventoryTitle, 61, 181, FactoryGui.MUTED, false);
        g.drawWordWrap(font, manage("station_hint"), 296, 239, 192, FactoryGui.MUTED);
    }

    @Override
    public void renderContent(GuiGraphics g, int x, int y, float partialTick)
    {
        super.renderContent(g, x, y, partialTick);
        // The tooltip is drawn after the content so it appears on top.
        renderTooltip(g, x, y);
    }
}
