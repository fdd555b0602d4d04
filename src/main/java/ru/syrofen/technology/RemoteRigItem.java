/*
 * Creates a remote rig entity where the item is used, turned to the player's cardinal facing. If
 * the item carries custom data, it is restored into the rig first. Placement fails with a message
 * when canPlace refuses. Both sides run the checks, but only the server adds the entity and takes
 * the item, unless the player is in creative mode.
 */
package ru.syrofen.technology;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Places the remote rig; a rig picked up with the wrench keeps its batteries and cargo in the item. */
public final class RemoteRigItem extends Item {
    public RemoteRigItem() {
        super(new Item.Properties().stacksTo(1));
    }

    @Override public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Uses without a player, such as those from a dispenser, are refused.
        if (player == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        RemoteRigEntity rig = SyrofenTechnology.REMOTE_RIG.get().create(level);
        if (rig == null) return InteractionResult.FAIL;
        // BlockPlaceContext gives the clicked block if it is replaceable and otherwise the block
        // next to the clicked face. The rig stands at the bottom centre of that block.
        rig.setPos(Vec3.atBottomCenterOf(new BlockPlaceContext(context).getClickedPos()));
        // Docking and boring work along the four cardinal headings
        rig.setYRot(player.getDirection().toYRot());
        CustomData carried = context.getItemInHand().get(DataComponents.CUSTOM_DATA);
        // The data is restored before canPlace, so the space check sees the restored rig.
        if (carried != null) rig.restorePortable(carried.copyTag());
        if (!rig.canPlace()) {
            player.displayClientMessage(Component.translatable("gui.lectoriatechnology.rig_space"), true);
            return InteractionResult.FAIL;
        }
        // The client stops here with SUCCESS so the hand swings, without adding a second entity.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        level.addFreshEntity(rig);
        if (!player.isCreative()) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
