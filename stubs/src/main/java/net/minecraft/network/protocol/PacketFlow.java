// Stand-in for Minecraft's PacketFlow: the direction a connection receives.
package net.minecraft.network.protocol;

public enum PacketFlow { SERVERBOUND, CLIENTBOUND }
