/*
 * Renders one screen layout for every machine kind, choosing bars, slots and labels from menu.kind
 * and from integers read through menu.value. Some indices change meaning with the kind: value 6 is
 * the tank amount or the extractor cost, and value 9 is the fluid kind or the extractor's facing.
 * Clicks go to the server as inventory-button ids (90 settings, 0 on/off, 1 transformer mode), and
 * containerTick refreshes the button labels so they follow the synced state while the screen is
 * open.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import ru.syrofen.technology.EnergyTier;
import ru.syrofen.technology.FluidKind;
import ru.syrofen.technology.MachineKind;
import ru.syrofen.technology.MachineMenu;

public final class MachineScreen extends FactoryContainerScreen<MachineMenu> {
    /**
     * mode stays null unless the machine kind is a transformer, so containerTick checks it before
     * use.
     */
    private Button toggle, mode;

    public MachineScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 228;
        imageHeight = 254;
        inventoryLabelX = 33;
        inventoryLabelY = 145;
        titleLabelX = 12;
        titleLabelY = 9;
    }

    private Component text(String key) { return Component.translatable("gui.lectoriatechnology." + key); }

    @Override protected void init() {
        super.init();
        // Like the other buttons, this one sends nothing while gameMode is null.
        addRenderableWidget(FactoryButton.builder(Component.translatable("gui.lectoriatechnology.manage_settings_short"), b -> { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 90); }).bounds(leftPos + 166, topPos + 236, 50, 16).build());
        toggle = addRenderableWidget(FactoryButton.builder(text("disable"), b -> { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0); }).bounds(leftPos + 148, topPos + 120, 68, 20).build());
        // Only transformers get the step mode button, which sends id 1.
        if (menu.kind.transformer()) mode = addRenderableWidget(FactoryButton.builder(text("step_up"), b -> { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1); }).bounds(leftPos + 12, topPos + 120, 130, 20).build());
    }

    @Override public void containerTick() {
        super.containerTick();
        // A value 7 of 1 means the machine is on, so the button then offers to disable it.
        toggle.setMessage(text(menu.value(7) == 1 ? "disable" : "enable"));
        if (mode != null) mode.setMessage(text(menu.value(14) == 1 ? "step_down" : "step_up"));
    }

    /**
     * Draws an 18 px edge square with a 16 px face inset by one pixel, at coordinates relative to
     * the panel's top-left corner.
     */
    private void slot(GuiGraphics graphics, int x, int y) {
        graphics.fill(leftPos + x - 1, topPos + y - 1, leftPos + x + 17, topPos + y + 17, FactoryGui.EDGE);
        graphics.fill(leftPos + x, topPos + y, leftPos + x + 16, topPos + y + 16, FactoryGui.SLOT);
    }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        FactoryGui.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        graphics.fill(leftPos + 8, topPos + 48, leftPos + 220, topPos + 142, FactoryGui.PANEL);
        graphics.fill(leftPos + 12, topPos + 36, leftPos + 216, topPos + 44, FactoryGui.SLOT);
        // The raw value 0 is measured against twice energyCapacity, matching the halved figure
        // printed in renderLabels; with a capacity of 10000, a raw 10000 fills 102 of the 204 px.
        graphics.fill(leftPos + 12, topPos + 36, leftPos + 12 + menu.value(0) * 204 / (menu.kind.energyCapacity() * 2), topPos + 44, FactoryGui.ENERGY);
        if (!menu.kind.transformer()) slot(graphics, 44, 67);
        if (menu.kind.transformer()) {
            graphics.fill(leftPos + 22, topPos + 72, leftPos + 206, topPos + 78, FactoryGui.SLOT);
            // The transformer bar is either empty or full, never partly filled: full only when
            // value 5 equals 20 and the machine is on.
            if (menu.value(5) == 20 && menu.value(7) == 1) graphics.fill(leftPos + 22, topPos + 72, leftPos + 206, topPos + 78, FactoryGui.PROGRESS);
        } else if (menu.kind == MachineKind.EXTRACTOR) {
            graphics.fill(leftPos + 82, topPos + 72, leftPos + 144, topPos + 78, FactoryGui.SLOT);
            // Extractor progress uses a fixed divisor of 8, so a value 2 of 4 draws 31 of 62 px.
            graphics.fill(leftPos + 82, topPos + 72, leftPos + 82 + menu.value(2) * 62 / 8, topPos + 78, FactoryGui.PROGRESS);
        } else if (menu.kind == MachineKind.GEOTHERMAL) {
            graphics.fill(leftPos + 82, topPos + 72, leftPos + 188, topPos + 78, FactoryGui.SLOT);
            // Lit fully under the same test that selects the generating label: value 5 is 0 and
            // the machine is on.
            if (menu.value(5) == 0 && menu.value(7) == 1) graphics.fill(leftPos + 82, topPos + 72, leftPos + 188, topPos + 78, 0xFF965118);
        } else if (menu.kind == MachineKind.GENERATOR) {
            graphics.fill(leftPos + 82, topPos + 72, leftPos + 188, topPos + 78, FactoryGui.SLOT);
            // Generator fill is value 1 over value 8, with Math.max keeping the divisor at least
            // 1; 40 over 80 draws 53 of 106 px.
            graphics.fill(leftPos + 82, topPos + 72, leftPos + 82 + menu.value(1) * 106 / Math.max(1, menu.value(8)), topPos + 78, 0xFF965118);
        } else {
            // Every remaining kind is treated as a processing machine with an output slot;
            // progress is value 2 over value 3, so 30 over 120 fills 15 of 62 px.
            slot(graphics, 160, 67);
            graphics.fill(leftPos + 82, topPos + 72, leftPos + 144, topPos + 78, FactoryGui.SLOT);
            graphics.fill(leftPos + 82, topPos + 72, leftPos + 82 + menu.value(2) * 62 / Math.max(1, menu.value(3)), topPos + 78, FactoryGui.PROGRESS);
        }
        if (menu.kind.tankCapacity > 0) {
            graphics.fill(leftPos + 12, topPos + 125, leftPos + 108, topPos + 137, FactoryGui.SLOT);
            // Tank fill is value 6 over the kind's tankCapacity, drawn in the lava colour for
            // geothermal machines or when value 9 holds the LAVA ordinal.
            graphics.fill(leftPos + 12, topPos + 125, leftPos + 12 + menu.value(6) * 96 / menu.kind.tankCapacity, topPos + 137, menu.kind == MachineKind.GEOTHERMAL || menu.value(9) == FluidKind.LAVA.ordinal() ? 0xFFBB6424 : FactoryGui.PROGRESS);
        }
        if (menu.kind == MachineKind.WASHER || menu.kind == MachineKind.GEOTHERMAL) slot(graphics, 120, 125);
        if (menu.kind == MachineKind.METALLURGICAL) slot(graphics, 44, 105);
        // These three kinds draw a second output slot to the right of the main one.
        if (menu.kind == MachineKind.WASHER || menu.kind == MachineKind.CENTRIFUGE || menu.kind == MachineKind.METALLURGICAL) slot(graphics, 188, 67);
        // Player inventory is three rows of nine from y 156, then the hotbar row at y 214, all
        // starting at x 33 in 18 px steps.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++) slot(graphics, 33 + column * 18, 156 + row * 18);
        for (int column = 0; column < 9; column++) slot(graphics, 33 + column * 18, 214);
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, FactoryGui.WHITE, false);
        graphics.drawString(font, Component.literal(menu.value(0) / 2 + " / " + menu.kind.energyCapacity() + " EU"), 12, 23, FactoryGui.ENERGY, false);
        // Value 12 is used as an EnergyTier ordinal and its enum name is printed as it stands.
        graphics.drawString(font, Component.literal(EnergyTier.values()[menu.value(12)].name()), 191, 23, FactoryGui.BLUE, false);
        // The input slot label is picked by kind, falling back to input for processing machines.
        if (!menu.kind.transformer()) graphics.drawString(font, text(menu.kind == MachineKind.GEOTHERMAL ? "lava_bucket" : menu.kind == MachineKind.GENERATOR ? "fuel" : menu.kind == MachineKind.PUMP ? "bucket" : menu.kind == MachineKind.EXTRACTOR ? "filter" : "input"), 36, 55, FactoryGui.MUTED, false);
        if (menu.kind.transformer()) {
            // Transformers print two tiers, taken from values 12 and 13 as EnergyTier ordinals.
            graphics.drawString(font, Component.translatable("gui.lectoriatechnology.transformer_tiers", EnergyTier.values()[menu.value(12)].name(), EnergyTier.values()[menu.value(13)].name()), 22, 55, FactoryGui.MUTED, false);
            graphics.drawString(font, text("transformer_ports"), 22, 82, FactoryGui.PROGRESS, false);
        } else if (menu.kind == MachineKind.EXTRACTOR) {
            graphics.drawString(font, text("extractor_speed"), 82, 55, FactoryGui.MUTED, false);
            // Here value 9 is read as a horizontal direction index, and its serialized name
            // completes the translation key.
            graphics.drawString(font, Component.translatable("gui.lectoriatechnology.extractor_direction", Component.translatable("gui.lectoriatechnology.direction." + Direction.from2DDataValue(menu.value(9)).getSerializedName())), 82, 82, FactoryGui.PROGRESS, false);
        } else if (menu.kind == MachineKind.GEOTHERMAL) {
            graphics.drawString(font, text("lava_rate"), 82, 55, FactoryGui.MUTED, false);
            graphics.drawString(font, text(menu.value(5) == 0 && menu.value(7) == 1 ? "generating" : "standby"), 82, 82, 0xFF965118, false);
        } else if (menu.kind == MachineKind.GENERATOR) {
            graphics.drawString(font, text("burning"), 82, 82, 0xFF965118, false);
        } else {
            graphics.drawString(font, text("output"), 151, 55, FactoryGui.MUTED, false);
            if (menu.kind == MachineKind.WASHER || menu.kind == MachineKind.CENTRIFUGE || menu.kind == MachineKind.METALLURGICAL) graphics.drawString(font, text(menu.kind == MachineKind.METALLURGICAL ? "slag" : menu.kind == MachineKind.WASHER ? "secondary" : "byproduct"), 183, 55, FactoryGui.MUTED, false);
            // Percent uses integer division with the same floor of 1 on the divisor, so 30 over
            // 120 prints 25%.
            graphics.drawString(font, Component.literal(menu.value(2) * 100 / Math.max(1, menu.value(3)) + "%"), 99, 82, FactoryGui.PROGRESS, false);
        }
        if (menu.kind == MachineKind.METALLURGICAL) {
            graphics.drawString(font, text("carbon"), 36, 93, FactoryGui.MUTED, false);
            graphics.drawString(font, Component.translatable("gui.lectoriatechnology.temperature", menu.value(10)), 82, 99, 0xFF965118, false);
            graphics.drawString(font, Component.translatable("gui.lectoriatechnology.target_temperature", menu.value(11)), 82, 111, FactoryGui.MUTED, false);
            // Metallurgical screens move the status text below the temperature lines and narrow it
            // to 130 px; other kinds wrap it at 204 px from y 95.
            graphics.drawWordWrap(font, text("status." + menu.value(5)), 12, 125, 130, FactoryGui.TEXT);
        } else {
            graphics.drawWordWrap(font, text("status." + menu.value(5)), 12, 95, 204, FactoryGui.TEXT);
        }
        // Prints the fluid name, value 6 and the capacity, using the same lava test as the tank
        // bar.
        if (menu.kind.tankCapacity > 0) graphics.drawString(font, Component.translatable("gui.lectoriatechnology.tank_fluid", Component.translatable(menu.kind == MachineKind.GEOTHERMAL || menu.value(9) == FluidKind.LAVA.ordinal() ? "gui.lectoriatechnology.fluid.lava" : "gui.lectoriatechnology.fluid.water"), menu.value(6), menu.kind.tankCapacity), 12, 113, FactoryGui.BLUE, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, FactoryGui.MUTED, false);
        // Transformers show an efficiency note, extractors show value 6 as a cost when it is
        // positive or a formula text otherwise, and other kinds show their power.
        graphics.drawString(font, menu.kind.transformer() ? text("transformer_efficiency") : menu.kind == MachineKind.EXTRACTOR ? menu.value(6) > 0 ? Component.translatable("gui.lectoriatechnology.extractor_cost", menu.value(6)) : text("extractor_formula") : Component.translatable("gui.lectoriatechnology.power", menu.kind.power), 12, 239, FactoryGui.MUTED, false);
    }

    @Override public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderContent(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after the content so they appear above widgets and slots.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
