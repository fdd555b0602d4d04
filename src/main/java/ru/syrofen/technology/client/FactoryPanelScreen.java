/*
 * Client screen that lists the menu's nodes in pages of seven row buttons, filtered by a
 * case-insensitive search over translated names and, optionally, by an error filter on each node's
 * status value. On each tick the filtered list is rebuilt and the row labels are rewritten.
 * Clicking a row stores the node index and sends id 100 plus that index. Refresh sends 0, and
 * toggle sends 1 only once a row has been picked.
 */
package ru.syrofen.technology.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;
import ru.syrofen.technology.FactoryPanelMenu;

public final class FactoryPanelScreen extends FactoryContainerScreen<FactoryPanelMenu> {
    private EditBox search;
    private int page;
    /**
     * -1 means no node is chosen, so toggle sends nothing and no coordinates are drawn.
     */
    private int selected = -1;
    private boolean errors;
    /**
     * With page p, row i shows filtered entry p*7+i.
     */
    private final Button[] rows = new Button[7];

    public FactoryPanelScreen(FactoryPanelMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 420;
        imageHeight = 232 + 52;
    }

    private Component t(String key, Object... args) {
        return Component.translatable("gui.lectoriatechnology.manage_" + key, args);
    }

    /**
     * Nothing is sent while gameMode is null.
     */
    private void send(int id) {
        if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /**
     * Returns node indices in menu order. A node is kept only if its translated name contains the
     * query; with errors on, attention() must also flag its slot-2 value. An empty query matches
     * every name.
     */
    private List<Integer> list() {
        var result = new ArrayList<Integer>();
        var query = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT);
        for (int i = 0; i < menu.nodes.size(); i++) {
            if (errors && !attention(menu.value(i, 2))) continue;
            if (Component.translatable(menu.nodes.get(i).name()).getString().toLowerCase(Locale.ROOT).contains(query)) result.add(i);
        }
        return result;
    }

    @Override protected void init() {
        super.init();
        search = addRenderableWidget(new EditBox(font, leftPos + 12, topPos + 32, 236, 20, t("search")));
        search.setMaxLength(64);
        // Any edit returns to page 0, so the view never starts past a shorter filtered list.
        search.setResponder(value -> page = 0);
        addRenderableWidget(FactoryButton.builder(t("errors"), button -> { errors = !errors; page = 0; })
            .bounds(leftPos + 254, topPos + 32, 78, 20).build());
        addRenderableWidget(FactoryButton.builder(t("refresh"), button -> send(0)).bounds(leftPos + 338, topPos + 32, 70, 20).build());
        for (int i = 0; i < rows.length; i++) {
            int row = i;
            rows[i] = addRenderableWidget(FactoryButton.builder(Component.empty(), button -> {
                var values = list();
                // Example: on page 1, row 3 maps to filtered entry 10. If the list is shorter, the
                // click does nothing.
                if (page * 7 + row < values.size()) {
                    selected = values.get(page * 7 + row);
                    // Node 5 sends id 105.
                    send(100 + selected);
                }
            }).bounds(leftPos + 12, topPos + 62 + i * 24, 396, 21).build());
        }
        addRenderableWidget(FactoryButton.builder(Component.literal("<"), button -> page = Math.max(0, page - 1)).bounds(leftPos + 12, topPos + 237, 32, 20).build());
        // Advances only if the next page starts inside the list. With 14 entries, page 1 is the
        // last because 2*7 is not below 14.
        addRenderableWidget(FactoryButton.builder(Component.literal(">"), button -> { if ((page + 1) * 7 < list().size()) page++; }).bounds(leftPos + 48, topPos + 237, 32, 20).build());
        addRenderableWidget(FactoryButton.builder(t("toggle"), button -> { if (selected >= 0) send(1); }).bounds(leftPos + 286, topPos + 237, 122, 20).build());
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // While the search box is focused, every key except Escape goes to the focused widget and
        // is consumed, so the base screen never reacts to typed letters.
        if (key != GLFW.GLFW_KEY_ESCAPE && search != null && search.isFocused()) {
            if (getFocused() != null) getFocused().keyPressed(key, scan, modifiers);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override public void containerTick() {
        super.containerTick();
        var values = list();
        // The list can shrink between ticks as values change, so this falls back to page 0 to keep
        // rows valid.
        if (page * 7 >= values.size()) page = 0;
        for (int i = 0; i < rows.length; i++) {
            int at = page * 7 + i;
            rows[i].visible = at < values.size();
            if (at < values.size()) {
                int node = values.get(at);
                String name = Component.translatable(menu.nodes.get(node).name()).getString();
                int energy = menu.value(node, 0);
                // Negative energy means unloaded, and a slot-3 value of 0 means paused. Only
                // otherwise is the status code translated.
                String state = energy < 0 ? t("unloaded").getString() : menu.value(node, 3) == 0 ? t("paused").getString() : status(menu.value(node, 2)).getString();
                // Energy is halved with integer division, so 7 shows as 3 EU. The label is clipped
                // to 386 pixels to fit the 396-wide button.
                rows[i].setMessage(Component.literal(font.plainSubstrByWidth((selected == node ? "> " : "") + name + " · " + (energy < 0 ? "—" : energy / 2 + " EU") + " · " + state, 386)));
            }
        }
    }

    public static boolean attention(int status) {
        // Example: 101 and 404 need attention, while 25, 408 and 502 do not.
        return status != 0 && status != 100 && status != 200 && status != 300 && status != 25 && status != 400 && status != 401 && status != 402 && status != 408 && (status < 500 || status > 503);
    }

    public static Component status(int status) {
        // The range the code falls in selects the key family, and the offset within that range
        // becomes the suffix. For example, 304 gives teleport_status.4, 520 has its own key, and
        // negative codes give the unknown key.
        return Component.translatable(switch (status) {
            case 520 -> "gui.lectoriatechnology.manage_no_platform";
            default -> status >= 500 ? "gui.lectoriatechnology.lift_status." + (status - 500)
                : status >= 400 ? "gui.lectoriatechnology.dock_status." + (status - 400)
                : status >= 300 ? "gui.lectoriatechnology.teleport_status." + (status - 300)
                : status >= 200 ? "gui.lectoriatechnology.anchor_status." + (status - 200)
                : status >= 100 ? "gui.lectoriatechnology.production_status." + (status - 100)
                : status >= 0 ? "gui.lectoriatechnology.status." + status : "gui.lectoriatechnology.manage_unknown";
        });
    }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        FactoryGui.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 12, 9, FactoryGui.WHITE, false);
        graphics.drawString(font, t("panel_range", menu.nodes.size()), 12, 266, FactoryGui.MUTED, false);
        if (selected >= 0) {
            // selected indexes menu.nodes directly, so it must stay below the list's size.
            BlockPos p = menu.nodes.get(selected).pos();
            graphics.drawString(font, Component.literal(p.getX() + ", " + p.getY() + ", " + p.getZ()), 92, 243, FactoryGui.BLUE, false);
        }
    }
}
