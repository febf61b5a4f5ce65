/*
 * Runs a companion's resource-guiding routine on the server: while the owner's tallies in `memory`
 * are below their goals, it finds a visible matching block near the owner, walks the dog to a
 * reachable dry stand beside it, then stops and holds a pointing pose facing the block. Two tags
 * coordinate the work: the guide state under KEY in the shared `memory` tag and a receipt under
 * CONTROL in the dog's persistent data. Both carry the same Attempt UUID and the dog's
 * actionRevision, so a change on either side makes `controls` fail and the attempt is cancelled.
 * `tick` is the per-tick driver. `reconcile` and `cancel` undo the pose and receipt and leave only
 * a CooldownUntil entry behind, and the private helpers carry out the search and the geometric
 * safety checks.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class scouting {
    /**
     * Key in the shared memory tag for the guide state; while it holds Resource the guide counts
     * as active.
     */
    static final String KEY = "ResourceGuide";
    /**
     * Key in the dog's persistent data for the receipt that ties the dog's pose to one attempt.
     */
    static final String CONTROL = "ResourceGuideControl";
    /**
     * Scene pose values set while pointing; `pointingPose` recognizes only these two.
     */
    public static final int ORE_POINTING = 10;
    public static final int TREE_POINTING = 11;
    /**
     * Maximum number of ticks spent pointing (the Wait counter) before the attempt is cancelled.
     */
    public static final int WAIT_LIMIT = 60;
    /**
     * Ticks allowed for walking; the attempt as a whole is cut off at WALK_LIMIT + 60 = 220 ticks
     * of Age.
     */
    static final int WALK_LIMIT = 160;
    /**
     * Ticks added to the current game time as the cooldown after a cancel.
     */
    static final int COOLDOWN = 400;

    private scouting() {}

    public static boolean pointingPose(int pose) {
        return pose == ORE_POINTING || pose == TREE_POINTING;
    }

    /**
     * True only if the dog's current pointing pose was set by this dog's live attempt: the receipt
     * names the dog, has an Attempt, matches actionRevision and recorded the same Pose.
     */
    private static boolean ownsPose(companion dog) {
        var control = dog.getPersistentData().m_128469_(CONTROL);
        return control.m_128403_("Dog") && control.m_128342_("Dog").equals(dog.m_20148_())
                && control.m_128403_("Attempt")
                && control.m_128454_("Revision") == dog.actionRevision
                && pointingPose(dog.scenePose())
                && control.m_128451_("Pose") == dog.scenePose();
    }

    /**
     * Active means a Resource position is stored, whichever dog owns it.
     */
    public static boolean active(CompoundTag memory) {
        return memory.m_128469_(KEY).m_128441_("Resource");
    }

    /**
     * Both tags must name the same Attempt, and the stored Revision must still equal the dog's
     * actionRevision, so any change to actionRevision ends control.
     */
    public static boolean controls(companion dog, CompoundTag memory) {
        var state = memory.m_128469_(KEY);
        var control = dog.getPersistentData().m_128469_(CONTROL);
        return active(memory) && state.m_128403_("Dog")
                && state.m_128342_("Dog").equals(dog.m_20148_()) && state.m_128403_("Attempt")
                && control.m_128403_("Attempt")
                && state.m_128342_("Attempt").equals(control.m_128342_("Attempt"))
                && state.m_128454_("Revision") == dog.actionRevision;
    }

    public static boolean reconcile(companion dog, CompoundTag memory, boolean available) {
        var state = memory.m_128469_(KEY);
        boolean owned = state.m_128403_("Dog")
                && state.m_128342_("Dog").equals(dog.m_20148_());
        // An owned attempt is cancelled as soon as the caller, the receipt, the dog's state, the
        // stored dimension or the dog's activity no longer allows it.
        if (owned && (!available || !controls(dog, memory) || !available(dog)
                || !state.m_128461_("Dimension").equals(
                        dog.m_9236_().m_46472_().m_135782_().toString())
                || !ownedActivity(dog))) {
            return cancel(dog, memory);
        }
        // When the dog does not own the state, any receipt it still carries is stale and is
        // dropped.
        return owned && available ? false : releaseReceipt(dog);
    }

    public static boolean tick(ServerLevel level, ServerPlayer owner, companion dog,
                               CompoundTag memory) {
        var old = memory.m_128469_(KEY);
        // Another dog's active guide is left alone, so that dog's state is never overwritten here.
        if (active(memory) && (!old.m_128403_("Dog")
                || !old.m_128342_("Dog").equals(dog.m_20148_()))) return false;
        reconcile(dog, memory, true);
        // The owner must be alive, not a spectator and within a squared distance of 256 (16
        // blocks) of the dog in the same level.
        if (!needsResource(memory) || !available(dog) || dog.m_9236_() != level
                || owner.m_9236_() != level || !owner.m_6084_()
                || owner.m_5833_() || owner.m_20280_(dog) > 256.0D) {
            cancel(dog, memory);
            return false;
        }
        var state = memory.m_128469_(KEY);
        if (!active(memory)) {
            // A new search starts only after the cooldown, with the dog on the ground, idle-ish,
            // its navigation finished and its last voice at least 160 ticks ago.
            if (level.m_46467_() < state.m_128454_("CooldownUntil")
                    || !dog.m_20096_() || !ownedActivity(dog) || dog.actionTicks > 2
                    || !dog.m_21573_().m_26571_()
                    || dog.lastVoiceTick + 160L > level.m_46467_()) return false;
            state = find(level, owner, dog, memory);
            if (state == null) {
                // A failed search replaces the whole state with a 100-tick cooldown, which is
                // shorter than the cancel cooldown.
                var cooldown = new CompoundTag();
                cooldown.m_128356_("CooldownUntil", level.m_46467_() + 100L);
                memory.m_128365_(KEY, cooldown);
                return false;
            }
            state.m_128362_("Dog", dog.m_20148_());
            state.m_128362_("Owner", owner.m_20148_());
            // A fresh random Attempt per search keeps an old receipt from ever matching the new
            // state.
            state.m_128362_("Attempt", UUID.randomUUID());
            state.m_128359_("Dimension",
                    level.m_46472_().m_135782_().toString());
            state.m_128356_("Revision", dog.actionRevision);
            memory.m_128365_(KEY, state);
            // The receipt mirrors Attempt, Dog and Revision so that `controls` and `ownsPose` can
            // cross-check it against the state.
            var control = new CompoundTag();
            control.m_128362_("Attempt", state.m_128342_("Attempt"));
            control.m_128362_("Dog", dog.m_20148_());
            control.m_128356_("Revision", dog.actionRevision);
            dog.getPersistentData().m_128365_(CONTROL, control);
        }
        var resource = BlockPos.m_122022_(state.m_128454_("Resource"));
        var stand = BlockPos.m_122022_(state.m_128454_("Stand"));
        // Age counts every tick of the attempt, walking and pointing alike; TouchedAt lets
        // `cancel` compute a cooldown when no dog is given.
        int age = state.m_128451_("Age") + 1;
        state.m_128405_("Age", age);
        state.m_128356_("TouchedAt", level.m_46467_());
        // All the conditions from the search are checked again every tick, because blocks, the
        // owner or the path can change while the dog walks.
        if (!state.m_128403_("Owner")
                || !state.m_128342_("Owner").equals(owner.m_20148_()) || age > WALK_LIMIT + 60
                || owner.m_20238_(Vec3.m_82539_(stand)) > 256.0D
                || !level.m_46805_(resource) || !needed(memory, level.m_8055_(resource))
                || !standable(level, dog, stand) || !gestureSpace(level, dog, stand, resource)
                || !visible(level, arrivalPoint(stand, resource)
                        .m_82520_(0.0D, dog.m_20192_(), 0.0D), resource, dog)) {
            cancel(dog, memory);
            return false;
        }
        var arrival = arrivalPoint(stand, resource);
        // Once pointing has begun, allow a slightly larger drift before walking again.
        double padding = state.m_128451_("Wait") > 0 ? 0.0225D : 0.01D;
        // The squared-distance paddings correspond to about 0.1 blocks while walking and 0.15
        // blocks once pointing has begun.
        if (dog.m_20182_().m_82557_(arrival) > padding || !dog.m_20096_()) {
            // Drifting off the spot after pointing has started ends the attempt instead of walking
            // back.
            if (state.m_128451_("Wait") > 0 || age > WALK_LIMIT) {
                cancel(dog, memory);
                return false;
            }
            dog.activity(activity.FOLLOW, 2);
            // Close to the arrival point (squared distance under 1, height within 0.1), the final
            // nudge uses the move control directly, because the path ends at the block centre
            // while the arrival point can be offset.
            if (dog.m_21573_().m_26571_()
                    && dog.m_20182_().m_82557_(arrival) < 1.0D
                    && Math.abs(dog.m_20186_() - arrival.f_82480_) < 0.1D) {
                if (!safeFinalStep(level, dog, arrival)) {
                    cancel(dog, memory);
                    return false;
                }
                dog.m_21566_().m_6849_(arrival.f_82479_, arrival.f_82480_, arrival.f_82481_, 0.65D);
                return true;
            }
            // Paths are recomputed on the first tick, every 10 ticks, or whenever navigation has
            // finished; each new path must pass `dryPath`.
            if (age == 1 || age % 10 == 0 || dog.m_21573_().m_26571_()) {
                var path = dog.m_21573_().m_7864_(stand, 0);
                if (!dryPath(level, dog, path)) {
                    cancel(dog, memory);
                    return false;
                }
                dog.m_21573_().m_26536_(path, 0.85D);
            }
            return true;
        }
        // On arrival the dog stops navigating and its move target is set to its own position at
        // speed 0, which holds it in place.
        dog.m_21573_().m_26573_();
        dog.m_21566_().m_6849_(dog.m_20185_(), dog.m_20186_(), dog.m_20189_(), 0.0D);
        int wait = state.m_128451_("Wait");
        if (wait >= WAIT_LIMIT) {
            cancel(dog, memory);
            return false;
        }
        // Blocks carrying the tag used for the wood goal get TREE_POINTING; every other block gets
        // ORE_POINTING.
        int pose = level.m_8055_(resource).m_204336_(BlockTags.f_13106_)
                ? TREE_POINTING : ORE_POINTING;
        // The pose is written to the receipt before `scenePose` is set, so `ownsPose` and
        // `available` accept the pose on later ticks.
        dog.getPersistentData().m_128469_(CONTROL).m_128405_("Pose", pose);
        dog.scenePose(pose);
        dog.resourceGuideTick(wait);
        dog.activity(activity.WATCH, 2);
        var target = Vec3.m_82512_(resource);
        // The yaw from the atan2 of dz and dx, minus 90, faces the block centre; for example, a
        // target straight along +z gives 90 - 90 = 0.
        float yaw = (float) Math.toDegrees(Math.atan2(target.f_82481_ - dog.m_20189_(),
                target.f_82479_ - dog.m_20185_())) - 90.0F;
        // The body turns at most 12 degrees per tick toward that yaw, and body, entity and head
        // yaw all receive the same value.
        float stable = Mth.m_14148_(dog.f_20883_, yaw, 12.0F);
        dog.m_146922_(stable);
        dog.f_20883_ = stable;
        dog.m_5616_(stable);
        dog.m_21563_().m_24950_(target.f_82479_, target.f_82480_, target.f_82481_, 15.0F, 10.0F);
        // The cue is issued only on the first pointing tick.
        if (wait == 0) dog.cue(2, 35);
        state.m_128405_("Wait", wait + 1);
        return true;
    }

    /**
     * Returns true if a receipt was released or an active state was replaced with a cooldown; with
     * a null dog only the memory is changed.
     */
    public static boolean cancel(companion dog, CompoundTag memory) {
        boolean released = dog != null && releaseReceipt(dog);
        if (!active(memory)) return released;
        var cooldown = new CompoundTag();
        // For example, with no dog and TouchedAt 5000, the cooldown runs until 5400.
        cooldown.m_128356_("CooldownUntil", (dog == null
                ? memory.m_128469_(KEY).m_128454_("TouchedAt")
                : dog.m_9236_().m_46467_()) + COOLDOWN);
        memory.m_128365_(KEY, cooldown);
        return true;
    }

    /**
     * Returns false only when the dog carries no receipt; any other receipt is removed, even one
     * naming a different dog.
     */
    private static boolean releaseReceipt(companion dog) {
        var control = dog.getPersistentData().m_128469_(CONTROL);
        if (control.m_128456_()) return false;
        boolean owned = control.m_128403_("Dog")
                && control.m_128342_("Dog").equals(dog.m_20148_())
                && control.m_128403_("Attempt");
        if (owned) {
            // The pose is cleared only if it is the pointing pose this receipt recorded, so poses
            // set by other code are kept.
            if (pointingPose(dog.scenePose())
                    && control.m_128451_("Pose") == dog.scenePose()) {
                dog.scenePose(0);
            }
            dog.resourceGuideTick(-1);
            // The dog is returned to FOLLOW only when the revision still matches and the dog is
            // free, not riding, not ridden and without a target.
            if (control.m_128454_("Revision") == dog.actionRevision
                    && dog.scenePose() == 0 && !dog.monster()
                    && !dog.m_20159_() && !dog.m_20160_()
                    && dog.m_5448_() == null && ownedActivity(dog)) {
                dog.m_21573_().m_26573_();
                dog.m_21566_().m_6849_(dog.m_20185_(), dog.m_20186_(), dog.m_20189_(), 0.0D);
                dog.activity(activity.FOLLOW, 0);
            }
        }
        dog.getPersistentData().m_128473_(CONTROL);
        return true;
    }

    /**
     * Besides the state flags, the dog's scene pose must be 0 or a pose that this guide owns.
     */
    private static boolean available(companion dog) {
        return dog.m_6084_() && dog.isImpostor() && !dog.monster()
                && (dog.scenePose() == 0 || ownsPose(dog))
                && !dog.m_20159_() && !dog.m_20160_() && !dog.m_21523_()
                && !dog.m_20072_() && dog.m_5448_() == null;
    }

    private static boolean ownedActivity(companion dog) {
        return dog.activity() == activity.IDLE
                || dog.activity() == activity.FOLLOW
                || dog.activity() == activity.WATCH;
    }

    /**
     * True while any of the three goals is unmet: Wood below 8, Iron below 12 or Redstone below 2.
     */
    private static boolean needsResource(CompoundTag memory) {
        return memory.m_128451_("Wood") < 8
                || memory.m_128451_("Iron") < 12
                || memory.m_128451_("Redstone") < 2;
    }

    // Only the first unmet resource goal decides which blocks count.
    private static boolean needed(CompoundTag memory, BlockState state) {
        // Example: with Wood 8 and Iron 3, only blocks with the iron-goal tag count, even if
        // Redstone is also short.
        return memory.m_128451_("Wood") < 8
                ? state.m_204336_(BlockTags.f_13106_)
                : memory.m_128451_("Iron") < 12
                ? state.m_204336_(BlockTags.f_144258_)
                : memory.m_128451_("Redstone") < 2
                && state.m_204336_(BlockTags.f_144260_);
    }

    /**
     * Returns a tag with packed Resource and Stand positions, or null if no candidate has a
     * reachable dry stand.
     */
    private static CompoundTag find(ServerLevel level, ServerPlayer owner,
                                    companion dog, CompoundTag memory) {
        var resources = new ArrayList<BlockPos>();
        // Scans a 21 x 9 x 21 box around the owner and keeps needed blocks within 16 blocks of the
        // dog that the dog can see from its eyes; the positions are copied because the iterator
        // reuses one mutable position.
        for (var resource : BlockPos.m_121940_(owner.m_20183_().m_7918_(-10, -4, -10),
                owner.m_20183_().m_7918_(10, 4, 10))) {
            if (level.m_46805_(resource) && needed(memory, level.m_8055_(resource))
                    && dog.m_20238_(Vec3.m_82512_(resource)) < 256D
                    && visible(level, dog.m_146892_(), resource, dog)) {
                resources.add(resource.m_7949_());
            }
        }
        // Only the eight nearest resources are tried; each gets candidate stands from a 5 x 4 x 5
        // box, excluding the resource's own column.
        resources.sort(Comparator.comparingDouble(
                resource -> dog.m_20238_(Vec3.m_82512_(resource))));
        for (var resource : resources.subList(0, Math.min(8, resources.size()))) {
            var stands = new ArrayList<BlockPos>();
            for (var stand : BlockPos.m_121940_(resource.m_7918_(-2, -2, -2),
                    resource.m_7918_(2, 1, 2))) {
                if (horizontalRadius(stand, resource) > 0
                        && standable(level, dog, stand)
                        && gestureSpace(level, dog, stand, resource)
                        && visible(level, arrivalPoint(stand, resource)
                                .m_82520_(0.0D, dog.m_20192_(), 0.0D), resource, dog)) {
                    stands.add(stand.m_7949_());
                }
            }
            // Stands are ordered by squared distance to the resource first and to the dog second,
            // so closer standing spots win.
            stands.sort(Comparator.comparingDouble((BlockPos stand) -> stand.m_123331_(resource))
                    .thenComparingDouble(stand -> dog.m_20238_(Vec3.m_82539_(stand))));
            // Try the nearer ring first, at most eight path attempts per ring.
            for (int ring = 1; ring <= 2; ring++) {
                int checked = 0;
                for (var stand : stands) {
                    if (horizontalRadius(stand, resource) != ring) continue;
                    if (checked++ >= 8) break;
                    var path = dog.m_21573_().m_7864_(stand, 0);
                    if (dryPath(level, dog, path)) {
                        var result = new CompoundTag();
                        result.m_128356_("Resource", resource.m_121878_());
                        result.m_128356_("Stand", stand.m_121878_());
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The arrival point must be supported; resources with the wood-goal tag need nothing more,
     * while others also need a clear 0.7-wide, 1.9-tall column at that point.
     */
    private static boolean gestureSpace(ServerLevel level, companion dog,
                                        BlockPos stand, BlockPos resource) {
        var arrival = arrivalPoint(stand, resource);
        if (!supportedPoint(level, dog, arrival)) return false;
        if (level.m_8055_(resource).m_204336_(BlockTags.f_13106_)) return true;
        var bounds = new AABB(
                arrival.f_82479_ - 0.35D, arrival.f_82480_, arrival.f_82481_ - 0.35D,
                arrival.f_82479_ + 0.35D, arrival.f_82480_ + 1.9D,
                arrival.f_82481_ + 0.35D);
        return level.m_6857_().m_61935_(bounds)
                && !level.m_186434_(dog, bounds).iterator().hasNext();
    }

    // Stands right next to the resource are pushed 0.4 blocks outward, away from it.
    static Vec3 arrivalPoint(BlockPos stand, BlockPos resource) {
        // Example: a stand one block east of the resource moves to its bottom centre plus (0.4, 0,
        // 0), and a diagonal stand moves about 0.283 on both x and z; stands on ring 2 are not
        // moved.
        var origin = Vec3.m_82539_(stand);
        if (horizontalRadius(stand, resource) != 1) return origin;
        var outward = origin.m_82546_(Vec3.m_82539_(resource)).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        return origin.m_82549_(outward.m_82490_(0.4D));
    }

    /**
     * Chebyshev distance in x and z only, so 1 is the ring touching the resource and 2 is the next
     * ring out.
     */
    private static int horizontalRadius(BlockPos stand, BlockPos resource) {
        return Math.max(Math.abs(stand.m_123341_() - resource.m_123341_()),
                Math.abs(stand.m_123343_() - resource.m_123343_()));
    }

    /**
     * Checks the swept move to the target before the dog is pushed toward it.
     */
    private static boolean safeFinalStep(ServerLevel level, companion dog, Vec3 target) {
        var delta = target.m_82546_(dog.m_20182_());
        // The hitbox stretched along the move and shrunk by 0.001 must hit nothing; the shrinking
        // keeps surfaces that only touch the box from counting.
        if (level.m_186434_(dog, dog.m_20191_().m_82369_(delta).m_82406_(0.001D)).iterator().hasNext()) {
            return false;
        }
        // Five samples (0, 1/4, 1/2, 3/4, 1 of the move) must each be supported.
        for (int step = 0; step <= 4; step++) {
            if (!supportedPoint(level, dog, dog.m_20182_().m_82549_(delta.m_82490_(step / 4D)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the dog's hitbox so that its position sits at `point`, then requires it to be inside
     * the world border and free of collisions.
     */
    private static boolean supportedPoint(ServerLevel level, companion dog, Vec3 point) {
        var hitbox = dog.m_20191_()
                .m_82383_(point.m_82546_(dog.m_20182_()));
        if (!level.m_6857_().m_61935_(hitbox)
                || level.m_186434_(dog, hitbox).iterator().hasNext()) return false;
        // Every corner of the moved hitbox has to rest on standable ground.
        for (double x : new double[]{hitbox.f_82288_ + 0.001D, hitbox.f_82291_ - 0.001D}) {
            for (double z : new double[]{hitbox.f_82290_ + 0.001D,
                    hitbox.f_82293_ - 0.001D}) {
                // Corners are inset by 0.001 and the height is raised by 0.001, so a hitbox lying
                // exactly on a block edge maps to the block it actually rests in.
                var support = BlockPos.m_274561_(x, point.f_82480_ + 0.001D, z);
                if (!standable(level, dog, support)) return false;
            }
        }
        return true;
    }

    /**
     * Casts one ray per face toward a point 0.499 from the block centre, just inside that face,
     * and counts the block as visible if any ray's first collider hit is the resource itself.
     */
    private static boolean visible(ServerLevel level, Vec3 eyes, BlockPos resource, Entity viewer) {
        for (var direction : Direction.values()) {
            var point = Vec3.m_82512_(resource)
                    .m_82549_(Vec3.m_82528_(direction.m_122436_()).m_82490_(0.499D));
            var hit = level.m_45547_(new ClipContext(eyes, point,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
            if (hit.m_6662_() == HitResult.Type.BLOCK
                    && hit.m_82425_().equals(resource)) return true;
        }
        return false;
    }

    /**
     * A path counts only if it reaches its target and every node passes `standable`, which also
     * rules out fluid at each node and the space above it.
     */
    private static boolean dryPath(ServerLevel level, companion dog, Path path) {
        if (path == null || !path.m_77403_()) return false;
        for (int i = 0; i < path.m_77398_(); i++) {
            if (!standable(level, dog, path.m_77375_(i).m_77288_())) return false;
        }
        return true;
    }

    /**
     * A position needs itself and its neighbours above and below loaded, must lie within build
     * height and the border, and must have no fluid in it or above it.
     */
    private static boolean standable(ServerLevel level, companion dog, BlockPos pos) {
        if (!level.m_46805_(pos) || !level.m_46805_(pos.m_7495_())
                || !level.m_46805_(pos.m_7494_()) || level.m_151570_(pos)
                || !level.m_6857_().m_61937_(pos)
                || !level.m_6425_(pos).m_76178_()
                || !level.m_6425_(pos.m_7494_()).m_76178_()) return false;
        var floor = level.m_8055_(pos.m_7495_());
        // The floor must have a sturdy upward face and must not be one of the listed blocks.
        if (!floor.m_60783_(level, pos.m_7495_(), Direction.UP)
                || floor.m_60713_(Blocks.f_50450_) || floor.m_60713_(Blocks.f_50683_)
                || floor.m_60713_(Blocks.f_50684_) || floor.m_60713_(Blocks.f_50128_)
                || floor.m_60713_(Blocks.f_152499_)) return false;
        // The dog's hitbox, placed at the bottom centre of the position, must fit without
        // collisions, and the position itself must not hold any of the listed blocks.
        var bounds = dog.m_20191_().m_82383_(Vec3.m_82539_(pos).m_82546_(dog.m_20182_()));
        return level.m_6857_().m_61935_(bounds)
                && !level.m_186434_(dog, bounds).iterator().hasNext()
                && !level.m_8055_(pos).m_60713_(Blocks.f_50685_)
                && !level.m_8055_(pos).m_60713_(Blocks.f_50070_)
                && !level.m_8055_(pos).m_60713_(Blocks.f_50083_)
                && !level.m_8055_(pos).m_60713_(Blocks.f_50084_)
                && !level.m_8055_(pos).m_60713_(Blocks.f_152499_);
    }
}
