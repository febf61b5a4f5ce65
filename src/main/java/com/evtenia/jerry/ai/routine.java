/*
 * Runs each tick's behaviour for tamed, non-impostor companions while the play mode is normal,
 * returning true when it handled the tick. The day from the uneasiness clock, saved in the dog's
 * StrangeDays tag, picks phase 1, 4 or 6, with monster form on day 3. A change of day cancels
 * every helper activity before the new day's logic runs. The rest is a priority chain where the
 * first step that takes the tick ends it: the four blocking states, washing, day-1 calm, caving,
 * acclimation, hunt, the day-3 chase, then owner-centred behaviour.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class routine {
    private routine() {}

    /**
     * Reapplies monster form and phase from the clock without saving the clock or touching
     * activities.
     */
    public static void restoreForm(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level)
                || !playstyle.get(level.m_7654_()).normal()
                || !dog.m_21824_() || dog.isImpostor()) return;
        uneasiness clock = new uneasiness();
        clock.load(dog.getPersistentData().m_128469_("StrangeDays").m_128467_("Clock"));
        int day = clock.advance(level.m_7654_().m_129783_().m_46468_());
        dog.monster(day == 3);
        dog.applyPhase(day == 3 ? 6 : day == 2 ? 4 : 1);
    }

    public static boolean tick(companion dog, mind brain) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return false;
        playstyle mode = playstyle.get(level.m_7654_());
        // While the mode is waiting, every dog stands still and the tick counts as handled.
        if (mode.waiting()) {
            dog.m_21573_().m_26573_();
            return true;
        }
        if (!mode.normal() || !dog.m_21824_() || dog.isImpostor()) return false;
        if (ritual.owns(dog)) return true;

        CompoundTag memory = dog.getPersistentData().m_128469_("StrangeDays");
        uneasiness clock = new uneasiness();
        clock.load(memory.m_128467_("Clock"));
        int day = clock.advance(level.m_7654_().m_129783_().m_46468_());
        int phase = day == 3 ? 6 : day == 2 ? 4 : 1;
        memory.m_128388_("Clock", clock.save());
        // Age counts handled ticks, floored at 0 and capped at 2147463647 so the +18000 passed to
        // perception stays within int range.
        int age = (int) Math.min(2147463647L, Math.max(0L, memory.m_128451_("Age")) + 1L);
        memory.m_128405_("Age", age);
        dog.getPersistentData().m_128365_("StrangeDays", memory);
        if (!memory.m_128403_("Token")) memory.m_128362_("Token", dog.m_20148_());
        // On a new day all pending plans and helpers are reset and the dog falls back to idle, so
        // nothing from the previous day carries over.
        if (memory.m_128451_("Day") != day) {
            memory.m_128405_("Day", day);
            witness.finish(dog);
            acclimation.cancel(dog);
            if (day == 1) dog.getPersistentData().m_128473_("FirstQuietDay");
            memory.m_128473_("PoseUntil");
            memory.m_128473_("NextBehavior");
            stash.cancel(level, dog, memory);
            perception.cancel(dog, memory, age + 18000);
            memory.m_128473_("PlanningChest");
            brain.stopRequestedActions();
            dog.m_21573_().m_26573_();
            dog.m_6710_(null);
            dog.m_6858_(false);
            dog.crawling(false);
            dog.chaseTicks = 0;
            dog.scenePose(0);
            dog.funnyTick(0);
            obsession.cancel(dog);
            dog.monster(day == 3);
            dog.applyPhase(phase);
            dog.activity(activity.IDLE, 0);
            if (day == 3) dog.m_5496_(SoundEvents.f_12619_, 1.4F, 0.65F);
        }
        // Also catches a phase or form changed between day changes.
        if (dog.phase() != phase || dog.monster() != (day == 3)) {
            obsession.cancel(dog);
            dog.monster(day == 3);
            dog.applyPhase(phase);
            brain.stopRequestedActions();
        }
        // In any of these four states every activity is cancelled and the dog just watches or
        // stays.
        if (dog.m_21525_() || dog.m_20159_() || dog.m_21523_() || dog.m_21827_()) {
            interruptActivities(level, dog, memory, age);
            return true;
        }
        if (day == 2 && dog.activity() == activity.WASH) {
            brain.tickWashing();
            return true;
        }

        // Day 1 keeps the dog calm. It cancels hunting, stash, perception and obsession, and
        // follows the partner beyond 4 blocks (squared 16) with a re-path every 20 ticks.
        // Otherwise it waits, looking at the partner if visible.
        if (day == 1) {
            hunt.cancel(dog, memory);
            stash.cancel(level, dog, memory);
            perception.cancel(dog, memory, age + 18000);
            obsession.cancel(dog);
            dog.scenePose(0);
            dog.funnyTick(0);
            dog.expression(0);
            dog.m_6710_(null);
            dog.m_6858_(false);
            LivingEntity partner = dog.companion();
            if (partner != null && partner.m_6084_() && dog.m_20280_(partner) > 16.0) {
                dog.activity(activity.FOLLOW, 0);
                if (dog.f_19797_ % 20 == 0) dog.m_21573_().m_5624_(partner, 0.95);
            } else {
                dog.m_21573_().m_26573_();
                dog.activity(activity.IDLE, 0);
                if (partner != null && dog.m_142582_(partner)) dog.m_21563_().m_24960_(partner, 10F, 8F);
            }
            return true;
        }
        if (caving.tick(dog)) return true;
        if (acclimation.tick(dog, dog.companion(), day == 2)) return true;
        // The seed cycle × 3 + day − 1 differs for each day of each cycle; cycle 2, day 3 gives 8.
        if (hunt.tick(level, dog, memory, clock.cycle() * 3L + day - 1L)) return true;

        LivingEntity owner = dog.companion();
        if (day == 3) {
            // Hunt the nearest surviving player within 48 blocks.
            ServerPlayer target = level.m_6907_().stream()
                    .filter(candidate -> candidate.m_6084_() && !candidate.m_7500_()
                            && !candidate.m_5833_() && dog.m_20280_(candidate) < 2304.0)
                    .min(Comparator.comparingDouble(dog::m_20280_))
                    .orElse(null);
            dog.m_6710_(target);
            dog.m_6858_(target != null);
            if (target == null) {
                dog.activity(activity.WATCH, 0);
            } else if (dog.activity() != activity.ATTACK || dog.actionTicks == 0) {
                dog.activity(activity.FOLLOW, 0);
            }
            if (target == null) {
                dog.m_21573_().m_26573_();
                return true;
            }
            dog.m_21563_().m_24960_(target, 35F, 25F);
            // The approach point lies 1.2 blocks from the target on the dog's side; when
            // foraging.finish does not handle it, the path is renewed every 10 ticks.
            Vec3 gap = dog.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            Vec3 contact = target.m_20182_().m_82549_(gap.m_82541_().m_82490_(1.2));
            if (!foraging.finish(dog, contact, 1.55) && dog.f_19797_ % 10 == 0)
                dog.m_21573_().m_5624_(target, 1.55);
            // Hits within about 1.79 blocks (squared 3.2) and in sight, at most every 25 ticks; an
            // abduction attempt takes precedence over the hit.
            if (dog.m_20280_(target) < 3.2 && dog.m_142582_(target) && level.m_46467_() >= memory.m_128454_("NextHit")) {
                if (abduction.tryBegin(dog, target, clock)) return true;
                dog.activity(activity.ATTACK, 14);
                dog.m_7327_(target);
                memory.m_128356_("NextHit", level.m_46467_() + 25L);
            }
            return true;
        }

        // Without a living owner, days other than 3 only cancel and wait.
        if (owner == null || !owner.m_6084_()) {
            interruptActivities(level, dog, memory, age);
            return true;
        }
        if (obsession.reacting(dog)) return true;
        if (stash.active(memory) && stash.tick(level, dog, memory)) return true;
        long now = level.m_46467_();
        // Day 2 holds the upright pose until PoseUntil, 120 ticks after it was chosen.
        if (day == 2 && now < memory.m_128454_("PoseUntil")) {
            dog.m_21573_().m_26573_();
            dog.activity(activity.UPRIGHT, 0);
            return true;
        }
        if (owner instanceof ServerPlayer player && perception.tick(level, player, dog, memory, age + 18000))
            return true;
        // Picks a new behaviour every 1200–2099 ticks on day 2 (1200 plus up to 899) and every
        // 1800–2699 otherwise. On day 2 a grounded dog out of water within 12 blocks of the owner
        // stands upright half the time; otherwise it tries a stash.
        if (now >= memory.m_128454_("NextBehavior")) {
            memory.m_128356_("NextBehavior", now + (day == 2 ? 1200 : 1800) + dog.m_217043_().m_188503_(900));
            if (day == 2 && dog.m_20096_() && !dog.m_20072_() && dog.m_20280_(owner) < 144.0
                    && dog.m_217043_().m_188499_()) {
                memory.m_128356_("PoseUntil", now + 120L);
                dog.activity(activity.UPRIGHT, 0);
                dog.expression(2);
                return true;
            }
            if (day == 2) {
                memory.m_128473_("PlanningChest");
                if (stash.begin(level, dog, memory)) return true;
            }
            dog.expression(day == 1 ? 1 : 2);
        }
        dog.m_21563_().m_24960_(owner, 12F, 12F);
        // Follows beyond 5 blocks (squared 25), re-pathing every 20 ticks, and otherwise stops and
        // watches.
        if (dog.m_20280_(owner) > 25.0) {
            dog.activity(activity.FOLLOW, 0);
            if (dog.f_19797_ % 20 == 0) dog.m_21573_().m_5624_(owner, 0.95);
        } else {
            dog.m_21573_().m_26573_();
            dog.activity(activity.WATCH, 0);
        }
        return true;
    }

    /**
     * Cancels every helper activity and the pose timer and clears the target; a sitting dog is set
     * to stay, any other to watch.
     */
    private static void interruptActivities(ServerLevel level, companion dog, CompoundTag memory, int age) {
        witness.finish(dog);
        hunt.cancel(dog, memory);
        stash.cancel(level, dog, memory);
        perception.cancel(dog, memory, age + 18000);
        memory.m_128473_("PoseUntil");
        dog.attention(-1);
        dog.m_21573_().m_26573_();
        dog.m_6710_(null);
        dog.m_6858_(false);
        dog.activity(dog.m_21827_() ? activity.STAY : activity.WATCH, 0);
    }
}
