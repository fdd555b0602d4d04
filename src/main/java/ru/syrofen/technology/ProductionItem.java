/*
 * Places a 12-part production structure from one item. `useOn` computes each part's position from
 * the clicked spot and the player's facing, and fails if any spot is unloaded, out of bounds, not
 * permitted, not replaceable, holding fluid, or, for lower-row parts, lacks a sturdy block
 * beneath. On the server it sets every part while ProductionBlock.changing is raised, snapshots
 * each position, and posts Forge's multi-block place event. If a placement or the event fails, it
 * restores the snapshots; otherwise it updates neighbours, schedules a tick per part and uses up
 * the item.
 */
package ru.syrofen.technology;

import java.util.ArrayList;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

public final class ProductionItem extends BlockItem {
    public ProductionItem(ProductionBlock block) {
        super(block, new Item.Properties().stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        var player = context.getPlayer();
        if (player == null) return InteractionResult.FAIL;
        var level = context.getLevel();
        var placing = new BlockPlaceContext(context);
        var root = placing.getClickedPos();
        // The structure's front faces back toward the player.
        var front = player.getDirection().getOpposite();
        for (int part = 0; part < 12; part++) {
            var position = ProductionBlock.position(root, front, part);
            // Any blocked spot aborts before a single block is set, so a failed check never leaves
            // a partial structure.
            if (!level.hasChunkAt(position) || level.isOutsideBuildHeight(position)
                    || !level.getWorldBorder().isWithinBounds(position)
                    || !level.mayInteract(player, position)
                    || !player.mayUseItemAt(position, context.getClickedFace(), context.getItemInHand())
                    || !level.getBlockState(position).canBeReplaced(placing)
                    || !level.getBlockState(position).getFluidState().isEmpty()) {
                player.displayClientMessage(Component.translatable("gui.lectoriatechnology.production_space"), true);
                return InteractionResult.FAIL;
            }
            // Parts with an even part/3 (0-2 and 6-8) need a sturdy top face below; part 7 (7/3 =
            // 2) is checked, part 4 (4/3 = 1) is not.
            if (part / 3 % 2 == 0 && !level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP))
                return InteractionResult.FAIL;
        }
        // The client stops after the checks and leaves placement to the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        var snapshots = new ArrayList<BlockSnapshot>();
        boolean success = true;
        // The finally block always clears the flag, even when placement throws or rolls back.
        ProductionBlock.changing = true;
        try {
            for (int part = 0; part < 12; part++) {
                var position = ProductionBlock.position(root, front, part);
                snapshots.add(BlockSnapshot.create(level.dimension(), level, position));
                // Only clients are notified here; neighbour updates wait until every part exists.
                success &= level.setBlock(position, getBlock().defaultBlockState()
                        .setValue(ProductionBlock.FACING, front)
                        .setValue(ProductionBlock.PART, part), Block.UPDATE_CLIENTS);
                if (!success) break;
            }
            // The event is skipped while the level is already capturing snapshots; a cancelled
            // event rolls the placement back.
            if (success && !level.captureBlockSnapshots && ForgeEventFactory.onMultiBlockPlace(player, snapshots, context.getClickedFace()))
                success = false;
            if (!success) {
                boolean wasRestoring = level.restoringBlockSnapshots;
                level.restoringBlockSnapshots = true;
                try {
                    // Snapshots are restored in reverse order, with the level's restoring flag
                    // raised and its previous value put back afterwards.
                    for (int index = snapshots.size() - 1; index >= 0; index--) snapshots.get(index).restore(true, false);
                } finally {
                    level.restoringBlockSnapshots = wasRestoring;
                }
                return InteractionResult.FAIL;
            }
            for (int part = 0; part < 12; part++) {
                var position = ProductionBlock.position(root, front, part);
                level.updateNeighborsAt(position, getBlock());
                // Each part gets a scheduled block tick 200 game ticks later.
                level.scheduleTick(position, getBlock(), 200);
            }
            // Creative players keep the item.
            if (!player.isCreative()) context.getItemInHand().shrink(1);
        } finally {
            ProductionBlock.changing = false;
        }
        return InteractionResult.CONSUME;
    }
}
