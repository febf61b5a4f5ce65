/*
 * Runs a play scene between a player's real companion and an impostor companion that shares its
 * owner, keeping all of its state in the "DogPlay" tag inside e. tick either advances a running
 * scene through toy or counts quiet ticks until one can start. A start takes a snapshot of both
 * dogs' ids, the real dog's action revision and both health values. Any later change to those
 * cancels the scene, and a Finished flag stops it from starting again.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class playtime {
    private static final String KEY = "DogPlay";
    private static final int QUIET_TICKS = 600;

    private playtime() {
    }

    /**
     * A scene counts as running only while a Real id is stored and toy also reports it active.
     */
    public static boolean active(CompoundTag e) {
        return e.m_128469_("DogPlay").m_128403_("Real") && toy.active(e);
    }

    /**
     * True only for the dog recorded as Real, while its action revision is unchanged and it is not
     * working.
     */
    public static boolean controls(companion dog, CompoundTag e) {
        CompoundTag play = e.m_128469_("DogPlay");
        return active(e) && play.m_128342_("Real").equals(dog.m_20148_())
                && play.m_128454_("Revision") == dog.actionRevision && !dog.working();
    }

    static boolean tick(ServerLevel level, ServerPlayer owner, companion real, companion fake, CompoundTag e) {
        CompoundTag play = e.m_128469_(KEY);
        // Putting play back under KEY makes sure the counters and snapshot written below are held
        // in e.
        e.m_128365_(KEY, play);
        if (active(e)) {
            // Damage to either dog since the start (health below the snapshot) also ends the
            // scene.
            if (!available(owner, real, fake) || real.actionRevision != play.m_128454_("Revision") || real.working()
                    || real.m_21223_() < play.m_128457_("Health")
                    || fake.m_21223_() < play.m_128457_("VisitorHealth")) {
                cancel(level, real, fake, e);
                return false;
            }
            fake.voiceResponsive(false);
            // toy.tick returns true once the scene is over; Finished then blocks another one.
            if (toy.tick(level, e, real, fake, owner)) {
                play.m_128379_("Finished", true);
                return false;
            }
            return true;
        }
        if (play.m_128471_("Finished") || e.m_128441_("SkullPlay")) {
            return false;
        }
        // Every condition must hold on each tick, and any miss resets the quiet count to zero.
        if (!"cat".equals(e.m_128461_("WaitingFor")) || !available(owner, real, fake) || !level.m_46461_()
                || !level.m_45527_(real.m_20183_())
                || !relaxed(real) || !relaxed(fake)
                || !real.m_142582_(fake) || real.m_20280_(fake) > 36.0
                || !owner.m_142582_(real)) {
            play.m_128405_("Quiet", 0);
            return false;
        }
        int quiet = play.m_128451_("Quiet") + 1;
        play.m_128405_("Quiet", quiet);
        // A start is tried only after 600 quiet ticks and then every 20th tick (600, 620, 640…)
        // while toy.canBegin refuses.
        if (quiet < QUIET_TICKS || quiet % 20 != 0 || !toy.canBegin(level, real, fake, owner)) {
            return false;
        }
        play.m_128362_("Real", real.m_20148_());
        play.m_128362_("Visitor", fake.m_20148_());
        play.m_128356_("Revision", real.actionRevision);
        play.m_128350_("Health", real.m_21223_());
        play.m_128350_("VisitorHealth", fake.m_21223_());
        // Returns false if the first toy step already finishes the scene.
        return !toy.tick(level, e, real, fake, owner);
    }

    private static boolean relaxed(companion dog) {
        return !dog.working() && dog.m_21205_().m_41619_() && !dog.carriesBone()
                && (dog.activity() == activity.IDLE || dog.activity() == activity.FOLLOW)
                && dog.scenePose() == 0;
    }

    private static boolean available(ServerPlayer owner, companion real, companion fake) {
        // The real dog must belong to the owner, the impostor must share its owner value, and all
        // three must be in the same level.
        return owner.m_6084_() && !owner.m_5803_() && !owner.m_5833_()
                && real != null && fake != null && !real.isImpostor() && fake.isImpostor()
                && real.belongsToPlayer(owner) && real.m_21805_() != null && real.m_21805_().equals(fake.m_21805_())
                && safe(real) && safe(fake) && real.m_9236_() == owner.m_9236_() && fake.m_9236_() == owner.m_9236_()
                && owner.m_20280_(real) <= 576.0 && owner.m_20280_(fake) <= 576.0;
    }

    private static boolean safe(companion dog) {
        return dog.m_6084_() && !dog.monster() && !dog.m_20159_() && !dog.m_20160_()
                && !dog.m_21523_() && !dog.m_20072_() && !dog.m_20077_() && !dog.m_6060_()
                && dog.f_20916_ == 0 && dog.m_5448_() == null && !ritual.owns(dog);
    }

    static void cancel(ServerLevel level, companion real, companion fake, CompoundTag e) {
        if (!active(e)) {
            return;
        }
        CompoundTag play = e.m_128469_(KEY);
        // preserveOrder is set when the real dog was interrupted by something else: a new action
        // revision, work, a target, or being a monster.
        boolean preserveOrder = real != null && (real.actionRevision != play.m_128454_("Revision")
                || real.working() || real.m_5448_() != null || real.monster());
        toy.cancel(level, e, real, fake, preserveOrder);
        play.m_128379_("Finished", true);
    }
}
