// Stand-in for Minecraft's LayeredDraw (as Forge extends it): the named HUD layers, kept in order.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.ResourceLocation;

public class LayeredDraw {
    public final Map<ResourceLocation, Layer> layers = new LinkedHashMap<>();

    public LayeredDraw add(ResourceLocation id, Layer layer) { layers.put(id, layer); return this; }

    public interface Layer { void render(GuiGraphics graphics, DeltaTracker delta); }
}
