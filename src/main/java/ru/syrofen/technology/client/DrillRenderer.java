/*
 * Renders the drill item through GeckoLib. Its anonymous model returns the same geometry, texture
 * and animation locations in the lectoriatechnology namespace for every drill, ignoring the
 * animatable argument, so all drills look alike and differ only in their animation state.
 */
package ru.syrofen.technology.client;

import net.minecraft.resources.ResourceLocation;

import ru.syrofen.technology.DrillItem;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class DrillRenderer extends GeoItemRenderer<DrillItem> {
    public DrillRenderer() {
        super(new GeoModel<>() {
            private ResourceLocation resource(String path) {
                return ResourceLocation.fromNamespaceAndPath("lectoriatechnology", path);
            }

            @Override public ResourceLocation getModelResource(DrillItem animatable) {
                return resource("geo/drill.geo.json");
            }

            @Override public ResourceLocation getTextureResource(DrillItem animatable) {
                return resource("textures/item/drill_parts.png");
            }

            @Override public ResourceLocation getAnimationResource(DrillItem animatable) {
                return resource("animations/drill.animation.json");
            }
        });
    }
}
