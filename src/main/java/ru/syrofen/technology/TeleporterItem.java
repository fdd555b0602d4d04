/*
 * Places a teleporter as a multi-block of up to 36 parts around the clicked position, facing back
 * toward the player. Every position is checked before anything changes. Each used part is then
 * placed with a snapshot taken first, so a failed placement or a cancelled Forge multi-block event
 * rolls back every placed part. TeleporterBlock.changing stays set for the whole server-side
 * placement and is cleared in a finally block.
 */
package ru.syrofen.technology;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

public final class TeleporterItem extends BlockItem {
    public TeleporterItem(TeleporterBlock block) {
        // The item stacks to one only.
        super(block, new Item.Properties().stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext c) {
        Player player = c.getPlayer();
        if (player == null) return InteractionResult.FAIL;
        Level l = c.getLevel();
        BlockPlaceContext place = new BlockPlaceContext(c);
        BlockPos root = place.getClickedPos();
        Direction face = player.getDirection().getOpposite();
        for (int n = 0; n < 36; n++) {
            BlockPos p = TeleporterBlock.position(root, face, n);
            // All 36 positions, used or not, must be loaded, within build height and the world
            // border, editable by the player, replaceable and free of fluid.
            if (!l.hasChunkAt(p) || l.isOutsideBuildHeight(p) || !l.getWorldBorder().isWithinBounds(p) || !l.mayInteract(player, p) ||
                    !player.mayUseItemAt(p, c.getClickedFace(), c.getItemInHand()) || !l.getBlockState(p).canBeReplaced(place) ||
                    !l.getBlockState(p).getFluidState().isEmpty()) {
                player.displayClientMessage(Component.translatable("gui.lectoriatechnology.teleport_space"), true);
                return InteractionResult.FAIL;
            }
            // Parts with n / 3 % 4 == 0 (n = 0–2, 12–14, 24–26) also need a sturdy top face below
            // them; this failure shows no message.
            if (n / 3 % 4 == 0 && !l.getBlockState(p.below()).isFaceSturdy(l, p.below(), Direction.UP)) return InteractionResult.FAIL;
        }
        // The client stops after validation; only the server places blocks.
        if (l.isClientSide) return InteractionResult.SUCCESS;

        ArrayList<BlockSnapshot> snapshots = new ArrayList<>();
        boolean ok = true;
        // Set for the whole placement, so the new parts skip station registration in onLoad.
        TeleporterBlock.changing = true;
        try {
            for (int n = 0; n < 36; n++)
                if (TeleporterBlock.used(n)) {
                    BlockPos p = TeleporterBlock.position(root, face, n);
                    // A snapshot is taken before each setBlock, so every part already placed can
                    // be restored.
                    snapshots.add(BlockSnapshot.create(l.dimension(), l, p));
                    if (!l.setBlock(p, getBlock().defaultBlockState().setValue(TeleporterBlock.FACING, face).setValue(TeleporterBlock.PART, n), Block.UPDATE_CLIENTS)) {
                        ok = false;
                        break;
                    }
                }
            // The event is skipped when the level is already capturing snapshots; a cancelled
            // event rolls back like a failed setBlock.
            if (ok && !l.captureBlockSnapshots && ForgeEventFactory.onMultiBlockPlace(player, snapshots, c.getClickedFace())) ok = false;
            if (!ok) {
                boolean previous = l.restoringBlockSnapshots;
                l.restoringBlockSnapshots = true;
                try {
                    // Restores in reverse order with restoringBlockSnapshots set, then puts back
                    // the earlier flag value.
                    for (int n = snapshots.size() - 1; n >= 0; n--) snapshots.get(n).restore(true, false);
                } finally {
                    l.restoringBlockSnapshots = previous;
                }
                return InteractionResult.FAIL;
            }
            // Neighbour updates and a 200-tick scheduled tick run only once all parts stand, since
            // placement used UPDATE_CLIENTS alone.
            for (int n = 0; n < 36; n++)
                if (TeleporterBlock.used(n)) {
                    BlockPos p = TeleporterBlock.position(root, face, n);
                    l.updateNeighborsAt(p, getBlock());
                    l.scheduleTick(p, getBlock(), 200);
                }
            // The item is used up only on success, and never in creative mode.
            if (!player.isCreative()) c.getItemInHand().shrink(1);
        } finally {
            TeleporterBlock.changing = false;
        }
        return InteractionResult.CONSUME;
    }
}
