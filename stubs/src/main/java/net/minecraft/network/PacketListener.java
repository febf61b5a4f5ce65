// Stand-in for Minecraft's PacketListener: the side that handles a connection's incoming packets, for running the mod without the game.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public interface PacketListener {
    // onDisconnect
    default void m_7026_(Component reason) {
    }

    // isAcceptingMessages
    default boolean m_6198_() {
        return true;
    }
}
