// Stand-in for Mojang's PoseStack: a stack of JOML transformation matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>(List.of(new Pose(new Matrix4f())));

    public void pushPose() { poses.addLast(new Pose(new Matrix4f(last().pose()))); }
    public void popPose() { poses.removeLast(); }
    public Pose last() { return poses.getLast(); }
    public void translate(double x, double y, double z) { last().pose().translate((float) x, (float) y, (float) z); }
    public void mulPose(Quaternionf rotation) { last().pose().rotate(rotation); }
    public void mulPose(Matrix4f matrix) { last().pose().mul(matrix); }

    /**
     * Each pose holds only the position matrix; Minecraft's PoseStack.Pose also carries a normal
     * matrix that pushPose copies and rotations update, so normals are not tracked in this stub.
     */
    public record Pose(Matrix4f pose) {}
}
