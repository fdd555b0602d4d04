/*
 * Defines three energy storage kinds, each pairing an id, an energy tier and a per-cell capacity,
 * and maps each kind to the cell item it accepts.
 */
package ru.syrofen.technology;

import net.minecraft.world.item.Item;

public enum StorageKind {
    BATTERY_BOX("battery_box", EnergyTier.LV, 20_000),
    BATTERY_BLOCK("battery_block", EnergyTier.MV, 200_000),
    ENERGY_STORAGE("energy_storage", EnergyTier.HV, 2_000_000);

    public final String id;
    public final EnergyTier tier;
    /**
     * Capacity grows tenfold per kind, from 20,000 to 2,000,000, which still fits in an int.
     */
    public final int cellCapacity;

    StorageKind(String id, EnergyTier tier, int cellCapacity) {
        this.id = id;
        this.tier = tier;
        this.cellCapacity = cellCapacity;
    }

    /** Предмет-ячейка, которую принимает накопитель этого типа. */
    public Item cell() {
        // The switch expression must cover every constant, so adding a kind without a case here
        // fails to compile.
        return switch (this) {
            case BATTERY_BOX -> SyrofenTechnology.ACCUMULATOR.get();
            case BATTERY_BLOCK -> SyrofenTechnology.LARGE_BATTERY.get();
            case ENERGY_STORAGE -> SyrofenTechnology.ENERGY_CELL.get();
        };
    }
}
