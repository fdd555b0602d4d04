// Stand-in for Minecraft's BlockEntityWithoutLevelRenderer: the base of custom item renderers (draws nothing).
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {}
