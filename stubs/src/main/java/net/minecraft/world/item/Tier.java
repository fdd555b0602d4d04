// Stand-in for Minecraft's Tier: a tool material's mining speed.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.Block;

public interface Tier {
    float getSpeed();
    default Tool createToolProperties(TagKey<Block> blocks) { return new Tool(blocks, getSpeed()); }
}
