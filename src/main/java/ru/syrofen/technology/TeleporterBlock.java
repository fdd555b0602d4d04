/*
 * Implements a multi-block machine in which each block state stores a facing and a part index, and
 * position and root convert between a part's coordinates and the root's. Only the root state gets
 * a TeleporterEntity. That entity is found through machine, ticked on the server, and used for
 * menus and renaming. Breaking any part, or replacing it with another block, calls dismantle,
 * which unregisters and empties the entity, clears every matching part and may drop one block item
 * at the root. The static changing flag is shared by all instances and suppresses nested
 * dismantles while parts are being cleared.
 */
package ru.syrofen.technology;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A 3x4x3 machine made of parts of this block. Only the parts selected by {@link #used} are placed, and only the root part holds the block entity. Removing any part dismantles the whole machine. */
public final class TeleporterBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Part = depth*12 + height*3 + side slot. Root is 1. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 35);
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * Part 1 decodes to x=1, y=0, z=0: the middle slot of the bottom layer on the side the machine
     * faces.
     */
    public static final int ROOT = 1;
    /** Prevents setBlock inside removal callbacks from recursively dismantling a partially removed machine. */
    static boolean changing;

    public TeleporterBlock() {
        super(Properties.of().strength(4f).requiresCorrectToolForDrops().noOcclusion());
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, ROOT).setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec ignores its properties argument and builds a fresh block with the fixed
        // properties from the constructor.
        return simpleCodec(ignored -> new TeleporterBlock());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, ACTIVE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Nothing is drawn from a block model; the parts still get the outline and collision
        // shapes from getShape.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Non-root parts return null, so they carry no block entity and all machine state lives at
        // the root.
        return state.getValue(PART) == ROOT ? new TeleporterEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server, and createTickerHelper yields a ticker only when type matches
        // the registered teleporter entity type.
        return level.isClientSide ? null : createTickerHelper(type, SyrofenTechnology.TELEPORTER_ENTITY.get(), (l, p, s, e) -> TeleporterEntity.tick((ServerLevel) l, p, s, e));
    }

    /** Whether the given part index is an actual block of the machine. */
    public static boolean used(int part) {
        // Decodes side slot, height and depth; for example part 35 gives x=2, y=3, z=2.
        int x = part % 3, y = part / 3 % 4, z = part / 12;
        // Layer 0 is a full 3x3 floor (9), layer 3 is a ring without its centre (8), and layers 1
        // and 2 keep only the four corners (4 each), 25 parts in all; part 16 decodes to x=1, y=1,
        // z=1, the hollow centre, so it is unused.
        return y == 0 || y == 3 && (x != 1 || z != 1) || ((x == 0 || x == 2) && (z == 0 || z == 2));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int y = state.getValue(PART) / 3 % 4;
        // Floor parts are 4-pixel slabs, top parts fill the upper half, and middle parts are
        // 12-pixel-wide pillars.
        return y == 0 ? Block.box(0, 0, 0, 16, 4, 16) : y == 3 ? Block.box(0, 8, 0, 16, 16, 16) : Block.box(2, 0, 2, 14, 16, 14);
    }

    public static BlockPos position(BlockPos root, Direction facing, int part) {
        int x = part % 3, y = part / 3 % 4, z = part / 12;
        // Shifts x-1 toward the clockwise side of facing, z away from facing and y up; with facing
        // NORTH, part 35 lies 1 east, 2 south and 3 up from the root.
        return root.relative(facing.getClockWise(), x - 1).relative(facing.getOpposite(), z).above(y);
    }

    public static BlockPos root(BlockPos position, BlockState state) {
        int part = state.getValue(PART);
        Direction facing = state.getValue(FACING);
        // Inverts position by stepping the opposite way on each axis, so the part-35 example steps
        // 1 west, 2 north and 3 down back to the root; floorMod matches % here because PART is
        // never negative.
        return position.relative(facing.getClockWise(), 1 - Math.floorMod(part, 3)).relative(facing, part / 12).below(part / 3 % 4);
    }

    public static boolean complete(Level level, BlockPos root, BlockState rootState) {
        for (int part = 0; part < 36; part++) if (used(part)) {
            BlockPos pos = position(root, rootState.getValue(FACING), part);
            if (!level.hasChunkAt(pos)) return false; // Parts in unloaded chunks count as missing.
            BlockState state = level.getBlockState(pos);
            // A part counts only if it is this block with exactly the expected index and the
            // root's facing, so a part of a differently placed machine at that spot fails.
            if (!state.is(rootState.getBlock()) || state.getValue(PART) != part || state.getValue(FACING) != rootState.getValue(FACING)) return false;
        }
        return true;
    }

    public static TeleporterEntity machine(Level level, BlockPos position, BlockState state) {
        var root = root(position, state);
        // Returns null when the root chunk is unloaded or no TeleporterEntity sits there, so every
        // caller must null-check.
        return level.hasChunkAt(root) && level.getBlockEntity(root) instanceof TeleporterEntity entity ? entity : null;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Removes a part whose loaded root has no machine; otherwise checks again later.
        BlockPos root = root(pos, state);
        // An unloaded root counts as unknown rather than missing, so the part waits and is checked
        // again 200 ticks later.
        if (level.hasChunkAt(root) && !(level.getBlockEntity(root) instanceof TeleporterEntity)) {
            // The flag makes the resulting onRemove skip dismantle, so only this single block is
            // cleared.
            changing = true;
            try { level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); } finally { changing = false; }
        } else level.scheduleTick(pos, this, 200);
    }

    /** Removes every part of the machine, starting from one sampled coordinate. */
    public static void dismantle(Level level, BlockPos position, BlockState sampled, boolean drop) {
        // Returning while changing stops the setBlock calls below from re-entering through
        // onRemove; clients and snapshot restores leave the world untouched.
        if (changing || level.isClientSide || level.restoringBlockSnapshots) return;
        BlockPos root = root(position, sampled);
        TeleporterEntity entity = machine(level, position, sampled);
        // The entity is unregistered and emptied while it is still reachable at the root, before
        // its block is set to air.
        if (entity != null) { entity.unregister(); entity.dropContents(); }
        changing = true;
        try {
            for (int part = 0; part < 36; part++) if (used(part)) {
                BlockPos pos = position(root, sampled.getValue(FACING), part);
                // Parts in unloaded chunks are left in place; their own scheduled tick can remove
                // them later.
                if (!level.hasChunkAt(pos)) continue;
                BlockState state = level.getBlockState(pos);
                // Only blocks of this type whose own decoded root matches are cleared, so an
                // overlapping part of another machine survives.
                if (state.is(sampled.getBlock()) && root(pos, state).equals(root)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        } finally { changing = false; }
        // A single block item drops at the root only when drop is set and a root entity was found.
        if (drop && entity != null) popResource(level, root, new ItemStack(sampled.getBlock()));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moved) {
        // State changes within the same block, such as toggling ACTIVE, keep the machine; only
        // replacement by a different block dismantles, with drops enabled.
        if (!state.is(replacement.getBlock())) dismantle(level, position, state, true);
        super.onRemove(state, level, position, replacement, moved);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
        // Drops the item only for a non-creative player holding a correct tool; every part, this
        // one included, is cleared before the normal break continues.
        dismantle(level, position, state, !player.isCreative() && player.getMainHandItem().isCorrectToolForDrops(state));
        return super.playerWillDestroy(level, position, state, player);
    }

    private void open(Level level, BlockPos position, BlockState state, Player player) {
        var entity = machine(level, position, state);
        // Opens the menu only for a server player when the machine is found, passing extra data
        // that TeleporterMenu.write puts into the buffer.
        if (player instanceof ServerPlayer server && entity != null) server.openMenu(entity, buffer -> TeleporterMenu.write(buffer, entity, server));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos position, Player player, InteractionHand hand, BlockHitResult result) {
        // A name tag with a custom name renames the machine on the server and is used up unless
        // the player is creative; success is reported even when no machine is found.
        if (stack.is(Items.NAME_TAG) && stack.get(DataComponents.CUSTOM_NAME) != null) {
            var machine = machine(level, position, state);
            if (machine != null && !level.isClientSide) {
                machine.rename(stack.get(DataComponents.CUSTOM_NAME).getString());
                if (!player.isCreative()) stack.shrink(1);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // While sneaking, this method leaves the interaction to the default handling instead of
        // opening the menu itself.
        if (player.isShiftKeyDown()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        open(level, position, state, player);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult result) {
        open(level, position, state, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
