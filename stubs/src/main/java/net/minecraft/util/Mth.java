// Stand-in for Minecraft's Mth: the math helpers the mod calls.
package net.minecraft.util;

public class Mth {
    public static float rotLerp(float delta, float from, float to) {
        float d = (to - from) % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return from + delta * d;
    }
}
