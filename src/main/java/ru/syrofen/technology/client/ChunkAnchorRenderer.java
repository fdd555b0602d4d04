/*
 * Draws the chunk anchor block entity with a GeckoLib model, animation and a texture chosen from
 * the block's ACTIVE state. render() turns the model to face anchor.front() before GeckoLib draws
 * it, and rotateBlock() is left empty so GeckoLib adds no second turn.
 */
package ru.syrofen.technology.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import ru.syrofen.technology.ChunkAnchorBlock;
import ru.syrofen.technology.ChunkAnchorEntity;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class ChunkAnchorRenderer extends GeoBlockRenderer<ChunkAnchorEntity> {
    public ChunkAnchorRenderer(BlockEntityRendererProvider.Context context) {
        super(new GeoModel<ChunkAnchorEntity>() {
            private ResourceLocation r(String path) {
                return ResourceLocation.fromNamespaceAndPath("lectoriatechnology", path);
            }

            @Override
            public ResourceLocation getModelResource(ChunkAnchorEntity anchor) {
                return r("geo/chunk_anchor.geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(ChunkAnchorEntity anchor) {
                // The texture is picked anew on each lookup, so ACTIVE true gives
                // chunk_anchor_on.png and false gives chunk_anchor_off.png.
                return r("textures/block/chunk_anchor_"
                    + (anchor.getBlockState().getValue(ChunkAnchorBlock.ACTIVE) ? "on" : "off") + ".png");
            }

            @Override
            public ResourceLocation getAnimationResource(ChunkAnchorEntity anchor) {
                return r("animations/chunk_anchor.animation.json");
            }
        });
    }

    @Override
    public void render(ChunkAnchorEntity anchor, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Pushing here and popping after drawing keeps the rotation from leaking into later
        // renders.
        pose.pushPose();
        // Moving to the block centre and back turns the model about its own vertical axis instead
        // of the block corner.
        pose.translate(0.5D, 0, 0.5D);
        // North has a yaw of 180, so it turns 0 degrees; south has 0, so it turns 180.
        pose.mulPose(Axis.YP.rotationDegrees(-anchor.front().toYRot() + 180));
        pose.translate(-0.5D, 0, -0.5D);
        super.render(anchor, partialTick, pose, buffers, light, overlay);
        pose.popPose();
    }

    // Facing rotation is already applied in render(); do not let GeckoLib apply it twice.
    @Override
    protected void rotateBlock(Direction facing, PoseStack pose) {}

    /**
     * Always true, so the renderer asks to be drawn even when the block is off screen.
     */
    @Override public boolean shouldRenderOffScreen(ChunkAnchorEntity anchor) { return true; }
}
