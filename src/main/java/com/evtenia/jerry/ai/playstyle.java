/*
 * Tracks the world's one-time mode choice between story and normal play, kept in server saved data
 * under "jerry_world_mode". The first player to join starts it: worlds with prior companion
 * progress are decided at once, and all others wait on a ballot. During the wait, tick polls the
 * ballot against the current non-spectator electorate and, on a result, records the mode and
 * whether the original map is used. The original places must be prepared before players are sent
 * there. Retry timing and the prepared flag live only in memory, so they start fresh after each
 * load.
 */
package com.evtenia.jerry.ai;

import com.mojang.logging.LogUtils;
import com.evtenia.jerry.network.votes;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class playstyle extends SavedData {
    private boolean started;
    private boolean decided;
    private boolean originalMap;
    /**
     * Stays STORY unless a load or a ballot result sets NORMAL.
     */
    private ballot.Mode mode = ballot.Mode.STORY;
    private final ballot ballotBox = new ballot();
    /**
     * Server tick before which preparePlaces will not try again after a failure.
     */
    private long retryAt;
    private boolean placesPrepared;

    /**
     * Fetches the stored instance, or builds one with load or the constructor when none exists.
     */
    public static playstyle get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(playstyle::load, playstyle::new, "jerry_world_mode");
    }

    static playstyle load(CompoundTag data) {
        playstyle state = new playstyle();
        state.started = data.m_128471_("Started");
        state.decided = data.m_128471_("Decided");
        state.originalMap = data.m_128471_("OriginalMap");
        // Only the exact name "NORMAL" selects normal mode, so a missing or unknown value leaves
        // STORY.
        if (data.m_128461_("Mode").equals("NORMAL")) {
            state.mode = ballot.Mode.NORMAL;
        }
        return state;
    }

    /**
     * Saves only the four decision fields; the ballot, retryAt and placesPrepared are not written.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag data) {
        data.m_128379_("Started", started);
        data.m_128379_("Decided", decided);
        data.m_128379_("OriginalMap", originalMap);
        data.m_128359_("Mode", mode.name());
        return data;
    }

    public boolean waiting() {
        return started && !decided;
    }

    public boolean normal() {
        return decided && mode == ballot.Mode.NORMAL;
    }

    /**
     * This is also true before anyone has joined (started false), not only once story mode is
     * decided.
     */
    public boolean story() {
        return !waiting() && !normal();
    }

    public boolean originalMap() {
        return decided && originalMap;
    }

    public void joined(ServerPlayer player) {
        // Runs once per world: prior adoption, a candidate, a companion, a finished epilogue or
        // active intrigue marks it decided, skipping the vote with mode STORY and originalMap
        // false.
        if (!started) {
            started = true;
            CompoundTag saved = player.getPersistentData().m_128469_("PlayerPersisted");
            boolean existing = saved.m_128471_("JerryAdopted") || saved.m_128403_("JerryCandidate")
                    || recovery.get(player.f_8924_).hasCompanion()
                    || epilogue.get(player.f_8924_).complete()
                    || intrigue.get(player.f_8924_).active();
            decided = existing;
            // m_77762_ follows every change to the saved fields.
            m_77762_();
        }
        if (waiting()) {
            show(player, true);
        } else if (originalMap && preparePlaces(player.f_8924_)) {
            world.arrive(player);
        }
        if (story()) {
            epilogue.get(player.f_8924_).announce(player);
        }
    }

    public void vote(ServerPlayer player, ballot.Mode choice) {
        // Once voting is over, the player just gets the current state shown again, with open true.
        if (!waiting()) {
            show(player, true);
            return;
        }
        // Players failing this check cannot vote, matching how electorate leaves players out.
        if (player.m_5833_()) {
            return;
        }
        ballotBox.vote(player.m_20148_(), choice, player.f_8924_.m_129921_());
        broadcast(player.f_8924_);
    }

    private Set<UUID> electorate(MinecraftServer server) {
        HashSet<UUID> players = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!player.m_5833_()) {
                players.add(player.m_20148_());
            }
        }
        return players;
    }

    /**
     * Outside voting, this keeps retrying place preparation for original-map worlds;
     * placesPrepared stops the arrivals from repeating once it succeeds.
     */
    public void tick(MinecraftServer server) {
        if (!waiting()) {
            if (originalMap && !placesPrepared && preparePlaces(server)) {
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    world.arrive(player);
                }
            }
            return;
        }
        ballot.Mode result = ballotBox.result(electorate(server), server.m_129921_());
        if (result != null) {
            // Story needs world.ready; otherwise the world stays on its own map even in story
            // mode.
            boolean original = result != ballot.Mode.NORMAL && world.ready(server);
            // The decision is held back until the places exist, so a failed preparation leaves the
            // vote open and tick tries again once retryAt passes.
            if (original && !preparePlaces(server)) {
                return;
            }
            mode = result;
            decided = true;
            originalMap = original;
            m_77762_();
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                show(player, false);
                if (originalMap) {
                    world.arrive(player);
                }
            }
        } else if (server.m_129921_() % 20 == 0) {
            broadcast(server);
        }
    }

    /**
     * Clears the cache and the cooldown so the next preparePlaces call prepares the places again
     * at once.
     */
    void replay() {
        placesPrepared = false;
        retryAt = 0L;
    }

    boolean preparePlaces(MinecraftServer server) {
        if (placesPrepared) {
            return true;
        }
        if (server.m_129921_() < retryAt || !world.ready(server)) {
            return false;
        }
        try {
            places.prepare(server.m_129880_(world.home(server)));
            placesPrepared = true;
            return true;
        } catch (RuntimeException failure) {
            LogUtils.getLogger().error("Could not prepare the original places", failure);
            // Sets a 600-tick cooldown: a failure at tick 1000 blocks retries until tick 1600.
            retryAt = server.m_129921_() + 600L;
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                player.m_213846_(Component.m_237113_("The original places could not be prepared. Check the server log."));
            }
            return false;
        }
    }

    public void show(ServerPlayer player, boolean open) {
        // Counts cover only current non-spectator players, so votes from players who left are not
        // shown; a player with no vote gets choice -1.
        Set<UUID> voters = electorate(player.f_8924_);
        ballot.Mode choice = ballotBox.choice(player.m_20148_());
        votes.send(player, new votes.State(waiting(), mode.ordinal(), ballotBox.count(voters, ballot.Mode.STORY),
                ballotBox.count(voters, ballot.Mode.NORMAL), voters.size(),
                ballotBox.secondsLeft(player.f_8924_.m_129921_()), choice == null ? -1 : choice.ordinal(), open));
    }

    private void broadcast(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            show(player, false);
        }
    }
}
