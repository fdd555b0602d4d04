// Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's side of the connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Connection connection;
    public int aboveGroundTickCount;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.connection = connection;
        this.player = player;
    }

    public Connection getConnection() { return connection; }
    public void send(Packet<?> packet) { connection.send(packet); }
    /**
     * Only sets position and rotation here; the game also sends the client a position packet to
     * confirm.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.setPos(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
    }
}
