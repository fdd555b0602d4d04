/*
 * A pipe block with six boolean state properties that record which of its sides connect. Its
 * ItemPipeEntity holds a per-side open or closed flag that the wrench toggles. Connections are
 * recomputed by joins in three places: in getStateForPlacement, in updateShape when a neighbour
 * changes, and through refresh in a tick scheduled one game tick after the pipe is placed. On the
 * server the ticker passes the pipe's position to ItemPipeNetwork every 8 game ticks. A wrench
 * click toggles the side that was hit, and any other click opens the pipe's menu.
 */
package ru.syrofen.technology;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ItemPipeBlock extends BaseEntityBlock {
    public ItemPipeBlock() {
        super(BlockBehaviour.Properties.of().strength(2).requiresCorrectToolForDrops().noOcclusion());
        BlockState state = stateDefinition.any();
        // Every side starts disconnected, so the default state is a bare pipe with no arms.
        for (Direction direction : Direction.values()) state = state.setValue(connection(direction), false);
        registerDefaultState(state);
    }

    /**
     * The switch covers all six Direction values, so it needs no default branch.
     */
    public static BooleanProperty connection(Direction direction) {
        return switch (direction) {
            case NORTH -> BlockStateProperties.NORTH;
            case SOUTH -> BlockStateProperties.SOUTH;
            case EAST -> BlockStateProperties.EAST;
            case WEST -> BlockStateProperties.WEST;
            case UP -> BlockStateProperties.UP;
            case DOWN -> BlockStateProperties.DOWN;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        for (Direction direction : Direction.values()) builder.add(connection(direction));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(properties -> new ItemPipeBlock());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new ItemPipeEntity(position, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The pipe network moves items once every 8 game ticks
        return level.isClientSide ? null : createTickerHelper(type, SyrofenTechnology.ITEM_PIPE_ENTITY.get(),
                (world, position, current, entity) -> {
                    // This runs only when game time is a multiple of 8, for example at 16 and 24
                    // but not at 17 to 23.
                    if (world.getGameTime() % 8 == 0) ItemPipeNetwork.tick((ServerLevel) world, position);
                });
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos position, BlockState previous, boolean moved) {
        super.onPlace(state, level, position, previous, moved);
        // Only a fresh placement schedules the refresh, because the previous state was not a pipe.
        // Connection changes on an existing pipe do not schedule it again. When the state was
        // chosen there was no ItemPipeEntity yet, so every own side counted as open; this refresh
        // re-evaluates the sides with the entity present.
        if (!level.isClientSide && !previous.is(this)) level.scheduleTick(position, this, 1);
    }

    public static boolean open(BlockGetter level, BlockPos position, Direction direction) {
        // A position without an ItemPipeEntity counts as open on every side, so only an entity can
        // close a side.
        return !(level.getBlockEntity(position) instanceof ItemPipeEntity pipe) || pipe.open(direction);
    }

    /**
     * The pipe's own side must be open first; after that, the type of neighbour decides the
     * result.
     */
    public static boolean joins(BlockGetter level, BlockPos position, Direction direction) {
        if (!open(level, position, direction)) return false;
        BlockPos neighbor = position.relative(direction);
        // Two pipes join only if both facing sides are open, for example pipe A's east side and
        // pipe B's west side.
        if (level.getBlockState(neighbor).getBlock() instanceof ItemPipeBlock) {
            return open(level, neighbor, direction.getOpposite());
        }
        // An extractor joins only the pipe on its output side: the extractor's position moved by
        // outputDirection must equal this pipe's position.
        if (level.getBlockEntity(neighbor) instanceof MachineEntity source
                && source.kind() == MachineKind.EXTRACTOR) {
            return neighbor.relative(source.outputDirection()).equals(position);
        }
        // A dock joins from every side except its front face.
        if (level.getBlockEntity(neighbor) instanceof DockEntity dock) {
            return direction.getOpposite() != dock.front();
        }
        // Any other neighbour joins only if its block entity is a Container, such as a chest.
        return level.getBlockEntity(neighbor) instanceof Container;
    }

    public static void refresh(Level level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        if (!(state.getBlock() instanceof ItemPipeBlock)) return;
        BlockState updated = state;
        for (Direction direction : Direction.values()) {
            updated = updated.setValue(connection(direction), joins(level, position, direction));
        }
        // Block states are shared per combination of values, so comparing references shows whether
        // any connection changed and skips a needless block update.
        if (updated != state) level.setBlock(position, updated, Block.UPDATE_ALL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        for (Direction direction : Direction.values()) {
            // At this point the block entity does not exist yet, so the pipe's own sides all count
            // as open.
            state = state.setValue(connection(direction), joins(context.getLevel(), context.getClickedPos(), direction));
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos position, BlockPos neighborPosition) {
        // Only the side facing the changed neighbour is recomputed, and the other sides keep their
        // values.
        return state.setValue(connection(direction), joins(level, position, direction));
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        refresh(level, position);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // The outline comes from PipeShapes and depends on the full state, including the
        // connection properties.
        return PipeShapes.get(state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos position,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Any item other than the wrench falls through to useWithoutItem, which opens the menu.
        if (!stack.is(SyrofenTechnology.WRENCH.get()))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide && level.getBlockEntity(position) instanceof ItemPipeEntity pipe) {
            // This toggles the face the player clicked. The action-bar message then reports the
            // new state of that same face.
            pipe.toggle(hit.getDirection());
            player.displayClientMessage(Component.translatable("gui.lectoriatechnology.pipe_side",
                    Component.translatable("gui.lectoriatechnology.direction." + hit.getDirection().getSerializedName()),
                    Component.translatable(pipe.open(hit.getDirection()) ? "gui.lectoriatechnology.open" : "gui.lectoriatechnology.closed")), true);
        }
        // This returns success on both the client and the server, although only the server
        // performs the toggle.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(position) instanceof ItemPipeEntity pipe) {
            // The pipe's position is written into the menu-opening buffer, so the client can find
            // the pipe when it builds its screen.
            serverPlayer.openMenu(pipe, buffer -> buffer.writeBlockPos(position));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
