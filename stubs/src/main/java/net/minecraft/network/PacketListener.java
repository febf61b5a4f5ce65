// Stand-in for Minecraft's PacketListener: the side that handles a connection's incoming packets, for running the mod without the game.
package net.minecraft.network;

public interface PacketListener {
}
