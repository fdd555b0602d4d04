/*
 * Defines a 45-block cistern, 3 wide, 3 high and 5 deep. Each block stores its PART index and
 * facing, so any block can work out the root, where the only CisternEntity lives. position and
 * root convert between a part index and a world position, and tank and the interaction handlers
 * reach the tank through root. Removing any part tears down the whole structure through dismantle.
 * The static changing flag stops block updates that dismantle and tick make themselves from
 * starting another teardown.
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CisternBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * 45 values, one for each cell of the 3x3x5 grid described at position.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 44);
    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, 8);
    public static final EnumProperty<FluidKind> FLUID = EnumProperty.create("fluid", FluidKind.class);
    /**
     * Part 1 is the middle column, bottom row and front slice, so position(root, f, 1) is root
     * itself.
     */
    public static final int ROOT = 1;
    /**
     * Static, so it is shared by every cistern. It is set while this class removes blocks itself,
     * so onRemove and dismantle ignore the removals they cause.
     */
    static boolean changing;

    public CisternBlock() {
        super(BlockBehaviour.Properties.of().strength(4).requiresCorrectToolForDrops().noOcclusion());
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, ROOT).setValue(FILL, 0)
                .setValue(FLUID, FluidKind.EMPTY));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(p -> new CisternBlock()); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, PART, FILL, FLUID);
    }

    @Override protected RenderShape getRenderShape(BlockState s) { return RenderShape.MODEL; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState s) {
        // Only the root part gets a block entity; every other part returns null and relies on the
        // root.
        return s.getValue(PART) == ROOT ? new CisternEntity(pos, s) : null;
    }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState s, BlockEntityType<T> t) {
        return level.isClientSide ? null : createTickerHelper(t, SyrofenTechnology.CISTERN_ENTITY.get(),
                (l, p, st, e) -> CisternEntity.tick((ServerLevel) l, p, e));
    }

    // Part index encodes a 3x3x5 grid: part % 3 is sideways, part / 3 % 3 is height, part / 9 is depth
    public static BlockPos position(BlockPos root, Direction facing, int part) {
        // The sideways offset is toward facing's clockwise side, and depth runs away from facing.
        // For part 44 this gives 44 % 3 - 1 = 1 step clockwise, 44 / 3 % 3 = 2 up and 44 / 9 = 4
        // back.
        return root.relative(facing.getClockWise(), part % 3 - 1).relative(facing.getOpposite(), part / 9).above(part / 3 % 3);
    }

    public static BlockPos root(BlockPos pos, BlockState s) {
        int part = s.getValue(PART);
        Direction f = s.getValue(FACING);
        // Inverse of position: each offset is undone in the opposite direction. For part 44 that
        // means 1 step anticlockwise, 4 toward facing and 2 down, which lands back on root.
        return pos.relative(f.getClockWise(), 1 - part % 3).relative(f, part / 9).below(part / 3 % 3);
    }

    public static boolean supported(Level level, BlockPos root, Direction facing) {
        // Checks only the middle column, one block below root, at depths 1 and 3. A block in an
        // unloaded chunk counts as unsupported.
        for (int d : new int[]{1, 3}) {
            BlockPos p = root.relative(facing.getOpposite(), d).below();
            if (!level.hasChunkAt(p) || !level.getBlockState(p).isFaceSturdy(level, p, Direction.UP)) return false;
        }
        return true;
    }

    public static CisternEntity tank(Level level, BlockPos pos, BlockState state) {
        BlockPos root = root(pos, state);
        return level.hasChunkAt(root) && level.getBlockEntity(root) instanceof CisternEntity entity ? entity : null;
    }

    public static void dismantle(Level level, BlockPos root, BlockState state, boolean drop) {
        // Returns at once during an internal change, on the client, or while block snapshots are
        // restored. This is why the onRemove calls caused by the loop below don't repeat the
        // teardown.
        if (changing || level.isClientSide || level.restoringBlockSnapshots) return;
        CisternEntity entity = level.hasChunkAt(root) && level.getBlockEntity(root) instanceof CisternEntity tank ? tank : null;
        // The portable item is taken before any block is removed, because the root's entity is
        // gone afterwards.
        ItemStack item = entity == null ? ItemStack.EMPTY : entity.portable();
        Direction facing = state.getValue(FACING);
        changing = true;
        try {
            for (int i = 0; i < 45; i++) {
                BlockPos p = position(root, facing, i);
                if (!level.hasChunkAt(p)) continue;
                BlockState s = level.getBlockState(p);
                // A block is cleared only if it is a cistern whose own root is this root, so a
                // neighbouring cistern in an overlapping cell is left alone. Unloaded cells are
                // skipped.
                if (s.getBlock() instanceof CisternBlock && root(p, s).equals(root)) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        } finally {
            // Reset in finally so an exception during removal can't leave every later removal
            // ignored.
            changing = false;
        }
        // The item drops at root after all parts are gone, and only when the caller asked for a
        // drop.
        if (drop && !item.isEmpty()) popResource(level, root, item);
    }

    @Override protected void onRemove(BlockState old, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Only a change to a different block counts. Changes to FILL or FLUID keep the same block
        // and don't tear the cistern down.
        if (old.getBlock() != next.getBlock() && !changing && !level.isClientSide && !level.restoringBlockSnapshots) {
            BlockPos root = root(pos, old);
            BlockState current = level.getBlockState(root);
            // If the root was already removed, the old state still supplies the facing that
            // dismantle needs.
            dismantle(level, root, current.getBlock() instanceof CisternBlock ? current : old, true);
        }
        super.onRemove(old, level, pos, next, moving);
    }

    @Override public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide) {
            // Creative players, and players without the right tool in the main hand, break the
            // cistern without a drop.
            boolean drop = !player.isCreative() && player.getMainHandItem().isCorrectToolForDrops(state);
            dismantle(level, root(pos, state), state, drop);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        return CisternShapes.get(s);
    }

    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos root = root(pos, state);
        // While the root is unloaded or still holds its entity, the part rechecks every 200 ticks.
        // Otherwise it is an orphan and gets removed.
        if (!level.hasChunkAt(root) || level.getBlockEntity(root) instanceof CisternEntity) {
            level.scheduleTick(pos, this, 200);
            return;
        }
        changing = true;
        try {
            // changing stops onRemove from dismantling the rest while this orphan is cleared.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        } finally {
            changing = false;
        }
    }

    @Override protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                       Player player, InteractionHand hand, BlockHitResult hit) {
        CisternEntity tank = tank(level, pos, state);
        if (tank == null) return ItemInteractionResult.FAIL;
        if (stack.is(SyrofenTechnology.WRENCH.get())) {
            if (!level.isClientSide) {
                if (player.isShiftKeyDown()) {
                    if (!(player instanceof ServerPlayer server)
                            || CisternEvents.mayDismantle(server, pos, null)) {
                        ItemStack item = tank.portable();
                        // Dismantled without a drop, because the item goes into the inventory
                        // below and falls to the ground only when it doesn't fit.
                        dismantle(level, tank.getBlockPos(), tank.getBlockState(), false);
                        if (!player.getInventory().add(item)) player.drop(item, false);
                    } else return ItemInteractionResult.FAIL;
                }
                else tank.toggleOutput();
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Maps a full bucket to its fluid. EMPTY here covers both an empty bucket and an unrelated
        // item, which the next line tells apart.
        FluidKind bucket = stack.is(Items.WATER_BUCKET) ? FluidKind.WATER : stack.is(Items.LAVA_BUCKET) ? FluidKind.LAVA : FluidKind.EMPTY;
        if (bucket == FluidKind.EMPTY && !stack.is(Items.BUCKET)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) {
            // The held bucket is swapped for an empty one only when fillBucket returns 1000; any
            // other result leaves the stack as it was.
            if (bucket != FluidKind.EMPTY && tank.fillBucket(bucket) == 1000)
                player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player, new ItemStack(Items.BUCKET)));
            else if (stack.is(Items.BUCKET) && tank.fluidAmount() >= 1000) {
                // The bucket item is read before extractFluid, so it matches the fluid that was
                // drained.
                Item filled = tank.fluid().bucket();
                tank.extractFluid(1000);
                player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player, new ItemStack(filled)));
            }
        }
        // On the client this reports success without changing anything, since all changes happen
        // on the server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        CisternEntity tank = tank(level, pos, state);
        if (player instanceof ServerPlayer server && tank != null)
            server.openMenu(tank, tank.getBlockPos());
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
