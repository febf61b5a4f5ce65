// Stand-in for Minecraft's Difficulty, for running the mod without the game.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL("peaceful"), EASY("easy"), NORMAL("normal"), HARD("hard");

    private final String key;

    Difficulty(String key) {
        this.key = key;
    }

    public int m_19028_() {
        return ordinal();
    }

    public String m_19036_() {
        return key;
    }

    public static Difficulty m_19029_(int id) {
        return values()[Math.floorMod(id, values().length)];
    }
}
