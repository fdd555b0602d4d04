/*
 * Provides the container menu for a teleporter block: the server builds it from a TeleporterEntity
 * and the station registry, and the client rebuilds it from the bytes the write methods produce.
 * Both sides hold the same sorted station list, which excludes the teleporter's own station, along
 * with the selected index, the station name and the player's favorite flags. The client
 * constructor reads in the exact order write puts data in: station count, stations, target index,
 * then an optional name and one boolean per station. Button presses arrive as numeric ids in
 * clickMenuButton and take effect only on the server, where the container is the teleporter
 * itself.
 */
package ru.syrofen.technology;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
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

public final class TeleporterMenu extends AbstractContainerMenu {
    private final Container container;
    private final ContainerData data;
    public final List<TeleporterStations.Station> stations;
    public int selected = -1;
    public String stationName = "";
    public final Set<UUID> favorites = new HashSet<>();

    /**
     * Linear search by station id; returns -1 when the id is absent, including when the id is
     * null.
     */
    private static int index(List<TeleporterStations.Station> stations, UUID id) {
        for (int i = 0; i < stations.size(); i++) {
            if (stations.get(i).id().equals(id)) return i;
        }
        return -1;
    }

    /**
     * Writes the station list from the registry, already sorted and capped at 256, then the
     * target's position in it, or -1 when the target is not listed.
     */
    public static void write(FriendlyByteBuf buffer, TeleporterEntity teleporter) {
        List<TeleporterStations.Station> stations = TeleporterStations.get((ServerLevel) teleporter.getLevel()).list(teleporter.stationId());
        buffer.writeVarInt(stations.size());
        for (TeleporterStations.Station station : stations) station.write(buffer);
        buffer.writeVarInt(index(stations, teleporter.targetId()));
    }

    private static List<TeleporterStations.Station> read(FriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // The 256 bound matches the cap in TeleporterStations.list, so a bad count is rejected
        // before any stations are read.
        if (count < 0 || count > 256) throw new IllegalArgumentException("stations");
        List<TeleporterStations.Station> stations = new ArrayList<>();
        for (int i = 0; i < count; i++) stations.add(TeleporterStations.Station.read(buffer));
        return List.copyOf(stations);
    }

    /**
     * The favorite flags come from a second list() call and are paired with the first list by
     * position only, one boolean per station.
     */
    public static void write(FriendlyByteBuf buffer, TeleporterEntity teleporter, ServerPlayer player) {
        write(buffer, teleporter);
        buffer.writeUtf(teleporter.stationName(), 64);
        List<TeleporterStations.Station> stations = TeleporterStations.get((ServerLevel) teleporter.getLevel()).list(teleporter.stationId());
        for (TeleporterStations.Station station : stations) {
            buffer.writeBoolean(TeleporterStations.get((ServerLevel) teleporter.getLevel()).favorite(player.getUUID(), station.id()));
        }
    }

    /**
     * On the client the container is a one-slot SimpleContainer and the data holds 14 shorts.
     * Without teleporter access, button presses here have no effect.
     */
    public TeleporterMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, new SimpleContainer(1), new SimpleContainerData(14), read(buffer));
        int index = buffer.readVarInt();
        // An index outside the received list, including -1, leaves nothing selected.
        selected = index >= 0 && index < stations.size() ? index : -1;
        // Data from the two-argument write ends after the index, so the name and favorites are
        // read only when more bytes remain.
        if (buffer.readableBytes() > 0) {
            stationName = buffer.readUtf(64);
            for (TeleporterStations.Station station : stations) if (buffer.readBoolean()) favorites.add(station.id());
        }
    }

    public TeleporterMenu(int id, Inventory inventory, TeleporterEntity teleporter) {
        this(id, inventory, teleporter, teleporter.data, TeleporterStations.get((ServerLevel) teleporter.getLevel()).list(teleporter.stationId()));
        selected = index(stations, teleporter.targetId());
        stationName = teleporter.stationName();
        TeleporterStations registry = TeleporterStations.get((ServerLevel) teleporter.getLevel());
        for (TeleporterStations.Station station : stations) if (registry.favorite(inventory.player.getUUID(), station.id())) favorites.add(station.id());
    }

    /**
     * Slot 0 accepts a single dimension module. Slots 1-27 are the main inventory (inventory
     * indices 9-35) and slots 28-36 are the hotbar (indices 0-8); quickMoveStack depends on this
     * layout.
     */
    private TeleporterMenu(int id, Inventory inventory, Container container, ContainerData data, List<TeleporterStations.Station> stations) {
        super(SyrofenTechnology.TELEPORTER_MENU.get(), id);
        this.container = container;
        this.data = data;
        this.stations = stations;
        addDataSlots(data);
        addSlot(new Slot(container, 0, 250, 36) {
            @Override public boolean mayPlace(ItemStack stack) { return stack.is(SyrofenTechnology.DIMENSION_MODULE.get()); }
            @Override public int getMaxStackSize() { return 1; }
        });
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9 + row * 9 + col, 61 + col * 18, 194 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 61 + col * 18, 252));
    }

    /**
     * Joins two 16-bit data slots into one int, with the low half at 2*index and the high half at
     * 2*index+1. For example, data 1 and 2 give 1 | 2<<16 = 131073, so the 14 slots hold values
     * 0-6.
     */
    public int value(int index) { return (data.get(index * 2) & 65_535) | ((data.get(index * 2 + 1) & 65_535) << 16); }
    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // On the client the container is not a TeleporterEntity, so every button returns false
        // there.
        if (!stillValid(player) || !(player instanceof ServerPlayer server) || !(container instanceof TeleporterEntity teleporter)) return false;
        if (id == 0) {
            teleporter.toggle();
            return true;
        }
        if (id == 1) return teleporter.start(server);
        if (id == 2) {
            teleporter.cancel(0);
            return true;
        }
        // Favorite ids (1000+) and select ids (100+) cannot overlap because the list holds at most
        // 256 stations.
        if (id >= 1000 && id < 1000 + stations.size()) {
            UUID station = stations.get(id - 1000).id();
            TeleporterStations registry = TeleporterStations.get((ServerLevel) teleporter.getLevel());
            // The toggle fails when the station has left the registry or the player already has
            // 256 favorites. The menu's set then copies the registry's actual state.
            if (!registry.toggleFavorite(player.getUUID(), station)) return false;
            if (registry.favorite(player.getUUID(), station)) favorites.add(station); else favorites.remove(station);
            return true;
        }
        if (id == 90) {
            DeviceControls.open(server, teleporter);
            return true;
        }
        // Ids from 100 up to 100 + stations.size() - 1 select that list entry as the target.
        if (id < 100 || id >= 100 + stations.size()) return false;
        teleporter.select(stations.get(id - 100).id());
        return true;
    }

    public boolean rename(ServerPlayer player, String name) {
        if (!stillValid(player) || !(container instanceof TeleporterEntity teleporter)) return false;
        teleporter.rename(name);
        // Reads the name back from the teleporter so the menu shows the value it actually stored.
        stationName = teleporter.stationName();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || !stillValid(player)) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // A stack in the module slot goes into player slots 1-36, with the hotbar filled first.
        // From the player inventory, only dimension modules move, into slot 0; other items are not
        // shuffled.
        boolean moved = index == 0
                ? moveItemStackTo(stack, 1, 37, true)
                : stack.is(SyrofenTechnology.DIMENSION_MODULE.get()) && moveItemStackTo(stack, 0, 1, false);
        // Returning EMPTY stops the caller's repeated quick-move; returning the copy lets it
        // continue.
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return copy;
    }
}
