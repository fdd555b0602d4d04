/*
 * Draws the lift platform entity through GeckoLib with one fixed geometry, texture and animation
 * under the "lectoriatechnology" namespace, turned half a turn from the entity's yaw.
 */
package ru.syrofen.technology.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import ru.syrofen.technology.LiftPlatformEntity;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class LiftRenderer extends GeoEntityRenderer<LiftPlatformEntity> {
    public LiftRenderer(EntityRendererProvider.Context context) {
        // The anonymous model ignores its entity argument, so every lift shares the same three
        // resources.
        super(context, new GeoModel<>() {
            private ResourceLocation resource(String path) { return ResourceLocation.fromNamespaceAndPath("lectoriatechnology", path); }
            @Override public ResourceLocation getModelResource(LiftPlatformEntity entity) { return resource("geo/lift_platform.geo.json"); }
            @Override public ResourceLocation getTextureResource(LiftPlatformEntity entity) { return resource("textures/entity/lift_platform.png"); }
            @Override public ResourceLocation getAnimationResource(LiftPlatformEntity entity) { return resource("animations/lift_platform.animation.json"); }
        });
        // The shadow is 1.4 blocks in radius, wider than one block.
        shadowRadius = 1.4f;
    }

    @Override
    protected void applyRotations(LiftPlatformEntity lift, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float scale) {
        // Adding 180 degrees flips the model to face away from the entity's yaw, so yaw 90 draws
        // at 270.
        super.applyRotations(lift, poseStack, ageInTicks, rotationYaw + 180f, partialTick, scale);
    }
}
