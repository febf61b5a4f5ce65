// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's server-side connection, sending packets and teleporting the player, for running the mod without the game.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    // connection
    public final Connection f_9742_;
    // player
    public ServerPlayer f_9743_;
    // server
    private final MinecraftServer f_9745_;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.f_9745_ = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
        connection.m_129505_(this);
        player.f_8906_ = this;
    }

    // send
    public void m_9829_(Packet<?> packet) {
        f_9742_.m_129512_(packet);
    }

    // teleport: the player moves there at once, facing yRot / xRot
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }
}
