// Stand-in for Forge's PacketDistributor: the targets of a message (one player's client, or the server)
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER);
    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) { this.direction = direction; }

    public PacketTarget with(T target) { return new PacketTarget(direction, target); }
    public PacketTarget noArg() { return new PacketTarget(direction, null); }

    public record PacketTarget(NetworkDirection direction, Object player) {}
}
