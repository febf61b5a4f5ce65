// Stand-in for Minecraft's Packet: a message that writes itself to a buffer and is handled by one kind of listener, for running the mod without the game.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    // handle
    void m_5797_(T handler);
}
