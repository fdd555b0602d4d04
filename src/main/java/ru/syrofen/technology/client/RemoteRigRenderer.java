/*
 * Draws the rig with GeckoLib through a model that returns the same geometry, texture and
 * animation files for every rig, all under the lectoriatechnology namespace.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import ru.syrofen.technology.RemoteRigEntity;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class RemoteRigRenderer extends GeoEntityRenderer<RemoteRigEntity> {
    public RemoteRigRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            private ResourceLocation resource(String path) {
                return ResourceLocation.fromNamespaceAndPath("lectoriatechnology", path);
            }

            @Override
            public ResourceLocation getModelResource(RemoteRigEntity rig) {
                return resource("geo/remote_rig.geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(RemoteRigEntity rig) {
                return resource("textures/entity/remote_rig.png");
            }

            @Override
            public ResourceLocation getAnimationResource(RemoteRigEntity rig) {
                return resource("animations/remote_rig.animation.json");
            }

        });
        // The inherited shadowRadius sets the size of the ground shadow drawn under each rig.
        shadowRadius = 1.3F;
    }
}
