// Stand-in for Minecraft's RecipeManager: the server's recipes by id, as the launcher reads them from the data packs, for running the mod without the game.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> byName = new LinkedHashMap<>();

    public RecipeManager() {
    }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    public void add(Recipe<?> recipe) {
        byName.put(recipe.m_6423_(), recipe);
    }

    public Collection<Recipe<?>> recipes() {
        return byName.values();
    }
}
