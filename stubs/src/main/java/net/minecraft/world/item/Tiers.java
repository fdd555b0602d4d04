// Stand-in for Minecraft's Tiers: the vanilla tool tiers the mod uses.
package net.minecraft.world.item;

public enum Tiers implements Tier {
    DIAMOND(8.0F);

    private final float speed;

    Tiers(float speed) { this.speed = speed; }
    @Override public float getSpeed() { return speed; }
}
