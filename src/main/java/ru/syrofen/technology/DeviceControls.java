/*
 * Static helpers that read and write each device's management settings, kept in the tag from
 * ManagedDevice.managementConfig(). They turn those settings into decisions: whether power may
 * pass a side, whether automation runs, whether redstone allows work, and which upgrade applies
 * and how it scales cost and time. They also toggle devices, report enabled and status codes, and
 * open the settings menu. A block entity that is not a ManagedDevice gets a new empty tag each
 * call, so its reads give defaults and its writes are lost.
 */
package ru.syrofen.technology;


import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class DeviceControls {
    public static CompoundTag config(BlockEntity target) { return target instanceof ManagedDevice m ? m.managementConfig() : new CompoundTag(); }

    public static boolean power(EnergyDevice device, Direction side) {
        // ManageClosedPower is a bitmask indexed by Direction ordinal (DOWN 0 up to EAST 5): a
        // value of 4 sets bit 2 and closes only NORTH. Devices that are not block entities are
        // always open.
        return !(device instanceof BlockEntity target) || (config(target).getInt("ManageClosedPower") & 1 << side.ordinal()) == 0;
    }

    public static boolean automation(Object target) {
        // A missing key reads false, so automation stays on unless turned off.
        return !(target instanceof BlockEntity entity) || !config(entity).getBoolean("ManageAutomationOff");
    }

    public static boolean redstoneSupported(BlockEntity target) {
        return target instanceof MachineEntity || target instanceof ProductionEntity;
    }

    public static boolean allowed(BlockEntity target) {
        // Unsupported types, and entities not yet in a level, always run.
        if (!redstoneSupported(target) || target.getLevel() == null) return true;
        // Mode 0 ignores redstone, 1 runs only when powered, 2 only when unpowered; a stored 5
        // clamps to 2.
        int mode = Math.clamp(config(target).getInt("ManageRedstone"), 0, 2);
        boolean powered = target.getLevel().hasNeighborSignal(target.getBlockPos());
        return mode == 0 || mode == 1 && powered || mode == 2 && !powered;
    }

    public static int upgrade(BlockEntity target) {
        if (!(target instanceof ProductionEntity)) return 0;
        // The upgrade is the saved item tag; a missing tag gives an empty id and so 0.
        String id = config(target).getCompound("ManageUpgrade").getString("id");
        return id.equals("lectoriatechnology:speed_upgrade") ? 1
                : id.equals("lectoriatechnology:efficiency_upgrade") ? 2 : 0;
    }

    public static int cost(ProductionEntity target, int base) {
        // With base 10, speed gives 20 and efficiency gives 30/4 = 7, since integer division
        // rounds down.
        return upgrade(target) == 1 ? base * 2 : upgrade(target) == 2 ? base * 3 / 4 : base;
    }

    public static int duration(ProductionEntity target, int base) {
        // Speed cuts time to two thirds rounded up: base 10 gives 22/3 = 7, base 9 gives 6.
        // Efficiency leaves time unchanged.
        return upgrade(target) == 1 ? (base * 2 + 2) / 3 : base;
    }

    public static ItemStack upgradeItem(BlockEntity target) {
        return ItemStack.parseOptional(target.getLevel().registryAccess(), config(target).getCompound("ManageUpgrade"));
    }

    public static void upgradeItem(BlockEntity target, ItemStack item) {
        // Only one item is stored whatever the stack size; the job is reset so work restarts under
        // the new rates.
        if (item.isEmpty()) config(target).remove("ManageUpgrade");
        else config(target).put("ManageUpgrade", item.copyWithCount(1).save(target.getLevel().registryAccess()));
        if (target instanceof ProductionEntity production) production.resetJob();
        target.setChanged();
    }

    public static void dropUpgrade(BlockEntity target) {
        ItemStack item = upgradeItem(target);
        if (!item.isEmpty()) {
            config(target).remove("ManageUpgrade");
            // The tag is removed before the item is spawned at the block, so it cannot be dropped
            // twice.
            Block.popResource(target.getLevel(), target.getBlockPos(), item);
        }
    }

    public static boolean toggle(BlockEntity target) {
        if (target instanceof MachineEntity machine) machine.toggle();
        else if (target instanceof ProductionEntity production) production.toggle();
        else if (target instanceof StorageEntity storage) storage.toggle();
        else if (target instanceof ChunkAnchorEntity anchor) anchor.toggle();
        else if (target instanceof TeleporterEntity teleporter) teleporter.toggle();
        else if (target instanceof LiftDriveEntity drive) drive.toggle();
        else if (target instanceof DockEntity dock) {
            // Turning an active dock off records charging as bit 1 and unloading as bit 2, then
            // stops both. Turning it on replays the record; with none, 3 starts both. Example:
            // only charging on, record 1, later only charging restarts.
            if (dock.energyEnabled()) {
                config(target).putInt("ManageDockResume", (dock.charging() ? 1 : 0) | (dock.unloading() ? 2 : 0));
                if (dock.charging()) dock.toggleCharge();
                if (dock.unloading()) dock.toggleUnload();
            } else {
                int last = config(target).contains("ManageDockResume")
                        ? config(target).getInt("ManageDockResume") & 3 : 3;
                if ((last & 1) != 0) dock.toggleCharge();
                if ((last & 2) != 0) dock.toggleUnload();
            }
        } else return false;
        return true;
    }

    public static int enabled(BlockEntity target) {
        if (target instanceof LiftDriveEntity drive) return drive.enabled() ? 1 : 0;
        // Production, anchor and teleporter give their own data slot as the enabled value; other
        // energy devices give 1 or 0.
        if (target instanceof ProductionEntity production) return production.data.get(10);
        if (target instanceof ChunkAnchorEntity anchor) return anchor.data.get(6);
        if (target instanceof TeleporterEntity teleporter) return teleporter.data.get(8);
        return target instanceof EnergyDevice energy && energy.energyEnabled() ? 1 : 0;
    }

    public static int status(BlockEntity target) {
        // Codes are offset by device family: machine raw, production 100+, anchor 200+, teleporter
        // 300+, dock 400+, lift 500+, or 520 with no platform; -1 for unknown.
        if (target instanceof DockEntity dock) return 400 + dock.status();
        if (target instanceof LiftDriveEntity drive) return drive.platform() == null ? 520 : 500 + drive.platform().status();
        if (target instanceof MachineEntity machine) return machine.data.get(5);
        if (target instanceof ProductionEntity production) return 100 + production.data.get(6);
        if (target instanceof StorageEntity storage) return storage.status();
        if (target instanceof ChunkAnchorEntity anchor) return 200 + anchor.data.get(4);
        if (target instanceof TeleporterEntity teleporter) return 300 + teleporter.data.get(6);
        return -1;
    }

    /** Settings apply to the requested block itself. */
    public static BlockEntity root(BlockEntity target) { return target; }

    public static void open(ServerPlayer player, BlockEntity target) {
        // Only live energy devices get a menu.
        if (!(target instanceof EnergyDevice) || target.isRemoved()) return;
        player.openMenu(new SimpleMenuProvider((id, inventory, unused) -> new DeviceSettingsMenu(id, inventory, target),
                Component.translatable("gui.lectoriatechnology.manage_settings")), buffer -> {
            // Position, description id (at most 160 characters), production flag and redstone flag
            // are written in this order, so the reader must use the same order.
            buffer.writeBlockPos(target.getBlockPos());
            buffer.writeUtf(target.getBlockState().getBlock().getDescriptionId(), 160);
            buffer.writeBoolean(target instanceof ProductionEntity);
            buffer.writeBoolean(redstoneSupported(target));
        });
    }
}
