// Stand-in for Minecraft's ServerGamePacketListener: the server's handlers for a player's game packets, for running the mod without the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}
