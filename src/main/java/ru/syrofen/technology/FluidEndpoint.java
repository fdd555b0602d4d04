/*
 * Contract that lets pipes query, fill and drain a block holding one fluid kind.
 */
package ru.syrofen.technology;

import net.minecraft.core.Direction;

public interface FluidEndpoint {
  default boolean fluidPort(Direction side) { return true; }
  FluidKind fluid();
  int fluidAmount();
  boolean outputsFluid();
  int acceptFluid(FluidKind fluid, int amount, boolean simulate);
  int extractFluid(int amount);
}
