/*
 * Records the shot a scene cuts to and clears its waiting entries. tick has an empty body.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.network.cuesheet;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class transitions {
    private transitions() { }

    static void tick(MinecraftServer server) { }

    /**
     * Always returns true. Viewers get cut(player, 0) only when the CutHeld check passes, and that
     * check has to run before CutHeld is removed.
     */
    static boolean ready(CompoundTag scene, String shot, List<ServerPlayer> viewers) {
        if (scene.m_128471_("CutHeld")) for (ServerPlayer player : viewers) cuesheet.cut(player, 0);
        scene.m_128359_("CutShot", shot);
        scene.m_128473_("CutWait");
        scene.m_128473_("CutHeld");
        return true;
    }
}
