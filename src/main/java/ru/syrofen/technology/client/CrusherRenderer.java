/*
 * Renders machine block entities through GeckoLib, picking model, texture and animation files by
 * machine kind, all in the lectoriatechnology namespace. Extractors and transformer kinds are
 * turned about the block's vertical centre to face their output side, inside a pushed pose popped
 * after the base render.
 */
package ru.syrofen.technology.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import ru.syrofen.technology.MachineEntity;
import ru.syrofen.technology.MachineKind;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class CrusherRenderer extends GeoBlockRenderer<MachineEntity> {
    public CrusherRenderer(BlockEntityRendererProvider.Context context) {
        super(new GeoModel<>() {
            private ResourceLocation resource(String path) {
                return ResourceLocation.fromNamespaceAndPath("lectoriatechnology", path);
            }

            @Override public ResourceLocation getModelResource(MachineEntity machine) {
                return resource("geo/" + machine.kind().assetName() + ".geo.json");
            }

            @Override public ResourceLocation getTextureResource(MachineEntity machine) {
                // Crushers and extractors get their own textures; every other kind shares the
                // machine parts texture.
                return resource(machine.kind() == MachineKind.CRUSHER ? "textures/block/crusher_rollers.png"
                        : machine.kind() == MachineKind.EXTRACTOR ? "textures/block/extractor_parts.png"
                        : "textures/block/machine_parts.png");
            }

            @Override public ResourceLocation getAnimationResource(MachineEntity machine) {
                return resource("animations/" + machine.kind().assetName() + ".animation.json");
            }
        });
    }

    @Override public void render(MachineEntity machine, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        // Extractors and transformers face their output side
        if (machine.kind() == MachineKind.EXTRACTOR
                || machine.kind().transformer()) {
            // Shifting to the block centre here and back afterwards makes the turn pivot on the
            // block's middle, not its corner.
            pose.translate(.5, 0, .5);
            // An output facing south (yaw 0) gives 0 + 180 = 180 degrees.
            pose.mulPose(Axis.YP.rotationDegrees(
                    -machine.outputDirection().toYRot() + 180));
            pose.translate(-.5, 0, -.5);
        }
        super.render(machine, partialTick, pose, buffers, light, overlay);
        // Popping keeps the rotation from leaking into later renders on the same stack.
        pose.popPose();
    }
}
