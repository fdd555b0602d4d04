// Stand-in for Minecraft's Connection: a netty handler that is connected once its channel is active.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private Channel channel;

    public Connection(PacketFlow receiving) {}

    @Override public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        channel = ctx.channel();
    }

    public boolean isConnected() { return channel != null && channel.isOpen(); }
    /**
     * Drops packets while unconnected; Minecraft's Connection queues them for later.
     */
    public void send(Packet<?> packet) { if (isConnected()) channel.writeAndFlush(packet); }
}
