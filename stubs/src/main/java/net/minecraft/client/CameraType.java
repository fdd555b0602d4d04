// Stand-in for Minecraft's CameraType: the camera perspective.
package net.minecraft.client;

public enum CameraType { FIRST_PERSON }
