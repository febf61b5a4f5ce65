// Stand-in for Minecraft's WorldOptions: the world seed and generation switches, for running the mod without the game.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;
    private final boolean generateStructures;
    private final boolean generateBonusChest;

    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this.seed = seed;
        this.generateStructures = generateStructures;
        this.generateBonusChest = generateBonusChest;
    }

    public long seed() { return seed; }

    public long m_245499_() { return seed(); }
}
