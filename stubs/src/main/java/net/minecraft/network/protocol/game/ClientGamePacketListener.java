// Stand-in for Minecraft's ClientGamePacketListener: the listener type of clientbound game packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {}
