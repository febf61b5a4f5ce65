/*
 * Keeps at most one recollection viewing per player and closes it when the player's situation
 * changes. begin takes a snapshot and signals the client through cuesheet.recall(player, true).
 * Every exit goes through closed, whether it comes from interrupt, finish, tick or an outside
 * caller. closed removes the entry and sends recall(player, false).
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.network.cuesheet;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Tracks players watching a ritual's recollection and closes the view when they move, get hurt or leave. */
public final class keepsake {
    /**
     * Snapshot taken by begin; tick compares the live player against every field except ritual.
     */
    private record Viewing(UUID ritual, int start, ResourceKey<Level> dimension,
                           Vec3 position, float health) {}

    private static final Map<ServerPlayer, Viewing> viewers = new WeakHashMap<>();

    private keepsake() {}

    static boolean begin(ServerPlayer player, UUID ritual) {
        // A player who is already viewing, or for whom recollection.bound holds, is refused, so a
        // second begin never overwrites the first snapshot.
        if (viewers.containsKey(player) || recollection.bound(player) || player.m_20159_()
            || player.m_5803_() || !player.m_6084_() || player.m_5833_()) return false;
        viewers.put(player, new Viewing(ritual, player.f_8924_.m_129921_(),
            player.m_9236_().m_46472_(), player.m_20182_(), player.m_21223_()));
        cuesheet.recall(player, true);
        return true;
    }

    static boolean watching(MinecraftServer server, UUID ritual) {
        return viewers.entrySet().stream().anyMatch(entry -> entry.getKey().f_8924_ == server
            && entry.getValue().ritual().equals(ritual));
    }

    public static void closed(ServerPlayer player, boolean finished) {
        Viewing viewing = viewers.remove(player);
        if (viewing == null) return;
        // Elapsed ticks must reach durationTicks minus 40. With a 400-tick duration, for example,
        // a close at 360 ticks or later sets the flag. Only a caller passing finished true can get
        // here; interrupt, finish and tick all pass false.
        if (finished && player.f_8924_.m_129921_() - viewing.start()
            >= recollection.durationTicks() - 40) {
            player.getPersistentData().m_128379_("JerryRemembered", true);
        }
        cuesheet.recall(player, false);
    }

    public static void interrupt(ServerPlayer player) {
        closed(player, false);
    }

    static void finish(MinecraftServer server, UUID ritual) {
        // Iterates over a copy because closed removes entries from viewers during the loop.
        for (Map.Entry<ServerPlayer, Viewing> viewer : new ArrayList<>(viewers.entrySet())) {
            if (viewer.getKey().f_8924_ == server && viewer.getValue().ritual().equals(ritual)) {
                closed(viewer.getKey(), false);
            }
        }
    }

    public static void tick(MinecraftServer server) {
        for (Map.Entry<ServerPlayer, Viewing> entry : new ArrayList<>(viewers.entrySet())) {
            // Any single change closes the view: the player list no longer maps the UUID to this
            // same object, the dimension differs, m_82557_ exceeds 4.0, health is below the
            // snapshot, the director is off or no longer keeps the ritual, or more than
            // durationTicks plus 300 ticks have passed.
            ServerPlayer player = entry.getKey(); Viewing viewing = entry.getValue();
            // Players on another server are left alone.
            if (player.f_8924_ == server && (server.m_6846_().m_11259_(player.m_20148_()) != player
                || !player.m_6084_() || player.m_5833_() || player.m_5803_()
                || player.m_9236_().m_46472_() != viewing.dimension()
                || player.m_20182_().m_82557_(viewing.position()) > 4.0D
                || player.m_21223_() < viewing.health() || !director.enabled(server)
                || !director.get(server).keepsRitual(viewing.ritual())
                || server.m_129921_() - viewing.start() > recollection.durationTicks() + 300))
                closed(player, false);
        }
    }
}
