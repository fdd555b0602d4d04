/*
 * On the server, using this item reads the rig UUID stored in its custom data, finds that rig
 * entity in the current level and starts a control session for the player. The message is shown
 * when there is no stored id, no matching rig in this level, or begin returns 0. tag returns a
 * copy of the stack's custom data, or an empty tag when there is none, so edits to it do not reach
 * the stack.
 */
package ru.syrofen.technology;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** Pairs with a rig by using it on the rig; using it anywhere else takes control of the paired rig. */
public final class RemoteControllerItem extends Item {
    public RemoteControllerItem() {
        super(new Properties().stacksTo(1));
    }

    public static CompoundTag tag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client does no work and only reports success.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer serverPlayer) {
            CompoundTag tag = tag(stack);
            // The session opens the control screen on the client
            if (!tag.hasUUID("RigId") || !(server.getEntity(tag.getUUID("RigId")) instanceof RemoteRigEntity rig)
                    || RigControlSessions.begin(serverPlayer, rig, true) == 0) {
                player.displayClientMessage(Component.translatable("gui.lectoriatechnology.rig_unavailable"), true);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
