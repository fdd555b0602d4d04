/*
 * Drives the window of a production machine: eight machine slots sit above the player's 36
 * inventory slots, and ContainerData values are synced for the screen. The client builds it around
 * an empty container and reads the machine kind from the packet. The server wraps the machine
 * entity itself, so button actions only take effect on the server. Kind 1 selects chip recipes,
 * kind 2 assembly recipes, and any other kind CNC recipes.
 */
package ru.syrofen.technology;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ProductionMenu extends AbstractContainerMenu {
    private final Container container;
    private final ContainerData data;
    public final boolean chip;
    public final int kind;

    // Клиентский конструктор: пустой контейнер на 8 слотов и 18 значений данных,
    // тип станка читается из буфера после позиции блока.
    public ProductionMenu(int id, Inventory inv, FriendlyByteBuf buf) { this(id, inv, new SimpleContainer(8), new SimpleContainerData(18), read(buf)); }

    /**
     * The buffer must hold a block position followed by one byte. The position is skipped, and the
     * byte is returned as the kind in the range 0 to 255.
     */
    private static int read(FriendlyByteBuf buf) {
        buf.readBlockPos();
        return buf.readUnsignedByte();
    }

    // Серверный конструктор работает напрямую с содержимым и данными станка.
    public ProductionMenu(int id, Inventory inv, ProductionEntity entity) {
        this(id, inv, entity, entity.data, entity.kind());
    }

    /**
     * Slots are added in a fixed order that quickMoveStack relies on: menu indices 0-7 are the
     * machine, 8-34 the main inventory, and 35-43 the hotbar.
     */
    private ProductionMenu(int id, Inventory inv, Container contents, ContainerData values, int kind) {
        super(SyrofenTechnology.PRODUCTION_MENU.get(), id);
        this.container = contents;
        this.data = values;
        this.kind = kind;
        this.chip = kind == 1;
        addDataSlots(values);
        for (int i = 0; i < 8; i++) {
            final int slotIndex = i;
            // Слоты 0-3 — входы в верхнем ряду, 4 — чертёж, 5 — инструмент, 6-7 — выходы в нижнем ряду
            int x = i < 4 ? 20 + i * 42 : (i == 4 ? 20 : i == 5 ? 62 : i == 6 ? 200 : 242);
            int y = i < 4 ? 53 : 94;
            addSlot(new Slot(contents, slotIndex, x, y) {
                @Override public boolean mayPlace(ItemStack stack) {
                    // Outputs 6 and 7 never accept items. The blueprint slot accepts only stacks
                    // that match a recipe, and input slots defer to the container's own check.
                    if (slotIndex >= 6) return false;
                    if (slotIndex == 4) return ProductionRecipes.find(kind, stack) != null;
                    if (slotIndex == 5) return ProductionRecipes.tool(kind, stack);
                    return contents.canPlaceItem(slotIndex, stack);
                }
                @Override public int getMaxStackSize() { return (slotIndex == 4 || slotIndex == 5) ? 1 : 64; }
            });
        }
        // Inventory indices start at 9. Row 1, column 2 maps to index 20, drawn at x 97, y 184.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, 9 + row * 9 + col, 61 + col * 18, 166 + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, 61 + col * 18, 224));
    }

    public ProductionRecipes.Recipe recipe() { return ProductionRecipes.find(kind, container.getItem(4)); }
    /**
     * Each 32-bit value is split across two data entries, low half first. Masking with 0xFFFF
     * keeps sign bits of a half from spreading. For example, entries 5 and 1 give 65541.
     */
    public int value(int index) { return (data.get(index * 2) & 0xFFFF) | ((data.get(index * 2 + 1) & 0xFFFF) << 16); }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    // Кнопка 90 открывает настройки, 0 переключает работу станка, 100 и выше ставят
    // чертёж рецепта с этим номером из инвентаря игрока.
    @Override public boolean clickMenuButton(Player player, int buttonId) {
        // The client menu holds a SimpleContainer rather than the entity, so it always returns
        // false here.
        if (!stillValid(player) || !(container instanceof ProductionEntity entity)) return false;
        if (buttonId == 90) {
            if (player instanceof net.minecraft.server.level.ServerPlayer server) {
                DeviceControls.open(server, entity);
                return true;
            }
            return false;
        }
        if (buttonId >= 100) {
            List<ProductionRecipes.Recipe> list = kind == 2
                    ? ProductionRecipes.ASSEMBLY : chip ? ProductionRecipes.CHIPS : ProductionRecipes.CNC;
            int index = buttonId - 100;
            // Button 103 selects index 3. Numbers past the end of the list are rejected.
            if (index >= list.size()) return false;
            ProductionRecipes.Recipe recipe = list.get(index);
            String blueprint = (kind == 2 ? "assembly_plan_"
                    : chip ? "scheme_" : "blueprint_") + recipe.blueprint();
            net.minecraft.world.item.Item chart = ProductionRecipes.item(blueprint);
            if (entity.getItem(4).is(chart)) return true;
            // Only the first 36 player inventory slots are searched, and the first matching
            // blueprint is used.
            for (int i = 0; i < 36; i++) {
                ItemStack held = player.getInventory().getItem(i);
                if (!held.is(chart)) continue;
                // The old blueprint is copied before being overwritten. It goes into the slot just
                // emptied, or else into the inventory, or is dropped if there is no room.
                ItemStack previous = entity.getItem(4).copy();
                entity.setItem(4, held.split(1));
                if (held.isEmpty()) player.getInventory().setItem(i, previous);
                else if (!previous.isEmpty() && !player.getInventory().add(previous)) player.drop(previous, false);
                // Changing the blueprint resets the current job, and the new contents are pushed
                // to viewers.
                entity.resetJob();
                broadcastChanges();
                return true;
            }
            return false;
        }
        if (buttonId == 0) { entity.toggle(); return true; }
        return false;
    }

    // Из станка — в инвентарь игрока; из инвентаря — чертёж в слот 4, инструмент в слот 5, остальное во входы.
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= this.slots.size() || !stillValid(player)) return ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        boolean moved;
        // End indices are exclusive. Machine items fill the inventory from the hotbar end
        // backwards.
        if (index < 8) moved = moveItemStackTo(stack, 8, 44, true);
        else if (ProductionRecipes.find(kind, stack) != null) moved = moveItemStackTo(stack, 4, 5, false);
        else if (ProductionRecipes.tool(kind, stack)) moved = moveItemStackTo(stack, 5, 6, false);
        else moved = moveItemStackTo(stack, 0, 4, false);
        // Returning EMPTY stops the repeated shift-click loop when nothing moved.
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }
}
