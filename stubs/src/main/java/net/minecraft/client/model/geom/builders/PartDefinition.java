// Stand-in for Minecraft's PartDefinition: a named tree of model parts.
package net.minecraft.client.model.geom.builders;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final Map<String, PartDefinition> children = new HashMap<>();

    /**
     * Cubes and pose are dropped; only the name is kept.
     */
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        var child = new PartDefinition();
        children.put(name, child);
        return child;
    }

    public PartDefinition getChild(String name) { return children.get(name); }
}
