/*
 * Stages the rescue scene over many ticks and keeps all progress in the scene tag. pursuer is
 * called until it succeeds: the first call spawns an impostor that copies the real companion,
 * moves the real one to the rescue spot and sets RescueReady, while later calls look the impostor
 * up by its stored UUID. tick then holds the real companion in place until a player sees it,
 * records that player as Rescuer and makes the companion follow them. clear discards the pursuer
 * and drops the chunk ticket that ready keeps adding.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.jerry;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

// The rescue scene: an impostor takes the companion's place and pursues the
// players, while the real companion waits at the rescue spot until a player
// finds it, then follows that player.
final class deliverance {
    private deliverance() {}

    // Keep the rescue chunk loaded under a ticket and report whether it is
    // ready, with its entities loaded and ticking.
    static boolean ready(ServerLevel level, BlockPos destination) {
        // The ticket is added again on every call, so the chunk stays loaded while the scene
        // polls; the result is true only once the chunk's entities and the position both count as
        // loaded and ticking, so callers retry on false.
        ChunkPos chunk = new ChunkPos(destination);
        level.m_7726_().m_8387_(TicketType.f_9447_, chunk, 2, destination);
        level.m_46865_(destination);
        return level.m_143319_(chunk.m_45588_()) && level.m_143340_(destination);
    }

    // Spawns the pursuer where the real companion stands and moves the real
    // one to the rescue spot. On later calls returns the live pursuer, or
    // null while it cannot be found.
    static companion pursuer(ServerPlayer leader, companion real, CompoundTag scene, altar.Room room) {
        ServerLevel level = leader.m_284548_();
        BlockPos rescue = room.rescue();
        // Readiness is checked two blocks from the rescue spot, the same offset position used for
        // the destination and for the ticket clear removes, so adding and removing match.
        if (!ready(level, rescue.m_122020_(2))) return null;
        if (scene.m_128403_("Pursuer")) {
            if (level.m_8791_(scene.m_128342_("Pursuer")) instanceof companion pursuer) {
                // Remember where the pursuer is, so its chunk can be loaded again.
                scene.m_128356_("PursuerPos", pursuer.m_20183_().m_121878_());
                // A dead pursuer gives null but keeps its UUID in the scene, so no second pursuer
                // is ever spawned.
                return pursuer.m_6084_() ? pursuer : null;
            }
            // Not loaded: load its last known chunk so it can be found later.
            if (scene.m_128441_("PursuerPos")) level.m_46865_(BlockPos.m_122022_(scene.m_128454_("PursuerPos")));
            return null;
        }
        companion pursuer = jerry.IMPOSTOR.get().m_20615_(level);
        if (pursuer == null) return null;
        // The impostor copies the real companion's position, view, body and head rotation and
        // health, so the swap shows no visible jump.
        pursuer.m_7678_(real.m_20185_(), real.m_20186_(), real.m_20189_(), real.m_146908_(), real.m_146909_());
        pursuer.f_20883_ = pursuer.f_20884_ = real.f_20883_;
        pursuer.f_20885_ = pursuer.f_20886_ = real.f_20885_;
        pursuer.m_7105_(true);
        pursuer.m_21816_(real.m_21805_());
        pursuer.phase(6);
        pursuer.monster(true);
        pursuer.crawling(real.crawling());
        pursuer.voiceResponsive(false);
        pursuer.m_21153_(real.m_21223_());
        pursuer.activity(activity.FOLLOW, 0);
        pursuer.ritualTick(200);

        Vec3 previous = real.m_20182_();
        // The real companion goes half a block and two and a half blocks along z from the rescue
        // spot, and a teleport packet is sent so watching clients show the jump at once.
        real.m_6021_(rescue.m_123341_() + 0.5, rescue.m_123342_(), rescue.m_123343_() + 2.5);
        level.m_7726_().m_8445_(real, new ClientboundTeleportEntityPacket(real));
        // UUID and position are stored before the entity is added; if adding fails, the real one
        // is moved back and both keys removed, so the next call starts over.
        scene.m_128362_("Pursuer", pursuer.m_20148_());
        scene.m_128356_("PursuerPos", pursuer.m_20183_().m_121878_());
        if (!level.m_7967_(pursuer)) {
            real.m_6021_(previous.f_82479_, previous.f_82480_, previous.f_82481_);
            level.m_7726_().m_8445_(real, new ClientboundTeleportEntityPacket(real));
            scene.m_128473_("Pursuer");
            scene.m_128473_("PursuerPos");
            return null;
        }
        // Clears everything carried over from the chase, including navigation, target, chase
        // counters, pose and motion, and leaves the real companion idle and facing yaw zero.
        real.m_8127_();
        real.m_21573_().m_26573_();
        real.m_6710_(null);
        real.monster(false);
        real.crawling(false);
        real.ritualTick(0);
        real.chaseTicks = 0;
        real.scenePose(0);
        real.expression(6);
        real.activity(activity.IDLE, 0);
        real.m_20256_(Vec3.f_82478_);
        ritual.destination(level, scene, rescue.m_122020_(2));
        real.m_146922_(0.0F);
        real.f_20883_ = 0.0F;
        real.f_20885_ = 0.0F;
        // tick waits on this flag, which is set only after the pursuer was added.
        scene.m_128379_("RescueReady", true);
        // Passes the recorded DogOwner UUID when there is one, otherwise the leader's.
        sacrifices.moveToRescue(level, scene.m_128403_("DogOwner") ? scene.m_128342_("DogOwner") : leader.m_20148_(),
                scene, room);
        return pursuer;
    }

    // Until a player in the scene sees the real companion up close, it stays
    // put and calls out; afterwards it follows the player who found it.
    static void tick(ServerPlayer leader, companion real, CompoundTag scene, altar.Room room, int tick) {
        if (!scene.m_128471_("RescueReady")) return;
        // Candidates are live, non-spectating players who share the leader's scene, sorted nearest
        // first to the real companion.
        List<ServerPlayer> players = leader.m_284548_().m_6907_().stream()
                .filter(p -> p.m_6084_() && !p.m_5833_() && ritual.sharesScene(p, leader))
                .sorted(Comparator.comparingDouble(real::m_20280_)).toList();
        if (!scene.m_128471_("Rescued")) {
            real.m_21573_().m_26573_();
            // Calls out once every 100 ticks, at ticks 20, 120, 220 and so on.
            if (tick % 100 == 20) {
                real.m_5496_(SoundEvents.f_12625_, 2.0F, 1.0F);
            }
            ServerPlayer revealer = players.stream()
                    .filter(p -> p.m_20280_(real) <= 36.0D && p.m_142582_(real))
                    .findFirst().orElse(null);
            if (revealer == null) return;
            scene.m_128379_("Rescued", true);
            // Remember who found it: the companion follows that player.
            scene.m_128362_("Rescuer", revealer.m_20148_());
            real.phase(1);
            real.expression(6);
            real.activity(activity.LISTEN, 40);
            real.m_21563_().m_24960_(revealer, 30.0F, 30.0F);
            real.m_5496_(SoundEvents.f_12617_, 0.65F, 1.0F);
        }
        // The recorded rescuer is followed while they are still a candidate; otherwise the nearest
        // candidate is, and an empty list stops here.
        ServerPlayer rescuer = players.stream()
                .filter(p -> scene.m_128403_("Rescuer") && p.m_20148_().equals(scene.m_128342_("Rescuer")))
                .findFirst().orElse(players.isEmpty() ? null : players.get(0));
        if (rescuer == null) return;
        if (real.working()) return;
        real.m_21563_().m_24960_(rescuer, 20.0F, 20.0F);
        // Stay and sleep are honoured: the companion only keeps looking at the rescuer.
        if (real.activity() == activity.STAY || real.activity() == activity.SLEEP) {
            real.m_21573_().m_26573_();
            return;
        }
        if (real.actionTicks > 0) return;
        real.activity(activity.FOLLOW, 0);
        // Pathing is refreshed every 10 ticks: beyond 2 blocks (4 squared) it walks to the rescuer
        // at speed 1.1, and closer it stops.
        if (tick % 10 == 0) {
            if (real.m_20280_(rescuer) > 4.0D) real.m_21573_().m_5624_(rescuer, 1.1D);
            else real.m_21573_().m_26573_();
        }
    }

    // Removes the pursuer and releases the rescue chunk ticket.
    static void clear(ServerLevel level, CompoundTag scene, altar.Room room) {
        // Only a pursuer that is currently loaded is discarded; the scene keys are left in place.
        if (scene.m_128403_("Pursuer") && level.m_8791_(scene.m_128342_("Pursuer")) instanceof companion pursuer) {
            pursuer.m_146870_();
        }
        BlockPos rescue = room.rescue().m_122020_(2);
        // Removes the ticket with the same type, chunk, level and position that ready added.
        level.m_7726_().m_8438_(TicketType.f_9447_, new ChunkPos(rescue), 2, rescue);
    }
}
