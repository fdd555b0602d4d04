// Stand-in for Minecraft's DeltaTracker: the frame timing handed to HUD layers (unused by them).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {};
}
