// Stand-in launcher: the crafting recipes a data pack on the class path holds under data/<namespace>/recipes/<name>.json (the shapeless kind), put into the server's RecipeManager.
package net.minecraftforge.standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/**
 * Only minecraft:crafting_shapeless recipes are read, and each ingredient only by its item id,
 * whereas the game's RecipeManager loads every recipe type and also accepts tag ingredients.
 */
final class Recipes {
    private Recipes() {
    }

    // jerry:hanging_cage for data/jerry/recipes/hanging_cage.json: its ingredients and its result (count 1 unless given).
    static void load(RecipeManager recipes, ClassLoader loader) {
        try {
            for (String name : ModScan.resources(loader, "data")) {
                String[] parts = name.split("/");
                if (parts.length != 4 || !parts[2].equals("recipes") || !parts[3].endsWith(".json")) continue;
                JsonObject json;
                try (Reader reader = new InputStreamReader(loader.getResourceAsStream(name), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                if (!json.get("type").getAsString().equals("minecraft:crafting_shapeless")) continue;
                List<Item> ingredients = new ArrayList<>();
                for (JsonElement ingredient : json.getAsJsonArray("ingredients")) ingredients.add(item(ingredient.getAsJsonObject()));
                JsonObject result = json.getAsJsonObject("result");
                ResourceLocation id = new ResourceLocation(parts[1], parts[3].substring(0, parts[3].length() - ".json".length()));
                recipes.add(new ShapelessRecipe(id, ingredients,
                        new ItemStack(item(result), result.has("count") ? result.get("count").getAsInt() : 1)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Item item(JsonObject json) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(json.get("item").getAsString()));
    }
}
