// Stand-in for Minecraft's EntityModelSet: bakes model layers into parts (plain: nothing is drawn, so the part is empty).
package net.minecraft.client.model.geom;

public class EntityModelSet {
    /**
     * Any location gives an empty part here; Minecraft throws for a layer it has no definition
     * for.
     */
    public ModelPart bakeLayer(ModelLayerLocation location) { return new ModelPart(); }
}
