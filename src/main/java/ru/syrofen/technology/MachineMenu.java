/*
 * Builds the one container screen that every machine kind shares. It holds four machine slots,
 * then the player's 27 main-inventory slots and 9 hotbar slots, plus 15 synced data values. Each
 * machine slot's position, visibility and placement rule depend on the kind. When built from a
 * live MachineEntity, the menu uses that entity's container and data. When built from a buffer, it
 * uses empty placeholder containers and no entity. Button clicks and shift-clicks both go through
 * the same kind-specific accept rules and through the entity.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraftforge.common.ForgeHooks;

public final class MachineMenu extends AbstractContainerMenu {

    private final Container inventory;
    private final ContainerData data;
    private final MachineEntity entity;
    public final MachineKind kind;
    public final BlockPos pos;

    public MachineMenu(int id, Inventory inv, FriendlyByteBuf byteBuf) {
        // The buffer must hold the block position first, then the kind ordinal as an unsigned
        // byte. An ordinal beyond MachineKind.values() throws here. The entity is null, so
        // stillValid always passes and clickMenuButton rejects every button.
        this(id, inv, new SimpleContainer(4), new SimpleContainerData(15), byteBuf.readBlockPos(), MachineKind.values()[byteBuf.readUnsignedByte()], null);
    }

    public MachineMenu(int id, Inventory inv, MachineEntity entity) {
        this(id, inv, entity, entity.data, entity.getBlockPos(), entity.kind(), entity);
    }

    private MachineMenu(int id, Inventory inv, Container inventory, ContainerData data, BlockPos pos, MachineKind kind, MachineEntity entity) {
        super(SyrofenTechnology.MACHINE_MENU.get(), id);
        this.inventory = inventory;
        this.data = data;
        this.pos = pos;
        this.kind = kind;
        this.entity = entity;
        // Both checks fail if the container has fewer than 4 slots or the data has fewer than 15
        // values, so later fixed indices 0-3 and 0-14 exist.
        checkContainerSize(inventory, 4);
        checkContainerDataCount(data, 15);
        // Slot 0 is the main input, and accepts decides what it takes. For an extractor it holds a
        // single item, and it is hidden for transformers.
        addSlot(new Slot(inventory, 0, 44, 67) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return MachineMenu.this.accepts(stack, inv.player);
            }

            @Override
            public boolean isActive() {
                return !kind.transformer();
            }

            @Override
            public int getMaxStackSize() {
                return kind == MachineKind.EXTRACTOR ? 1 : super.getMaxStackSize();
            }
        });
        // Slot 1 only receives items from the machine. It is hidden for transformers, generators,
        // geothermal machines and extractors.
        addSlot(new Slot(inventory, 1, 160, 67) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean isActive() {
                return !kind.transformer() && kind != MachineKind.GENERATOR && kind != MachineKind.GEOTHERMAL && kind != MachineKind.EXTRACTOR;
            }
        });
        // Slot 2 takes carbon at (44,105) for the metallurgical kind and a water bucket at
        // (120,125) for the washer. The geothermal kind shows it but lets the player place nothing
        // in it.
        addSlot(new Slot(inventory, 2, kind == MachineKind.METALLURGICAL ? 44 : 120, kind == MachineKind.METALLURGICAL ? 105 : 125) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return kind == MachineKind.METALLURGICAL ? Metallurgy.carbon(stack) : kind == MachineKind.WASHER && stack.is(Items.WATER_BUCKET);
            }

            @Override
            public boolean isActive() {
                return kind == MachineKind.WASHER || kind == MachineKind.GEOTHERMAL || kind == MachineKind.METALLURGICAL;
            }
        });
        // Slot 3 is a second output-only slot, shown for washer, centrifuge and metallurgical
        // machines.
        addSlot(new Slot(inventory, 3, 188, 67) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean isActive() {
                return kind == MachineKind.WASHER || kind == MachineKind.CENTRIFUGE || kind == MachineKind.METALLURGICAL;
            }
        });
        // Player inventory indices 9-35 become menu slots 4-30, and hotbar indices 0-8 become menu
        // slots 31-39. quickMoveStack depends on these ranges.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                addSlot(new Slot(inv, x + y * 9 + 9, 33 + x * 18, 156 + y * 18));
            }
        }
        for (int x = 0; x < 9; x++) {
            addSlot(new Slot(inv, x, 33 + x * 18, 214));
        }
        addDataSlots(data);
    }

    /**
     * A generator takes only burnable items with no crafting remainder. A furnace takes only items
     * that have a smelting recipe. Transformers take nothing.
     */
    private boolean accepts(ItemStack stack, Player player) {
        return switch (kind) {
            case EXTRACTOR -> true;
            case GENERATOR -> ForgeHooks.getBurnTime(stack, RecipeType.SMELTING) > 0 && !stack.hasCraftingRemainingItem();
            case CRUSHER -> !SyrofenTechnology.crushingResult(stack).isEmpty();
            case WASHER -> !SyrofenTechnology.washingResult(stack).isEmpty();
            case CENTRIFUGE -> !SyrofenTechnology.centrifugeResult(stack).isEmpty();
            case PUMP -> stack.is(Items.BUCKET);
            case FURNACE -> player.level().getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), player.level()).isPresent();
            case GEOTHERMAL -> stack.is(Items.LAVA_BUCKET);
            case METALLURGICAL -> Metallurgy.metal(stack);
            case TRANSFORMER_MV, TRANSFORMER_HV -> false;
        };
    }

    // Index 0 is read back as an unsigned 16-bit value.
    public int value(int index) {
        // For example, a stored -2 at index 0 reads as 65534, while other indices return the raw
        // value.
        return index == 0 ? data.get(index) & 0xFFFF : data.get(index);
    }

    @Override
    public boolean stillValid(Player player) {
        return entity == null || entity.stillValid(player);
    }

    // Button 90 opens the device controls, 1 switches a transformer, 0 toggles the machine.
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Menus built from a buffer have no entity, so every button is refused.
        if (entity == null || !stillValid(player)) {
            return false;
        }
        // For a player that is not a ServerPlayer, id 90 falls through and is refused by the id !=
        // 0 check.
        if (id == 90 && player instanceof ServerPlayer s) {
            DeviceControls.open(s, entity);
            return true;
        }
        if (id == 1 && kind.transformer()) {
            entity.switchTransformer();
            // Sending changes right away lets the watching client see the new state without
            // waiting for the next tick.
            broadcastChanges();
            return true;
        }
        if (id != 0) {
            return false;
        }
        entity.toggle();
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        // Empty slots and slots hidden for this kind move nothing.
        if (!slot.hasItem() || !slot.isActive()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < 4) {
            // Machine slots empty into menu slots 4-39, filling from the hotbar end first.
            if (!this.moveItemStackTo(stack, 4, 40, true)) {
                return ItemStack.EMPTY;
            }
        } else if (kind == MachineKind.METALLURGICAL && Metallurgy.carbon(stack)) {
            if (!this.moveItemStackTo(stack, 2, 3, false)) {
                return ItemStack.EMPTY;
            }
        } else if (kind == MachineKind.WASHER && stack.is(Items.WATER_BUCKET)) {
            if (!this.moveItemStackTo(stack, 2, 3, false)) {
                return ItemStack.EMPTY;
            }
        } else if (accepts(stack, player)) {
            if (!this.moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < 31) {
            if (!this.moveItemStackTo(stack, 31, 40, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, 4, 31, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count means nothing moved, so EMPTY is returned instead of the copy.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }

}
