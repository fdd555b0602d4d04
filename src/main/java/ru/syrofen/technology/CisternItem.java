/*
 * Places the 45-block cistern from its item in two passes: first every footprint cell and the
 * support below are checked on both sides, then the server writes all parts, lets Forge veto the
 * whole group, and rolls every part back if anything fails. Only after a successful write does it
 * load the carried block-entity data into the root's entity, notify neighbours and schedule ticks.
 * The tooltip reads the same carried data to show the stored amount against capacity.
 */
package ru.syrofen.technology;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

public final class CisternItem extends BlockItem {
    public CisternItem() {
        super(SyrofenTechnology.CISTERN.get(), new Item.Properties().stacksTo(1));
    }

    @Override public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPlaceContext place = new BlockPlaceContext(context);
        BlockPos root = place.getClickedPos();
        // The cistern faces toward the player; a player looking south yields a NORTH-facing tank.
        Direction facing = player.getDirection().getOpposite();
        // Any single blocked, protected, unloaded or out-of-bounds cell rejects the whole
        // placement before anything is written.
        for (int part = 0; part < 45; part++) {
            BlockPos position = CisternBlock.position(root, facing, part);
            if (!level.hasChunkAt(position) || level.isOutsideBuildHeight(position) || !level.getWorldBorder().isWithinBounds(position) || !level.mayInteract(player, position) || !player.mayUseItemAt(position, context.getClickedFace(), context.getItemInHand()) || !level.getBlockState(position).canBeReplaced(place)) {
                player.displayClientMessage(Component.translatable("gui.lectoriatechnology.cistern_space"), true);
                return InteractionResult.FAIL;
            }
        }
        if (!CisternBlock.supported(level, root, facing)) {
            player.displayClientMessage(Component.translatable("gui.lectoriatechnology.cistern_support"), true);
            return InteractionResult.FAIL;
        }
        // The client stops after validation; it does not write any part itself.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        List<BlockSnapshot> snapshots = new ArrayList<>();
        boolean ok = true;
        // Held true for the whole write, rollback and setup, and reset in the finally block even
        // if a step throws.
        CisternBlock.changing = true;
        try {
            for (int part = 0; part < 45; part++) {
                BlockPos position = CisternBlock.position(root, facing, part);
                // Snapshots are taken before each write, so the list holds exactly the parts
                // already changed when a write fails.
                snapshots.add(BlockSnapshot.create(level.dimension(), level, position));
                BlockState state = SyrofenTechnology.CISTERN.get().defaultBlockState().setValue(CisternBlock.FACING, facing).setValue(CisternBlock.PART, part);
                // Only clients are updated here; neighbour updates wait until all 45 parts exist.
                if (!level.setBlock(position, state, Block.UPDATE_CLIENTS)) { ok = false; break; }
            }
            // The event is skipped while the level is capturing snapshots; a true result means a
            // listener cancelled the placement.
            if (ok && !level.captureBlockSnapshots && ForgeEventFactory.onMultiBlockPlace(player, snapshots, context.getClickedFace())) ok = false;
            if (!ok) {
                // Roll back every placed part in reverse order so a rejected placement leaves nothing behind
                boolean restoring = level.restoringBlockSnapshots;
                level.restoringBlockSnapshots = true;
                try { for (int i = snapshots.size() - 1; i >= 0; i--) snapshots.get(i).restore(true, false); }
                finally { level.restoringBlockSnapshots = restoring; }
                return InteractionResult.FAIL;
            }
            // The root is position part 0 resolves to; the cast relies on that part owning the
            // block entity.
            CisternEntity tank = (CisternEntity) level.getBlockEntity(root);
            // An item without carried data loads an empty tag.
            tank.loadWithComponents(context.getItemInHand().getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag(), level.registryAccess());
            tank.setChanged();
            for (int part = 0; part < 45; part++) {
                BlockPos position = CisternBlock.position(root, facing, part);
                level.updateNeighborsAt(position, SyrofenTechnology.CISTERN.get());
                // Every part gets a tick scheduled 200 ticks later.
                level.scheduleTick(position, SyrofenTechnology.CISTERN.get(), 200);
            }
            // Creative players keep the item.
            if (!player.isCreative()) context.getItemInHand().shrink(1);
        } finally {
            CisternBlock.changing = false;
        }
        return InteractionResult.CONSUME;
    }

    @Override public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        CompoundTag data = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        // A missing Amount reads as 0.
        tooltip.add(Component.translatable("gui.lectoriatechnology.cistern_amount", data.getInt("Amount"), CisternEntity.CAPACITY));
        tooltip.add(Component.translatable("gui.lectoriatechnology.cistern_space"));
    }
}
