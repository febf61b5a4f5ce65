// Stand-in for Minecraft's Recipe: a crafting recipe known by its id, for running the mod without the game.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;

public interface Recipe<C extends Container> {
    ResourceLocation m_6423_();
}
