/*
 * Places a backpack block whose block entity ticks on the server only and whose model shows a FILL
 * level from 0 to 5. A plain use, or a sneaking use with something in the main hand, opens the
 * entity's menu on the server and sends the block position to the client. Using a drill on it
 * links the drill to the entity instead of opening the menu. Sneaking with an empty main hand
 * copies the entity's data components onto a new backpack item, removes the block and hands the
 * item to the player.
 */
package ru.syrofen.technology;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/** The placed accumulator backpack. Its contents travel inside the item, so breaking it drops nothing else. */
public final class BackpackBlock extends BaseEntityBlock {
    /** Charge level shown by the model, 0 (empty) to 5 (full). */
    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, 5);

    public BackpackBlock() {
        // noOcclusion stops this block from culling the faces of the blocks next to it.
        super(BlockBehaviour.Properties.of().strength(1.5F).noOcclusion());
        // A newly placed backpack starts at FILL 0, the empty model.
        registerDefaultState(stateDefinition.any().setValue(FILL, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec ignores the properties it is given and builds a new block with this
        // constructor's fixed properties.
        return simpleCodec(properties -> new BackpackBlock());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FILL);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default, so without this override the block model
        // would not be drawn.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new BackpackEntity(position, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so the cast to ServerLevel only ever sees server levels.
        // createTickerHelper returns null when the requested type is not the backpack entity type.
        return level.isClientSide ? null : createTickerHelper(type, SyrofenTechnology.BACKPACK_ENTITY.get(),
                (tickLevel, position, currentState, pack) -> BackpackEntity.tick((ServerLevel) tickLevel, position, currentState, pack));
    }

    private void open(Level level, BlockPos position, Player player) {
        // This only acts on the server, and only if a BackpackEntity still stands at the position.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(position) instanceof BackpackEntity pack) {
            // The written position is the extra data the client reads back when it builds its side
            // of the menu.
            serverPlayer.openMenu(pack, buffer -> buffer.writeBlockPos(position));
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack item, BlockState state, Level level, BlockPos position,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (item.is(SyrofenTechnology.DRILL.get())) {
            // Linking happens on the server only. Both sides still report success: SUCCESS on the
            // client and CONSUME on the server.
            if (!level.isClientSide && level.getBlockEntity(position) instanceof BackpackEntity pack) DrillItem.connect(item, player, pack);
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Sneaking with any other item leaves the click to the default block interaction.
        if (player.isShiftKeyDown()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        open(level, position, player);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    // Sneaking with an empty hand picks the backpack up with its cells and spool
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
                                               Player player, BlockHitResult hit) {
        if (!player.isShiftKeyDown() || !player.getMainHandItem().isEmpty()) {
            open(level, position, player);
        } else if (!level.isClientSide && level.getBlockEntity(position) instanceof BackpackEntity pack) {
            ItemStack carried = new ItemStack(this);
            // The components are collected before removal, while the block entity still exists.
            carried.applyComponents(pack.collectComponents());
            // The false flag means the removal is not treated as moving a block.
            level.removeBlock(position, false);
            // When the inventory has no room, the item is dropped at the player instead.
            if (!player.getInventory().add(carried)) player.drop(carried, false);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
