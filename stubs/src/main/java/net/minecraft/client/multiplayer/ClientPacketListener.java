// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server; here it reaches the server player the client stands for.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    public final ServerPlayer server;

    public ClientPacketListener(ServerPlayer server) { this.server = server; }
}
