/*
 * Enumerates machine kinds, each with a fixed duration, power and tank capacity, and derives asset
 * names, energy tier and energy capacity from which constant it is.
 */
package ru.syrofen.technology;

public enum MachineKind {
    /**
     * Arguments are duration, power, tank in that order, so WASHER gets duration 300, power 16 and
     * tank 8000.
     */
    GENERATOR(100, 16, 0), FURNACE(100, 8, 0), CRUSHER(200, 8, 0), WASHER(300, 16, 8000),
    PUMP(200, 4, 4000), CENTRIFUGE(400, 64, 0), EXTRACTOR(8, 0, 0), GEOTHERMAL(1000, 32, 8000),
    METALLURGICAL(600, 32, 0), TRANSFORMER_MV(1, 0, 0), TRANSFORMER_HV(1, 0, 0);
    public final int duration, power, tankCapacity;
    MachineKind(int duration, int power, int tank) { this.duration = duration; this.power = power; this.tankCapacity = tank; }
    public String assetName() {
        // This switch expression must cover every constant, so adding a constant without a case
        // here fails to compile.
        return switch (this) {
            case GENERATOR -> "solid_fuel_generator";
            case FURNACE -> "electric_furnace";
            case CRUSHER -> "crusher";
            case WASHER -> "washing_station";
            case PUMP -> "pump";
            case CENTRIFUGE -> "centrifuge";
            case EXTRACTOR -> "item_extractor";
            case GEOTHERMAL -> "geothermal_generator";
            case METALLURGICAL -> "metallurgical_furnace";
            case TRANSFORMER_MV -> "transformer_mv";
            case TRANSFORMER_HV -> "transformer_hv";
        };
    }
    public boolean transformer() { return this == TRANSFORMER_MV || this == TRANSFORMER_HV; }
    public EnergyTier tier() { return this == CENTRIFUGE || this == METALLURGICAL ? EnergyTier.MV : EnergyTier.LV; }
    /**
     * CENTRIFUGE, METALLURGICAL and both transformers get 32000, EXTRACTOR gets 2000, and any
     * other kind, such as PUMP, gets 8000.
     */
    public int energyCapacity() { return this == CENTRIFUGE || this == METALLURGICAL || transformer() ? 32000 : this == EXTRACTOR ? 2000 : 8000; }
}
