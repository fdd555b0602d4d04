/*
 * Block for a fluid tank that holds water or lava, with block-state properties for the fluid kind
 * and a coarse fill level. A FluidTankEntity holds the contents, and only the server ticks it.
 * Right-clicking with a wrench switches the tank between input and output. A water or lava bucket
 * pours 1,000 units in, and an empty bucket takes 1,000 out. The server reports the tank's fluid,
 * amount and mode in the player's action bar after each interaction.
 */
package ru.syrofen.technology;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class FluidTankBlock extends BaseEntityBlock {
  public static final net.minecraft.world.level.block.state.properties.EnumProperty<FluidKind> FLUID =
      net.minecraft.world.level.block.state.properties.EnumProperty.create("fluid", FluidKind.class);
  /** Four visual steps; zero is empty. */
  public static final net.minecraft.world.level.block.state.properties.IntegerProperty FILL =
      net.minecraft.world.level.block.state.properties.IntegerProperty.create("fill", 0, 4);

  public FluidTankBlock() {
    super(BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops().noOcclusion());
    // New tanks start as empty with fill 0.
    registerDefaultState(stateDefinition.any().setValue(FLUID, FluidKind.EMPTY).setValue(FILL, 0));
  }

  @Override protected void createBlockStateDefinition(
      net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FLUID, FILL);
  }
  @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(ignored -> new FluidTankBlock()); }
  @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
  @Override public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(
      BlockPos pos, BlockState state) {
    return new FluidTankEntity(pos, state);
  }
  @Override public <T extends net.minecraft.world.level.block.entity.BlockEntity>
      net.minecraft.world.level.block.entity.BlockEntityTicker<T> getTicker(
          Level level, BlockState state, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
    // No ticker on the client; on the server the helper returns a ticker only when the type
    // matches the tank entity type.
    return level.isClientSide ? null
        : createTickerHelper(type, SyrofenTechnology.TANK_ENTITY.get(),
            (world, pos, ignored, tank) -> FluidTankEntity.tick((net.minecraft.server.level.ServerLevel) world, pos, tank));
  }

  private void info(Player player, FluidTankEntity tank) {
    // The final true shows the message above the hotbar rather than in chat. The fluid name comes
    // from a per-fluid translation key built from the fluid's serialized name.
    player.displayClientMessage(Component.translatable(
        "gui.lectoriatechnology.tank_info",
        Component.translatable("gui.lectoriatechnology.fluid." + tank.fluid().getSerializedName()),
        tank.fluidAmount(),
        Component.translatable(tank.outputsFluid() ? "gui.lectoriatechnology.tank_output" : "gui.lectoriatechnology.tank_input")), true);
  }

  @Override protected net.minecraft.world.ItemInteractionResult useItemOn(ItemStack stack, BlockState state,
      Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
    // Any other block entity at the position falls through to the default interaction.
    if (!(level.getBlockEntity(pos) instanceof FluidTankEntity tank)) {
      return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    if (stack.is(SyrofenTechnology.WRENCH.get())) {
      // Only the server changes the mode and reports it; both sides return success so the client
      // plays the hand swing.
      if (!level.isClientSide) { tank.toggleOutput(); info(player, tank); }
      return net.minecraft.world.ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
    // Water and lava buckets map to their fluid, and an empty bucket maps to EMPTY. Any other item
    // falls through to the default interaction.
    var bucketFluid = stack.is(Items.WATER_BUCKET) ? FluidKind.WATER
        : stack.is(Items.LAVA_BUCKET) ? FluidKind.LAVA : FluidKind.EMPTY;
    if (bucketFluid == FluidKind.EMPTY && !stack.is(Items.BUCKET)) {
      return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    if (!level.isClientSide) {
      // Pouring needs the tank to be empty or hold the same fluid and have room for a full 1,000.
      // A tank holding exactly CAPACITY - 1,000 still accepts one, ending up exactly full.
      if (bucketFluid != FluidKind.EMPTY && (tank.fluidAmount() == 0 || tank.fluid() == bucketFluid)
          && tank.fluidAmount() <= FluidTankEntity.CAPACITY - 1_000) {
        tank.fillBucket(bucketFluid);
        player.setItemInHand(hand, net.minecraft.world.item.ItemUtils.createFilledResult(
            stack, player, new ItemStack(Items.BUCKET)));
      } else if (stack.is(Items.BUCKET) && tank.fluidAmount() >= 1_000) {
        // The bucket item is taken from the fluid before extractFluid runs, so the returned bucket
        // matches the fluid that was held before the withdrawal.
        var type = tank.fluid().bucket();
        tank.extractFluid(1_000);
        player.setItemInHand(hand, net.minecraft.world.item.ItemUtils.createFilledResult(
            stack, player, new ItemStack(type)));
      }
      // The info line is shown even when the bucket did nothing, for example when it holds the
      // wrong fluid or the tank lacks room.
      info(player, tank);
    }
    return net.minecraft.world.ItemInteractionResult.sidedSuccess(level.isClientSide);
  }

  @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
      Player player, BlockHitResult hit) {
    // An empty hand only shows the tank's info on the server; it never changes the tank.
    if (!level.isClientSide && level.getBlockEntity(pos) instanceof FluidTankEntity tank) info(player, tank);
    return InteractionResult.sidedSuccess(level.isClientSide);
  }
}
