/*
 * Client screen for a production machine, with a status panel on the left and a searchable recipe
 * catalog on the right. The menu's kind and chip flags pick one of three recipe lists. list()
 * filters that list by search text and category into indices, and the six row buttons, the
 * selected field and the install button all share those indices. Button presses go to the server
 * as numeric menu button ids, and nothing here changes machine state directly. Each container
 * tick, update() relabels the toggle, refills the rows and rechecks whether the player holds the
 * selected recipe's plan item.
 */
package ru.syrofen.technology.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;
import ru.syrofen.technology.ProductionEntity;
import ru.syrofen.technology.ProductionMenu;
import ru.syrofen.technology.ProductionRecipes;

public final class ProductionScreen extends FactoryContainerScreen<ProductionMenu> {
    private Button enabled;
    private Button install;
    private EditBox search;
    /**
     * Index into the full list from recipes(), not into the filtered list, so a selection survives
     * changes to the search text or category; it starts at 0, the first recipe.
     */
    private int selected;
    /**
     * 0 shows every recipe, 1 only those whose output id lacks all the electronic keywords tested
     * in list(), and 2 only those that contain one; the three category buttons set it.
     */
    private int category;
    /**
     * Fixed pool of six catalog rows; update() hides rows past the filtered count instead of
     * removing them, so at most the first six matches are shown.
     */
    private final Button[] rows = new Button[6];

    public ProductionScreen(ProductionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Panel size in pixels; renderLabels draws the inventory title itself at the same 61,154
        // offset.
        this.imageWidth = 490;
        this.imageHeight = 330;
        this.inventoryLabelX = 61;
        this.inventoryLabelY = 154;
    }

    private Component production(String key, Object... args) {
        return Component.translatable("gui.lectoriatechnology.production_" + key, args);
    }

    private Component manage(String key) {
        return Component.translatable("gui.lectoriatechnology.manage_" + key);
    }

    private List<ProductionRecipes.Recipe> recipes() {
        // kind 2 takes precedence over the chip flag; any other kind uses the chip list when chip
        // is set and the CNC list otherwise.
        return menu.kind == 2 ? ProductionRecipes.ASSEMBLY : menu.chip ? ProductionRecipes.CHIPS : ProductionRecipes.CNC;
    }

    /**
     * Returns indices of matching recipes in recipes() order. A recipe matches when its category
     * fits and the lower-cased query occurs in its translated item name joined with its raw output
     * id, so either can be searched; an empty query, including before the box exists, matches all.
     * An output id containing circuit counts as electronic, so it appears under categories 0 and 2
     * but not 1.
     */
    private List<Integer> list() {
        String query = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT);
        List<ProductionRecipes.Recipe> source = recipes();
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            ProductionRecipes.Recipe recipe = source.get(i);
            boolean electronic = recipe.output().contains("chip")
                    || recipe.output().contains("circuit")
                    || recipe.output().contains("control")
                    || recipe.output().contains("wafer");
            if ((category == 0 || category == 1 && !electronic || category == 2 && electronic)
                    && (ProductionRecipes.item(recipe.output()).getDescription().getString() + " "
                    + recipe.output()).toLowerCase(Locale.ROOT).contains(query)) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Sends the id as a container button click for this menu; the server-side menu interprets it,
     * and nothing is sent while there is no game mode.
     */
    private void send(int id) {
        if (minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    protected void init() {
        super.init();
        // Sends id 0; update() replaces this label every tick from menu value 5.
        enabled = addRenderableWidget(FactoryButton.builder(
                production("on"), button -> send(0)
        ).bounds(leftPos + 200, topPos + 125, 72, 20).build());
        addRenderableWidget(FactoryButton.builder(
                manage("settings"), button -> send(90)
        ).bounds(leftPos + 200, topPos + 148, 72, 16).build());
        search = addRenderableWidget(new EditBox(font, leftPos + 296, topPos + 32, 182, 20,
                manage("search")));
        search.setMaxLength(64);
        for (int i = 0; i < 3; i++) {
            // Copied into a per-iteration local because the loop variable isn't effectively final,
            // and each lambda must capture its own category number.
            int category = i;
            addRenderableWidget(FactoryButton.builder(manage(
                    new String[]{"all", "parts", "electronics"}[i]
            ), button -> this.category = category).bounds(
                    leftPos + 296 + i * 61, topPos + 56, 59, 18
            ).build());
        }
        for (int i = 0; i < 6; i++) {
            int row = i;
            // Resolves the recipe at click time through a fresh list(), so a click picks what the
            // row shows under the current filter; a row past the end of the list changes nothing.
            rows[i] = addRenderableWidget(FactoryButton.builder(Component.empty(), button -> {
                List<Integer> values = list();
                if (row < values.size()) {
                    selected = values.get(row);
                }
            }).bounds(leftPos + 296, topPos + 78 + i * 20, 182, 18).build());
        }
        // Sends 100 plus the selected recipe index, so index 3 sends 103, which keeps plan
        // installs apart from ids 0 and 90.
        install = addRenderableWidget(FactoryButton.builder(
                manage("install_plan"), button -> send(100 + selected)
        ).bounds(leftPos + 296, topPos + 302, 182, 20).build());
        // Runs only after every widget exists, since update() dereferences enabled, rows and
        // install.
        update();
    }

    private void update() {
        enabled.setMessage(production(menu.value(5) == 1 ? "on" : "off"));
        List<Integer> values = list();
        for (int row = 0; row < 6; row++) {
            rows[row].visible = row < values.size();
            if (row < values.size()) {
                int recipeIndex = values.get(row);
                ProductionRecipes.Recipe recipe = recipes().get(recipeIndex);
                // Marks the selected recipe with a prefix and cuts the text to 172 pixels so it
                // fits inside the 182-pixel row.
                rows[row].setMessage(Component.literal(font.plainSubstrByWidth(
                        (selected == recipeIndex ? "> " : "")
                                + ProductionRecipes.item(recipe.output()).getDescription()
                                .getString(),
                        172
                )));
            }
        }
        ProductionRecipes.Recipe recipe = recipes().get(selected);
        // The plan item id is the kind's prefix plus the recipe's blueprint suffix, using the same
        // kind and chip precedence as recipes().
        Item required = ProductionRecipes.item((menu.kind == 2
                ? "assembly_plan_" : menu.chip ? "scheme_" : "blueprint_")
                + recipe.blueprint());
        // The plan counts as available when it is already in menu slot 4 or anywhere in the
        // player's main inventory list; armor and offhand slots are not scanned.
        boolean ready = menu.slots.get(4).getItem().is(required);
        if (minecraft.player != null) {
            for (ItemStack stack : minecraft.player.getInventory().items) {
                if (stack.is(required)) {
                    ready = true;
                }
            }
        }
        install.active = ready;
        install.setMessage(manage(ready ? "install_plan" : "need_plan"));
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // While the search box has focus, every key except Escape goes to the focused widget and
        // is then reported as consumed. This stops typed letters, such as the inventory key, from
        // reaching the container screen, which would close it.
        if (key != GLFW.GLFW_KEY_ESCAPE && search != null && search.isFocused()) {
            if (getFocused() != null) {
                getFocused().keyPressed(key, scan, mods);
            }
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Refreshing here keeps labels and the plan check in step with synced menu values and
        // inventory changes; the filtered list is rebuilt every tick.
        update();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        FactoryGui.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        graphics.fill(leftPos + 282, topPos + 24, leftPos + 284, topPos + 318, FactoryGui.EDGE);
        // Slot backgrounds follow the menu's own slot coordinates, so they move with the menu's
        // layout.
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            graphics.fill(x - 1, y - 1, x + 17, y + 17, FactoryGui.EDGE);
            graphics.fill(x, y, x + 16, y + 16, FactoryGui.SLOT);
        }
        graphics.fill(leftPos + 12, topPos + 28, leftPos + 272, topPos + 33, FactoryGui.SLOT);
        // Scales 260 pixels by value 0 over CAPACITY, and the long cast keeps the product from
        // overflowing int; at half capacity the bar is 130 pixels wide.
        graphics.fill(leftPos + 12, topPos + 28,
                leftPos + 12 + (int) (260L * menu.value(0) / ProductionEntity.CAPACITY), topPos + 33,
                FactoryGui.ENERGY);
        graphics.fill(leftPos + 110, topPos + 96, leftPos + 183, topPos + 103, FactoryGui.SLOT);
        // Value 2 is the divisor, so the bar is skipped while it is zero; progress 50 of 100 fills
        // 36 of the 73 pixels.
        if (menu.value(2) > 0) {
            graphics.fill(leftPos + 110, topPos + 96,
                    leftPos + 110 + (int) (73L * menu.value(1) / menu.value(2)), topPos + 103,
                    FactoryGui.PROGRESS);
        }
        ProductionRecipes.Recipe recipe = recipes().get(selected);
        graphics.renderItem(new ItemStack(ProductionRecipes.item(recipe.output()), recipe.count()),
                leftPos + 296, topPos + 278);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 12, 9, FactoryGui.WHITE, false);
        graphics.drawString(font, manage("catalog"), 296, 9, FactoryGui.WHITE, false);
        graphics.drawString(font, production("materials"), 20, 40, FactoryGui.MUTED, false);
        graphics.drawString(font, production("plan"), 20, 81, FactoryGui.MUTED, false);
        graphics.drawString(font, production("tool"), 62, 81, FactoryGui.MUTED, false);
        graphics.drawString(font, production("result"), 196, 81, FactoryGui.MUTED, false);
        graphics.drawString(font, production("waste"), 239, 81, FactoryGui.MUTED, false);
        // Energy is value 0 halved, and the voltage label reads HV only when value 4 is 2.
        graphics.drawString(font, production("energy", menu.value(0) / 2,
                        menu.value(4) == 2 ? "HV" : "MV"), 12, 114, FactoryGui.ENERGY,
                false);
        graphics.drawWordWrap(font, production("status." + menu.value(3)), 12, 129, 180,
                FactoryGui.BLUE);
        graphics.drawString(font, playerInventoryTitle, 61, 154, FactoryGui.MUTED, false);

        ProductionRecipes.Recipe recipe = recipes().get(selected);
        for (int i = 0; i < recipe.inputs().length; i++) {
            graphics.drawString(font, font.plainSubstrByWidth((i + 1) + ". "
                            + ProductionRecipes.item(recipe.inputs()[i])
                            .getDescription().getString()
                            + " ×" + recipe.amounts()[i], 182),
                    296, 208 + i * 15, FactoryGui.MUTED, false);
        }
        int duty = menu.value(8);
        // Duty mode 1 cuts the time to two thirds, rounded up: a 100-tick recipe becomes (200 + 2)
        // / 3 = 67 ticks, shown as 6.7 s. Other modes keep the recipe's ticks.
        int processTicks = duty == 1 ? (recipe.ticks() * 2 + 2) / 3 : recipe.ticks();
        int consumption = menu.kind == 2 ? 64 : menu.chip ? 32 : 16;
        // Base draw follows the same kind and chip precedence as recipes(). Mode 1 doubles it and
        // mode 2 takes three quarters with integer division, so 64 becomes 128 or 48, and 16
        // becomes 32 or 12.
        consumption = duty == 1 ? consumption * 2 : duty == 2 ? consumption * 3 / 4
                : consumption;
        graphics.drawString(font, Component.literal(String.format(Locale.ROOT,
                        "%.1f s · %d EU/t · %s",
                        processTicks / 20.0,
                        consumption,
                        recipe.tier())), 296, 267, FactoryGui.ENERGY,
                false);
        graphics.drawString(font, Component.literal("×" + recipe.count()), 318, 282,
                FactoryGui.WHITE, false);
    }

    @Override
    public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.renderContent(graphics, mouseX, mouseY, delta);
        renderTooltip(graphics, mouseX, mouseY);
        // Tooltips on the first four slots describe the menu's own recipe, not the one selected in
        // the catalog, and only for slots that recipe has an input for; nothing shows when
        // menu.recipe() is null.
        ProductionRecipes.Recipe recipe = menu.recipe();
        for (int i = 0; i < 4; i++) {
            Slot slot = menu.slots.get(i);
            if (recipe != null && i < recipe.inputs().length
                    && mouseX >= leftPos + slot.x && mouseX < leftPos + slot.x + 16
                    && mouseY >= topPos + slot.y && mouseY < topPos + slot.y + 16) {
                graphics.renderTooltip(font, List.of(
                                ProductionRecipes.item(recipe.inputs()[i]).getDescription(),
                                Component.literal("× " + recipe.amounts()[i])),
                        Optional.empty(), mouseX, mouseY);
            }
        }
    }

}
