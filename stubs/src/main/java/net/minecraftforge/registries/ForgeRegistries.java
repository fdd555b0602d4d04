// Stand-in for Forge's ForgeRegistries: the game's registries; KEYED holds those reached only by a registry key
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(ResourceLocation.withDefaultNamespace("air"));
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(ResourceLocation.withDefaultNamespace("air"));
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = new ForgeRegistry<>(null);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new ForgeRegistry<>(null);
    /**
     * This registry has no default, so an unknown name gives null, while the game's entity type
     * registry defaults to the pig.
     */
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(null);
    public static final Map<ResourceKey<?>, IForgeRegistry<?>> KEYED = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> IForgeRegistry<T> keyed(ResourceKey<? extends Registry<T>> key) {
        return (IForgeRegistry<T>) KEYED.computeIfAbsent(key, k -> new ForgeRegistry<>(null));
    }
}
