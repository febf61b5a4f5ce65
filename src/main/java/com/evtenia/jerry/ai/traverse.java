/*
 * Drives a two-companion bridge rescue: on every tick both dogs are halted and posed, one hanging
 * and one pulling, at positions sampled from footing along a brink edge. After DURATION ticks both
 * are released and given follow-up expressions and activity. A RECOVERY record in each dog's
 * persistent data remembers the edge and the dog's role. With it, a rescue that is cancelled,
 * reloaded or abandoned can still place the dog at the pose's end point and restore normal state.
 * Natural rescues also store a start position and yaw so the first ticks blend from where the dog
 * stood.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class traverse {
    /**
     * Pose numbers passed to scenePose; finish uses 0 for no scene pose.
     */
    public static final int HANGING = 3;
    public static final int PULLING = 4;
    public static final int DURATION = 120;

    private static final String RECOVERY = "JerryBridgeRescue";

    private traverse() { }

    public static boolean activePose(int pose) {
        return pose == HANGING || pose == PULLING;
    }

    public static boolean tick(companion real, companion fake, BlockPos bridge, int tick) {
        // Without a known edge direction, the edge faces north.
        return tick(real, fake, new brink(bridge, Direction.NORTH), tick);
    }

    /**
     * Returns true only once tick reaches DURATION. position runs first, so both dogs are still
     * placed on the final tick before finish clears their state.
     */
    static boolean tick(companion real, companion fake, brink edge, int tick) {
        position(real, edge, tick, false);
        position(fake, edge, tick, true);
        if (tick < DURATION) return false;
        finish(real);
        finish(fake);
        real.expression(5);
        real.activity(activity.WATCH, 80);
        fake.expression(7);
        return true;
    }

    /**
     * Natural is set only by records written through beginNatural; the record that position
     * creates never has it.
     */
    static boolean natural(companion dog) {
        return dog.getPersistentData().m_128469_(RECOVERY).m_128471_("Natural");
    }

    /**
     * position keeps any existing record, so calling this before the first tick makes the outward
     * direction and blend-in apply from tick 0.
     */
    static void beginNatural(companion dog, brink edge, boolean rescuer) {
        CompoundTag back = new CompoundTag();
        back.m_128356_("Bridge", edge.support().m_121878_());
        back.m_128405_("Outward", edge.outward().m_122416_());
        back.m_128379_("Rescuer", rescuer);
        back.m_128379_("Natural", true);
        back.m_128347_("StartX", dog.m_20185_());
        back.m_128347_("StartY", dog.m_20186_());
        back.m_128347_("StartZ", dog.m_20189_());
        back.m_128350_("Yaw", dog.m_146908_());
        dog.getPersistentData().m_128365_(RECOVERY, back);
    }

    private static void position(companion dog, brink edge, int tick, boolean rescuer) {
        // Capture one stable recovery coordinate before any authored pose,
        // mount removal, or AI halt can place the dog at a transient position.
        if (!dog.getPersistentData().m_128441_(RECOVERY)) {
            CompoundTag back = new CompoundTag();
            back.m_128356_("Bridge", edge.support().m_121878_());
            back.m_128379_("Rescuer", rescuer);
            dog.getPersistentData().m_128365_(RECOVERY, back);
        }
        dog.m_8127_();
        dog.m_21573_().m_26573_();
        dog.m_6710_(null);
        dog.stopPetting();
        dog.funnyTick(0);
        dog.m_6858_(false);
        dog.m_6862_(false);
        dog.m_20242_(true);
        dog.f_19794_ = true;
        dog.f_19789_ = 0.0F;
        dog.m_20256_(Vec3.f_82478_);
        dog.activity(activity.IDLE, 0);
        dog.scenePose(rescuer ? PULLING : HANGING);
        dog.rescueTick(tick);
        footing.Pose pose = footing.sample(tick, rescuer);
        Vec3 target = edge.position(pose);
        float yaw = edge.yaw(pose.yaw());
        CompoundTag back = dog.getPersistentData().m_128469_(RECOVERY);
        // For natural edges, the first 14 ticks ease from the stored start toward the sampled
        // target on a smoothstep curve. Example: tick 7 gives t = 0.5, which stays 0.5, and tick 3
        // gives about 0.21, eased to about 0.12.
        if (back.m_128471_("Natural") && tick < 14) {
            float t = Math.max(0, tick) / 14.0F;
            t = t * t * (3.0F - 2.0F * t);
            target = new Vec3(back.m_128459_("StartX"), back.m_128459_("StartY"), back.m_128459_("StartZ"))
                    .m_165921_(target, t);
            yaw = Mth.m_14189_(t, back.m_128457_("Yaw"), yaw);
        }
        dog.m_146884_(target);
        dog.m_146922_(yaw);
        dog.f_20883_ = yaw;
        dog.m_5616_(yaw);
        dog.m_146926_(0.0F);
    }

    public static void finish(companion dog) {
        dog.scenePose(0);
        dog.rescueTick(0);
        dog.m_20242_(false);
        dog.f_19794_ = false;
        dog.f_19789_ = 0.0F;
        dog.m_20256_(Vec3.f_82478_);
        // With the pose reset and the record removed, later recoverAfterLoad and
        // recoverIfAbandoned calls on this dog do nothing.
        dog.getPersistentData().m_128473_(RECOVERY);
        dog.activity(activity.FOLLOW, 0);
    }

    public static void cancel(companion real, companion fake) {
        if (real != null) recoverAfterLoad(real);
        if (fake != null) recoverAfterLoad(fake);
    }

    /**
     * Returns early only when the dog has no record and no active pose; a dog left posed without a
     * record is finished where it stands. With a record, the dog moves to its role's pose at
     * DURATION. The edge faces north unless the record is natural.
     */
    public static void recoverAfterLoad(companion dog) {
        CompoundTag back = dog.getPersistentData().m_128469_(RECOVERY);
        if (back.m_128456_() && !activePose(dog.scenePose())) return;
        if (!back.m_128456_()) {
            BlockPos bridge = BlockPos.m_122022_(back.m_128454_("Bridge"));
            footing.Pose safe = footing.sample((float) DURATION, back.m_128471_("Rescuer"));
            brink edge = new brink(bridge, back.m_128471_("Natural")
                    ? Direction.m_122407_(back.m_128451_("Outward")) : Direction.NORTH);
            Vec3 destination = edge.position(safe);
            // On natural edges the end position may have no floor; move to the
            // nearest standing space around the edge instead.
            if (back.m_128471_("Natural") && dog.m_9236_() instanceof ServerLevel level
                    && !brink.standingSpace(level, BlockPos.m_274446_(destination).m_7495_())) {
                destination = safeLanding(level, edge, destination);
            }
            // safeLanding returns null when nothing in range can be stood on. The dog then stays
            // put but is still finished.
            if (destination != null) dog.m_146884_(destination);
        }
        finish(dog);
    }

    /**
     * Scans floors from 3 blocks out on each side and from 2 below to 1 above the support block.
     * It returns the point above the standing floor nearest to preferred by squared distance; on
     * ties the first one found is kept.
     */
    private static Vec3 safeLanding(ServerLevel level, brink edge, Vec3 preferred) {
        Vec3 best = null;
        double distance = Double.MAX_VALUE;
        for (BlockPos floor : BlockPos.m_121940_(edge.support().m_7918_(-3, -2, -3),
                edge.support().m_7918_(3, 1, 3))) {
            if (!brink.standingSpace(level, floor)) continue;
            Vec3 point = Vec3.m_82539_(floor.m_7494_());
            double candidate = point.m_82557_(preferred);
            if (candidate < distance) {
                best = point;
                distance = candidate;
            }
        }
        return best;
    }

    /**
     * Acts only on dogs that have a record and are on a server level. A natural rescue is stale
     * once director no longer owns it. A story rescue is stale when the STORY option is off or
     * intrigue has left the BOND stage.
     */
    public static void recoverIfAbandoned(companion dog) {
        if (!dog.getPersistentData().m_128441_(RECOVERY)
                || !(dog.m_9236_() instanceof ServerLevel level)) return;
        // Natural incidents outlive BOND. Story rescue still ends with story.
        boolean stale = natural(dog) ? !director.ownsRescue(dog)
                : (!config.STORY.get()
                || intrigue.get(level.m_7654_()).stage() != intrigue.Stage.BOND);
        if (stale) recoverAfterLoad(dog);
    }
}
