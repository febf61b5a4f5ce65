/*
 * Runs a bedside watch, at most one start per day value, in which a companion walks to a free spot
 * next to its owner's bed and then stays there facing the owner. tick is called repeatedly with
 * the current sleeper. On the first accepted call it stores a snapshot under KEY in the
 * companion's persistent data: the owner, bed, bed block state and chosen spot, plus the
 * companion's earlier activity, face, attention and health. Later calls compare the world against
 * that snapshot. Any mismatch, or reaching LIMIT, goes through cancel, which restores the saved
 * state only when nothing else has taken over the companion.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class vigil {
    /**
     * Name of the persistent compound that holds the snapshot; an empty compound there means no
     * watch is running, which active and cancel rely on.
     */
    static final String KEY = "SleepWatch";
    /**
     * Holds the day number of the last watch that started, so a second watch cannot start on the
     * same day even after the first one was cancelled.
     */
    private static final String DAY = "SleepWatchDay";
    /**
     * Maximum count of advanced ticks, kept in the snapshot's Age; after 100 increments the next
     * call cancels.
     */
    static final int LIMIT = 100;

    private vigil() {
    }

    static boolean active(companion dog) {
        return !dog.getPersistentData().m_128469_(KEY).m_128456_();
    }

    /**
     * Lets outside callers end the watch when the companion stops qualifying or when a monster
     * form, a scene pose or ritual ownership would conflict; otherwise the watch is left alone.
     */
    static void reconcile(companion dog, boolean eligible) {
        if (!eligible || dog.monster() || dog.scenePose() != 0 || ritual.owns(dog)) {
            cancel(dog);
        }
    }

    /**
     * Returns true while a watch is walking or watching, and false when none runs or it was just
     * ended. The first branch only decides whether to start; every call, including the starting
     * one, then passes the shared validation below.
     */
    static boolean tick(companion dog, LivingEntity sleeper, boolean eligible) {
        CompoundTag watch = dog.getPersistentData().m_128469_(KEY);
        if (!(dog.m_9236_() instanceof ServerLevel level) || !eligible
            || !(sleeper instanceof ServerPlayer owner) || !safe(dog, owner)) {
            cancel(dog);
            return false;
        }
        if (watch.m_128456_()) {
            long today = chronology.day(level.m_7654_().m_129783_().m_46468_());
            if (dog.getPersistentData().m_128441_(DAY)
                && dog.getPersistentData().m_128454_(DAY) == today) {
                return false;
            }
            // Requires no running action, a FOLLOW or IDLE activity, no work, and 160 ticks of
            // quiet after the last voice tick; a voice tick at 1000 blocks starting until game
            // time 1160.
            if (dog.actionTicks != 0 || dog.activity() != activity.FOLLOW && dog.activity() != activity.IDLE
                || dog.working() || dog.lastVoiceTick + 160L > level.m_46467_()) {
                return false;
            }
            // If no bed position or usable spot is found, nothing is stored, so a later call
            // simply tries again.
            BlockPos bed = owner.m_21257_().orElse(null);
            BlockPos place = bed == null ? null : bedside(level, dog, owner, bed);
            if (place == null) {
                return false;
            }
            // Revision ties the watch to the current actionRevision so any newer action
            // invalidates it; Activity, Face and Attention are what cancel later restores, and
            // Health and OwnerHealth are floors checked each tick.
            watch.m_128362_("Owner", owner.m_20148_());
            watch.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            watch.m_128356_("Bed", bed.m_121878_());
            watch.m_128365_("BedState", NbtUtils.m_129202_(level.m_8055_(bed)));
            watch.m_128356_("Place", place.m_121878_());
            watch.m_128356_("Revision", dog.actionRevision);
            watch.m_128405_("Face", dog.expression());
            watch.m_128405_("Activity", dog.activity().ordinal());
            watch.m_128350_("Health", dog.m_21223_());
            watch.m_128350_("OwnerHealth", owner.m_21223_());
            if (dog.attention() != null) {
                watch.m_128362_("Attention", dog.attention().m_20148_());
            }
            // The compound is stored back under KEY because a compound read for an absent key is
            // not attached to its parent; DAY is written only once a spot was found.
            dog.getPersistentData().m_128365_(KEY, watch);
            dog.getPersistentData().m_128356_(DAY, today);
            // FOLLOW is what the validation below expects until the spot is reached.
            dog.activity(activity.FOLLOW, 0);
        }
        // Watching is false while walking and true after arrival; it selects which activity and
        // expression the validation requires.
        boolean atPlace = watch.m_128471_("Watching");
        BlockPos bed = BlockPos.m_122022_(watch.m_128454_("Bed"));
        BlockPos place = BlockPos.m_122022_(watch.m_128454_("Place"));
        // Ends the watch if the dimension, owner or revision changed, the owner left this bed, the
        // bed block state differs, another action or activity took over, the face changed while
        // watching, either health fell below its start, LIMIT was reached, or the spot no longer
        // passes standing.
        if (!watch.m_128461_("Dimension")
            .equals(level.m_46472_().m_135782_().toString())
            || !watch.m_128342_("Owner").equals(owner.m_20148_())
            || watch.m_128454_("Revision") != dog.actionRevision
            || owner.m_21257_().filter(bed::equals).isEmpty()
            || !NbtUtils.m_129202_(level.m_8055_(bed)).equals(watch.m_128469_("BedState"))
            || dog.actionTicks != 0
            || dog.activity() != (atPlace ? activity.WATCH : activity.FOLLOW)
            || atPlace && dog.expression() != 1 || dog.m_21223_() < watch.m_128457_("Health")
            || owner.m_21223_() < watch.m_128457_("OwnerHealth")
            || watch.m_128451_("Age") >= LIMIT || !standing(level, dog, place)) {
            cancel(dog);
            return false;
        }
        watch.m_128405_("Age", watch.m_128451_("Age") + 1);
        Vec3 center = Vec3.m_82539_(place);
        // 0.36 is a squared distance, so arrival means being within 0.6 blocks of the spot's
        // center.
        if (dog.m_20238_(center) > 0.36) {
            // Once arrived, being pushed further than 0.6 ends the watch instead of walking back.
            if (atPlace) {
                cancel(dog);
                return false;
            }
            // The path is rebuilt every walking tick, and an incomplete path or one touching a bed
            // cancels the watch rather than leaving the companion stalled.
            Path path = dog.m_21573_().m_7864_(place, 0);
            if (!reachable(level, path)) {
                cancel(dog);
                return false;
            }
            dog.m_21573_().m_26536_(path, 0.9);
            return true;
        }
        // On arrival navigation stops, and the watch pose is reapplied every tick; expression 1 is
        // set here because the validation requires it while watching.
        dog.m_21573_().m_26573_();
        watch.m_128379_("Watching", true);
        dog.activity(activity.WATCH, 0);
        dog.expression(1);
        dog.attention(owner.m_19879_());
        dog.m_21563_().m_24960_(owner, 20.0f, 15.0f);
        return true;
    }

    /**
     * Every condition must hold on every tick. The companion must be genuine, alive, at phase 5 or
     * more, housed, owned by this player in the same level, within 6 blocks (36 squared) and in
     * sight. Both companion and owner must also be clear of each listed state.
     */
    private static boolean safe(companion dog, ServerPlayer owner) {
        return !dog.isImpostor() && dog.m_6084_() && dog.phase() >= 5 && dog.hasHouse()
            && dog.belongsToPlayer(owner) && owner.m_9236_() == dog.m_9236_()
            && owner.m_5803_() && owner.m_6084_() && !owner.m_5833_()
            && owner.f_20916_ == 0 && !owner.m_6060_()
            && dog.m_20280_(owner) <= 36.0 && dog.m_142582_(owner)
            && !dog.monster() && dog.scenePose() == 0 && dog.f_20916_ == 0
            && dog.m_5448_() == null && !dog.m_20159_() && !dog.m_20160_()
            && !dog.m_21523_() && !dog.m_21827_() && !dog.m_20072_()
            && !dog.m_20077_() && !dog.m_6060_();
    }

    /**
     * Returns the nearest reachable, standable spot among the 27 positions around the bed block
     * whose center lies within 2.5 blocks (6.25 squared) of the owner. It returns null when the
     * bed block lacks the tag tested here or when no spot qualifies.
     */
    private static BlockPos bedside(ServerLevel level, companion dog, ServerPlayer owner, BlockPos bed) {
        if (!level.m_8055_(bed).m_204336_(BlockTags.f_13038_)) {
            return null;
        }
        ArrayList<BlockPos> choices = new ArrayList<>();
        for (BlockPos cursor : BlockPos.m_121940_(bed.m_7918_(-1, -1, -1), bed.m_7918_(1, 1, 1))) {
            // The iterated positions are mutable and reused by the loop, so each one is copied
            // before it is kept.
            BlockPos place = cursor.m_7949_();
            if (standing(level, dog, place) && owner.m_20238_(Vec3.m_82539_(place)) <= 6.25) {
                choices.add(place);
            }
        }
        // Sorting by squared distance from the companion means pathfinding tries the nearest spot
        // first and stops at the first success.
        choices.sort(Comparator.comparingDouble(place -> dog.m_20238_(Vec3.m_82539_(place))));
        for (BlockPos place : choices) {
            if (reachable(level, dog.m_21573_().m_7864_(place, 0))) {
                return place;
            }
        }
        return null;
    }

    /**
     * A path counts only if it exists and passes its reach check, and no node stands in or
     * directly on a block with the bed tag used in bedside.
     */
    private static boolean reachable(ServerLevel level, Path path) {
        if (path == null || !path.m_77403_()) {
            return false;
        }
        for (int i = 0; i < path.m_77398_(); i++) {
            BlockPos temporary = path.m_77375_(i).m_77288_();
            if (level.m_8055_(temporary).m_204336_(BlockTags.f_13038_)
                || level.m_8055_(temporary.m_7495_()).m_204336_(BlockTags.f_13038_)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A spot qualifies when it is loaded and the companion's box centered there is inside the
     * world border and free of collisions. The block itself must be air with no fluid. The block
     * below must have a sturdy top face, lack the bed tag and not be one of three excluded blocks.
     * No other living entity may be within 0.15 of the box.
     */
    private static boolean standing(ServerLevel level, companion dog, BlockPos place) {
        AABB box = dog.m_6972_(dog.m_20089_()).m_20393_(Vec3.m_82539_(place));
        return level.m_46805_(place) && level.m_6857_().m_61935_(box)
            && level.m_8055_(place).m_60795_() && level.m_6425_(place).m_76178_()
            && level.m_8055_(place.m_7495_()).m_60783_(level, place.m_7495_(), Direction.UP)
            && !level.m_8055_(place.m_7495_()).m_204336_(BlockTags.f_13038_)
            && !level.m_8055_(place.m_7495_()).m_60713_(Blocks.f_50450_)
            && !level.m_8055_(place.m_7495_()).m_60713_(Blocks.f_50683_)
            && !level.m_8055_(place.m_7495_()).m_60713_(Blocks.f_50684_)
            && level.m_45756_(dog, box)
            && level.m_6443_(LivingEntity.class, box.m_82400_(0.15),
            living -> living != dog && living.m_6084_()).isEmpty();
    }

    /**
     * Does nothing without a snapshot. If something newer owns the companion (new revision, pose,
     * riding, target, other dimension, running action or unexpected activity), only the snapshot
     * is dropped, so the newer state is not overwritten.
     */
    static void cancel(companion dog) {
        CompoundTag watch = dog.getPersistentData().m_128469_(KEY);
        if (watch.m_128456_()) {
            return;
        }
        boolean atPlace = watch.m_128471_("Watching");
        if (watch.m_128454_("Revision") != dog.actionRevision
            || dog.scenePose() != 0 || dog.monster() || dog.m_20159_()
            || dog.m_20160_() || dog.m_21523_() || dog.m_5448_() != null
            || !watch.m_128461_("Dimension")
            .equals(dog.m_9236_().m_46472_().m_135782_().toString())
            || dog.actionTicks != 0
            || dog.activity() != (atPlace ? activity.WATCH : activity.FOLLOW)) {
            dog.getPersistentData().m_128473_(KEY);
            return;
        }
        dog.m_21573_().m_26573_();
        // The stored ordinal is range-checked, and an out-of-range value falls back to FOLLOW.
        int saved = watch.m_128451_("Activity");
        dog.activity(saved >= 0 && saved < activity.values().length
            ? activity.values()[saved] : activity.FOLLOW, 0);
        // The earlier face comes back only while the watch expression is still shown.
        if (atPlace && dog.expression() == 1) {
            dog.expression(watch.m_128451_("Face"));
        }
        // Attention is reset only if it still points at the owner; it returns to the earlier
        // attention entity if that is alive in the same level, otherwise to -1.
        if (dog.attention() != null && watch.m_128403_("Owner")
            && dog.attention().m_20148_().equals(watch.m_128342_("Owner"))) {
            Entity old = watch.m_128403_("Attention") && dog.m_9236_() instanceof ServerLevel previous
                ? previous.m_8791_(watch.m_128342_("Attention")) : null;
            dog.attention(old != null && old.m_6084_() && old.m_9236_() == dog.m_9236_()
                ? old.m_19879_() : -1);
        }
        dog.getPersistentData().m_128473_(KEY);
    }
}
