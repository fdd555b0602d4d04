// Stand-in for Minecraft's Abilities: a player's flight and build permissions.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying, mayfly, mayBuild = true;
}
