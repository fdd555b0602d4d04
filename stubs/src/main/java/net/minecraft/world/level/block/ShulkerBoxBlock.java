// Stand-in for Minecraft's ShulkerBoxBlock: only its type is used.
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(Properties properties) { super(properties); }
}
