/*
 * Defines a 12-block machine structure, 3 wide, 2 high and 2 deep, in which every block stores its
 * part index and facing, so any part can compute the root and every other part. Only the root
 * carries a ProductionEntity, which ticks on the server and backs the menu opened from any part.
 * Removing a part calls dismantle, which drops the machine's contents, clears every part of the
 * same structure while the static changing flag is set, and may drop one item. Parts whose loaded
 * root has lost its entity remove themselves on a scheduled tick.
 */
package ru.syrofen.technology;

import com.mojang.serialization.MapCodec;


import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class ProductionBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * PART indexes the structure's 12 blocks, 0 to 11, laid out as position() describes.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 11);
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * Part 1 is the middle column of the bottom front layer, the only part with zero offset in
     * position(), and the only part given a block entity.
     */
    public static final int ROOT = 1;
    /**
     * chip is true exactly when kind is 1. The boolean constructor maps true to 1 and false to 0.
     */
    public final boolean chip;

    public ProductionBlock(boolean chip) {
        this(chip ? 1 : 0);
    }

    public ProductionBlock(int kind) {
        super(BlockBehaviour.Properties.of().strength(4.0F).requiresCorrectToolForDrops().noOcclusion());
        this.kind = kind;
        this.chip = kind == 1;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, ROOT).setValue(ACTIVE, false));
    }

    public final int kind;

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(p -> new ProductionBlock(false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, ACTIVE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No part is drawn from a block model.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the root part owns a ProductionEntity. The other eleven return null and reach it
        // through machine().
        return state.getValue(PART) == ROOT ? new ProductionEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. On the server, createTickerHelper returns one only when type
        // is the production entity type.
        return level.isClientSide ? null : createTickerHelper(type, SyrofenTechnology.PRODUCTION_ENTITY.get(),
            (l, p, s, e) -> ProductionEntity.tick((ServerLevel)l, p, s, e));
    }

    // Parts form a 3 wide, 2 high, 2 deep grid: column part % 3, layer part / 3 % 2, row part / 6.
    public static BlockPos position(BlockPos root, Direction facing, int part) {
        // The offsets are part % 3 - 1 clockwise (-1 to 1), part / 6 backward and part / 3 % 2 up.
        // For part 10 that is 0 sideways, 1 back and 1 up, and part 1 maps to root itself.
        return root.relative(facing.getClockWise(), part % 3 - 1)
            .relative(facing.getOpposite(), part / 6)
            .above(part / 3 % 2);
    }

    public static BlockPos root(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        Direction facing = state.getValue(FACING);
        // Undoes position() using the part's own facing, so position(root(pos, state), facing,
        // part) equals pos. For part 10 it moves 1 forward and 1 down.
        return pos.relative(facing.getClockWise(), 1 - part % 3)
            .relative(facing, part / 6)
            .below(part / 3 % 2);
    }

    public static boolean complete(Level level, BlockPos root, BlockState source) {
        // All 12 positions must be loaded and hold this same block with the expected part index
        // and the source's facing. The first unloaded chunk or mismatch returns false.
        for (int part = 0; part < 12; part++) {
            BlockPos pos = position(root, source.getValue(FACING), part);
            if (!level.hasChunkAt(pos)) return false;
            BlockState state = level.getBlockState(pos);
            if (!state.is(source.getBlock()) || state.getValue(PART) != part || state.getValue(FACING) != source.getValue(FACING)) return false;
        }
        return true;
    }

    public static ProductionEntity machine(Level level, BlockPos pos, BlockState state) {
        BlockPos root = root(pos, state);
        // Returns null when the root chunk is not loaded or the root holds no ProductionEntity, so
        // callers must handle a missing machine.
        return !level.hasChunkAt(root) || !(level.getBlockEntity(root) instanceof ProductionEntity e) ? null : e;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A part whose loaded root lacks a ProductionEntity removes itself with changing set, so
        // dismantle is skipped and only this block is cleared. Otherwise, including when the root
        // is unloaded, the check runs again 200 ticks later.
        BlockPos root = root(pos, state);
        if (level.hasChunkAt(root) && !(level.getBlockEntity(root) instanceof ProductionEntity)) {
            changing = true;
            try {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            } finally {
                changing = false;
            }
        } else level.scheduleTick(pos, this, 200);
    }

    /**
     * Guards dismantle against re-entry, since each setBlock on a part fires onRemove, which would
     * call dismantle again. The flag is static, so one flag serves every level and every instance.
     */
    static boolean changing;

    public static void dismantle(Level level, BlockPos brokenPos, BlockState source, boolean drop) {
        // Nothing happens on the client, while block snapshots are being restored, or during a
        // removal this code already started.
        if (changing || level.isClientSide || level.restoringBlockSnapshots) return;
        BlockPos root = root(brokenPos, source);
        ProductionEntity machine = machine(level, brokenPos, source);
        // Contents are dropped before the root block, and the entity with it, is cleared.
        if (machine != null) machine.dropContents();
        changing = true;
        try {
            for (int part = 0; part < 12; part++) {
                BlockPos pos = position(root, source.getValue(FACING), part);
                if (!level.hasChunkAt(pos)) continue;
                BlockState state = level.getBlockState(pos);
                // Only blocks of the same type whose own root matches are cleared, so a
                // neighbouring structure of the same block is left alone.
                if (state.is(source.getBlock()) && root(pos, state).equals(root))
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        } finally {
            changing = false;
        }
        // One item for the whole structure drops at the root, and only when a root entity existed.
        if (drop && machine != null) popResource(level, root, new ItemStack(source.getBlock()));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // State changes within the same block, such as ACTIVE, do not dismantle. Any replacement
        // by another block does, with drops.
        if (!state.is(newState.getBlock())) dismantle(level, pos, state, true);
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // This runs before the broken block is removed, so the structure is cleared under this
        // player's drop rule: no item in creative mode or without the correct tool.
        dismantle(level, pos, state, !player.isCreative() && player.getMainHandItem().isCorrectToolForDrops(state));
        return super.playerWillDestroy(level, pos, state, player);
    }

    private void open(Level level, BlockPos pos, BlockState state, Player player) {
        ProductionEntity machine = machine(level, pos, state);
        if (player instanceof ServerPlayer && machine != null)
            ((ServerPlayer)player).openMenu(machine, b -> {
                // The menu's extra data is the root position followed by kind written as a byte.
                b.writeBlockPos(machine.getBlockPos());
                b.writeByte(kind);
            });
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Sneaking passes the item to default handling instead of opening the menu.
        if (player.isShiftKeyDown()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        open(level, pos, state, player);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        open(level, pos, state, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
