// Stand-in for Minecraft's MultiPlayerGameMode: the client's uses of blocks, items and entities and its menu button clicks, carried out by the server player it stands for.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final ServerPlayer server;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) { server = connection.server; }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        var menu = server.containerMenu;
        if (menu.containerId == containerId && menu.clickMenuButton(server, buttonId)) menu.broadcastChanges();
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        // The use runs straight on the server player and returns its result; Minecraft predicts on
        // the client and sends a packet.
        return server.gameMode.useItemOn(server, server.level(), server.getItemInHand(hand), hand, hit);
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        var event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return server.gameMode.useItem(server, server.level(), server.getItemInHand(hand), hand);
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        Entity entity = server.level().getEntity(target.getId());
        return entity == null ? InteractionResult.PASS : entity.interact(server, hand);
    }
}
