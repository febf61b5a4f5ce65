// Stand-in for Minecraft's ItemLike: anything that names an item, for running the mod without the game.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item m_5456_();
}
