// Stand-in for Minecraft's ParticleTypes: the particle constants the mod spawns.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType();
}
