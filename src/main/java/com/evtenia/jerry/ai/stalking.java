/*
 * Drives a companion's hunt of players inside an altar room each tick, keeping all memory in the
 * scene tag. Players that share the leader's scene and stand in the room become targets, and every
 * tenth tick their positions feed the dog's footstep hearing. The destination is chosen from sight
 * first, then recent hearing, then the last stored point. From tick 200, pursuit starts once with
 * repeating chase sounds, a startup window, pathing or wandering, and close-range attacks on a
 * cooldown.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.network.broadcast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

public final class stalking {
    /**
     * Offsets the chase-sound cycle; at zero the sound repeats whenever tick minus 200 is a
     * multiple of 159, such as ticks 359 and 518.
     */
    public static final int HEAD_START = 0;

    private stalking() {}

    public static void tick(companion dog, ServerPlayer leader, CompoundTag scene, altar.Room room, int tick) {
        List<ServerPlayer> targets = leader.m_284548_().m_6907_().stream()
                .filter(p -> ritual.sharesScene(p, leader) && p.m_6084_() && (!p.m_7500_() || scene.m_128471_("CommandScene")) && !p.m_5833_() && room.contains(p.m_20183_()))
                .toList();
        // A player's first sample has no X yet, so it is only stored; later samples that differ by
        // more than 0.02 trigger hearing at 0.85 or 0.4, depending on m_20142_.
        if (tick % 10 == 0) {
            // Per-player states are keyed by the string of m_20148_ and written back so the next
            // sample compares against them.
            CompoundTag steps = scene.m_128469_("Steps");
            for (ServerPlayer player : targets) {
                String id = player.m_20148_().toString();
                CompoundTag state = steps.m_128469_(id);
                if (state.m_128441_("X") && !player.m_6144_() && player.m_20182_().m_82557_(readPoint(state)) > 0.02) {
                    dog.hearFootsteps(player, player.m_20142_() ? 0.85F : 0.4F);
                }
                writePoint(state, player.m_20182_());
                steps.m_128365_(id, state);
            }
            scene.m_128365_("Steps", steps);
        }
        // Of the targets passing m_142582_, the one with the lowest m_20280_ value wins.
        ServerPlayer visible = targets.stream()
                .filter(dog::m_142582_)
                .min(Comparator.comparingDouble(dog::m_20280_))
                .orElse(null);
        Vec3 destination = null;
        if (visible != null) {
            destination = visible.m_20182_();
            writePoint(scene, destination);
            scene.m_128405_("Seen", tick);
            dog.m_6710_(visible);
            dog.m_21563_().m_24960_(visible, 15.0F, 15.0F);
        } else if (dog.lastHeard != null && dog.m_9236_().m_46467_() - dog.lastHeardTick < 100L && room.contains(BlockPos.m_274446_(dog.lastHeard))) {
            destination = dog.lastHeard;
            writePoint(scene, destination);
            scene.m_128405_("Seen", tick);
            dog.m_6710_(null);
        } else if (scene.m_128441_("Seen") && tick - scene.m_128451_("Seen") < 200) {
            destination = readPoint(scene);
            dog.m_6710_(null);
        } else {
            dog.m_6710_(null);
        }
        // During the first 200 ticks the dog only tracks and remembers; it does not move or
        // attack.
        if (tick < 200) {
            return;
        }
        // The Pursuit flag makes this block run once; RecoveryStart opens an 8-tick startup
        // window.
        if (!scene.m_128471_("Pursuit")) {
            scene.m_128379_("Pursuit", true);
            scene.m_128405_("RecoveryStart", tick);
            dog.activity(activity.FOLLOW, 0);
            descent.sound(leader, scene, broadcast.Clip.CHASE);
        } else if ((tick - 200 - HEAD_START) % 159 == 0) {
            descent.sound(leader, scene, broadcast.Clip.CHASE);
        }
        // With no RecoveryStart, 8 falls outside the window. If RecoveryStart is 200, tick 203
        // gives 3 and ritualTick(203), while tick 208 gives 8 and ritualTick(0).
        int startupTicks = scene.m_128441_("RecoveryStart") ? tick - scene.m_128451_("RecoveryStart") : 8;
        dog.ritualTick(startupTicks >= 0 && startupTicks < 8 ? 200 + startupTicks : 0);
        boolean corridor = catacombs.original(room.center());
        // In the catacomb corridor, targets with no known position send the dog to a fixed
        // corridor point.
        if (corridor && destination == null && !targets.isEmpty()) {
            destination = Vec3.m_82539_(catacombs.point(room.center(), 23, 41, -558));
        }
        // Elsewhere, if the dog's z is beyond center z minus 8, it is pulled back to that point.
        if (!corridor && destination == null && !targets.isEmpty() && dog.m_20189_() > room.center().m_123343_() - 8) {
            destination = Vec3.m_82539_(room.center().m_7918_(0, 1, -8));
        }
        locomotion.tick(dog);
        boolean starting = startupTicks >= 0 && startupTicks < 8 && dog.m_21573_().m_26571_();
        // Repaths every tenth tick, or on every startup tick while m_26571_ holds, and stops once
        // the m_20238_ value is 1.0 or less.
        if ((tick % 10 == 0 || starting) && destination != null && dog.m_20238_(destination) > 1.0) {
            dog.m_21573_().m_26536_(dog.m_21573_().m_7864_(BlockPos.m_274446_(destination), 0), dog.crawling() ? 1.05 : 1.18);
        } else if (tick % 50 == 0 && visible == null && (destination == null || dog.m_20238_(destination) < 2.25)) {
            List<BlockPos> points = new ArrayList<>();
            if (corridor) {
                for (int[] p : new int[][]{{40,50,-559},{30,41,-559},{15,41,-558},{0,41,-558},{-8,41,-568},{-8,41,-585}})
                    points.add(catacombs.point(room.center(), p[0], p[1], p[2]));
            } else {
                for (int z : new int[]{-8,-11,-14,-17})
                    points.add(room.center().m_7918_(0, z >= -10 ? 1 : (z >= -13 ? 0 : -1), z));
            }
            if (!corridor) labyrinth.floor().stream()
                .map(c -> room.center().m_7918_(c.x() - 9, -1, -18 - c.z()))
                .forEach(points::add);
            // Keeps points whose m_123331_ value from the dog lies strictly between 4 and 81;
            // sorting by m_121878_ fixes the order before the random pick.
            List<BlockPos> valid = points.stream()
                .filter(p -> p.m_123331_(dog.m_20183_()) > 4 && p.m_123331_(dog.m_20183_()) < 81)
                .sorted(Comparator.comparingLong(BlockPos::m_121878_))
                .toList();
            if (!valid.isEmpty()) {
                BlockPos point = valid.get(dog.m_217043_().m_188503_(valid.size()));
                dog.m_21573_().m_26519_(point.m_123341_() + 0.5, point.m_123342_(), point.m_123343_() + 0.5, 0.95);
            } else dog.m_21573_().m_26573_();
        }
        // NextAttack makes each hit wait 45 ticks.
        if (visible != null && dog.m_20280_(visible) < 2.25 && tick >= scene.m_128451_("NextAttack")) {
            scene.m_128405_("NextAttack", tick + 45);
            dog.activity(activity.ATTACK, 18);
            visible.m_6469_(dog.m_269291_().m_269333_(dog), 3.0F);
            visible.m_147240_(0.4, dog.m_20185_() - visible.m_20185_(), dog.m_20189_() - visible.m_20189_());
            dog.m_5496_(SoundEvents.f_12619_, 0.8F, 0.65F);
        } else if (dog.actionTicks == 0) dog.activity(activity.FOLLOW, 0);
    }

    /**
     * The same X, Y and Z keys hold the scene's remembered point and each player's step sample.
     */
    private static void writePoint(CompoundTag tag, Vec3 point) {
        tag.m_128347_("X", point.f_82479_);
        tag.m_128347_("Y", point.f_82480_);
        tag.m_128347_("Z", point.f_82481_);
    }

    private static Vec3 readPoint(CompoundTag tag) {
        return new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
    }
}
