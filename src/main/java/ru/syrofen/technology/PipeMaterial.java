/*
 * Pipe grades each set a per-tick throughput cap and a heat flag; water passes every grade, lava
 * passes only heat-resistant grades, and other fluid kinds pass none.
 */
package ru.syrofen.technology;

public enum PipeMaterial {
    IRON(5, false),
    COPPER(10, false),
    CAST_IRON(20, true),
    STEEL(40, true);

    public final int perTick;
    public final boolean heatResistant;

    PipeMaterial(int perTick, boolean heatResistant) {
        this.perTick = perTick;
        this.heatResistant = heatResistant;
    }

    public boolean accepts(FluidKind fluid) {
        return fluid == FluidKind.WATER || fluid == FluidKind.LAVA && heatResistant;
    }
}
