// Stand-in for Minecraft's ClientGamePacketListener: the client's handlers for the game packets the host sends, for running the mod without the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    // handleSetEntityPassengersPacket
    default void m_5729_(ClientboundSetPassengersPacket packet) {
    }

    // handleStopSoundEvent
    default void m_6047_(ClientboundStopSoundPacket packet) {
    }

    // handleTeleportEntity
    default void m_6435_(ClientboundTeleportEntityPacket packet) {
    }
}
