/*
 * Contract for devices that expose their management configuration as an NBT compound.
 */
package ru.syrofen.technology;

import net.minecraft.nbt.CompoundTag;

public interface ManagedDevice {

    CompoundTag managementConfig();

}
