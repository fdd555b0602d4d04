// Stand-in for Minecraft's BlockEntityType: a block entity kind and the blocks it is valid for.
package net.minecraft.world.level.block.entity;

import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", Builder.of(ChestBlockEntity::new, Blocks.CHEST));
    public static final BlockEntityType<FurnaceBlockEntity> FURNACE = register("furnace", Builder.of(FurnaceBlockEntity::new, Blocks.FURNACE));
    private final Set<Block> validBlocks;

    private BlockEntityType(Set<Block> validBlocks) { this.validBlocks = validBlocks; }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, Builder<T> builder) {
        var type = builder.build(null);
        ForgeRegistries.BLOCK_ENTITY_TYPES.register(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final Set<Block> validBlocks;

        private Builder(Set<Block> validBlocks) { this.validBlocks = validBlocks; }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            // The factory is dropped, so unlike Minecraft a type built here cannot create its
            // block entities.
            return new Builder<>(Set.copyOf(List.of(blocks)));
        }

        public BlockEntityType<T> build(Void dataFixerType) { return new BlockEntityType<>(validBlocks); }
    }
}
