/*
 * Alternates two broadcast clips every 7000 counting calls, keeping the countdown and the next
 * clip in saved data so the cycle carries over between loads. Nothing counts down while m_7416_
 * returns 0 or playstyle reports waiting.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.network.broadcast;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class music extends SavedData {
    private int remaining = 7000;
    private int next = -1;

    public static void tick(MinecraftServer server) {
        if (server.m_7416_() == 0 || playstyle.get(server).waiting()) return;
        music saved = server.m_129783_().m_8895_().m_164861_(music::load, music::new,
                "jerry_ambient_music");
        if (--saved.remaining <= 0) {
            // The first clip is chosen at random; after that, next flips between 0 and 1 so the
            // two clips alternate.
            if (saved.next < 0) saved.next = server.m_129783_().f_46441_.m_188503_(2);
            broadcast.play(server, saved.next == 0 ? broadcast.Clip.EXCUSE
                    : broadcast.Clip.KEY);
            saved.next ^= 1;
            saved.remaining = 7000;
        }
        // The data is marked dirty on every counting call because remaining changes each time.
        saved.m_77762_();
    }

    private static music load(CompoundTag tag) {
        music saved = new music();
        // Stored values are clamped; a missing Remaining reads as 0 and becomes 1, so a clip plays
        // on the first counting call after load.
        saved.remaining = Math.max(1, Math.min(7000, tag.m_128451_("Remaining")));
        saved.next = tag.m_128441_("Next") ? Math.max(-1, Math.min(1, tag.m_128451_("Next"))) : -1;
        return saved;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Remaining", remaining);
        tag.m_128405_("Next", next);
        return tag;
    }
}
