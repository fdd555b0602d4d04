// Stand-in for Minecraft's MultiPlayerGameMode: sends a menu button click to the server player's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    private final Player server;

    public MultiPlayerGameMode(Player server) { this.server = server; }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        var menu = server.containerMenu;
        if (menu.containerId == containerId && menu.clickMenuButton(server, buttonId)) menu.broadcastChanges();
    }
}
