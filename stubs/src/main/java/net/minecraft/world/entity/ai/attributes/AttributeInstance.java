// Stand-in for Minecraft's AttributeInstance: a base value with modifiers applied on read.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) { baseValue = attribute.value().getDefaultValue(); }

    public void setBaseValue(double value) { baseValue = value; }
    @Nullable public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }
    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }
    public boolean removeModifier(ResourceLocation id) { return modifiers.remove(id) != null; }
    public double getValue() {
        double value = baseValue;
        // Treats every modifier as a total multiplier; the game applies each by its operation,
        // then clamps to the attribute's range.
        for (AttributeModifier m : modifiers.values()) value *= 1 + m.amount();
        return value;
    }
}
