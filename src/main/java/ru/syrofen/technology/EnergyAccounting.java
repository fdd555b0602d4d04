/*
 * Computes what a copper cable link delivers and costs, where each cable block consumes one unit
 * of energy in transit.
 */
package ru.syrofen.technology;

public final class EnergyAccounting {
    private EnergyAccounting() {}

    public record Transfer(int delivered, int spent) {}

    public static Transfer copper(int available, int freeCapacity, int cableBlocks) {
        if (available < 0 || freeCapacity < 0 || cableBlocks < 0) throw new IllegalArgumentException("Negative energy or distance");
        // Cable loss comes off the source first, then the receiver's room caps the result:
        // available 10, room 5, cable 3 gives delivered 5 and spent 8.
        int delivered = Math.min(freeCapacity, Math.max(0, available - cableBlocks));
        return delivered == 0 ? new Transfer(0, 0) : new Transfer(delivered, delivered + cableBlocks);
    }
}
