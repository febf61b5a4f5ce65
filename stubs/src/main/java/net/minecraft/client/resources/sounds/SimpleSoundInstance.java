// Stand-in for Minecraft's SimpleSoundInstance: a sound played once, e.g. a menu sound heard everywhere.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
                               double x, double y, double z) {
        super(sound, source, random);
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119575_ = x;
        this.f_119576_ = y;
        this.f_119577_ = z;
    }

    // forUI: master volume, relative to the listener, no attenuation
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        SimpleSoundInstance instance = new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch,
                RandomSource.m_216327_(), 0.0, 0.0, 0.0);
        instance.f_119582_ = true;
        instance.f_119580_ = SoundInstance.Attenuation.NONE;
        return instance;
    }
}
