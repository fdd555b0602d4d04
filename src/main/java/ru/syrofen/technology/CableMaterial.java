/*
 * Fixed set of cable materials, each pairing an EnergyTier with an integer loss.
 */
package ru.syrofen.technology;

public enum CableMaterial {
    COPPER(EnergyTier.LV, 1), ALUMINIUM(EnergyTier.MV, 2),
    /**
     * GOLD and SILVER share HV but differ in loss.
     */
    GOLD(EnergyTier.HV, 2), SILVER(EnergyTier.HV, 1);

    public final EnergyTier tier;
    public final int loss;

    CableMaterial(EnergyTier tier, int loss) { this.tier = tier; this.loss = loss; }
}
