// Stand-in for Forge's TickEvent: the per-tick events of a player, the server and the client
package net.minecraftforge.event;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class TickEvent extends Event {
    public static class PlayerTickEvent extends TickEvent {
        public final Player player;

        public PlayerTickEvent(Player player) { this.player = player; }

        public static class Post extends PlayerTickEvent {
            public Post(Player player) { super(player); }
        }
    }

    public static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        /**
         * Drops the time supplier, which Forge's event keeps and answers haveTime() from.
         */
        public ServerTickEvent(BooleanSupplier haveTime, MinecraftServer server) { this.server = server; }

        public MinecraftServer getServer() { return server; }

        public static class Pre extends ServerTickEvent {
            public Pre(BooleanSupplier haveTime, MinecraftServer server) { super(haveTime, server); }
        }
    }

    public static class ClientTickEvent extends TickEvent {
        public static class Post extends ClientTickEvent {}
    }
}
