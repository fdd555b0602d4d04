// Stand-in for Minecraft's CubeDeformation: how far model cubes are grown.
package net.minecraft.client.model.geom.builders;

public record CubeDeformation(float grow) {}
