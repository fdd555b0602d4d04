// Stand-in for Minecraft's HumanoidModel: the biped model, its mesh with the vanilla part names.
package net.minecraft.client.model;

import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> {
    protected final ModelPart root;

    public HumanoidModel(ModelPart root) { this.root = root; }

    public static MeshDefinition createMesh(CubeDeformation deformation, float yOffset) {
        var mesh = new MeshDefinition();
        // Each part is empty and unposed, and deformation and yOffset are ignored, unlike
        // Minecraft's cubed mesh.
        for (var part : List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg")) mesh.getRoot().addOrReplaceChild(part, CubeListBuilder.create(), PartPose.ZERO);
        return mesh;
    }
}
