/*
 * Backs a machine settings screen with three tabs. On the server it wraps a block entity and
 * exposes twelve values through 24 data slots (each value split into two halves), plus an upgrade
 * slot that reads and writes the item stored on the entity. On the client it is built from the
 * buffer with plain containers that sync fills in. Button ids 0 to 8 edit the entity's config and
 * 20 to 22 switch tabs. The slot order (upgrade, then 27 main-inventory slots, then 9 hotbar
 * slots) is what quickMoveStack's ranges rely on.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class DeviceSettingsMenu extends AbstractContainerMenu {
    /**
     * Selected tab, 0 to 2, set by button ids 20 to 22; the upgrade slot only works while it is 2.
     */
    public int tab;
    public final BlockPos pos;
    public final String machineName;
    public final boolean upgrades;
    public final boolean redstone;
    private final BlockEntity entity;
    private final ContainerData data;

    public DeviceSettingsMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // Reads position, name (at most 160 chars), upgrades flag and redstone flag in this order,
        // so the writer must use the same order; the null target marks a client copy.
        this(id, inventory, buffer.readBlockPos(), buffer.readUtf(160), buffer.readBoolean(), buffer.readBoolean(), null);
    }

    public DeviceSettingsMenu(int id, Inventory inventory, BlockEntity target) {
        // Upgrades are offered only for a ProductionEntity.
        this(id, inventory, target.getBlockPos(), target.getBlockState().getBlock().getDescriptionId(),
                target instanceof ProductionEntity, DeviceControls.redstoneSupported(target), target);
    }

    private DeviceSettingsMenu(int id, Inventory inventory, BlockPos menuPos, String name,
                               boolean hasUpgrades, boolean hasRedstone, BlockEntity target) {
        super(SyrofenTechnology.SETTINGS_MENU.get(), id);
        pos = menuPos;
        machineName = name;
        upgrades = hasUpgrades;
        redstone = hasRedstone;
        entity = target;
        // Value index/2 fills data indices 2k and 2k+1, e.g. index 3 is the high half of capacity
        // (value 1).
        data = target == null ? new SimpleContainerData(24) : new ContainerData() {
            @Override public int getCount() { return 24; }
            @Override public void set(int ignored, int ignored2) {}
            @Override
            public int get(int index) {
                // The target must be an EnergyDevice, or reading any slot throws
                // ClassCastException.
                EnergyDevice device = (EnergyDevice) target;
                int value = switch (index / 2) {
                    case 0 -> device.storedEnergy();
                    case 1 -> device.storedEnergy() + device.energyRoom();
                    case 2 -> device.inputTier().ordinal();
                    case 3 -> device.outputTier().ordinal();
                    // Six bits, one per side, matching the toggles of buttons 0 to 5.
                    case 4 -> DeviceControls.config(target).getInt("ManageClosedPower") & 63;
                    case 5 -> DeviceControls.automation(target) ? 1 : 0;
                    case 6 -> Math.clamp(DeviceControls.config(target).getInt("ManageRedstone"), 0, 2);
                    case 7 -> DeviceControls.allowed(target) ? 1 : 0;
                    case 8 -> DeviceControls.upgrade(target);
                    case 9 -> ports(device, true);
                    case 10 -> ports(device, false);
                    case 11 -> DeviceControls.enabled(target);
                    default -> 0;
                };
                // Each value is split into two 16-bit data slots
                return index % 2 == 0 ? value & 0xffff : value >>> 16;
            }
        };
        addDataSlots(data);
        // On the server the single stack lives on the entity through DeviceControls; any positive
        // amount removes the whole stack, which is safe since the slot holds at most one item.
        Container upgrade = target == null ? new SimpleContainer(1) : new SimpleContainer(1) {
            @Override public ItemStack getItem(int ignored) { return DeviceControls.upgradeItem(target); }
            @Override public void setItem(int ignored, ItemStack item) { DeviceControls.upgradeItem(target, item); }
            @Override public ItemStack removeItem(int ignored, int amount) {
                ItemStack item = getItem(0);
                if (amount > 0) setItem(0, ItemStack.EMPTY);
                return amount > 0 ? item : ItemStack.EMPTY;
            }
            @Override public ItemStack removeItemNoUpdate(int ignored) { return removeItem(ignored, 1); }
            @Override public void setChanged() { target.setChanged(); }
        };
        addSlot(new Slot(upgrade, 0, 133, 130) {
            // Hidden and refusing items unless the machine takes upgrades and tab 2 is open.
            @Override public boolean isActive() { return upgrades && tab == 2; }
            @Override public boolean mayPlace(ItemStack item) {
                return upgrades && tab == 2 && (item.is(SyrofenTechnology.SPEED_UPGRADE.get())
                        || item.is(SyrofenTechnology.EFFICIENCY_UPGRADE.get()));
            }
            @Override public int getMaxStackSize() { return 1; }
        });
        // Inventory indices 9 to 35 become menu slots 1 to 27; the hotbar row below becomes slots
        // 28 to 36.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, 9 + row * 9 + col, 61 + col * 18, 204 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 61 + col * 18, 262));
    }

    /**
     * Sets bit side.ordinal() per matching side; a StorageEntity uses side mode 1 for input and 2
     * for output. Power from DOWN and UP only gives 0b11 = 3.
     */
    private static int ports(EnergyDevice device, boolean input) {
        int mask = 0;
        for (Direction side : Direction.values()) {
            if (device instanceof StorageEntity storage ? storage.sideMode(side) == (input ? 1 : 2)
                    : input ? device.acceptsPowerFrom(side) : device.sendsPowerTo(side)) mask |= 1 << side.ordinal();
        }
        return mask;
    }

    public int value(int index) {
        // Rejoins the halves, e.g. 70000 arrives as 4464 and 1, giving 4464 | 1 << 16 = 70000;
        // masking each half keeps a sign-extended 16-bit half from spilling into the high bits.
        return data.get(index * 2) & 0xffff | (data.get(index * 2 + 1) & 0xffff) << 16;
    }

    @Override
    public boolean stillValid(Player player) {
        // A client copy is always valid; the server needs the entity still at pos and the player
        // within 8 blocks (64 squared).
        return entity == null || !entity.isRemoved() && entity.getLevel().getBlockEntity(pos) == entity
                && player.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) <= 64;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server copy edits config.
        if (entity == null || !stillValid(player)) return false;
        if (id >= 20 && id <= 22) {
            tab = id - 20;
            return true;
        }
        CompoundTag config = DeviceControls.config(entity);
        if (id >= 0 && id < 6) {
            // Flips bit id, e.g. id 2 toggles 4 in the side mask.
            config.putInt("ManageClosedPower", (config.getInt("ManageClosedPower") ^ 1 << id) & 63);
        } else if (id == 6 && entity instanceof Container) {
            config.putBoolean("ManageAutomationOff", !config.getBoolean("ManageAutomationOff"));
        } else if (id == 7 && redstone) {
            // Cycles 0, 1, 2, 0, clamping a stored value that is out of range first.
            config.putInt("ManageRedstone", (Math.clamp(config.getInt("ManageRedstone"), 0, 2) + 1) % 3);
        } else if (id == 8) return DeviceControls.toggle(entity);
        else return false;
        // Marks the entity for saving and pushes the new data values to watchers.
        entity.setChanged();
        broadcastChanges();
        return true;
    }

    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
        // Clicks on slot 0 are dropped while it is hidden, so a hidden upgrade cannot be taken.
        if (stillValid(player) && (slot != 0 || (slots.get(0).isActive())))
            super.clicked(slot, button, type, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (!stillValid(player) || slotIndex < 0 || slotIndex >= 37) return ItemStack.EMPTY;
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stored = slot.getItem(), original = stored.copy();
        // The upgrade goes back to the inventory, filling from the end; inventory items move only
        // if the upgrade slot accepts them.
        if (slotIndex == 0 ? !moveItemStackTo(stored, 1, 37, true)
                : !slots.get(0).mayPlace(stored) || !moveItemStackTo(stored, 0, 1, false)) return ItemStack.EMPTY;
        // A fully moved stack clears the source slot; a partly moved one just flags the change.
        if (stored.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stored);
        return original;
    }
}
