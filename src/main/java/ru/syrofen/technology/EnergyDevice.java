/*
 * Contract a block entity implements to take part in energy exchange, exposing its position,
 * voltage tiers, per-side direction rules, buffer state and transfer limits, plus callbacks to
 * receive or spend power and to record a network fault.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public interface EnergyDevice {
    BlockPos getBlockPos();

    boolean energyEnabled();

    EnergyTier inputTier();

    EnergyTier outputTier();

    boolean acceptsPowerFrom(Direction side);

    boolean sendsPowerTo(Direction side);

    int storedEnergy();

    int energyRoom();

    int powerReceiveLimit();

    int powerBudget();

    int offeredPower();

    void receivePower(int amount);

    void spendPower(int amount);

    void setNetworkFault(int fault);

    /**
     * Devices report no conversion loss unless they override this.
     */
    default boolean conversionLoss() {
        return false;
    }
}
