/*
 * Runs a two-pane handbook screen: the left pane lists registry items filtered by a category and
 * search text, and the right pane shows the recipes that make or use the selected item; a guide
 * mode swaps both panes for a list of guides and their text. `init` computes the layout, builds
 * the recipe index once and creates the widgets, and each widget edits the shared page, scroll and
 * selection fields. `rebuild` turns those fields into `catalog`. Every `render` refills `hits`
 * with the slots it drew this frame, and `mouseClicked` and the tooltip pass read that list back.
 * Favorites and history live in a static `HandbookMemory`, so they outlast a single screen.
 */
package ru.syrofen.technology.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;
import ru.syrofen.technology.HandbookIndex;
import ru.syrofen.technology.SyrofenTechnology;

public final class HandbookScreen extends Screen {
    /**
     * Each entry is both a translation-key suffix ("cat_" + name) and, in `rebuild`, a filter
     * rule; names other than "all", "mod", "favorites" and "history" must equal a value returned
     * by `HandbookIndex.category`.
     */
    private static final String[] CATEGORIES = {
            "mod", "all", "materials", "machines", "networks", "energy", "tools", "decor", "armor", "favorites", "history"
    };
    /**
     * Each name selects the keys "guide_" + name and "guide_text_" + name, and the production,
     * teleporter and cistern entries also get a layer diagram in `renderGuide`.
     */
    private static final String[] GUIDES = {
            "start", "processing", "power", "pipes", "production", "storage",
            "teleporter", "anchor", "lift", "cistern", "rig", "management", "armor"
    };
    private List<HandbookIndex.Entry> index = List.of();
    private List<Item> catalog = List.of();
    private EditBox search;
    private String query = "";
    private int category;
    private int itemPage;
    private int recipePage;
    private int guide;
    private int guideScroll;
    private int layer;
    private Item selected;
    private boolean uses;
    private boolean manual;
    /**
     * Panel geometry from `init`. For an 800x600 window, w=660, h=370, left=max(106, 231)=231,
     * columns=(231-20)/22=9 and rows=(370-128)/22=11, so one catalog page holds 99 items.
     */
    private int x, y, w, h, left, right, rows, columns;
    private int detailScroll, detailMax;
    /**
     * Previously selected items, most recent first, for the back button; `choose` keeps at most
     * 64.
     */
    private final Deque<Item> back = new ArrayDeque<>();
    /**
     * Slots drawn in the current frame with their screen positions, used for tooltips and click
     * hit-testing.
     */
    private final List<Hit> hits = new ArrayList<>();
    private Button cat, star, mode, layerButton, guideButton;

    /**
     * Top-left corner of an 18x18 slot and the stack drawn in it.
     */
    private record Hit(int x, int y, ItemStack stack) {}

    public HandbookScreen() {
        super(t("title"));
    }

    private static Component t(String key, Object... args) {
        return HandbookIndex.text(key, args);
    }

    private void button(String label, int px, int py, int width, Runnable action) {
        addRenderableWidget(FactoryButton.builder(t(label), b -> action.run()).bounds(px, py, width, 20).build());
    }

    @Override
    protected void init() {
        // `init` runs again on every resize, so the memory and index are created only once, and
        // the other fields carry the selection, page and query across the rebuild.
        if (memory == null) memory = new HandbookMemory();
        if (index.isEmpty()) index = HandbookIndex.build(minecraft.level);
        w = Math.min(660, width - 12);
        h = Math.min(370, height - 12);
        x = (width - w) / 2;
        y = (height - h) / 2;
        left = Math.max(106, w * 35 / 100);
        right = x + left + 12;
        columns = Math.max(3, (left - 20) / 22);
        rows = Math.max(2, (h - 128) / 22);

        search = addRenderableWidget(new EditBox(font, x + 10, y + 29, w - 112, 20, t("search")));
        search.setMaxLength(128);
        search.setValue(query);
        // The value is restored before the responder is attached, so restoring it does not reset
        // the page.
        search.setResponder(s -> { query = s; itemPage = 0; rebuild(); });
        cat = addRenderableWidget(FactoryButton.builder(t("cat_" + CATEGORIES[category]), b -> {
            // Wraps from the last category back to the first, and resets to page 0 because the old
            // page may not exist in the new list.
            category = (category + 1) % CATEGORIES.length;
            itemPage = 0;
            cat.setMessage(t("cat_" + CATEGORIES[category]));
            rebuild();
        }).bounds(x + 10, y + 55, left - 10, 20).build());
        guideButton = addRenderableWidget(FactoryButton.builder(t(manual ? "catalog" : "guides"), b -> {
            manual = !manual;
            guideScroll = 0;
            guideButton.setMessage(t(manual ? "catalog" : "guides"));
        }).bounds(x + w - 96, y + 29, 86, 20).build());
        button("prev", x + 10, y + h - 28, 36, () -> {
            if (manual) {
                // `floorMod` wraps guide 0 back to the last guide, where a plain `-1` would go out
                // of bounds.
                guide = Math.floorMod(guide - 1, GUIDES.length);
                guideScroll = 0;
                layer = 0;
            } else {
                itemPage = Math.max(0, itemPage - 1);
            }
        });
        button("next", x + 50, y + h - 28, 36, () -> {
            if (manual) {
                guide = (guide + 1) % GUIDES.length;
                guideScroll = 0;
                layer = 0;
            } else if ((itemPage + 1) * rows * columns < catalog.size()) {
                itemPage++;
            }
        });
        button("back", x + w - 64, y + 6, 54, () -> {
            // Pops without pushing the current item, so repeated presses walk back through the
            // history instead of bouncing between two items.
            if (!back.isEmpty()) {
                selected = back.pop();
                recipePage = 0;
                detailScroll = 0;
                manual = false;
                memory.visit(id(selected));
                guideButton.setMessage(t("guides"));
            }
        });
        button("refresh", x + w - 128, y + 6, 60, () -> {
            // Re-reads the recipe data from the current level; recipe and scroll positions reset
            // because the entry lists can change length.
            index = HandbookIndex.build(minecraft.level);
            recipePage = 0;
            detailScroll = 0;
            rebuild();
        });
        mode = addRenderableWidget(FactoryButton.builder(t(uses ? "uses" : "get"), b -> {
            uses = !uses;
            recipePage = 0;
            detailScroll = 0;
            mode.setMessage(t(uses ? "uses" : "get"));
        }).bounds(right, y + 55, Math.max(75, w - left - 112), 20).build());
        star = addRenderableWidget(FactoryButton.builder(t("favorite"), b -> {
            if (selected != null) {
                memory.favorite(id(selected));
                // Rebuilt so that the favorites category shows the change at once.
                rebuild();
            }
        }).bounds(x + w - 96, y + 55, 86, 20).build());
        button("prev", right, y + h - 28, 36, () -> {
            if (manual) {
                guideScroll = Math.max(0, guideScroll - 5);
            } else {
                recipePage = Math.max(0, recipePage - 1);
                detailScroll = 0;
            }
        });
        button("next", right + 40, y + h - 28, 36, () -> {
            if (manual) {
                // No upper bound here; `renderGuide` clamps `guideScroll` to the text length on
                // the next frame.
                guideScroll += 5;
            } else if (recipePage + 1 < matching().size()) {
                recipePage++;
                detailScroll = 0;
            }
        });
        // `layer` only counts up here; `renderGuide` wraps it into the diagram's layer count.
        layerButton = addRenderableWidget(FactoryButton.builder(t("layer"), b -> layer++)
                .bounds(x + w - 96, y + h - 28, 86, 20).build());
        // Runs after the layout fields are set, because `rebuild` divides by rows * columns.
        rebuild();
        if (selected == null && !catalog.isEmpty()) selected = catalog.getFirst();
    }

    private static String id(Item i) {
        // The registry name as "namespace:path", the key used for favorites, history and search.
        return ForgeRegistries.ITEMS.getKey(i).toString();
    }

    /**
     * Static, so favorites and history are shared by every handbook opened while this class stays
     * loaded.
     */
    private static HandbookMemory memory;

    private void rebuild() {
        // Builds `catalog` by a full pass over the item registry (air excluded), keeping items
        // that pass the category rule and whose lowercase id or display name contains the query.
        // History keeps its visit order, and the other categories sort by display name regardless
        // of case.
        String q = query.toLowerCase(Locale.ROOT).trim();
        String c = CATEGORIES[category];
        ArrayList<Item> items = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS) {
            if (item == Items.AIR) continue;
            String id = id(item);
            boolean match = switch (c) {
                case "all" -> true;
                case "mod" -> HandbookIndex.modItem(item);
                case "favorites" -> memory.favorites.contains(id);
                case "history" -> memory.history.contains(id);
                default -> HandbookIndex.modItem(item) && HandbookIndex.category(item).equals(c);
            };
            if (match && (q.isEmpty() || id.toLowerCase(Locale.ROOT).contains(q)
                    || new ItemStack(item).getHoverName().getString().toLowerCase(Locale.ROOT).contains(q)))
                items.add(item);
        }
        if (c.equals("history")) items.sort(Comparator.comparingInt(i -> memory.history.indexOf(id(i))));
        else items.sort(Comparator.comparing(i -> new ItemStack(i).getHoverName().getString(), String.CASE_INSENSITIVE_ORDER));
        catalog = List.copyOf(items);
        // Clamps the page to the last one that still has items: 150 items at 99 per page gives
        // (149)/99 = 1; an empty list gives 0.
        itemPage = Math.min(itemPage, Math.max(0, (items.size() - 1) / (rows * columns)));
    }

    private List<HandbookIndex.Entry> matching() {
        // Entries that produce the selected item, or in uses mode those that consume it.
        return selected == null ? List.of() : HandbookIndex.find(index, selected, uses);
    }

    private void choose(Item item) {
        if (item == Items.AIR) return;
        // Reselecting the current item adds nothing to the back stack, and pushing onto a full
        // stack drops its oldest entry (the last one).
        if (selected != null && selected != item) {
            back.push(selected);
            while (back.size() > 64) back.removeLast();
        }
        selected = item;
        recipePage = 0;
        detailScroll = 0;
        // Picking an item always leaves guide mode and records the visit in history.
        manual = false;
        memory.visit(id(item));
        guideButton.setMessage(t("guides"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float dt) {
        // Painted once by render, under the panel: super.render calls this again over it.
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // While the search box has focus it takes every key except Escape, so typed letters cannot
        // trigger the screen's other key handling, while Escape still reaches `super` and can
        // close the screen.
        if (key != GLFW.GLFW_KEY_ESCAPE && search.isFocused()) {
            search.keyPressed(key, scan, mods);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void tick() {
        super.tick();
        // Closes the handbook once the world or player is gone, since the index and the rendering
        // rely on them.
        if (minecraft.level == null || minecraft.player == null) onClose();
    }

    private void line(GuiGraphics g, Component s, int px, int py, int max, int color) {
        // Cuts the text to at most `max` pixels wide instead of wrapping it.
        g.drawString(font, font.plainSubstrByWidth(s.getString(), max), px, py, color, false);
    }

    /**
     * Draws a 20x20 border and an 18x18 cell with the item inset by 1 pixel; only non-empty stacks
     * become hits, so empty cells have no tooltip and ignore clicks.
     */
    private void slot(GuiGraphics g, ItemStack s, int px, int py) {
        g.fill(px - 1, py - 1, px + 19, py + 19, FactoryGui.EDGE);
        g.fill(px, py, px + 18, py + 18, FactoryGui.SLOT);
        if (!s.isEmpty()) {
            g.renderItem(s, px + 1, py + 1);
            g.renderItemDecorations(font, s, px + 1, py + 1);
            hits.add(new Hit(px, py, s));
        }
    }

    private ItemStack display(Ingredient ingredient) {
        ItemStack[] stacks = ingredient.getItems();
        // Cycles through an ingredient's alternatives once a second: with three alternatives,
        // second 7 shows index 7 % 3 = 1.
        return stacks.length == 0 ? ItemStack.EMPTY : stacks[(int) (System.currentTimeMillis() / 1000L % stacks.length)];
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0xb0182430);
        FactoryGui.panel(g, x, y, w, h);
        // Cleared before any slot is drawn, so only slots from this frame can be hovered or
        // clicked.
        hits.clear();
        mode.visible = star.visible = !manual;
        cat.visible = !manual;
        layerButton.visible = manual;
        line(g, title, x + 10, y + 9, w - 146, FactoryGui.WHITE);
        g.fill(x + left + 4, y + 54, x + left + 5, y + h - 35, FactoryGui.EDGE);
        if (!manual) {
            for (int n = 0; n < rows * columns; n++) {
                // Absolute catalog index of grid cell n: page 1 with 99 per page starts at item
                // 99.
                int i = itemPage * rows * columns + n;
                if (i >= catalog.size()) break;
                int px = x + 12 + (n % columns) * 22;
                int py = y + 82 + (n / columns) * 22;
                Item item = catalog.get(i);
                if (item == selected) g.fill(px - 2, py - 2, px + 20, py + 20, FactoryGui.PROGRESS);
                slot(g, new ItemStack(item), px, py);
                if (memory.favorites.contains(id(item))) g.fill(px + 14, py, px + 18, py + 3, 0xffffcc55);
            }
            // The page count rounds up: (150 + 98) / 99 = 2 pages for 150 items, and at least 1
            // for an empty list.
            line(g, t("items", catalog.size(), itemPage + 1, Math.max(1,
                            (catalog.size() + rows * columns - 1) / (rows * columns))),
                    x + 10, y + h - 42, left - 8, FactoryGui.MUTED);
            if (selected != null) renderRecipe(g);
        } else {
            renderGuide(g);
        }
        // Widgets are drawn after the panel contents so they sit on top, and the tooltip comes
        // last so it covers both.
        super.render(g, mx, my, dt);
        for (Hit hit : hits) {
            if (mx >= hit.x && mx < hit.x + 18 && my >= hit.y && my < hit.y + 18) {
                g.renderTooltip(font, hit.stack, mx, my);
                break;
            }
        }
    }

    private void renderRecipe(GuiGraphics g) {
        int rw = x + w - right - 10;
        slot(g, new ItemStack(selected), right, y + 84);
        line(g, new ItemStack(selected).getHoverName(), right + 25, y + 86, rw - 25, FactoryGui.TEXT);
        line(g, Component.literal(id(selected)), right, y + 108, rw, FactoryGui.MUTED);
        star.setMessage(t(memory.favorites.contains(id(selected)) ? "unfavorite" : "favorite"));
        List<HandbookIndex.Entry> list = matching();
        // Clamped every frame because the list can shrink after a mode toggle or a refresh.
        recipePage = Math.min(recipePage, Math.max(0, list.size() - 1));
        if (list.isEmpty()) {
            String key = uses ? "no_uses" : "no_recipe";
            int py = y + 132;
            for (var l : font.split(t(key), rw)) {
                g.drawString(font, l, right, py, FactoryGui.TEXT, false);
                py += 11;
            }
            // With no recipes, an ore block or raw metal gets a hint from `source`; an empty key
            // means nothing is shown.
            String source = source(selected);
            if (!source.isEmpty()) {
                for (var l : font.split(t(source), rw)) {
                    g.drawString(font, l, right, py + 5, FactoryGui.BLUE, false);
                    py += 11;
                }
            }
            return;
        }
        HandbookIndex.Entry e = list.get(recipePage);
        line(g, e.station(), right, y + 130, rw, FactoryGui.BLUE);
        line(g, t("recipe_number", recipePage + 1, list.size()), right + 84, y + h - 23, rw - 84, FactoryGui.MUTED);
        // Uses the entry's own grid width if it has one; otherwise fits as many 22-pixel columns
        // as the width allows, from 1 to 4.
        int cols = e.columns() > 0 ? e.columns() : Math.max(1, Math.min(4, (rw - 104) / 22));
        // Content is laid out from a fixed origin shifted up by `detailScroll`, then clipped to
        // the scroll area by the scissor.
        int base = y + 150 - detailScroll;
        // Marks where this recipe's slots begin in `hits`, so the clipping filter below leaves the
        // catalog grid alone.
        int firstRecipeHit = hits.size();
        g.enableScissor(right, y + 148, x + w - 10, y + h - 37);
        for (int i = 0; i < e.inputs().size(); i++)
            slot(g, display(e.inputs().get(i)), right + (i % cols) * 22, base + (i / cols) * 22);
        // The outputs sit at least 76 pixels (or one column past the inputs plus an arrow gap) to
        // the right, and never closer than 44 pixels to the edge so their two columns fit: with 3
        // input columns this gives right + 90.
        int ox = right + Math.min(Math.max(76, cols * 22 + 24), rw - 44);
        line(g, Component.literal("→"), ox - 19, base + 5, 18, FactoryGui.BLUE);
        for (int i = 0; i < e.outputs().size(); i++)
            slot(g, e.outputs().get(i), ox + (i % 2) * 22, base + (i / 2) * 22);
        // The text starts below whichever is taller, the input grid or three rows: 5 inputs in 3
        // columns make 2 rows, so it starts 3*22+6 = 72 pixels down.
        int py = base + Math.max(3, (e.inputs().size() + cols - 1) / cols) * 22 + 6;
        if (e.ticks() > 0) {
            // Minecraft runs 20 ticks per second, so 200 ticks show as 10.0 seconds.
            for (var l : font.split(t("time", e.ticks() / 20.0), rw)) {
                g.drawString(font, l, right, py, FactoryGui.TEXT, false);
                py += 11;
            }
            py += 2;
        }
        if (e.eu() > 0) {
            // The total is the per-tick value times the duration, computed in long so large
            // recipes cannot overflow an int.
            for (var l : font.split(t("power", e.eu(), e.tier(), (long) e.eu() * e.ticks()), rw)) {
                g.drawString(font, l, right, py, FactoryGui.ENERGY, false);
                py += 11;
            }
            py += 2;
        }
        if (!e.equipment().isEmpty()) {
            for (var l : font.split(t("equipment"), rw)) {
                g.drawString(font, l, right, py, FactoryGui.TEXT, false);
                py += 11;
            }
            py += 2;
            for (int i = 0; i < e.equipment().size(); i++) slot(g, e.equipment().get(i), right + i * 22, py);
            py += 24;
        }
        if (!e.note().isEmpty()) {
            // A note beginning with "heat:" passes the rest of the text as an argument to the heat
            // message, and any other note is used as a translation key.
            Component note = e.note().startsWith("heat:")
                    ? t("heat", e.note().substring(5)) : t(e.note());
            for (var l : font.split(note, rw)) {
                g.drawString(font, l, right, py, FactoryGui.MUTED, false);
                py += 11;
            }
        }
        g.disableScissor();
        // py + detailScroll is where the content ends when not scrolled, so `detailMax` is how far
        // it runs past the bottom of the clip area; the current scroll is then clamped to it.
        detailMax = Math.max(0, py + detailScroll - (y + h - 38));
        detailScroll = Math.min(detailScroll, detailMax);
        // slots scrolled outside the clipped area must not show tooltips or take clicks
        hits.subList(firstRecipeHit, hits.size()).removeIf(hit ->
                hit.y < y + 148 || hit.y + 18 > y + h - 37);
        if (detailMax > 0) {
            g.fill(x + w - 7, y + 148, x + w - 5, y + h - 38, FactoryGui.PANEL);
            int bh = y + h - 38 - (y + 148);
            // Thumb length is proportional to the visible share: with a track of 184 and 60 hidden
            // pixels it is 184*184/244 = 138, and at least 8.
            int thumb = Math.max(8, bh * bh / (bh + detailMax));
            int top = y + 148 + (bh - thumb) * detailScroll / Math.max(1, detailMax);
            g.fill(x + w - 7, top, x + w - 5, top + thumb, FactoryGui.BLUE);
        }
    }

    /**
     * Returns a hint key for items that come from generated metals: ore and deepslate ore blocks
     * get the silk hint, raw metal gets the raw hint, and anything else returns "".
     */
    private String source(Item item) {
        for (SyrofenTechnology.Metal m : SyrofenTechnology.METALS.values()) {
            if (item == m.ore().get().asItem() || item == m.deepOre().get().asItem()) return "source_silk";
            if (item == m.raw().get()) return "source_raw";
        }
        return "";
    }

    private void renderGuide(GuiGraphics g) {
        int visible = Math.max(1, (h - 112) / 22);
        // Scrolls the guide list just far enough to keep the selected guide visible: with 11 rows
        // and 13 guides, guide 12 gives start 2.
        int start = Math.min(Math.max(0, guide - visible + 1),
                Math.max(0, GUIDES.length - visible));
        for (int n = 0; n < visible && start + n < GUIDES.length; n++) {
            int k = start + n;
            g.fill(x + 10, y + 56 + n * 22, x + left - 2, y + 76 + n * 22,
                    k == guide ? FactoryGui.PANEL : FactoryGui.BODY);
            line(g, t("guide_" + GUIDES[k]), x + 14, y + 62 + n * 22, left - 21, FactoryGui.TEXT);
        }
        int rw = x + w - right - 10;
        line(g, t("guide_" + GUIDES[guide]), right, y + 57, rw, FactoryGui.BLUE);
        int py = y + 78;
        List<FormattedCharSequence> lines = font.split(t("guide_text_" + GUIDES[guide]), rw);
        // Three guides reserve 66 pixels at the bottom for a layer diagram, which shortens their
        // text.
        int diagram = GUIDES[guide].equals("production") || GUIDES[guide].equals("teleporter")
                || GUIDES[guide].equals("cistern") ? 66 : 0;
        int max = Math.max(1, (h - 122 - diagram) / 11);
        // Prevents scrolling past the point where the last line reaches the bottom row.
        guideScroll = Math.min(guideScroll, Math.max(0, lines.size() - max));
        for (int i = guideScroll; i < Math.min(lines.size(), guideScroll + max); i++) {
            g.drawString(font, lines.get(i), right, py, FactoryGui.TEXT, false);
            py += 11;
        }
        if (diagram > 0) {
            String key = GUIDES[guide];
            int levels = key.equals("teleporter") ? 4 : key.equals("cistern") ? 3 : 2;
            int zsize = key.equals("cistern") ? 5 : 2;
            if (key.equals("teleporter")) zsize = 3;
            layer = Math.floorMod(layer, levels);
            int yy = y + h - 100;
            for (int z = 0; z < zsize; z++) for (int xx = 0; xx < 3; xx++) {
                // Non-teleporter diagrams fill every cell. For the teleporter, layer 0 is fully
                // filled, layer 3 is filled except its centre, and layers 1 and 2 fill only the
                // four corners.
                boolean full = !key.equals("teleporter") || layer == 0
                        || (layer == 3 && (xx != 1 || z != 1)) || (layer > 0 && layer < 3 && (xx != 1 && z != 1));
                g.fill(right + xx * 12, yy + z * 12, right + xx * 12 + 10, yy + z * 12 + 10,
                        full ? FactoryGui.BLUE : FactoryGui.PANEL);
            }
            line(g, t("layer_number", layer + 1, levels), right + 47, yy + 5,
                    rw - 47, FactoryGui.MUTED);
            line(g, t("diagram"), right + 47, yy + 19, rw - 47, FactoryGui.MUTED);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        if (b == 0) {
            if (manual && mx >= x + 10 && mx < x + left && my >= y + 56 && my < y + h - 40) {
                // Must repeat the window calculation from `renderGuide` exactly so that a clicked
                // row maps to the guide drawn there.
                int visible = Math.max(1, (h - 112) / 22);
                int start = Math.min(Math.max(0, guide - visible + 1),
                        Math.max(0, GUIDES.length - visible));
                int n = (int) (my - y - 56) / 22;
                if (n < visible && start + n < GUIDES.length) {
                    guide = start + n;
                    guideScroll = 0;
                    layer = 0;
                    return true;
                }
            }
            // Only slots registered in the last frame respond, so clipped or off-page items cannot
            // be chosen.
            for (Hit hit : hits)
                if (mx >= hit.x && mx < hit.x + 18 && my >= hit.y && my < hit.y + 18) {
                    choose(hit.stack.getItem());
                    return true;
                }
        }
        return super.mouseClicked(mx, my, b);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (manual) {
            // Upward wheel movement (positive dy) scrolls the guide text back by three lines; the
            // upper bound is applied on the next render.
            guideScroll = Math.max(0, guideScroll + (dy > 0 ? -3 : 3));
            return true;
        }
        // Left of the recipe column the wheel pages the catalog; on the right, Shift scrolls the
        // recipe details by one slot height, and without Shift it changes the recipe page.
        if (mx < right) {
            if (dy > 0) itemPage = Math.max(0, itemPage - 1);
            else if ((itemPage + 1) * rows * columns < catalog.size()) itemPage++;
        } else if (hasShiftDown()) {
            detailScroll = Math.clamp(detailScroll + (dy > 0 ? -22 : 22), 0, detailMax);
        } else {
            if (dy > 0) recipePage = Math.max(0, recipePage - 1);
            else if (recipePage + 1 < matching().size()) recipePage++;
            detailScroll = 0;
        }
        return true;
    }
}
