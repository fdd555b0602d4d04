// Stand-in for Minecraft's RenderType: a named kind of geometry batch.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType LINES = new RenderType();

    public static RenderType lines() { return LINES; }
}
