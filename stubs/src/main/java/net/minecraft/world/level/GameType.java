// Stand-in for Minecraft's GameType: the game modes, for running the mod without the game.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    private final int id;
    private final String name;
    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
