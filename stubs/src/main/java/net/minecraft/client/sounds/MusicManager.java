// Stand-in for Minecraft's MusicManager: the background track now playing, if any, through the sound manager.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class MusicManager {
    private final SoundManager sounds;
    private SoundInstance current;

    public MusicManager(SoundManager sounds) {
        this.sounds = sounds;
    }

    // tick: forgets a track that has finished
    public void tick() {
        if (current != null && !sounds.m_120403_(current)) current = null;
    }

    // stopPlaying
    public void m_120186_() {
        if (current != null) sounds.m_120399_(current);
        current = null;
    }
}
