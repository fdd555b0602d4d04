// Stand-in for Minecraft's LocalPlayer: the client's own player with its connection; closing its menu closes the server's.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level, new GameProfile(connection.server.getUUID(), "player"));
        this.connection = connection;
    }

    /**
     * Closes the server menu directly; Minecraft sends a close packet instead.
     */
    @Override public void closeContainer() {
        connection.server.closeContainer();
        super.closeContainer();
    }
}
