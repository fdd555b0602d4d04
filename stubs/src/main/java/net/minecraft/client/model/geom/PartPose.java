// Stand-in for Minecraft's PartPose: a model part's offset and rotation (only the zero pose is used).
package net.minecraft.client.model.geom;

public final class PartPose {
    public static final PartPose ZERO = new PartPose();
}
