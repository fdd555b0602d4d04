// Stand-in for Minecraft's tag loading: the values of a tag, merged from every data/<ns>/tags/<registry>/<path>.json on the classpath.
package standin;

import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.IForgeRegistry;

public final class Tags {
    private static final Map<TagKey<?>, Set<?>> TAGS = new HashMap<>();

    public static synchronized <T> Set<T> values(TagKey<T> tag, IForgeRegistry<T> registry) {
        @SuppressWarnings("unchecked") var values = (Set<T>) TAGS.get(tag);
        if (values != null) return values;
        TAGS.put(tag, values = new HashSet<>());
        var id = tag.location();
        try {
            for (var url : Collections.list(Tags.class.getClassLoader().getResources("data/" + id.getNamespace() + "/tags/"
                    + tag.registry().location().getPath() + "/" + id.getPath() + ".json")))
                try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    // Every value must be a plain string and all matching files are merged, so
                    // object entries with a required flag throw and a replace flag is ignored,
                    // unlike Minecraft.
                    for (var value : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("values")) {
                        var name = value.getAsString();
                        if (!name.startsWith("#")) values.add(registry.getValue(ResourceLocation.parse(name)));
                        else values.addAll(values(TagKey.create(tag.registry(), ResourceLocation.parse(name.substring(1))), registry));
                    }
                }
        } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        return values;
    }
}
