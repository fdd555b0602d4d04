// Stand-in for Minecraft's DamageSource: a damage type key and the entity that caused it.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    /**
     * Fixed tag table here; the game loads damage type tags from data, and these tags hold more
     * types.
     */
    private static final Map<String, Set<String>> TAGS = Map.of(
            "bypasses_invulnerability", Set.of("out_of_world"), "bypasses_armor", Set.of("out_of_world"));
    private final ResourceKey<DamageType> type;
    @Nullable private final Entity causing;

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity causing) { this.type = type; this.causing = causing; }
    @Nullable public Entity getEntity() { return causing; }
    public boolean is(ResourceKey<DamageType> key) { return type == key; }
    public boolean is(TagKey<DamageType> tag) { return TAGS.getOrDefault(tag.location().getPath(), Set.of()).contains(type.location().getPath()); }
}
