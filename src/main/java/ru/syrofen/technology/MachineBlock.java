/*
 * Block for machines, with a generator flag and an optional hot flag. It places facing the player,
 * creates a MachineEntity ticked by MachineEntity::tick on the server only, and opens the entity's
 * menu with the position and the machine kind in the buffer. On real removal it drops the entity's
 * contents, and with hot set it gives off light while ACTIVE is true.
 */
package ru.syrofen.technology;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.phys.BlockHitResult;

public final class MachineBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * Both flags are kept so that codec can rebuild a block with the same settings.
     */
    private final boolean generator;
    private final boolean hot;

    public MachineBlock(boolean generator) {
        this(generator, false);
    }

    // Hot machines (lava chamber, smelter) glow while they work
    public MachineBlock(boolean generator, boolean hot) {
        // The light lambda reads the constructor parameter hot. A block made with hot false gives
        // 0 in every state; hot true gives 10 while ACTIVE is true and 0 otherwise. noOcclusion
        // stops the block from hiding neighbouring faces.
        super(BlockBehaviour.Properties.of().strength(3.5F).requiresCorrectToolForDrops().noOcclusion()
                .lightLevel(state -> hot && state.getValue(ACTIVE) ? 10 : 0));
        this.generator = generator;
        this.hot = hot;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // Unlike the dock, this codec must pass both flags, or a decoded block would lose them.
        return simpleCodec(properties -> new MachineBlock(generator, hot));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The look direction is reversed so the front faces the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new MachineEntity(position, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker exists on the client; createTickerHelper yields null unless the type is
        // MACHINE_ENTITY.
        return level.isClientSide ? null : createTickerHelper(type, SyrofenTechnology.MACHINE_ENTITY.get(), MachineEntity::tick);
    }

    private void open(Level level, BlockPos position, Player player) {
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(position) instanceof MachineEntity machine) {
            // The position goes first and the kind's ordinal second as a single byte, so the
            // reading side must take them in that order.
            serverPlayer.openMenu(machine, buffer -> {
                buffer.writeBlockPos(position);
                buffer.writeByte(machine.kind().ordinal());
            });
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack item, BlockState state, Level level, BlockPos position,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Sneaking passes to the default block interaction instead of opening the menu.
        if (player.isShiftKeyDown()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        open(level, position, player);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
                                               Player player, BlockHitResult hit) {
        open(level, position, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moving) {
        // Drops only on a real change of block, only on the server, and not during snapshot
        // restoring, so a FACING or ACTIVE update keeps the contents.
        if (!state.is(replacement.getBlock()) && !level.isClientSide && !level.restoringBlockSnapshots
                && level.getBlockEntity(position) instanceof MachineEntity machine) {
            machine.dropContents();
        }
        // The drop must come before super.onRemove, which removes the block entity.
        super.onRemove(state, level, position, replacement, moving);
    }
}
