// Stand-in for Minecraft's ResourceManager: resources of the loaded packs, the top pack winning, for running the mod without the game.
package net.minecraft.server.packs.resources;

public interface ResourceManager extends ResourceProvider {
}

