/*
 * Client armor models for three armor sets. Each set has an inner and an outer model layer named
 * after its entry in TechArmorContent.SETS. The meshes reuse the humanoid armor mesh, and the
 * outer one gets one extra cube per set. Models are baked on first request and cached in six
 * slots, two per set. Extensions gives Forge the cached model for any TechArmorItem stack, using
 * the inner layer only for the legs slot, and the original model for any other item.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import ru.syrofen.technology.TechArmorContent;
import ru.syrofen.technology.TechArmorItem;

/** Armor models of the three sets: the vanilla armor layers plus one add-on per set on the outer layer. */
public final class TechArmorModels {
    private static final HumanoidModel<?>[] MODELS = new HumanoidModel<?>[6];

    public static ModelLayerLocation layer(int kind, boolean inner) {
        // kind must be a valid index into SETS: 0 to 2 for three sets.
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("lectoriatechnology", TechArmorContent.SETS[kind]),
                inner ? "inner_armor" : "outer_armor");
    }

    // Same deformations and 64x32 texture layout as vanilla armor, so the <set>_layer_1/2 textures fit.
    public static LayerDefinition mesh(int kind, boolean inner) {
        // A deformation of 0.5 for the inner layer and 1.0 for the outer layer makes the inner
        // model fit closer to the body than the outer one.
        MeshDefinition mesh = HumanoidModel.createMesh(new CubeDeformation(inner ? 0.5F : 1.0F), 0);
        PartDefinition root = mesh.getRoot();
        // Only the outer layer gets an add-on. Kind 0 adds a pouch in front of the lower body,
        // kind 1 a lamp in front of the head, and any other kind a pack behind the body.
        if (!inner) switch (kind) {
            case 0 -> root.getChild("body").addOrReplaceChild("pouch",
                    CubeListBuilder.create().texOffs(16, 16).addBox(-3, 8, -4, 6, 4, 1), PartPose.ZERO);
            case 1 -> root.getChild("head").addOrReplaceChild("lamp",
                    CubeListBuilder.create().texOffs(56, 16).addBox(-1.5F, -7, -6, 3, 3, 1), PartPose.ZERO);
            default -> root.getChild("body").addOrReplaceChild("pack",
                    CubeListBuilder.create().texOffs(16, 16).addBox(-3, 1, 3, 6, 8, 2), PartPose.ZERO);
        }
        return LayerDefinition.create(mesh, 64, 32);
    }

    private static HumanoidModel<?> model(int kind, boolean inner) {
        // Each set takes two adjacent slots. For example, kind 1 uses slot 2 for the outer layer
        // and slot 3 for the inner one, and kinds 0 to 2 fill slots 0 to 5.
        int index = kind * 2 + (inner ? 1 : 0);
        if (MODELS[index] == null)
            MODELS[index] = new HumanoidModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(layer(kind, inner)));
        return MODELS[index];
    }

    // Forge copies the pose and part visibility from the original onto the returned model.
    public static final class Extensions implements IClientItemExtensions {
        @Override
        public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
            // Only leggings use the inner layer; helmet, chestplate and boots all use the outer
            // one.
            return stack.getItem() instanceof TechArmorItem item ? model(item.kind, slot == EquipmentSlot.LEGS) : original;
        }
    }
}
