/*
 * Registers three armor sets, each with its own armor material and four armor pieces, plus a
 * tech-armor menu, a light-emitting air block and four single-stack module items. The menu and
 * block register on the shared SyrofenTechnology registers when the class loads. init must be
 * called with the mod event bus so that the local material register is attached and the armor
 * network is set up.
 */
package ru.syrofen.technology;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class TechArmorContent {
    public static final String[] SETS = {"engineer", "miner", "exoskeleton"};
    public static final ArmorItem.Type[] TYPES = {ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE,
            ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS};
    private static final DeferredRegister<ArmorMaterial> MATERIALS = DeferredRegister.create(Registries.ARMOR_MATERIAL,
            "lectoriatechnology");
    public static final RegistryObject<MenuType<TechArmorMenu>> MENU = SyrofenTechnology.MENUS.register("tech_armor",
            () -> IForgeMenuType.create(TechArmorMenu::new));
    /**
     * The block acts like air: it can be replaced, has no collision or occlusion, drops nothing,
     * and gives light level 13 in every state.
     */
    public static final RegistryObject<Block> LIGHT = SyrofenTechnology.BLOCKS.register("helmet_light",
            () -> new HelmetLightBlock(BlockBehaviour.Properties.of().air().replaceable().noCollission().noOcclusion().noLootTable().lightLevel(state -> 13)));

    public static void init(IEventBus bus) {
        for (int n = 0; n < SETS.length; n++) {
            // The copies let the lambdas capture them. kind follows SETS order; for example, kind
            // 1 (miner) gets helmet 3, chestplate 7, leggings 6, boots 3, enchantability 8,
            // toughness 1, no knockback resistance, and steel ingots for repair.
            int kind = n; String set = SETS[n];
            RegistryObject<ArmorMaterial> mat = MATERIALS.register(set, () -> new ArmorMaterial(Map.of(
                    ArmorItem.Type.HELMET, kind == 0 ? 2 : 3, ArmorItem.Type.CHESTPLATE, kind == 0 ? 6 : kind == 1 ? 7 : 8,
                    ArmorItem.Type.LEGGINGS, kind == 0 ? 5 : 6, ArmorItem.Type.BOOTS, kind == 0 ? 2 : 3,
                    ArmorItem.Type.BODY, kind == 0 ? 6 : 8), kind == 0 ? 12 : 8, SoundEvents.ARMOR_EQUIP_IRON,
                    () -> Ingredient.of(ProductionRecipes.item(kind == 2 ? "titanium_ingot" : "steel_ingot")),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("lectoriatechnology", set))),
                    kind == 0 ? 0 : kind == 1 ? 1 : 3, kind == 2 ? .1F : 0));
            // Ids join the set and type name, such as engineer_helmet; the holder is looked up
            // only inside the supplier, after the material exists.
            for (ArmorItem.Type type : TYPES)
                SyrofenTechnology.ITEMS.register(set + "_" + type.getName(), () -> new TechArmorItem(mat.getHolder().orElseThrow(), type, kind));
        }
        for (String id : new String[]{"armor_flight_module", "armor_shield_module", "armor_cargo_module", "armor_diving_module"})
            SyrofenTechnology.ITEMS.register(id, () -> new Item(new Item.Properties().stacksTo(1)));
        // Without this call the materials never register, and each armor supplier would throw from
        // orElseThrow.
        MATERIALS.register(bus); TechArmorNetwork.init();
    }
}
