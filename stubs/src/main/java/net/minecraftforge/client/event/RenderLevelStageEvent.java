// Stand-in for Forge's RenderLevelStageEvent: a stage of level rendering with its camera, pose and partial tick.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;
    private final Matrix4f poseStack;
    private final float partialTick;

    public RenderLevelStageEvent(Stage stage, Camera camera, Matrix4f poseStack, float partialTick) {
        this.stage = stage; this.camera = camera; this.poseStack = poseStack; this.partialTick = partialTick;
    }

    public Stage getStage() { return stage; }
    public Camera getCamera() { return camera; }
    public Matrix4f getPoseStack() { return poseStack; }
    public float getPartialTick() { return partialTick; }

    public enum Stage { AFTER_BLOCK_ENTITIES }
}
