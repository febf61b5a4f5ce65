/*
 * Keeps one passage wolf at domain.EXIT while a visit carries a Token and a player is near,
 * storing the wolf's UUID in the visit tag under KEY. tick spawns the wolf or pins an existing
 * one, and cancel removes it and forgets the id.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.hound;
import com.evtenia.jerry.jerry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

final class swarm {
    private static final String KEY = "ExitDogs";
    private swarm() {}

    static boolean owns(CompoundTag visit, hound wolf) {
        return visit.m_128403_(KEY) && visit.m_128342_(KEY).equals(wolf.m_20148_())
                && wolf.m_9236_().m_46472_().equals(domain.DIMENSION);
    }

    /**
     * Needs a player in that dimension within 24 of EXIT (576 is 24 squared) and the exit chunk
     * passing the level check. Returns true only when a spawn is attempted.
     */
    static boolean tick(MinecraftServer server, CompoundTag visit, List<ServerPlayer> players) {
        if (!visit.m_128403_("Token")) return false;
        ServerLevel level = server.m_129880_(domain.DIMENSION);
        BlockPos at = domain.EXIT;
        if (level == null || players.stream().noneMatch(p -> p.m_9236_() == level && p.m_20183_().m_123331_(at) < 576D)
                || !level.m_143319_(new ChunkPos(at).m_45588_())) return false;
        // A wolf with the stored id that has drifted more than 0.1 (0.01 squared) is moved back
        // onto EXIT.
        if (visit.m_128403_(KEY) && level.m_8791_(visit.m_128342_(KEY)) instanceof hound existing) {
            if (existing.m_20238_(Vec3.m_82539_(at)) > 0.01D) existing.m_146884_(Vec3.m_82539_(at));
            return false;
        }
        hound pile = jerry.PASSAGE_WOLF.get().m_20615_(level);
        if (pile == null) return false;
        // A respawn reuses the stored UUID so owns still recognises it. The Token copy under
        // JerryPicklesRescue ties it to this visit, and a failed add forgets the id.
        if (visit.m_128403_(KEY)) pile.m_20084_(visit.m_128342_(KEY));
        pile.style(3);
        pile.m_20242_(true);
        pile.m_146884_(Vec3.m_82539_(at));
        CompoundTag own = new CompoundTag();
        own.m_128362_("Token", visit.m_128342_("Token"));
        pile.getPersistentData().m_128365_("JerryPicklesRescue", own);
        visit.m_128362_(KEY, pile.m_20148_());
        if (!level.m_7967_(pile)) visit.m_128473_(KEY);
        return true;
    }

    static void cancel(MinecraftServer server, CompoundTag visit) {
        ServerLevel level = server.m_129880_(domain.DIMENSION);
        if (level != null && visit.m_128403_(KEY)
                && level.m_8791_(visit.m_128342_(KEY)) instanceof hound pile) pile.m_146870_();
        visit.m_128473_(KEY);
    }
}
