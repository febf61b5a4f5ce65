// Stand-in for Minecraft's PlayerList: the players logged in to a server, for running the mod without the game.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void add(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    // getPlayers
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    // getPlayer by UUID
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    // getPlayerByName (case-insensitive)
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    // getPlayerCount
    public int m_11309_() {
        return players.size();
    }

    // broadcastSystemMessage: to every player's chat, or action bar when overlay
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer player : players) {
            if (overlay) player.m_5661_(message, true);
            else player.m_213846_(message);
        }
    }
}
