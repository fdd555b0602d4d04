// Stand-in for Minecraft's AttributeModifier: an identified change to an attribute value.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation { ADD_MULTIPLIED_TOTAL }
}
