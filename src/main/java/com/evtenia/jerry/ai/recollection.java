/*
 * Runs a flashback sequence for players near a companion. begin saves each nearby player's
 * dimension, position and view under a return tag in persistent data, lists their UUIDs in the
 * chapter tag and starts the cuesheet movie. Each tick call pins viewers at their saved spot and
 * returns true once everyone has watched long enough, after finish has sent every bound player
 * back through restore. A weak map of per-player start values is shared by play, completed, tick
 * and restore to time each viewer, and the recovery hooks restore players left bound outside the
 * MEMORY stage.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.internal.ProtectedResources;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.cuesheet;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class recollection {
    public static final ResourceKey<Level> MEMORY = ResourceKey.m_135785_(
            Registries.f_256858_, jerry.id("memory"));
    private static final String RETURN = "JerryMemoryReturn";
    private static final String DONE = "JerryMemoryFinished";
    /**
     * Holds each viewer's m_129921_ value from when play ran; a player missing from the map is
     * given a new session by tick, which restarts that viewer's timer.
     */
    private static final Map<ServerPlayer, Integer> sessions = new WeakHashMap<>();
    /**
     * Cached duration in ticks; zero means not loaded yet, so a failed load is retried and throws
     * again on every call.
     */
    private static int length;
    private recollection() {
    }

    public static int durationTicks() {
        if (length > 0) {
            return length;
        }
        // Reads a four-byte header, skips 16 bytes, then reads a float in seconds; a duration of
        // 12.5 becomes ceil(12.5 × 20) = 250 ticks.
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                ProtectedResources.resource(
                        "/assets/jerry/cinematics/flashback.bin")))) {
            if (input.readInt() != 0x4a524632) {
                throw new IOException("Invalid flashback header");
            }
            input.skipNBytes(16L);
            float duration = input.readFloat();
            // Limits the duration to 1 to 300 seconds, so the cached length falls between 20 and
            // 6000 ticks.
            if (!Float.isFinite(duration) || duration < 1f || duration > 300f) {
                throw new IOException("Invalid flashback duration");
            }
            length = (int) Math.ceil(duration * 20f);
        } catch (Exception error) {
            throw new IllegalStateException("Unable to load Jerry flashback", error);
        }
        return length;
    }

    /**
     * A player counts as bound exactly while the return compound exists; restore is the only code
     * here that removes it.
     */
    public static boolean bound(ServerPlayer p) {
        return p.getPersistentData().m_128441_(RETURN);
    }

    private static void remember(ServerPlayer p) {
        p.m_8127_();
        CompoundTag back = new CompoundTag();
        // Stores the dimension id as a string so that restore can parse it back, falling back to
        // another level if parsing or the lookup fails.
        back.m_128359_("Dimension", p.m_284548_().m_46472_().m_135782_().toString());
        back.m_128347_("X", p.m_20185_());
        back.m_128347_("Y", p.m_20186_());
        back.m_128347_("Z", p.m_20189_());
        back.m_128350_("Yaw", p.m_146908_());
        back.m_128350_("Pitch", p.m_146909_());
        p.getPersistentData().m_128365_(RETURN, back);
    }

    private static void play(ServerPlayer p) {
        sessions.put(p, p.f_8924_.m_129921_());
        // Writes into the compound saved by remember, so remember has to run before play.
        p.getPersistentData().m_128469_(RETURN)
                .m_128356_("Started", p.m_284548_().m_46467_());
        // Clears the finished flag so that completion from an earlier session cannot end this one.
        p.getPersistentData().m_128473_(DONE);
        cuesheet.movie(p, true);
    }

    public static void recoverAfterLogin(ServerPlayer p) {
        if (bound(p) && intrigue.get(p.f_8924_).stage() != intrigue.Stage.MEMORY) {
            restore(p);
        }
    }

    public static boolean begin(
            MinecraftServer server, ServerLevel source, companion fake,
            companion real, CompoundTag chapter) {
        ListTag players = new ListTag();
        // Loops over a copy of the level's player list while each player is changed; players
        // failing any of the three checks are left out of the memory.
        for (ServerPlayer p : new ArrayList<>(source.m_6907_())) {
            if (!p.m_6084_() || p.m_5833_() || p.m_20280_(fake) > 4096.0) {
                continue;
            }
            remember(p);
            p.m_20256_(Vec3.f_82478_);
            players.add(NbtUtils.m_129226_(p.m_20148_()));
            play(p);
        }
        chapter.m_128365_("MemoryPlayers", players);
        chapter.m_128405_("MemoryTick", 0);
        chapter.m_128379_("RecordedMemory", true);
        fake.m_21573_().m_26573_();
        real.m_21573_().m_26573_();
        // Returns false when no player qualified, even though the chapter has already been marked
        // as recorded.
        return !players.isEmpty();
    }

    public static void completed(ServerPlayer player) {
        if (bound(player) && intrigue.get(player.f_8924_).stage()
                == intrigue.Stage.MEMORY) {
            var started = sessions.get(player);
            // With a 250-tick duration and a session started at 1000, the finished flag is set
            // from 1210 onward, which gives 40 ticks of slack.
            if (started != null && player.f_8924_.m_129921_()
                    - started >= durationTicks() - 40) {
                player.getPersistentData().m_128379_(DONE, true);
            }
        }
    }

    public static boolean tick(MinecraftServer server, CompoundTag chapter) {
        List<ServerPlayer> viewers = new ArrayList<>();
        // Only tag type 11 entries are read, matching the UUID entries written by begin.
        ListTag participants = chapter.m_128437_(
                "MemoryPlayers", 11);
        for (Tag tag : participants) {
            ServerPlayer p = server.m_6846_()
                    .m_11259_(NbtUtils.m_129233_(tag));
            if (p != null && p.m_6084_() && !p.m_5833_()) {
                // Saves a fresh return point for a participant who lost theirs, so the anchor
                // below always has coordinates to read.
                if (!bound(p)) {
                    remember(p);
                }
                viewers.add(p);
            }
        }
        // Ends at once when the chapter was never recorded or has no participants, restoring
        // anyone still bound.
        if (!chapter.m_128471_("RecordedMemory") || participants.isEmpty()) {
            finish(server, chapter);
            return true;
        }
        if (viewers.isEmpty()) {
            // With no participant online, the sequence waits without advancing MemoryTick.
            return false;
        }
        int tick = chapter.m_128451_("MemoryTick");
        chapter.m_128405_("MemoryTick", tick + 1);
        for (ServerPlayer p : viewers) {
            if (!sessions.containsKey(p)) {
                play(p);
            }
            CompoundTag back = p.getPersistentData().m_128469_(RETURN);
            p.m_20256_(Vec3.f_82478_);
            p.f_19789_ = 0f;
            // Hold the viewer at the saved position while the flashback plays
            Vec3 anchor = new Vec3(back.m_128459_("X"),
                    back.m_128459_("Y"), back.m_128459_("Z"));
            // Resends the position whenever the viewer drifts past 0.0025, and on every 20th tick
            // even when it has not drifted.
            if (p.m_20182_().m_82557_(anchor) > 0.0025 || tick % 20 == 0) {
                p.f_8906_.m_9774_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
                        back.m_128457_("Yaw"), back.m_128457_("Pitch"));
            }
        }
        // Since && binds tighter than ||, a viewer counts as done after the duration if flagged,
        // or after 300 more ticks regardless; with 250 ticks that is 551 ticks without a flag.
        // sessions.get is non-null here because the loop above started a session for every viewer.
        boolean watched = viewers.stream().allMatch(p -> {
            int elapsed = server.m_129921_() - sessions.get(p);
            return elapsed >= durationTicks()
                    && p.getPersistentData().m_128471_(DONE)
                    || elapsed > durationTicks() + 300;
        });
        if (watched) {
            // Even after everyone has watched, finishing waits until the recording-ends transition
            // reports ready for these viewers.
            if (!transitions.ready(chapter, "recording-ends", viewers)) {
                return false;
            }
            finish(server, chapter);
            return true;
        }
        return false;
    }

    private static void finish(MinecraftServer server, CompoundTag chapter) {
        // Restores every online bound player, not only the participants in this chapter;
        // MemoryTick and RecordedMemory stay in the tag.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (bound(p)) {
                restore(p);
            }
        }
        chapter.m_128473_("MemoryPlayers");
        chapter.m_128473_("MemoryCamera");
    }

    public static void recoverPlayers(MinecraftServer server) {
        boolean active = intrigue.get(server).stage() == intrigue.Stage.MEMORY;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // During the MEMORY stage, bound players are left alone so that tick keeps control of
            // them.
            if (bound(p) && !active) {
                restore(p);
            }
        }
    }

    public static void restore(ServerPlayer p) {
        CompoundTag saved = p.getPersistentData().m_128469_(RETURN);
        // An empty compound means nothing was saved, so calling restore on an unbound player does
        // nothing.
        if (saved.m_128456_()) {
            return;
        }
        ResourceLocation name = ResourceLocation.m_135820_(
                saved.m_128461_("Dimension"));
        ServerLevel target = name == null ? p.f_8924_.m_129783_()
                : p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, name));
        if (target == null) {
            target = p.f_8924_.m_129783_();
        }
        // Uses a direct position update within the same level, and m_8999_ to move across levels.
        if (p.m_284548_() == target) {
            p.f_8906_.m_9774_(saved.m_128459_("X"), saved.m_128459_("Y"), saved.m_128459_("Z"),
                    saved.m_128457_("Yaw"), saved.m_128457_("Pitch"));
        } else {
            p.m_8999_(target, saved.m_128459_("X"), saved.m_128459_("Y"),
                    saved.m_128459_("Z"), saved.m_128457_("Yaw"),
                    saved.m_128457_("Pitch"));
        }
        p.f_19789_ = 0f;
        // Drops the session and both flags, then stops the movie and resets the scene, so the next
        // flashback starts from a clean state.
        sessions.remove(p);
        p.getPersistentData().m_128473_(RETURN);
        p.getPersistentData().m_128473_(DONE);
        cuesheet.movie(p, false);
        cuesheet.scene(p, -1, 0, 0, "");
    }
}
