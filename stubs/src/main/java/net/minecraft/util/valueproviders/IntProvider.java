// Stand-in for Minecraft's IntProvider: yields an int, e.g. a block's experience drop (nothing samples it here).
package net.minecraft.util.valueproviders;

public abstract class IntProvider {}
