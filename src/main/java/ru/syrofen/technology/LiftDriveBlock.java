/*
 * Block for a lift drive that turns to face the player who places it and has a block entity that
 * ticks on the server only. Using the lift platform item on it asks the entity to assemble the
 * cabin. On the server, that consumes one platform on success, unless the player is in creative
 * mode, and shows a message on failure. Any other use opens the drive's menu on the server, except
 * when sneaking with a different item, which falls through to the default block interaction. The
 * menu is opened with the block position as extra data for the client.
 */
package ru.syrofen.technology;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class LiftDriveBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public LiftDriveBlock() {
        // requiresCorrectToolForDrops makes the block drop nothing unless it is broken with a
        // suitable tool.
        super(BlockBehaviour.Properties.of().strength(4F).requiresCorrectToolForDrops());
        // FACING is the only state property, and it defaults to north.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec ignores the properties it is given and builds a new block with this
        // constructor's fixed properties.
        return simpleCodec(properties -> new LiftDriveBlock());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default, so without this override the model would not
        // be drawn.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player: a player looking north places a drive that faces south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new LiftDriveEntity(position, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so the cast to ServerLevel only ever sees server levels.
        // createTickerHelper returns null for any other block entity type.
        return level.isClientSide ? null : createTickerHelper(type, SyrofenTechnology.LIFT_DRIVE_ENTITY.get(),
                (tickLevel, position, currentState, drive) -> LiftDriveEntity.tick((ServerLevel) tickLevel, position, currentState, drive));
    }

    private void open(Level level, BlockPos position, Player player) {
        // This acts only on the server, and only if a LiftDriveEntity still stands at the
        // position.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(position) instanceof LiftDriveEntity drive) {
            // The written position is what the client reads back to build its side of the menu.
            serverPlayer.openMenu(drive, buffer -> buffer.writeBlockPos(position));
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack item, BlockState state, Level level, BlockPos position,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // The platform item assembles the cabin in the rail column in front of the drive
        if (item.is(SyrofenTechnology.LIFT_PLATFORM_ITEM.get())) {
            // Assembly runs only on the server. A failed spawn leaves the item in the hand and
            // shows the message on the action bar.
            if (!level.isClientSide && level.getBlockEntity(position) instanceof LiftDriveEntity drive) {
                if (!drive.spawn()) player.displayClientMessage(Component.translatable("gui.lectoriatechnology.lift_assembly"), true);
                else if (!player.isCreative()) item.shrink(1);
            }
            // Both sides report success, so the client swings the hand even though the work
            // happens on the server.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Sneaking with any other item leaves the click to the default block interaction.
        if (player.isShiftKeyDown()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        open(level, position, player);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
                                               Player player, BlockHitResult hit) {
        // Unlike the item path, an empty-hand use opens the menu whether or not the player is
        // sneaking.
        open(level, position, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
