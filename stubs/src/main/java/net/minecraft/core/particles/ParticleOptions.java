// Stand-in for Minecraft's ParticleOptions: what a particle call spawns.
package net.minecraft.core.particles;

public interface ParticleOptions {}
