/*
 * GeckoLib block renderer for the teleporter. It loads a fixed model and animation and switches
 * the texture with the block's ACTIVE state. render turns the model to face the entity's front
 * direction around the block's centre. rotateBlock is left empty so the model is not turned a
 * second time.
 */
package ru.syrofen.technology.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import ru.syrofen.technology.TeleporterBlock;
import ru.syrofen.technology.TeleporterEntity;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class TeleporterRenderer extends GeoBlockRenderer<TeleporterEntity> {
    public TeleporterRenderer(BlockEntityRendererProvider.Context context) {
        // The anonymous GeoModel resolves every resource in the lectoriatechnology namespace,
        // picking teleporter_on or teleporter_off by ACTIVE.
        super(new GeoModel<>() {
            private ResourceLocation location(String path) { return ResourceLocation.fromNamespaceAndPath("lectoriatechnology", path); }
            @Override public ResourceLocation getModelResource(TeleporterEntity entity) { return location("geo/teleporter.geo.json"); }
            @Override public ResourceLocation getTextureResource(TeleporterEntity entity) { return location("textures/block/teleporter_" + (entity.getBlockState().getValue(TeleporterBlock.ACTIVE) ? "on" : "off") + ".png"); }
            @Override public ResourceLocation getAnimationResource(TeleporterEntity entity) { return location("animations/teleporter.animation.json"); }
        });
    }

    @Override public void render(TeleporterEntity entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        pose.translate(0.5D, 0.0D, 0.5D);
        // The turn happens around the block centre because of the translations on either side, and
        // it equals 180 minus the front's yaw; a front with yaw 0 gives 180 degrees.
        pose.mulPose(Axis.YP.rotationDegrees(-entity.front().toYRot() + 180.0F));
        pose.translate(-0.5D, 0.0D, -0.5D);
        super.render(entity, partialTick, pose, buffers, light, overlay);
        // Popping restores the pose stack exactly as it was before this block was drawn.
        pose.popPose();
    }

    // Rotation is already applied in render.
    @Override protected void rotateBlock(Direction facing, PoseStack pose) { }
    /**
     * Keeps the block drawing even when its position falls outside the view.
     */
    @Override public boolean shouldRenderOffScreen(TeleporterEntity entity) { return true; }
}
