/*
 * Runs a server-side forfeit sequence counted by the ForfeitTicks tag. Each tick it holds pickles
 * still, draws the decoy in, and fires one-off events at fixed ages. The sequence ends by starting
 * rebirth with the DECOY cause. fuse and teach send to every player.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.decoy;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.curtain;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

final class forfeit {

    static final int DEADLINE = 6000;
    static final int GRIP = 14;
    static final int RED_AT = 16;
    static final int SPEAK_AT = 24;
    static final int END_AT = 120;

    private forfeit() {}

    static void fuse(MinecraftServer server, int remaining) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // A negative remaining time is sent as 0, paired with DEADLINE.
            curtain.fuse(player, Math.max(0, remaining), DEADLINE);
        }
    }

    static void teach(MinecraftServer server) {
        server.m_129894_().m_44043_(jerry.id("darkest_chocolate"))
            .ifPresent(recipe -> {
                // A linked set merges the player list with each level's players, dropping
                // duplicates and keeping the player-list order first.
                LinkedHashSet<ServerPlayer> targets = new LinkedHashSet<>(
                    server.m_6846_().m_11314_());
                for (ServerLevel level : server.m_129785_()) {
                    targets.addAll(level.m_6907_());
                }
                for (ServerPlayer player : targets) {
                    player.m_7281_(List.of(recipe));
                }
            });
    }

    static void tick(ServerLevel level, performer pickles,
        baiting.Site site, CompoundTag state) {
        // A missing tag reads as 0, so the first tick is age 1, and each event fires once as the
        // age passes 16, 24 and 120.
        int age = state.m_128451_("ForfeitTicks") + 1;
        state.m_128405_("ForfeitTicks", age);
        seizure.still(pickles);

        // The decoy is looked up by the site's id on every tick. A missing site or entity skips
        // this block.
        decoy lure = site != null
            && level.m_8791_(site.decoy())
            instanceof decoy taken ? taken : null;
        if (lure != null) {
            if (lure.m_20145_()) lure.m_6842_(false);
            if (!lure.m_20159_()) {
                pickles.m_21563_().m_24960_(
                    lure, 30.0f, 30.0f);
            }
            // From age 14, a decoy that rides nothing is forced onto pickles. Looking at it stops
            // once it rides.
            if (age >= GRIP && !lure.m_20159_()) {
                lure.m_7998_(pickles, true);
            }
        }

        // The performance value stops rising at 28.
        pickles.performance("claim", Math.min(age, 28));
        if (age == RED_AT) {
            for (ServerPlayer viewer : level.m_6907_()) {
                // Only viewers within 64 blocks receive the overlay.
                if (viewer.m_20280_(pickles) < 64.0 * 64.0) {
                    curtain.show(viewer, 0xd8b00000, 70, -1, 0,
                        false);
                }
            }
        }
        if (age == SPEAK_AT) {
            level.m_6263_(null,
                pickles.m_20185_(), pickles.m_20186_() + 1.6,
                pickles.m_20189_(), jerry.CESSATION.get(),
                SoundSource.HOSTILE, 2.5f, 1.0f);
        }
        if (age == END_AT) {
            rebirth.begin(level.m_7654_(),
                rebirth.Cause.DECOY);
        }
    }
}
