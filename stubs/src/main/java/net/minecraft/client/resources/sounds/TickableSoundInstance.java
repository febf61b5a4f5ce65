// Stand-in for Minecraft's TickableSoundInstance: a sound updated every tick until it stops itself.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    // isStopped
    boolean m_7801_();

    // tick
    void m_7788_();
}
