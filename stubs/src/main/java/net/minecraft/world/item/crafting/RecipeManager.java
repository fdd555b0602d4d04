// Stand-in for Minecraft's RecipeManager: the recipes read from data/*/recipe/ by id, matched by type and input.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import standin.DataFiles;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public RecipeManager() {
        DataFiles.read("recipe").forEach((id, json) -> {
            try { byName.put(id, new RecipeHolder<>(id, fromJson(json))); }
            catch (RuntimeException e) { LogUtils.getLogger().error("Parsing error loading recipe {}: {}", id, e.toString()); }
        });
    }

    private static Recipe<?> fromJson(JsonObject json) {
        var result = json.getAsJsonObject("result");
        var stack = new ItemStack(item(result.get("id")), result.has("count") ? result.get("count").getAsInt() : 1);
        // Only these four recipe types parse. Any other type that Minecraft loads, such as
        // blasting, smoking or smithing, throws here, and the constructor logs the error and skips
        // the file.
        return switch (json.get("type").getAsString()) {
            case "minecraft:smelting" -> new AbstractCookingRecipe(RecipeType.SMELTING, ingredient(json.get("ingredient")), stack,
                    json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200) {};
            case "minecraft:stonecutting" -> new StonecutterRecipe(ingredient(json.get("ingredient")), stack);
            case "minecraft:crafting_shapeless" -> {
                var ingredients = NonNullList.<Ingredient>create();
                json.getAsJsonArray("ingredients").forEach(e -> ingredients.add(ingredient(e)));
                yield new ShapelessRecipe(stack, ingredients);
            }
            case "minecraft:crafting_shaped" -> {
                var pattern = json.getAsJsonArray("pattern").asList().stream().map(JsonElement::getAsString).toList();
                var key = json.getAsJsonObject("key");
                int width = pattern.getFirst().length();
                var ingredients = NonNullList.withSize(width * pattern.size(), Ingredient.of(ItemStack.EMPTY));
                for (int y = 0; y < pattern.size(); y++) for (int x = 0; x < width; x++) {
                    char c = pattern.get(y).charAt(x);
                    if (c != ' ') ingredients.set(x + y * width, ingredient(key.get(String.valueOf(c))));
                }
                yield new ShapedRecipe(width, pattern.size(), ingredients, stack);
            }
            default -> throw new IllegalArgumentException("Unknown recipe type " + json.get("type"));
        };
    }

    /**
     * Only an object with an item id is read. A tag ingredient or a list of alternatives, both
     * accepted by Minecraft, throws and drops the whole recipe.
     */
    private static Ingredient ingredient(JsonElement json) { return Ingredient.of(item(json.getAsJsonObject().get("item"))); }

    private static Item item(JsonElement id) {
        var item = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(id.getAsString()));
        if (item == Items.AIR) throw new IllegalArgumentException("Unknown item " + id);
        return item;
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return byName.values().stream().filter(h -> h.value().getType() == type).map(h -> (RecipeHolder<T>) h)
                .filter(h -> h.value().matches(input, level)).findFirst();
    }

    // What stays in the grid once the matching recipe is made; with no recipe, the grid as it is
    public NonNullList<ItemStack> getRemainingItemsFor(RecipeType<CraftingRecipe> type, CraftingInput input, Level level) {
        var recipe = getRecipeFor(type, input, level);
        if (recipe.isPresent()) return recipe.get().value().getRemainingItems(input);
        var left = NonNullList.withSize(input.items().size(), ItemStack.EMPTY);
        for (int i = 0; i < left.size(); i++) left.set(i, input.items().get(i));
        return left;
    }

    public Collection<RecipeHolder<?>> getRecipes() { return byName.values(); }
    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }
}
