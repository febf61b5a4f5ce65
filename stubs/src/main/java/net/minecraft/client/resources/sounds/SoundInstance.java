// Stand-in for Minecraft's SoundInstance: one playing sound: its id, category and whether it loops.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    // getLocation
    ResourceLocation m_7904_();

    // getSource
    SoundSource m_8070_();

    // isLooping
    boolean m_7775_();

    // canStartSilent
    default boolean m_7784_() {
        return false;
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
