// Stand-in for Minecraft's SoundType: the sounds of a block, by name, for running the mod without the game.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56742_ = new SoundType("stone", 1.0F, 1.0F);

    private final String name;
    private final float volume;
    private final float pitch;
    public SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }
}
