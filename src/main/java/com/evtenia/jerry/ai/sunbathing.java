/*
 * Runs a sunbathing episode in which the companion walks to an open-sky spot near its owner and
 * holds a fixed pose until enough seated time has been counted. All progress lives in a
 * CompoundTag under KEY in the dog's persistent data. observe arms the episode and its reference
 * day, and due decides when it may start. tick claims a place, walks there and counts seated time,
 * while settle holds the pose on each call. cancel drops the claim and delays the next search, and
 * afterWashing queues an episode for today that counts even when nobody watches.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class sunbathing {
    private static final String KEY = "MorningOutside";
    public static final int DURATION = 400;

    private sunbathing() {}

    public static void observe(companion dog) {
        // Only runs on the server, for a non-impostor dog at phase 2 or later. Once JerryRevealed
        // is set, nothing here changes.
        if (!(dog.m_9236_() instanceof ServerLevel level) || dog.isImpostor()
                || dog.phase() < 2 || dog.getPersistentData().m_128471_("JerryRevealed")) return;
        CompoundTag data = dog.getPersistentData().m_128469_(KEY);
        // An ordinary episode that finished without anyone noticing is re-armed: Done goes false
        // and the seated count restarts, so the dog tries again.
        if (data.m_128471_("Done") && !data.m_128471_("Witnessed")
                && !data.m_128471_("AfterWashing")) {
            data.m_128379_("Done", false);
            data.m_128405_("SeatedTicks", 0);
        }
        // The reference day is fixed only once. It comes from FirstQuietDay when that tag holds a
        // Day, otherwise from today, and due only fires on a later day.
        if (!data.m_128441_("ChangedDay")) {
            CompoundTag first = dog.getPersistentData().m_128469_("FirstQuietDay");
            data.m_128356_("ChangedDay", first.m_128441_("Day") ? first.m_128454_("Day")
                    : chronology.day(level.m_7654_().m_129783_().m_46468_()));
            dog.getPersistentData().m_128365_(KEY, data);
        }
    }

    /**
     * afterWashing refuses to overwrite a pending ordinary episode, but it may overwrite a washing
     * episode or a finished one.
     */
    public static boolean pending(companion dog) {
        return queued(dog) && !dog.getPersistentData().m_128469_(KEY).m_128471_("AfterWashing");
    }

    /**
     * Queued only means a start day is recorded, the episode is not Done and the dog is not
     * revealed. Day and time are checked in due.
     */
    private static boolean queued(companion dog) {
        CompoundTag data = dog.getPersistentData().m_128469_(KEY);
        return dog.m_9236_() instanceof ServerLevel && data.m_128441_("ChangedDay") && !data.m_128471_("Done")
                && !dog.getPersistentData().m_128471_("JerryRevealed");
    }

    public static boolean active(companion dog) {
        return dog.getPersistentData().m_128469_(KEY).m_128441_("Place");
    }

    /**
     * Replaces the whole tag, dropping Done, Witnessed and SeatedTicks. ChangedDay is backdated by
     * one so due passes today: on day 10 it stores 9, and 10 > 9.
     */
    public static void afterWashing(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level) || pending(dog)) return;
        cancel(dog);
        CompoundTag data = new CompoundTag();
        data.m_128379_("AfterWashing", true);
        data.m_128356_("ChangedDay", chronology.day(level.m_7654_().m_129783_().m_46468_()) - 1);
        dog.getPersistentData().m_128365_(KEY, data);
    }

    public static boolean due(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level) || !queued(dog)) return false;
        return chronology.day(level.m_7654_().m_129783_().m_46468_())
                        > dog.getPersistentData().m_128469_(KEY).m_128454_("ChangedDay")
                && level.m_46461_() && !level.m_46471_();
    }

    /**
     * Returns true while this routine drives the dog on this call, and false when it gave up or is
     * only waiting. Every failed guard cancels, so a claimed place never outlives its conditions.
     * The owner limit of 48 is compared squared.
     */
    public static boolean tick(companion dog, LivingEntity owner, boolean allowed) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return false;
        if (!allowed || !safe(dog) || owner == null || owner.m_9236_() != level || !owner.m_6084_()
                || dog.m_20280_(owner) > 48.0 * 48.0 || !queued(dog)) {
            cancel(dog);
            return false;
        }
        CompoundTag data = dog.getPersistentData().m_128469_(KEY);
        long now = level.m_46467_();
        // This check comes after the guards, so a change of day or level state also drops a
        // claimed place.
        if (!due(dog)) {
            cancel(dog);
            return false;
        }
        if (!data.m_128441_("Place")) {
            // No place yet: wait while the dog is busy or before Retry, so a failed search is not
            // repeated on every call.
            if (dog.actionTicks > 0 || dog.working() || now < data.m_128454_("Retry")) return false;
            BlockPos place = findOutside(dog, owner);
            if (place == null) {
                // Nothing usable was found, so the next search waits 200 on the same clock as now.
                data.m_128356_("Retry", now + 10 * 20L);
                return false;
            }
            acclimation.cancel(dog);
            // The claim records the revision and dimension so valid can tell whether another
            // action took over or the dog changed worlds. The deadline is 1200 later, and Sample
            // is cleared so the first seated call counts.
            data.m_128356_("Place", place.m_121878_());
            data.m_128356_("Revision", dog.actionRevision);
            data.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            data.m_128356_("Deadline", now + 60 * 20L);
            data.m_128473_("Sample");
        }
        BlockPos place = BlockPos.m_122022_(data.m_128454_("Place"));
        if (now >= data.m_128454_("Deadline") || !valid(dog, data) || !outside(dog, place)) {
            cancel(dog);
            return false;
        }
        Vec3 target = Vec3.m_82539_(place);
        // Still walking while more than 0.5 away horizontally (0.25 is the squared limit) or 0.2
        // off in height. The path is rebuilt every 20 ticks or when m_26571_ is true, and it is
        // used only if it reaches the place.
        if (dog.m_20182_().m_82546_(target).m_165925_() > 0.25D
                || Math.abs(dog.m_20186_() - target.f_82480_) > 0.2D) {
            dog.sunWatching(false);
            dog.activity(activity.FOLLOW, 0);
            if (foraging.finish(dog, target, 0.85D)) return true;
            if (dog.f_19797_ % 20 == 0 || dog.m_21573_().m_26571_()) {
                Path path = dog.m_21573_().m_7864_(place, 0);
                if (path != null && path.m_77403_()) dog.m_21573_().m_26536_(path, 0.85D);
            }
            return true;
        }
        if (!dog.m_20096_()) return true;
        // Sample stores the time of the last count, so repeated calls within one time value add at
        // most one seated tick.
        if (!data.m_128441_("Sample") || data.m_128454_("Sample") != now) {
            data.m_128356_("Sample", now);
            // Noticed stays set once any watcher sees the dog. Without it, an ordinary episode
            // never accumulates SeatedTicks, while a washing episode counts regardless.
            if (watching(owner, dog) || level.m_6907_().stream().anyMatch(player -> watching(player, dog))) {
                data.m_128379_("Noticed", true);
            }
            if (data.m_128471_("Noticed") || data.m_128471_("AfterWashing")) {
                data.m_128405_("SeatedTicks", data.m_128451_("SeatedTicks") + 1);
            }
        }
        // After 400 counted ticks the episode ends. Witnessed records whether anyone saw it, and
        // observe re-arms an unseen ordinary episode.
        if (data.m_128451_("SeatedTicks") >= DURATION) {
            data.m_128379_("Done", true);
            data.m_128379_("Witnessed", data.m_128471_("Noticed"));
            cancel(dog);
            return true;
        }
        if (!dog.sunWatching()) {
            // Facing is chosen once, on entering the pose, from the time modulo 24000. At 1000 it
            // is -90, which settle turns into a look point 5 toward +X; at 8000 it is 90, toward
            // -X.
            long morning = Math.floorMod(level.m_46468_(), 24000L);
            data.m_128350_("Yaw", morning < 6000L ? -90F : 90F);
        }
        dog.sunWatching(true);
        dog.activity(activity.STAY, 0);
        dog.expression(1);
        settle(dog);
        return true;
    }

    /**
     * Called repeatedly to hold the pose. It cancels as soon as the dog is unsafe, the claim is
     * stale, the activity is no longer STAY or its current spot is not outside.
     */
    public static void settle(companion dog) {
        if (!dog.sunWatching()) return;
        CompoundTag data = dog.getPersistentData().m_128469_(KEY);
        if (!safe(dog) || !valid(dog, data) || dog.activity() != activity.STAY
                || !outside(dog, dog.m_20183_())) {
            cancel(dog);
            return;
        }
        float yaw = data.m_128457_("Yaw");
        // Stops pathing, targets the current spot at speed 0 and zeroes horizontal motion while
        // keeping the vertical part, so the dog stays put but can still fall.
        dog.m_21573_().m_26573_();
        dog.m_21566_().m_6849_(dog.m_20185_(), dog.m_20186_(), dog.m_20189_(), 0D);
        dog.m_20334_(0D, dog.m_20184_().f_82480_, 0D);
        // Body and head share the stored yaw. The look point sits 5 along that yaw and 1 above
        // m_20188_, with pitch -12.
        dog.m_146922_(yaw);
        dog.f_20883_ = yaw;
        dog.m_5616_(yaw);
        dog.m_146926_(-12F);
        dog.m_21563_().m_24950_(dog.m_20185_() - Math.sin(Math.toRadians(yaw)) * 5D,
                dog.m_20188_() + 1D, dog.m_20189_() + Math.cos(Math.toRadians(yaw)) * 5D, 0F, 0F);
    }

    /**
     * Navigation and activity are touched only when the claim's revision still matches and no
     * scene pose is active, so a newer action keeps control. A dropped place always delays the
     * next search by 200.
     */
    public static void cancel(companion dog) {
        CompoundTag data = dog.getPersistentData().m_128469_(KEY);
        if (data.m_128441_("Place")) {
            if (data.m_128454_("Revision") == dog.actionRevision && dog.scenePose() == 0) {
                dog.m_21573_().m_26573_();
                if (dog.sunWatching() && dog.activity() == activity.STAY)
                    dog.activity(activity.IDLE, 0);
            }
            data.m_128473_("Place");
            data.m_128356_("Retry", dog.m_9236_().m_46467_() + 200L);
        }
        dog.sunWatching(false);
    }

    private static boolean valid(companion dog, CompoundTag data) {
        return data.m_128441_("Place") && dog.actionRevision == data.m_128454_("Revision")
                && dog.m_9236_().m_46472_().m_135782_().toString().equals(data.m_128461_("Dimension"));
    }

    /**
     * Every state and routine listed here must be idle. Any one of them blocks the episode and,
     * through tick or settle, cancels it.
     */
    private static boolean safe(companion dog) {
        return dog.m_6084_() && dog.m_21824_() && !dog.isImpostor() && dog.phase() >= 2
                && !dog.monster() && dog.scenePose() == 0 && dog.funnyTick() == 0
                && !dog.m_21525_() && !dog.m_21827_() && !dog.m_20159_() && !dog.m_20160_()
                && !dog.m_21523_() && dog.hugLookTick() == 0 && !dog.caveGuiding()
                && dog.f_20916_ == 0 && !dog.m_20072_() && !dog.m_20077_() && !dog.m_6060_()
                && dog.m_5448_() == null && !ritual.owns(dog) && !liberation.controls(dog)
                && !director.controls(dog) && !obsession.reacting(dog) && !mourning.active(dog)
                && !innocence.performing(dog) && !puppies.active(dog);
    }

    /**
     * A spot is outside when the MOTION_BLOCKING_NO_LEAVES heightmap is not above it and it holds
     * no fluid. Its floor must have a sturdy top face, it must lie beyond the house bounds grown
     * by 1 on x and z, and the dog's box moved there must be free.
     */
    public static boolean outside(companion dog, BlockPos pos) {
        Level level = dog.m_9236_();
        return level.m_46805_(pos) && level.m_6857_().m_61937_(pos)
                && level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_()
                && level.m_45527_(pos.m_7494_()) && level.m_6425_(pos).m_76178_()
                && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                && (!dog.hasHouse() || !dog.house.bounds().m_82377_(1D, 0D, 1D)
                        .m_82390_(Vec3.m_82539_(pos)))
                && level.m_45756_(dog, dog.m_20191_().m_82383_(Vec3.m_82539_(pos).m_82546_(dog.m_20182_())));
    }

    /**
     * Casts a ray from the owner's eyes to 0.8 above the spot, within 12 (144 squared), ignoring
     * fluids. The result only orders candidates.
     */
    private static boolean visible(LivingEntity owner, BlockPos pos) {
        Vec3 target = Vec3.m_82539_(pos).m_82520_(0D, 0.8D, 0D);
        return owner.m_20238_(target) <= 144D
                && owner.m_9236_().m_45547_(new ClipContext(owner.m_146892_(), target,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_6662_()
                == HitResult.Type.MISS;
    }

    /**
     * A dot product above 0.1 means the dog's centre lies within about 84 degrees of the watcher's
     * look direction. Spectating players never count.
     */
    private static boolean watching(LivingEntity observer, companion dog) {
        return observer.m_6084_() && (!(observer instanceof Player player) || !player.m_5833_())
                && observer.m_20280_(dog) <= 144D && observer.m_142582_(dog)
                && observer.m_20154_().m_82526_(dog.m_20191_().m_82399_()
                        .m_82546_(observer.m_146892_()).m_82541_()) > 0.1D;
    }

    private static BlockPos findOutside(companion dog, LivingEntity owner) {
        // The current spot wins outright; otherwise all 49 by 49 columns within 24 are tried at
        // their heightmap top.
        if (outside(dog, dog.m_20183_())) return dog.m_20183_();
        ArrayList<BlockPos> candidates = new ArrayList<>();
        Level level = dog.m_9236_();
        for (int dx = -24; dx <= 24; dx++) for (int dz = -24; dz <= 24; dz++) {
            BlockPos column = dog.m_20183_().m_7918_(dx, 0, dz);
            if (!level.m_46805_(column)) continue;
            BlockPos pos = new BlockPos(column.m_123341_(), level.m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_()), column.m_123343_());
            // Skips columns more than 6 above or below the dog, beyond 32 from the owner, or not
            // outside.
            if (Math.abs(pos.m_123342_() - dog.m_20186_()) > 6D
                    || owner.m_20238_(Vec3.m_82539_(pos)) > 32D * 32D || !outside(dog, pos)) continue;
            candidates.add(pos);
        }
        // Spots the owner can see come first, then those nearest the dog. At most 64 are pathed
        // and the first reachable one is returned, which caps cost on open ground.
        candidates.sort(Comparator.comparingInt((BlockPos pos) -> visible(owner, pos) ? 0 : 1)
                .thenComparingDouble(pos -> pos.m_123331_(dog.m_20183_())));
        int tried = 0;
        for (BlockPos pos : candidates) {
            if (++tried > 64) break;
            Path path = dog.m_21573_().m_7864_(pos, 0);
            if (path != null && path.m_77403_()) return pos;
        }
        return null;
    }
}
