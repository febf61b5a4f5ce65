/*
 * Runs a short death ceremony before a rebirth. start records the player in DYING with a countdown
 * of TICKS, lowers their health to at most 1, stops them and sends the curtain to players nearby.
 * On each server tick every dying player is pinned to the spot where they fell and their count
 * goes down, and rebirth.begin runs when the count runs out. DYING is shared static state: dying
 * reads it, and it is emptied when the server stops.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.network.curtain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Death ceremony: the dying player is held still where they fell while the
// curtain falls for everyone nearby; when it has run out, the rebirth begins.
@Mod.EventBusSubscriber(modid = "jerry")
public final class demise {
    /**
     * At 20 ticks per second.
     */
    public static final int TICKS = 36;   // 1.8 seconds
    /**
     * Radius in blocks, compared against squared distances, so 64 becomes 4096.
     */
    private static final double WITNESSES = 64.0;
    private static final Map<UUID, Dying> DYING = new HashMap<>();

    /**
     * left is the number of ticks remaining; at is the position where the player fell.
     */
    private record Dying(int left, rebirth.Cause cause, Vec3 at) {}

    private demise() {}

    public static boolean start(ServerPlayer player, rebirth.Cause cause) {
        // Refuses a null player, one already dying, or any start while a rebirth is active, so a
        // ceremony cannot begin twice.
        if (player == null || DYING.containsKey(player.m_20148_()) || rebirth.active(player.f_8924_)) return false;
        DYING.put(player.m_20148_(), new Dying(TICKS, cause, player.m_20182_()));
        // Leave the body barely alive and still, and push the stop to the client.
        player.m_21153_(Math.min(player.m_21223_(), 1.0F));
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        player.m_8127_();
        player.m_6915_();
        player.m_9236_().m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                SoundEvents.f_12322_,
                SoundSource.PLAYERS,
                1.0F,
                1.0F);

        // The curtain falls for the dying player and everyone within sight.
        for (ServerPlayer near : player.m_284548_().m_6907_()) {
            // The dying player always gets the curtain; others get it only within 64 blocks.
            if (near != player && near.m_20280_(player) >= WITNESSES * WITNESSES) continue;
            curtain.fall(near, player.m_19879_(), TICKS);
        }
        return true;
    }

    public static boolean dying(Player player) {
        return player != null && DYING.containsKey(player.m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || DYING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // The loop walks a copy because entries are replaced or removed inside it.
        for (Map.Entry<UUID, Dying> entry : List.copyOf(DYING.entrySet())) {
            Dying record = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || rebirth.active(server)) {
                // Logged off, or a rebirth is already under way: the ceremony just ends.
                DYING.remove(entry.getKey());
                continue;
            }
            // Hold the body where it fell.
            if (player.m_20182_().m_82557_(record.at()) > 0.01) {
                player.f_8906_.m_9774_(record.at().f_82479_, record.at().f_82480_, record.at().f_82481_,
                        player.m_146908_(), player.m_146909_());
            }
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            // Example: start stores 36 and each tick lowers it by one, so the tick that finds 1 is
            // the 36th after start; that tick removes the entry and begins the rebirth.
            if (record.left() <= 1) {
                DYING.remove(entry.getKey());
                rebirth.begin(server, record.cause());
                continue;
            }
            // Records are immutable, so the countdown moves on by replacing the entry.
            DYING.put(entry.getKey(), new Dying(record.left() - 1, record.cause(), record.at()));
        }
    }

    // Nothing carries over into the next server start.
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        DYING.clear();
    }
}
