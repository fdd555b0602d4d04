/*
 * Carries teleporter rename requests from client to server. The client calls rename(int, String)
 * to send a Rename packet. The server handles it on the main thread and passes it to
 * rename(ServerPlayer, int, String), which validates it and forwards it to the open
 * TeleporterMenu. init must register the packet before either side sends.
 */
package ru.syrofen.technology;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

public final class ManagementNetwork {

    public record Rename(int menu, String name) {

        public void write(FriendlyByteBuf buf) {
            buf.writeVarInt(menu);
            // The 64-character cap here matches the cap in read, so both ends agree on the limit.
            buf.writeUtf(name, 64);
        }

        public static Rename read(FriendlyByteBuf buf) {
            return new Rename(buf.readVarInt(), buf.readUtf(64));
        }
    }

    private static final SimpleChannel CHANNEL = ChannelBuilder.named("lectoriatechnology:management")
        .networkProtocolVersion(1)
        .simpleChannel();

    public static void init() {
        CHANNEL.messageBuilder(Rename.class, NetworkDirection.PLAY_TO_SERVER)
            .encoder(Rename::write)
            .decoder(Rename::read)
            .consumerMainThread((packet, context) -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    rename(player, packet.menu(), packet.name());
                }
            })
            .add();
    }

    public static boolean rename(ServerPlayer player, int menu, String name) {
        // Drops stale or mismatched requests: the id must match the player's current menu, which
        // must be a teleporter that is still valid.
        if (player.containerMenu.containerId != menu || !(player.containerMenu instanceof TeleporterMenu teleporter) || !teleporter.stillValid(player)) {
            return false;
        }
        String value = name.strip();
        // Refuses blank names, names over 64 characters, control characters and the section sign;
        // for example, "  Base " is stored as "Base".
        if (value.isEmpty() || value.length() > 64 || value.codePoints().anyMatch(c -> Character.isISOControl(c) || c == '§')) {
            return false;
        }
        return teleporter.rename(player, value);
    }

    public static void rename(int menu, String name) {
        CHANNEL.send(new Rename(menu, name), PacketDistributor.SERVER.noArg());
    }

}
