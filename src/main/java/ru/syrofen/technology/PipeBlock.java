/*
 * A pipe block whose six boolean state properties record, per side, whether it connects to a
 * neighbour. joins() decides each side from the PipeEntity's closed mask and the neighbour's type.
 * Placement, neighbour shape updates, a scheduled tick and refresh() all write its answers into
 * the block state. A wrench toggles the clicked face through the entity, and use with an empty
 * hand reports recent flow against the material's per-second capacity.
 */
package ru.syrofen.technology;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PipeBlock extends BaseEntityBlock {
    /**
     * Kept so the codec can rebuild the same pipe and the info message can show capacity.
     */
    public final PipeMaterial material;

    public PipeBlock(PipeMaterial material) {
        super(BlockBehaviour.Properties.of().strength(2.0F).requiresCorrectToolForDrops().noOcclusion());
        this.material = material;
        BlockState state = stateDefinition.any();
        // Every side starts unconnected.
        for (Direction side : Direction.values()) state = state.setValue(connection(side), false);
        registerDefaultState(state);
    }

    /**
     * Maps each face to the standard directional boolean property; the switch covers all six
     * directions.
     */
    public static BooleanProperty connection(Direction side) {
        return switch (side) {
            case DOWN -> BlockStateProperties.DOWN;
            case UP -> BlockStateProperties.UP;
            case NORTH -> BlockStateProperties.NORTH;
            case SOUTH -> BlockStateProperties.SOUTH;
            case WEST -> BlockStateProperties.WEST;
            case EAST -> BlockStateProperties.EAST;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        for (Direction side : Direction.values()) builder.add(connection(side));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec ignores its properties argument and reuses this block's material.
        return simpleCodec(properties -> new PipeBlock(material));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PipeEntity(pos, state);
    }

    /**
     * Returns true when no PipeEntity is at pos, so a pipe whose block entity does not exist yet,
     * as during placement, treats every side as open.
     */
    public static boolean open(BlockGetter level, BlockPos pos, Direction side) {
        return !(level.getBlockEntity(pos) instanceof PipeEntity pipe) || pipe.open(side);
    }

    public static boolean joins(BlockGetter level, BlockPos pos, Direction side) {
        // A closed side never connects, whatever lies beyond it.
        if (!open(level, pos, side)) return false;
        BlockPos neighbor = pos.relative(side);
        // Two pipes connect only if both facing sides are open.
        if (level.getBlockState(neighbor).getBlock() instanceof PipeBlock)
            return open(level, neighbor, side.getOpposite());
        // A fluid tank joins on any side, a cistern only where fluidPort allows, and a machine
        // only if it is a pump, washer or geothermal kind; anything else does not join.
        if (level.getBlockEntity(neighbor) instanceof FluidTankEntity) return true;
        if (level.getBlockEntity(neighbor) instanceof CisternEntity cistern)
            return cistern.fluidPort(side.getOpposite());
        if (level.getBlockEntity(neighbor) instanceof MachineEntity machine)
            return machine.kind() == MachineKind.PUMP || machine.kind() == MachineKind.WASHER
                || machine.kind() == MachineKind.GEOTHERMAL;
        return false;
    }

    public static void refresh(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof PipeBlock)) return;
        BlockState updated = state;
        for (Direction side : Direction.values())
            updated = updated.setValue(connection(side), joins(level, pos, side));
        // Block states are shared per property combination, so the reference comparison detects
        // any change, and the update is skipped when nothing changed.
        if (updated != state) level.setBlock(pos, updated, Block.UPDATE_ALL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        for (Direction side : Direction.values())
            state = state.setValue(connection(side), joins(context.getLevel(), context.getClickedPos(), side));
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction side, BlockState adjacent,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbor) {
        // Only the side facing the changed neighbour is re-evaluated.
        return state.setValue(connection(side), joins(level, pos, side));
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Runs from the tick scheduled in PipeEntity.onLoad, recomputing all sides once the
        // entity's closed mask has loaded.
        refresh(level, pos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return PipeShapes.get(state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything but the wrench falls through to useWithoutItem.
        if (!stack.is(SyrofenTechnology.WRENCH.get()))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Toggling runs only on the server; the client still returns success so the hand swings.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof PipeEntity pipe) {
            pipe.toggle(hit.getDirection());
            // Shown on the action bar, and reads the side's state after the toggle.
            player.displayClientMessage(Component.translatable("gui.lectoriatechnology.pipe_side",
                Component.translatable("gui.lectoriatechnology.direction." + hit.getDirection().getSerializedName()),
                Component.translatable(pipe.open(hit.getDirection())
                    ? "gui.lectoriatechnology.open" : "gui.lectoriatechnology.closed")), true);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof PipeEntity pipe)
            player.displayClientMessage(Component.translatable("gui.lectoriatechnology.pipe_info",
                pipe.recentFlow(level.getGameTime()), material.perTick * 20), true);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
