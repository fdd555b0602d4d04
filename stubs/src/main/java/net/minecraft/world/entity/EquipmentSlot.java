// Stand-in for Minecraft's EquipmentSlot: hand and armour slots of a living entity.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * OFFHAND has index 0 here; Minecraft gives it 1.
     */
    MAINHAND(0, "mainhand"), OFFHAND(0, "offhand"), FEET(0, "feet"), LEGS(1, "legs"), CHEST(2, "chest"), HEAD(3, "head"), BODY(0, "body");

    private final int index;
    private final String name;

    EquipmentSlot(int index, String name) { this.index = index; this.name = name; }
    public int getIndex() { return index; }
    public String getName() { return name; }
}
