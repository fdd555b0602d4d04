// Stand-in for Minecraft's block loot tables: reads data/<ns>/loot_table/blocks/<path>.json from the classpath and rolls it.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class Loot {
    private static final Map<ResourceLocation, Optional<JsonObject>> TABLES = new HashMap<>();

    public static synchronized List<ItemStack> drops(BlockState state, @Nullable BlockEntity entity) {
        var id = ForgeRegistries.BLOCKS.getKey(state.getBlock());
        var drops = new ArrayList<ItemStack>();
        TABLES.computeIfAbsent(id, k -> read("data/" + k.getNamespace() + "/loot_table/blocks/" + k.getPath() + ".json")).ifPresent(table -> {
            // rolls is read as a plain integer, and each roll takes the first entry whose
            // conditions pass, whereas Minecraft also accepts number providers and picks among the
            // passing entries by weight.
            for (var pool : list(table, "pools")) if (test(pool, state)) for (int i = pool.get("rolls").getAsInt(); i > 0; i--)
                for (var entry : list(pool, "entries")) if (test(entry, state)) { roll(entry, state, entity, drops); break; }
        });
        return drops;
    }

    private static void roll(JsonObject entry, BlockState state, @Nullable BlockEntity entity, List<ItemStack> drops) {
        if (!entry.get("type").getAsString().equals("minecraft:item")) throw new IllegalArgumentException("Unsupported loot entry " + entry);
        var stack = new ItemStack(ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(entry.get("name").getAsString())));
        for (var f : list(entry, "functions")) if (test(f, state)) switch (f.get("function").getAsString()) {
            // count must be a plain integer here, whereas Minecraft also takes number providers
            // such as uniform ranges.
            case "minecraft:set_count" ->
                stack.setCount(f.get("count").getAsInt() + (f.has("add") && f.get("add").getAsBoolean() ? stack.getCount() : 0));
            case "minecraft:copy_components" -> {
                if (!f.get("source").getAsString().equals("block_entity")) throw new IllegalArgumentException("Unsupported loot source " + f);
                if (entity == null) break;
                var components = entity.collectComponents();
                var include = f.has("include") ? f.getAsJsonArray("include").asList().stream().map(JsonElement::getAsString).toList() : null;
                for (var type : components.keySet()) if (include == null || include.contains("minecraft:" + type.name()))
                    stack.set((DataComponentType<Object>) type, components.get(type));
            }
            default -> throw new IllegalArgumentException("Unsupported loot function " + f);
        }
        if (!stack.isEmpty()) drops.add(stack);
    }

    private static boolean test(JsonObject owner, BlockState state) {
        for (var c : list(owner, "conditions")) switch (c.get("condition").getAsString()) {
            // This condition always passes in this stub, whereas Minecraft keeps a drop broken by
            // an explosion only by chance.
            case "minecraft:survives_explosion" -> {}
            case "minecraft:block_state_property" -> {
                if (!state.is(ForgeRegistries.BLOCKS.getValue(ResourceLocation.parse(c.get("block").getAsString())))) return false;
                for (var p : state.getProperties()) {
                    var want = c.getAsJsonObject("properties").get(p.getName());
                    var value = state.getValue(p) instanceof StringRepresentable s ? s.getSerializedName() : state.getValue(p).toString();
                    if (want != null && !want.getAsString().equals(value)) return false;
                }
            }
            default -> throw new IllegalArgumentException("Unsupported loot condition " + c);
        }
        return true;
    }

    private static List<JsonObject> list(JsonObject owner, String key) {
        return owner.has(key) ? owner.getAsJsonArray(key).asList().stream().map(JsonElement::getAsJsonObject).toList() : List.of();
    }

    private static Optional<JsonObject> read(String path) {
        try (var in = Loot.class.getClassLoader().getResourceAsStream(path)) {
            return Optional.ofNullable(in).map(i -> JsonParser.parseReader(new InputStreamReader(i, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
    }
}
