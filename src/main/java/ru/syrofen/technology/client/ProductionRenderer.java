/*
 * Draws production block entities through GeckoLib, picking geometry and animation per entity from
 * asset() while all share one texture atlas. The facing comes from front() inside render(), and
 * rotateBlock is left empty so the block-state facing is not applied a second time.
 */
package ru.syrofen.technology.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import ru.syrofen.technology.ProductionEntity;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class ProductionRenderer extends GeoBlockRenderer<ProductionEntity> {
    public ProductionRenderer(BlockEntityRendererProvider.Context context) {
        super(new GeoModel<>() {
            private ResourceLocation resource(String path) {
                return ResourceLocation.fromNamespaceAndPath("lectoriatechnology", path);
            }

            @Override
            public ResourceLocation getModelResource(ProductionEntity entity) {
                // The path is built from the asset name, so asset "mixer" gives
                // geo/mixer.geo.json; animations follow the same pattern.
                return resource("geo/" + entity.asset() + ".geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(ProductionEntity entity) {
                return resource("textures/block/production_atlas.png");
            }

            @Override
            public ResourceLocation getAnimationResource(ProductionEntity entity) {
                return resource("animations/" + entity.asset() + ".animation.json");
            }
        });
    }

    @Override
    public boolean shouldRenderOffScreen(ProductionEntity entity) {
        // Returning true keeps the block drawn even when its own bounds fall outside the view.
        return true;
    }

    // Rotation is applied in render() from the entity's front direction instead.
    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
    }

    @Override
    public void render(ProductionEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Push and pop keep this rotation from leaking into later renders.
        poseStack.pushPose();
        // Shifting to the block centre before rotating turns the model about its middle instead of
        // its corner; the second translate undoes the shift.
        poseStack.translate(0.5, 0, 0.5);
        // toYRot gives SOUTH 0 and NORTH 180, so a NORTH front yields 0 and a SOUTH front yields
        // 180.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.front().toYRot() + 180));
        poseStack.translate(-0.5, 0, -0.5);
        super.render(entity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }
}
