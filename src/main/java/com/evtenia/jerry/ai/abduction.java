/*
 * Moves a companion on a timed sprint toward an exit, and decides when a ritual may begin.
 * tryBegin checks many conditions and throttles attempts through the dog's "StrangeDays" tag. run
 * is called with a rising tick count and a chapter tag. It re-paths periodically and uses the
 * chapter keys RunBest, RunSince, RunX, RunZ and RunStalls to notice stalled progress, then calls
 * skipAhead or unstick to push the entity on.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

final class abduction {
    private static final double RUN_SPEED = 0.89;

    private abduction() {}

    /**
     * True only on day 3 in odd cycles: cycle 1 gives (1+1)%2 == 0, while cycle 2 gives 1.
     */
    static boolean due(uneasiness clock) {
        return clock.day() == 3 && (clock.cycle() + 1) % 2 == 0;
    }

    static void run(companion fake, BlockPos exit, CompoundTag chapter, int tick) {
        Vec3 goal = Vec3.m_82539_(exit.m_7494_());
        // Within 2 blocks of the goal (squared distance under 4), it stops, ends the sprint and
        // switches to WATCH.
        if (fake.m_20182_().m_82557_(goal) < 4) {
            fake.m_21573_().m_26573_();
            fake.m_6858_(false);
            fake.activity(activity.WATCH, 0);
            return;
        }
        fake.m_6858_(true);
        fake.activity(activity.FOLLOW, 0);
        PathNavigation route = fake.m_21573_();
        // The path is requested again on ticks 1, 31, 61 and so on, and whenever the current path
        // finishes.
        if (tick % 30 == 1 || route.m_26571_()) {
            if (route instanceof navigation dash) dash.runTo(exit.m_7494_(), RUN_SPEED);
            else route.m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, RUN_SPEED);
        }
        double left = fake.m_20182_().m_82554_(goal);
        // Progress counts only when the dog gains more than a block on its best distance. With a
        // best of 10.0, a reading of 9.5 is not progress but 8.9 is. After 30 ticks without
        // progress, it skips ahead and resets the baseline.
        if (!chapter.m_128441_("RunBest") || left < chapter.m_128459_("RunBest") - 1) {
            chapter.m_128347_("RunBest", left);
            chapter.m_128405_("RunSince", tick);
        } else if (tick - chapter.m_128451_("RunSince") >= 30) {
            skipAhead(fake, goal);
            chapter.m_128347_("RunBest", fake.m_20182_().m_82554_(goal));
            chapter.m_128405_("RunSince", tick);
        }
        // Every 20 ticks it compares against the last horizontal sample. Moving under 0.8 blocks
        // (0.64 squared) counts as a stall, and RunStalls counts stalls in a row. Ticks before 40
        // are ignored, while RunX and RunZ may still be unset.
        if (tick % 20 != 0) return;
        Vec3 mark = new Vec3(chapter.m_128459_("RunX"), fake.m_20186_(), chapter.m_128459_("RunZ"));
        boolean stalled = tick >= 40 && fake.m_20182_().m_82557_(mark) < 0.64;
        chapter.m_128405_("RunStalls", stalled ? chapter.m_128451_("RunStalls") + 1 : 0);
        chapter.m_128347_("RunX", fake.m_20185_());
        chapter.m_128347_("RunZ", fake.m_20189_());
        if (stalled) unstick(fake, goal, chapter.m_128451_("RunStalls"));
    }

    /**
     * Teleports to the farthest of the next seven path nodes that meets four tests. The node must
     * be within 5 blocks, closer to the goal than the dog, roomy enough for its box, and above a
     * block with a collision shape. The path then resumes at the node after it. With no path or no
     * usable node, the path is recomputed instead.
     */
    private static void skipAhead(companion fake, Vec3 goal) {
        Path path = fake.m_21573_().m_26570_();
        if (path == null || path.m_77392_()) {
            fake.m_21573_().m_26569_();
            return;
        }
        int from = path.m_77399_();
        for (int i = Math.min(path.m_77398_() - 1, from + 6); i >= from; i--) {
            Vec3 node = Vec3.m_82539_(path.m_77375_(i).m_77288_());
            if (node.m_82557_(fake.m_20182_()) > 25 || node.m_82557_(goal) >= fake.m_20182_().m_82557_(goal)
                    || !fake.m_9236_().m_45756_(fake, fake.m_20191_().m_82383_(node.m_82546_(fake.m_20182_())))
                    || fake.m_9236_().m_8055_(BlockPos.m_274446_(node).m_7495_()
                            ).m_60812_(fake.m_9236_(), BlockPos.m_274446_(node).m_7495_()
                            ).m_83281_()) continue;
            fake.m_6021_(node.f_82479_, node.f_82480_, node.f_82481_);
            path.m_77393_(Math.min(path.m_77398_() - 1, i + 1));
            return;
        }
        fake.m_21573_().m_26569_();
    }

    /**
     * From the second stall in a row, it first tries a teleport to the farthest of the next four
     * nodes that is within 4 blocks and fits the box. Otherwise a grounded dog hops toward the
     * goal, with a horizontal push of 0.35 and a lift of 0.42, and the path is recomputed.
     */
    private static void unstick(companion fake, Vec3 goal, int stalls) {
        Path path = fake.m_21573_().m_26570_();
        if (stalls >= 2 && path != null && !path.m_77392_()) {
            int from = path.m_77399_();
            for (int i = Math.min(path.m_77398_() - 1, from + 3); i >= from; i--) {
                Vec3 node = Vec3.m_82539_(path.m_77375_(i).m_77288_());
                if (node.m_82557_(fake.m_20182_()) > 16 || !fake.m_9236_().m_45756_(fake,
                        fake.m_20191_().m_82383_(node.m_82546_(fake.m_20182_())))) continue;
                fake.m_6021_(node.f_82479_, node.f_82480_, node.f_82481_);
                return;
            }
        }
        Vec3 push = goal.m_82546_(fake.m_20182_()).m_82542_(1, 0, 1);
        if (push.m_82556_() > 1e-4) push = push.m_82541_().m_82490_(0.35);
        if (fake.m_20096_()) fake.m_20334_(push.f_82479_, 0.42, push.f_82481_);
        fake.m_21573_().m_26569_();
    }

    /**
     * Cycles 1 and 2 give period 1, and cycles 3 and 4 give period 2.
     */
    static long period(uneasiness clock) {
        return (clock.cycle() + 1) / 2;
    }

    /**
     * Any failed check returns false with nothing stored. Once every check passes, the next
     * attempt is delayed 600 ticks before the altar is built, so a failed build also waits.
     * RitualCycle is written only on success, which blocks a second ritual in the same period.
     */
    static boolean tryBegin(companion dog, ServerPlayer player, uneasiness clock) {
        if (!(dog.m_9236_() instanceof ServerLevel level) || !playstyle.get(level.m_7654_()).normal()
                || !due(clock) || !dog.m_6084_() || !dog.m_21824_() || dog.isImpostor() || !dog.monster()
                || player == null || player.m_284548_() != level || !player.m_6084_() || player.m_7500_()
                || player.m_5833_() || !dog.belongsToPlayer(player) || dog.m_20280_(player) >= 3.2
                || !dog.m_142582_(player) || !config.RITUAL.get() || !config.LAIR.get()
                || !level.m_46469_().m_46207_(GameRules.f_46132_)
                || ritual.active(player) || ritual.owns(dog)) return false;
        CompoundTag memory = dog.getPersistentData().m_128469_("StrangeDays");
        long period = period(clock), now = level.m_46467_();
        if (memory.m_128454_("RitualCycle") >= period || now < memory.m_128454_("NextRitualAttempt")) return false;
        memory.m_128356_("NextRitualAttempt", now + 600);
        dog.getPersistentData().m_128365_("StrangeDays", memory);
        altar.Room room = altar.create(level, dog);
        if (room == null || !ritual.beginNormal(dog, player, room)) return false;
        memory.m_128356_("RitualCycle", period);
        return true;
    }
}
