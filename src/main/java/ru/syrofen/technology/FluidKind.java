/*
 * Fluids a tank can hold, saved by lowercase name. read turns any unknown string into EMPTY, and
 * bucket returns the water bucket for every kind except LAVA.
 */
package ru.syrofen.technology;

public enum FluidKind implements net.minecraft.util.StringRepresentable {
  EMPTY,
  WATER,
  LAVA;

  @Override
  public String getSerializedName() {
    return name().toLowerCase(java.util.Locale.ROOT);
  }

  public net.minecraft.world.item.Item bucket() {
    return this == LAVA ? net.minecraft.world.item.Items.LAVA_BUCKET : net.minecraft.world.item.Items.WATER_BUCKET;
  }

  public static FluidKind read(String id) {
    return "lava".equals(id) ? LAVA : "water".equals(id) ? WATER : EMPTY;
  }
}
