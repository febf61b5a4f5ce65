// Stand-in for Minecraft's FoodProperties: what eating an item gives, for running the mod without the game.
package net.minecraft.world.food;

public class FoodProperties {
}
