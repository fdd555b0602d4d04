/*
 * A single-stack tablet that, when used on a block, moves from a multiblock part to its root
 * position, checks that a player is within range of an energy device there, and on the server
 * opens that device's controls through DeviceControls. Using the tablet in the air has no effect.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Opens the controls of an energy device it is used on. */
public final class EngineeringTabletItem extends Item {
    public EngineeringTabletItem() { super(new Properties().stacksTo(1)); }

    /**
     * Both root lookups use the state read at the clicked position, so the block entity is fetched
     * from the resolved root and not from the clicked part.
     */
    public static InteractionResult configure(Level level, BlockPos pos, Player player) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ProductionBlock) {
            pos = ProductionBlock.root(pos, state);
        }
        if (state.getBlock() instanceof TeleporterBlock) {
            pos = TeleporterBlock.root(pos, state);
        }
        BlockEntity entity = level.getBlockEntity(pos);
        // The bound of 64 is a squared distance, so the player must be within 8 blocks of the
        // device's centre; a null player also gives PASS.
        if (!(entity instanceof EnergyDevice) || player == null
                || player.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) > 64) {
            return InteractionResult.PASS;
        }
        // The client side gets success without opening anything, and only a server player triggers
        // the controls.
        if (player instanceof ServerPlayer server) DeviceControls.open(server, entity);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override public InteractionResult useOn(UseOnContext context) {
        return configure(context.getLevel(), context.getClickedPos(), context.getPlayer());
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Using it in the air only reports success and hands back the held stack unchanged.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
