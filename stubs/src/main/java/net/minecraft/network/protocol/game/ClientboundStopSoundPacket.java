// Stand-in for Minecraft's ClientboundStopSoundPacket: stops a named sound, a category of sounds or all sounds, for running the mod without the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class ClientboundStopSoundPacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation name;
    private final SoundSource source;

    // either may be null: a null name stops every sound (of the source), a null source any source
    public ClientboundStopSoundPacket(ResourceLocation name, SoundSource source) {
        this.name = name;
        this.source = source;
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) {
        handler.m_6047_(this);
    }
}
