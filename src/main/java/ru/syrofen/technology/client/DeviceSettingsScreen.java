/*
 * Draws a tabbed settings screen for a machine, with power, automation and upgrade tabs. Every
 * button only sends a numbered click to the server: side buttons send 0 to 5, automation 6, signal
 * 7, toggle 8, and tabs 20 to 22. Labels and enabled states come from synced menu values. update
 * sets the visibility and text of every widget from the current tab and those values; it runs once
 * in init and again on every tick, so the screen shows server changes about one tick later.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import ru.syrofen.technology.DeviceSettingsMenu;
import ru.syrofen.technology.EnergyTier;

public final class DeviceSettingsScreen extends FactoryContainerScreen<DeviceSettingsMenu> {
    /**
     * The tab selected locally: 0 is power, 1 is automation and 2 is upgrades. It controls which
     * widgets update makes visible.
     */
    private int tab;
    /**
     * Indexed 0 to 5 in Direction.values() order, and the same index is used as the bit position
     * in the side masks.
     */
    private final Button[] sides = new Button[6];
    private Button automation, signal, toggle;

    public DeviceSettingsScreen(DeviceSettingsMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 284;
        imageHeight = 288;
    }

    private Component text(String key, Object... args) {
        return Component.translatable("gui.lectoriatechnology.manage_" + key, args);
    }

    private void send(int id) {
        if (minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    protected void init() {
        super.init();
        for (int i = 0; i < 3; i++) {
            int tabIndex = i;
            // The tab is updated locally and in the menu at once, so the screen switches without
            // waiting; the server still receives id 20 plus the tab index.
            addRenderableWidget(FactoryButton.builder(text(new String[] { "power", "automation", "upgrades" }[i]), b -> {
                tab = tabIndex;
                menu.tab = tabIndex;
                send(20 + tabIndex);
            }).bounds(leftPos + 12 + i * 88, topPos + 32, 84, 20).build());
        }
        for (int i = 0; i < 6; i++) {
            int side = i;
            // Two columns 132 pixels apart and three rows 25 pixels apart; side 3 lands one column
            // right and one row down, at x+144 and y+108.
            sides[i] = addRenderableWidget(FactoryButton
                    .builder(Component.empty(), b -> send(side))
                    .bounds(leftPos + 12 + i % 2 * 132, topPos + 83 + i / 2 * 25, 128,
                            22)
                    .build());
        }
        // This button shares the first side button's position, but only one of them is visible at
        // a time, because update ties the side buttons to tab 0 and this one to tab 1.
        automation = addRenderableWidget(FactoryButton.builder(Component.empty(), b -> send(6))
                .bounds(leftPos + 12, topPos + 83, 260, 22).build());
        signal = addRenderableWidget(FactoryButton.builder(Component.empty(), b -> send(7))
                .bounds(leftPos + 12, topPos + 111, 260, 22).build());
        toggle = addRenderableWidget(FactoryButton.builder(text("toggle"), b -> send(8))
                .bounds(leftPos + 12, topPos + 164, 260, 20).build());
        // Whether the toggle is enabled is decided once per init, by matching parts of the
        // machine's translation key. Only "pump" is matched at the end of the key; the other names
        // can appear anywhere in it.
        toggle.active = menu.machineName.contains("rig_dock")
                || menu.machineName.contains("lift_drive")
                || menu.machineName.contains("cnc_machine")
                || menu.machineName.contains("chip_fabricator")
                || menu.machineName.contains("assembly_machine")
                || menu.machineName.contains("chunk_anchor")
                || menu.machineName.contains("teleporter")
                || menu.machineName.contains("battery_")
                || menu.machineName.contains("energy_storage")
                || menu.machineName.contains("generator")
                || menu.machineName.contains("furnace")
                || menu.machineName.contains("crusher")
                || menu.machineName.contains("washing_station")
                || menu.machineName.contains("centrifuge")
                || menu.machineName.endsWith("pump")
                || menu.machineName.contains("item_extractor")
                || menu.machineName.contains("transformer");
        update();
    }

    private void update() {
        for (int i = 0; i < 6; i++) {
            sides[i].visible = tab == 0;
            int bit = 1 << i;
            // Mask value 9 marks input ports and value 10 marks output ports. A side with neither
            // bit is greyed out and labelled as having no port.
            boolean physical = ((menu.value(9) | menu.value(10)) & bit) != 0;
            sides[i].active = physical;
            String role = (menu.value(9) & bit) != 0 ? "input" : "output";
            sides[i].setMessage(Component
                    .translatable("gui.lectoriatechnology.direction."
                            + Direction.values()[i].getSerializedName())
                    .append(": ").append(text(
                            !physical ? "no_port"
                                    : (menu.value(4) & bit) != 0 ? "closed" : role)));
        }
        automation.visible = tab == 1;
        // Lift drives keep the automation button visible but disabled.
        automation.active = !menu.machineName.endsWith("lift_drive");
        automation.setMessage(text(menu.value(5) == 1 ? "automation_on" : "automation_off"));
        // The signal button also requires menu.redstone; the toggle button has no visibility rule
        // here, so it shows on every tab.
        signal.visible = tab == 1 && menu.redstone;
        signal.setMessage(text("signal." + menu.value(6)));
        toggle.setMessage(text(menu.value(11) == 1 ? "pause" : "resume"));
    }

    @Override
    public void containerTick() {
        super.containerTick();
        update();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        FactoryGui.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        // Only active slots get frames, so slots the menu switches off leave no empty boxes.
        for (Slot slot : menu.slots) if (slot.isActive()) {
            graphics.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17,
                    topPos + slot.y + 17, FactoryGui.EDGE);
            graphics.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16,
                    topPos + slot.y + 16, FactoryGui.SLOT);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The machine name is cut to 260 pixels so a long translation cannot run past the panel.
        graphics.drawString(font, font.plainSubstrByWidth(
                Component.translatable(menu.machineName).getString(), 260), 12, 9, FactoryGui.WHITE,
                false);
        if (tab == 0) graphics.drawString(font,
                Component.literal(menu.value(0) / 2 + " / " + menu.value(1) / 2 + " EU · "
                        + EnergyTier.values()[Math.clamp(menu.value(2), 0, 2)]),
                12, 65, FactoryGui.ENERGY, false);
        if (tab == 1) graphics.drawString(font,
                text("signal_state", text(menu.value(7) == 1 ? "allowed" : "blocked")),
                12, 65, FactoryGui.BLUE, false);
        // The upgrade text wraps at 260 pixels, and menu.upgrades chooses between the hint and the
        // unsupported message.
        if (tab == 2) graphics.drawWordWrap(font,
                text(menu.upgrades ? "upgrade_hint" : "upgrade_unsupported"), 12, 65, 260,
                FactoryGui.MUTED);
        graphics.drawString(font, playerInventoryTitle, 61, 192, FactoryGui.MUTED, false);
    }

    @Override
    public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderContent(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }
}
