/*
 * Runs a ledge crossing for a real dog and its impostor, stored in a LedgeRescue tag inside the
 * caller's record. tick starts it when the record waits for cat and both dogs are calm and near
 * the owner. It then snapshots ids, revision, health, faces and the ledge, and steps traverse each
 * tick until traverse reports done. After that Finished stays set, so tick always returns through
 * recoverExpression and never starts another rescue for that record.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Runs the edge rescue between the real dog and the visitor. */
public final class ledge {
    private static final String KEY = "LedgeRescue";

    private ledge() {}

    static boolean active(CompoundTag record) {
        CompoundTag rescue = record.m_128469_(KEY);
        return rescue.m_128403_("Real") && !rescue.m_128471_("Finished");
    }

    static boolean owns(companion dog, CompoundTag record) {
        CompoundTag rescue = record.m_128469_(KEY);
        return active(record) && (dog.m_20148_().equals(rescue.m_128342_("Real"))
            || rescue.m_128403_("Visitor") && dog.m_20148_().equals(rescue.m_128342_("Visitor")));
    }

    static boolean controls(companion dog, CompoundTag record) {
        // The impostor follows the rescue whenever it owns it. The real dog follows only while its
        // revision matches and it is not working.
        return owns(dog, record) && (dog.isImpostor() || record.m_128469_(KEY)
            .m_128454_("Revision") == dog.actionRevision && !dog.working());
    }

    static boolean tick(ServerLevel level, ServerPlayer owner, companion real,
                        companion fake, CompoundTag record) {
        CompoundTag rescue = record.m_128469_(KEY);
        if (rescue.m_128471_("Finished")) return recoverExpression(owner, real, fake, rescue);
        if (active(record)) {
            // The ledge is rebuilt from the stored Support and Outward values on every tick, so
            // nothing but the tag carries state between calls.
            brink ledge = new brink(BlockPos.m_122022_(rescue.m_128454_("Support")),
                Direction.m_122407_(rescue.m_128451_("Outward")));
            // Any health below the snapshot, a new revision, work or a failed check cancels the
            // rescue at once.
            if (!available(owner, real, fake) || !ledge.safe(level)
                || real.actionRevision != rescue.m_128454_("Revision") || real.working()
                || real.m_21223_() < rescue.m_128457_("Health")
                || fake.m_21223_() < rescue.m_128457_("VisitorHealth")
                || !traverse.natural(real) || !traverse.natural(fake)) {
                cancel(real, fake, record); return false;
            }
            int tick = rescue.m_128451_("Tick") + 1; rescue.m_128405_("Tick", tick);
            if (traverse.tick(real, fake, ledge, tick)) {
                // The 80 stored here is counted down one per call by recoverExpression.
                rescue.m_128379_("Finished", true);
                rescue.m_128405_("Reaction", 80);
            }
            return true;
        }
        if (!"cat".equals(record.m_128461_("WaitingFor"))
            || playtime.active(record) || !available(owner, real, fake)
            || !relaxed(real) || !relaxed(fake)) return false;
        brink ledge = brink.find(level, real, fake);
        if (ledge == null) return false;
        rescue.m_128362_("Real", real.m_20148_());
        rescue.m_128362_("Visitor", fake.m_20148_());
        rescue.m_128356_("Revision", real.actionRevision);
        rescue.m_128350_("Health", real.m_21223_());
        rescue.m_128350_("VisitorHealth", fake.m_21223_());
        rescue.m_128405_("RealFace", real.expression());
        rescue.m_128405_("VisitorFace", fake.expression());
        rescue.m_128356_("Support", ledge.support().m_121878_());
        rescue.m_128405_("Outward", ledge.outward().m_122416_());
        record.m_128365_(KEY, rescue);
        traverse.beginNatural(real, ledge, false);
        traverse.beginNatural(fake, ledge, true);
        fake.voiceResponsive(false); fake.cue(2, 30);
        // Tick 0 runs at once, and the active branch continues from tick 1 on the next call.
        traverse.tick(real, fake, ledge, 0);
        return true;
    }

    private static boolean recoverExpression(ServerPlayer owner, companion real,
                                             companion fake, CompoundTag rescue) {
        if (!rescue.m_128441_("Reaction")) return false;
        int remaining = rescue.m_128451_("Reaction");
        // When the count runs out or a check fails, Reaction is removed so later calls return
        // false. Each face is restored only if it is still 5 or 7.
        if (remaining <= 0 || !available(owner, real, fake)
            || real.actionRevision != rescue.m_128454_("Revision") || real.working()
            || real.m_21223_() < rescue.m_128457_("Health")
            || fake.m_21223_() < rescue.m_128457_("VisitorHealth")) {
            rescue.m_128473_("Reaction");
            if (real != null && real.actionRevision == rescue.m_128454_("Revision")
                && real.expression() == 5) real.expression(rescue.m_128451_("RealFace"));
            if (fake != null && fake.expression() == 7)
                fake.expression(rescue.m_128451_("VisitorFace"));
            return false;
        }
        rescue.m_128405_("Reaction", remaining - 1);
        real.expression(5); fake.expression(7);
        real.activity(activity.WATCH, 2); fake.activity(activity.WATCH, 2);
        fake.m_21573_().m_26573_();
        real.m_21563_().m_24960_(owner, 10.0F, 8.0F);
        fake.m_21563_().m_24960_(real, 10.0F, 8.0F);
        return true;
    }

    private static boolean relaxed(companion dog) {
        return !dog.working() && dog.m_21205_().m_41619_() && !dog.carriesBone()
            && dog.scenePose() == 0 && (dog.activity() == activity.FOLLOW
                || dog.activity() == activity.IDLE);
    }

    private static boolean available(ServerPlayer owner, companion real, companion fake) {
        // The owner must be within 24.0 * 24.0 = 576 of both dogs by m_20280_, and the two dogs
        // must share a non-null m_21805_.
        return owner.m_6084_() && !owner.m_5803_() && !owner.m_5833_()
            && real != null && fake != null
            && !real.isImpostor() && fake.isImpostor() && real.belongsToPlayer(owner)
            && real.m_21805_() != null && real.m_21805_().equals(fake.m_21805_())
            && safe(real) && safe(fake)
            && real.m_9236_() == owner.m_9236_() && fake.m_9236_() == owner.m_9236_()
            && owner.m_20280_(real) <= 24.0D * 24.0D
            && owner.m_20280_(fake) <= 24.0D * 24.0D;
    }

    private static boolean safe(companion dog) {
        return dog.m_6084_() && !dog.monster() && !dog.m_20159_() && !dog.m_20160_()
            && !dog.m_21523_() && !dog.m_20072_() && !dog.m_20077_() && !dog.m_6060_()
            && dog.f_20916_ == 0 && dog.m_5448_() == null && !ritual.owns(dog);
    }

    static void cancel(companion real, companion fake, CompoundTag record) {
        if (!active(record)) return;
        CompoundTag rescue = record.m_128469_(KEY);
        // A changed revision or a working real dog means another action has taken it over. Its
        // activity and remaining ticks are captured before traverse.cancel and put back
        // afterwards.
        boolean newer = real != null && (real.actionRevision != rescue.m_128454_("Revision")
            || real.working());
        activity saved = real == null ? activity.FOLLOW : real.activity();
        int ticks = real == null ? 0 : real.actionTicks;
        traverse.cancel(real, fake);
        if (newer) real.activity(saved, ticks);
        // Finished is set on cancel as well, so the next tick goes to recoverExpression, which
        // finds no Reaction and returns false.
        rescue.m_128379_("Finished", true);
    }
}
