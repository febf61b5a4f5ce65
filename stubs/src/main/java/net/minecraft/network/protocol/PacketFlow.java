// Stand-in for Minecraft's PacketFlow: which way a connection's packets travel, for running the mod without the game.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND;
}
