// Stand-in for Minecraft's LevelResource: a named folder inside a world save, for running the mod without the game.
package net.minecraft.world.level.storage;

public class LevelResource {
    // The save's root folder.
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    public LevelResource(String id) { this.id = id; }

    public String m_78187_() { return id; }

    @Override
    public String toString() { return "/" + id; }
}
