/*
 * Fixed energy tiers, each carrying its energy rate per tick.
 */
package ru.syrofen.technology;

public enum EnergyTier {
    LV(32), MV(128), HV(512);
    public final int euPerTick;
    EnergyTier(int euPerTick) { this.euPerTick = euPerTick; }
}
