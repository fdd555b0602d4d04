/*
 * Cable block whose six side connections are recomputed from its neighbours. A side joins another
 * cable or an energy device that accepts or sends power on the facing side. Placement and
 * neighbour shape updates set connections directly. A server tick scheduled one tick after
 * placement then rescans all six sides every 20 ticks through refresh. Right-clicking reports the
 * material tier and whether the tripped flag is set.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CableBlock extends Block {
    public static final BooleanProperty TRIPPED = BooleanProperty.create("tripped");
    public final CableMaterial material;

    public CableBlock() {
        this(CableMaterial.COPPER);
    }

    /**
     * The default constructor passes COPPER here. The material is read only for the tier shown in
     * the use message.
     */
    public CableBlock(CableMaterial material) {
        super(BlockBehaviour.Properties.of().strength(1F).noOcclusion());
        this.material = material;

        // The default state starts untripped with all six connections off. Real connections are
        // filled in at placement.
        BlockState state = this.stateDefinition.any().setValue(TRIPPED, false);
        for (Direction side : Direction.values()) {
            state = state.setValue(PipeBlock.connection(side), false);
        }
        this.registerDefaultState(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TRIPPED);
        for (Direction side : Direction.values()) {
            builder.add(PipeBlock.connection(side));
        }
    }

    /**
     * Unloaded neighbour chunks count as not joined when the level can report loading, so the
     * check does not reach into them. Any cable block joins regardless of material. A device joins
     * only if it accepts or sends power through the side that faces this cable.
     */
    public static boolean joins(BlockGetter level, BlockPos pos, Direction side) {
        BlockPos next = pos.relative(side);
        if (level instanceof LevelReader world && !world.hasChunkAt(next)) {
            return false;
        }
        if (level.getBlockState(next).getBlock() instanceof CableBlock) {
            return true;
        }
        return level.getBlockEntity(next) instanceof EnergyDevice device
                && (device.acceptsPowerFrom(side.getOpposite()) || device.sendsPowerTo(side.getOpposite()));
    }

    public static BlockState connected(BlockGetter level, BlockPos pos, BlockState state) {
        for (Direction side : Direction.values()) {
            state = state.setValue(PipeBlock.connection(side), joins(level, pos, side));
        }
        return state;
    }

    /**
     * Does nothing if the block here is no longer a cable.
     */
    public static void refresh(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof CableBlock)) {
            return;
        }

        BlockState next = connected(level, pos, state);
        // Block states are shared canonical instances, so an identity check detects change.
        // Unchanged cables cause no block update.
        if (next != state) {
            level.setBlock(pos, next, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return connected(context.getLevel(), context.getClickedPos(), this.defaultBlockState());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction side, BlockState adjacent, LevelAccessor level, BlockPos pos, BlockPos neighbor) {
        // Only the side that received the update is recomputed. The other five keep their values.
        return state.setValue(PipeBlock.connection(side), joins(level, pos, side));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState previous, boolean moving) {
        super.onPlace(state, level, pos, previous, moving);
        // Skipping replacement by the same block avoids stacking extra tick chains on state
        // changes such as connection updates.
        if (!level.isClientSide && !previous.is(this)) {
            level.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        refresh(level, pos);
        // Rescheduling from inside the tick keeps the rescan running for as long as the block
        // stays.
        level.scheduleTick(pos, this, 20);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            player.displayClientMessage(Component.translatable("gui.lectoriatechnology.cable_info",
                    this.material.tier.name(),
                    this.material.tier.euPerTick,
                    state.getValue(TRIPPED)
                            ? Component.translatable("gui.lectoriatechnology.network_tripped")
                            : Component.translatable("gui.lectoriatechnology.network_ready")), true);
        }
        // Reports success on the client and consumption on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return CableShapes.get(state);
    }
}
