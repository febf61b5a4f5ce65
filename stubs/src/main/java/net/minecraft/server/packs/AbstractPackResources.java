// Stand-in for Minecraft's AbstractPackResources: a pack with its id and built-in flag, for running the mod without the game.
package net.minecraft.server.packs;

public abstract class AbstractPackResources implements PackResources {
    private final String name;
    private final boolean builtin;
    protected AbstractPackResources(String name, boolean builtin) {
        this.name = name;
        this.builtin = builtin;
    }
}
