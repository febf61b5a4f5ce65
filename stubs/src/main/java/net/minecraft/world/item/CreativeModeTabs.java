// Stand-in for Minecraft's CreativeModeTabs: keys of the vanilla creative tabs, for running the mod without the game.
package net.minecraft.world.item;

public final class CreativeModeTabs {
}
