/*
 * Carries remote rig control input from the client to the server and rig state back, over one
 * named channel. init registers both message types with their encoders and decoders, and must run
 * before state or controls send anything. On the server main thread, a controls packet is handed
 * to RigControlSessions.input. The server calls state to send one player an entity id and token,
 * which RemoteRigClient.accept handles on the client main thread.
 */
package ru.syrofen.technology;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

import ru.syrofen.technology.client.RemoteRigClient;

public final class RemoteRigNetwork {
    /**
     * forward and turn travel as single bytes and are read back as signed bytes, so 200 arrives as
     * -56; token stays a full int.
     */
    public record Controls(int token, int forward, int turn, boolean bore, boolean exit) {
        public void write(FriendlyByteBuf buf) {
            buf.writeInt(token);
            buf.writeByte(forward);
            buf.writeByte(turn);
            buf.writeBoolean(bore);
            buf.writeBoolean(exit);
        }

        public static Controls read(FriendlyByteBuf buf) {
            // Fields are read in exactly the order write emits them, so changing the order on
            // either side corrupts every packet.
            return new Controls(buf.readInt(), buf.readByte(), buf.readByte(), buf.readBoolean(), buf.readBoolean());
        }
    }

    public record State(int entity, int token) {
        public void write(FriendlyByteBuf buf) {
            buf.writeInt(entity);
            buf.writeInt(token);
        }

        public static State read(FriendlyByteBuf buf) {
            return new State(buf.readInt(), buf.readInt());
        }
    }

    private static final SimpleChannel CHANNEL = ChannelBuilder.named("lectoriatechnology:remote_rig")
            .networkProtocolVersion(1)
            .simpleChannel();

    public static void init() {
        CHANNEL.messageBuilder(Controls.class, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Controls::write)
                .decoder(Controls::read)
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.getSender();
                    // With no sending player the input is silently dropped.
                    if (player != null) RigControlSessions.input(player, packet.token(), packet.forward(),
                            packet.turn(), packet.bore(), packet.exit());
                })
                .add();
        CHANNEL.messageBuilder(State.class, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(State::write)
                .decoder(State::read)
                .consumerMainThread((packet, context) -> RemoteRigClient.accept(packet))
                .add();
    }

    public static void state(ServerPlayer player, int entity, int token) {
        // Addressed to the given player only, not broadcast.
        CHANNEL.send(new State(entity, token), PacketDistributor.PLAYER.with(player));
    }

    public static void controls(int token, int forward, int turn, boolean bore, boolean exit) {
        // Goes to the connected server.
        CHANNEL.send(new Controls(token, forward, turn, bore, exit), PacketDistributor.SERVER.noArg());
    }
}
