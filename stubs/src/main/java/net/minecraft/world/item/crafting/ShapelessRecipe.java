// Stand-in for Minecraft's ShapelessRecipe: a crafting recipe read from a data pack, its ingredients in any place of the grid, for running the mod without the game.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ShapelessRecipe implements Recipe<CraftingContainer> {
    private final ResourceLocation id;
    private final List<Item> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(ResourceLocation id, List<Item> ingredients, ItemStack result) {
        this.id = id;
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    // One item of each entry is used up when the result is taken.
    public List<Item> ingredients() {
        return ingredients;
    }

    // A new copy of the result each time.
    public ItemStack result() {
        return result.m_41777_();
    }
}
