// Stand-in for Minecraft's ResultContainer: the single result slot of a crafting menu, for running the mod without the game.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class ResultContainer extends SimpleContainer {
    public ResultContainer() {
        super(1);
    }
}
