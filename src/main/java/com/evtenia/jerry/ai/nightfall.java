/*
 * Runs a one-off scripted reaction on a companion that lasts LENGTH ticks. start or startNaturally
 * save a snapshot under KEY in the companion's persistent data. The snapshot covers the companion,
 * its owner and the observing player. They then switch the companion into activity.FUNNY with
 * funnyTick at 1. Each server tick, tick first calls reconcile, which cancels the reaction once
 * the snapshot stops matching or the observer no longer qualifies; otherwise it advances
 * funnyTick, sets the face and spreads particles and stains. cancel clears the tag and counter
 * and, when the reaction still owns the activity, restores the saved face and activity.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

public final class nightfall {
    /**
     * Total duration in ticks: tick cancels once funnyTick reaches it, and both begin and tick
     * pass the ticks still left as the activity length.
     */
    public static final int LENGTH = 307;
    public static final String KEY = "FirstNightReaction";
    private nightfall() { }

    /**
     * Forced start that skips the ready check and voice cool-down that startNaturally applies.
     */
    public static boolean start(companion jerry) { return begin(jerry, false); }
    public static boolean startNaturally(companion jerry) {
        // A natural start also needs at least 100 ticks since lastVoiceTick, e.g. with
        // lastVoiceTick 1000 it may begin at time 1100 or later; the checks short-circuit, so
        // begin runs only after both pass.
        return ready(jerry) && jerry.lastVoiceTick + 100L <= jerry.m_9236_().m_46467_() && begin(jerry, true);
    }

    public static boolean ready(companion jerry) {
        // tick re-evaluates this during a natural run and aborts the run once it turns false.
        return !jerry.isImpostor() && jerry.phase() >= 2 && beginnings.ready(jerry);
    }

    private static boolean begin(companion jerry, boolean natural) {
        // Refuses unless on the server with a Player companion who passes available, no reaction,
        // work or action is running, and the activity is IDLE or FOLLOW.
        if (!(jerry.m_9236_() instanceof ServerLevel)
                || !(jerry.companion() instanceof Player player)
                || !available(jerry, player) || jerry.funnyTick() > 0 || jerry.working()
                || jerry.actionTicks != 0
                || (jerry.activity() != activity.IDLE && jerry.activity() != activity.FOLLOW)) return false;

        // Snapshot that reconcile compares against every tick: identities, dimension, action
        // revision, and health floors for both companion and observer.
        CompoundTag data = new CompoundTag();
        data.m_128362_("Dog", jerry.m_20148_());
        data.m_128362_("Owner", jerry.m_21805_());
        data.m_128362_("Observer", player.m_20148_());
        data.m_128359_("Dimension", jerry.m_9236_().m_46472_().m_135782_().toString());
        data.m_128356_("Revision", jerry.actionRevision);
        // Sample starts at the current time and tick refreshes it each tick; reconcile cancels
        // when more than 3 ticks pass between refreshes.
        data.m_128356_("Sample", jerry.m_9236_().m_46467_());
        // Face and Activity are what cancel restores afterwards.
        data.m_128405_("Face", jerry.expression());
        data.m_128405_("Activity", jerry.activity().ordinal());
        data.m_128350_("Health", jerry.m_21223_());
        data.m_128350_("ObserverHealth", player.m_21223_());
        data.m_128379_("Natural", natural);
        jerry.getPersistentData().m_128365_(KEY, data);
        // The played flag stays set after a normal end; tick removes it only when a natural run is
        // aborted because ready failed, so that run can happen again.
        jerry.getPersistentData().m_128379_("FirstNightPlayed", true);
        // Kept outside KEY so cancel can still restore the face when the snapshot is empty.
        jerry.getPersistentData().m_128405_("FunnyPreviousFace", jerry.expression());
        // Releases anything held, ends petting, halts navigation and clears the target before the
        // FUNNY activity takes over.
        jerry.dropBone();
        jerry.stopPetting();
        jerry.m_21573_().m_26573_();
        jerry.m_6710_(null);
        jerry.m_21839_(false);
        jerry.activity(activity.FUNNY, LENGTH);
        // funnyTick 1 is the first frame; zero means no reaction is running.
        jerry.funnyTick(1);
        jerry.m_5496_(com.evtenia.jerry.jerry.FUNNY.get(), 1.0F, 1.0F);
        return true;
    }

    public static boolean tick(companion jerry, boolean naturalAllowed) {
        // reconcile may cancel and zero funnyTick, in which case the check below returns false.
        reconcile(jerry);
        int ticks = jerry.funnyTick();
        if (ticks == 0) return false;
        CompoundTag data = jerry.getPersistentData().m_128469_(KEY);
        if (data.m_128471_("Natural") && !ready(jerry)) {
            cancel(jerry);
            jerry.getPersistentData().m_128473_("FirstNightPlayed"); return false;
        }
        // Ends at LENGTH, or when the caller disallows natural runs for this tick.
        if (ticks >= LENGTH || (data.m_128471_("Natural") && !naturalAllowed)) { cancel(jerry); return false; }
        data.m_128356_("Sample", jerry.m_9236_().m_46467_());
        jerry.m_21573_().m_26573_();
        // Keeps only the vertical velocity, so the companion stays in place but can still fall.
        jerry.m_20256_(new Vec3(0, jerry.m_20184_().f_82480_, 0));
        // Remaining length, e.g. at tick 100 the activity is set for 207 more ticks.
        jerry.activity(activity.FUNNY, LENGTH - ticks);
        // Face by phase: 0 before tick 110, 14 until 180, then cycling 14, 13, 15 every 24 ticks;
        // e.g. tick 200 gives 200 / 24 = 8, 8 % 3 = 2, so 15.
        jerry.expression(ticks < 110 ? 0 : ticks < 180 ? 14 : (ticks / 24) % 3 == 0 ? 14 : (ticks / 24) % 3 == 1 ? 13 : 15);
        ServerLevel level = (ServerLevel)jerry.m_9236_();
        if (ticks >= 30 && ticks <= 195 && ticks % 3 == 0) {
            // Radius grows from 5 / 46 ≈ 0.11 at tick 30 to its 3.5 cap at tick 186 (161 / 46 =
            // 3.5); ticks 136 to 169 get a denser, taller burst.
            float radius = Math.min(3.5F, (ticks - 25) / 46.0F);
            level.m_8767_(new DustParticleOptions(new Vector3f(0.95F, 0.61F, 0.015F), 1.2F), jerry.m_20185_(), jerry.m_20186_() + 0.18, jerry.m_20189_(), ticks > 135 && ticks < 170 ? 35 : 12, radius * 0.6, ticks > 135 && ticks < 170 ? 0.75 : 0.22, radius * 0.6, 0.025);
            if (ticks % 9 == 0) {
                int range = (int)Math.ceil(radius);
                for (int x = -range; x <= range; x++) for (int z = -range; z <= range; z++) {
                    if (x * x + z * z > radius * radius) continue;
                    // Starts one block above the companion's block and scans down at most four
                    // blocks for the first non-empty collision shape.
                    BlockPos pos = jerry.m_20183_().m_7918_(x, 1, z);
                    for (int i = 0; i < 4; i++) {
                        VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
                        if (shape.m_83281_()) { pos = pos.m_7495_(); continue; }
                        double sounding = pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                        // Gives up on the column when that surface is more than 1 above or 2 below
                        // the companion's feet.
                        if (sounding > jerry.m_20186_() + 1.0 || sounding < jerry.m_20186_() - 2.0) break;
                        double centreX = pos.m_123341_() + 0.5, centreZ = pos.m_123343_() + 0.5;
                        // Skips a column that already has a mark-7 stain centred on it, so
                        // repeated passes don't stack duplicates.
                        if (level.m_6443_(remains.class, new AABB(pos).m_82400_(0.1), stain -> stain.mark() == 7 && Math.abs(stain.m_20185_() - centreX) < 0.1 && Math.abs(stain.m_20189_() - centreZ) < 0.1).isEmpty()) {
                            remains stain = remains.stain(level, pos.m_123341_() + 0.5, sounding, pos.m_123343_() + 0.5, 7);
                            stain.getPersistentData().m_128356_("FunnyExpires", level.m_46467_() + 1200L);
                        }
                        break;
                    }
                }
            }
        }
        // Only reached when the reaction survived every check this tick.
        jerry.funnyTick(ticks + 1);
        return true;
    }

    public static void reconcile(companion jerry) {
        if (!(jerry.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag data = jerry.getPersistentData().m_128469_(KEY);
        // Returns early when there is no snapshot, no counter and no FUNNY activity.
        if (data.m_128456_() && jerry.funnyTick() == 0 && jerry.activity() != activity.FUNNY) return;
        Player observer = data.m_128403_("Observer") ? level.m_46003_(data.m_128342_("Observer")) : null;
        long elapsed = level.m_46467_() - data.m_128454_("Sample");
        // Cancels on any mismatch: zero counter, other companion or owner, changed dimension or
        // action revision, activity no longer FUNNY, or a time gap outside 0 to 3. It also cancels
        // if the observer no longer qualifies or either health fell below the snapshot. For
        // example Sample 500 at time 504 gives elapsed 4 and cancels.
        if (jerry.funnyTick() == 0 || !data.m_128403_("Dog") || !data.m_128342_("Dog").equals(jerry.m_20148_()) || !data.m_128403_("Owner") || !data.m_128342_("Owner").equals(jerry.m_21805_()) || !data.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString()) || data.m_128454_("Revision") != jerry.actionRevision || jerry.activity() != activity.FUNNY || elapsed < 0 || elapsed > 3 || !available(jerry, observer) || jerry.m_21223_() < data.m_128457_("Health") || observer.m_21223_() < data.m_128457_("ObserverHealth")) cancel(jerry);
    }

    private static boolean available(companion jerry, Player player) {
        // Needs an owned, living, non-impostor companion belonging to this player, squared
        // distance under 100 (closer than 10 blocks), line of sight, no target, scene pose or
        // ritual, and a set of status flags on both sides false.
        return !jerry.isImpostor() && jerry.m_6084_() && jerry.m_21824_() && jerry.m_21805_() != null && jerry.belongsToPlayer(player)
                && !player.m_5803_() && player.f_20916_ == 0 && !player.m_6060_() && jerry.m_20280_(player) < 100
                && jerry.m_142582_(player) && !jerry.monster() && jerry.scenePose() == 0 && !ritual.owns(jerry)
                && jerry.m_5448_() == null && jerry.f_20916_ == 0 && !jerry.m_21827_() && jerry.m_20096_()
                && !jerry.m_20072_() && !jerry.m_20077_() && !jerry.m_6060_() && !jerry.m_20159_()
                && !jerry.m_20160_() && !jerry.m_21523_();
    }

    public static void cancel(companion jerry) {
        CompoundTag data = jerry.getPersistentData().m_128469_(KEY);
        // Returns at once when nothing is active, so repeated calls do nothing.
        if (data.m_128456_() && jerry.funnyTick() == 0 && jerry.activity() != activity.FUNNY) return;
        // Restores state only if FUNNY is still current, the snapshot revision (when present)
        // matches, and no monster form, scene pose or ritual holds the companion; otherwise only
        // the reaction data is cleared.
        boolean mine = jerry.activity() == activity.FUNNY && (data.m_128456_() || data.m_128454_("Revision") == jerry.actionRevision)
                && !jerry.monster() && jerry.scenePose() == 0 && !ritual.owns(jerry);
        // Cleared before restoring, so a later call finds nothing active and returns early.
        jerry.funnyTick(0); jerry.getPersistentData().m_128473_(KEY);
        if (mine) {
            jerry.m_21573_().m_26573_();
            // Without a snapshot the face comes from FunnyPreviousFace, with one from Face.
            jerry.expression(data.m_128456_() ? jerry.getPersistentData().m_128451_("FunnyPreviousFace") : data.m_128451_("Face"));
            // Goes back to IDLE only when the snapshot recorded IDLE; otherwise FOLLOW, including
            // when there was no snapshot.
            jerry.activity(data.m_128456_() || data.m_128451_("Activity") != activity.IDLE.ordinal() ? activity.FOLLOW : activity.IDLE, 0);
        }
        jerry.getPersistentData().m_128473_("FunnyPreviousFace");
    }

    /** Drops any reaction left over from a save and returns to a neutral state. */
    public static void recoverAfterLoad(companion jerry) {
        cancel(jerry); jerry.funnyTick(0);
    }

}
