// Stand-in for Forge's SimpleChannel: a message is encoded into a buffer, decoded from it and handled at once on the target side
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class SimpleChannel {
    // The server player that the stand-in client stands for: the sender of messages sent to the server and the receiver of those sent to it
    public static Supplier<ServerPlayer> clientSender = () -> null;
    private final List<MessageBuilder<?>> messages = new ArrayList<>();

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, NetworkDirection direction) { return new MessageBuilder<>(type); }

    /**
     * Encodes, decodes and handles the message at once in the calling thread, where Forge sends it
     * over the connection and queues a consumerMainThread handler on the receiving side's main
     * thread; a message to any player other than clientSender's is dropped.
     */
    public void send(Object message, PacketDistributor.PacketTarget target) {
        var client = clientSender.get();
        boolean toServer = target.direction() == NetworkDirection.PLAY_TO_SERVER;
        if (!toServer && target.player() != client) return;
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            int id = 0;
            while (id < messages.size() && messages.get(id).type != message.getClass()) id++;
            if (id == messages.size()) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName());
            buf.writeVarInt(id);
            messages.get(id).write(message, buf);
            messages.get(buf.readVarInt()).handle(buf, new CustomPayloadEvent.Context(toServer ? client : null));
        } finally {
            buf.release();
        }
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, CustomPayloadEvent.Context> consumer;

        private MessageBuilder(Class<M> type) { this.type = type; }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, CustomPayloadEvent.Context> consumer) { this.consumer = consumer; return this; }
        public void add() { messages.add(this); }

        private void write(Object message, FriendlyByteBuf buf) { encoder.accept(type.cast(message), buf); }
        private void handle(FriendlyByteBuf buf, CustomPayloadEvent.Context context) { consumer.accept(decoder.apply(buf), context); }
    }
}
