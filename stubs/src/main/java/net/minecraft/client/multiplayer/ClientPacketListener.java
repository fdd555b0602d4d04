// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server (only its presence is checked).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {}
