/*
 * Runs a short bedside scene for a companion. request checks the companion, its player and its
 * house bed, records a snapshot of the bed and of the companion's prior state in a persistent-data
 * compound under KEY, and starts a path toward the point above the middle of the bed. Each tick
 * calls reconcile, which rechecks every recorded condition and cancels on any mismatch, then
 * advances either the approach phase (optionally through clamber) or the performance phase, which
 * a cursor counts. cancel puts back the saved activity, timer, expression and attention target and
 * always deletes the compound. The routes map remembers the exact Path this code started, so only
 * that path is ever stopped.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds static methods only: per-companion state lives in the KEY compound and the routes map, and
 * requests must be made and ticked in that order.
 */
public final class bedside {
    public static final String KEY = "JerryBedsideReturn";
    /**
     * Upper bound on the Age counter, which phase 0 raises once per processed game tick; the
     * approach is cancelled on the tick Age reaches 1001.
     */
    public static final int APPROACH_LIMIT = 1000;
    /**
     * Number of processed ticks the companion may stand at the bed without the observer watching
     * before the request is cancelled.
     */
    public static final int OBSERVER_WAIT = 160;
    /**
     * The Path values are compared by identity in ownsRoute and stopRoute, so the stored object
     * must be the one the navigation actually holds.
     */
    private static final Map<companion, Path> routes = new WeakHashMap<>();

    private bedside() {}

    /**
     * Returns true only when a new request compound has been stored. Any existing request, another
     * scene pose, a running action timer or an activity other than FOLLOW or IDLE refuses the
     * request.
     */
    public static boolean request(companion jerry) {
        if (!(jerry.m_9236_() instanceof ServerLevel level)
                || !(jerry.companion() instanceof ServerPlayer player)
                || !jerry.getPersistentData().m_128469_(KEY).m_128456_()
                || !safe(jerry, player)
                || !jerry.hasHouse()
                || jerry.scenePose() != 0
                || jerry.actionTicks != 0
                || (jerry.activity() != activity.FOLLOW && jerry.activity() != activity.IDLE)) return false;
        // The destination must be within 64 blocks, compared as a squared distance against 4096.
        CompoundTag request = bed(level, jerry.house.bed());
        if (request == null || jerry.m_20238_(destination(request)) > 64.0 * 64.0
                || !clearance(level, jerry, destination(request), facing(request))) return false;
        Vec3 foot = destination(request);
        // When a climb is needed, its compound is nested under "Climb" and the first path goes to
        // the climb's foot instead of the bed.
        if (clamber.needed(jerry)) {
            CompoundTag climb = clamber.prepare(level, jerry);
            if (climb == null) return false;
            request.m_128365_("Climb", climb);
            foot = clamber.foot(climb);
        }
        // The path and the direct-line check run before any state changes, so every refusal above
        // this point leaves the companion untouched.
        Path path = path(jerry, foot);
        boolean direct = directApproach(level, jerry, foot);
        // Proceeds if the companion already stands on the target, can walk to it in a straight
        // line, or has a path that reaches its goal through loaded positions.
        if (!arrived(jerry, foot) && !direct && !reachable(level, path)) return false;
        // Token, Dog, Owner and Dimension are checked by identity; Revision must match
        // actionRevision in reconcile and cancel; Activity, Ticks, PreviousFace and Attention are
        // what cancel restores; the two health values are floors, so any damage cancels.
        request.m_128362_("Token", UUID.randomUUID());
        request.m_128362_("Dog", jerry.m_20148_());
        request.m_128362_("Owner", jerry.m_21805_());
        request.m_128362_("Observer", player.m_20148_());
        request.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        request.m_128356_("Revision", jerry.actionRevision);
        // Stamping the current game time makes tick skip the rest of this same tick, and lets
        // reconcile measure the gap since the last processed tick.
        request.m_128356_("Sample", level.m_46467_());
        request.m_128405_("Activity", jerry.activity().ordinal());
        request.m_128405_("Ticks", jerry.actionTicks);
        request.m_128405_("PreviousFace", jerry.expression());
        request.m_128350_("Health", jerry.m_21223_());
        request.m_128350_("ObserverHealth", player.m_21223_());
        if (jerry.attention() != null) request.m_128362_("Attention", jerry.attention().m_20148_());
        // Stops any navigation and movement first, so a stale route from earlier code cannot carry
        // on under this request.
        jerry.m_21573_().m_26573_();
        stopMove(jerry);
        if (!arrived(jerry, foot) && !direct) {
            if (!jerry.m_21573_().m_26536_(path, 0.85D)) return false;
            // Stores the path the navigation reports as current, which is the object ownsRoute
            // later compares by identity.
            routes.put(jerry, jerry.m_21573_().m_26570_());
        }
        jerry.getPersistentData().m_128365_(KEY, request);
        // FOLLOW with a timer of 2 fits the 0 to 2 timer range that reconcile and cancel require.
        jerry.activity(activity.FOLLOW, 2);
        return true;
    }

    /**
     * Returns true while a request stays active. reconcile runs first and may delete the compound,
     * in which case the empty check below returns false.
     */
    public static boolean tick(companion jerry, boolean broadGuard) {
        reconcile(jerry, broadGuard);
        CompoundTag request = jerry.getPersistentData().m_128469_(KEY);
        if (request.m_128456_() || !(jerry.m_9236_() instanceof ServerLevel level)) return false;
        long now = level.m_46467_();
        // Runs the body at most once per game time even if tick is called several times within one
        // game tick.
        if (request.m_128454_("Sample") == now) return true;
        request.m_128356_("Sample", now);
        ServerPlayer observer = observer(level, request);
        Vec3 target = destination(request);
        // Phase 0 is the approach; phase 1 is the performance, which begins on the same tick the
        // companion qualifies.
        if (request.m_128451_("Phase") == 0) {
            int age = request.m_128451_("Age") + 1;
            request.m_128405_("Age", age);
            if (age > APPROACH_LIMIT) {
                cancel(jerry);
                return false;
            }
            CompoundTag climb = request.m_128469_("Climb");
            // While the climb is in phase 0 and the companion is away from its foot, the companion
            // walks there. On the first tick at the foot the route and movement stop, then advance
            // drives the climb: negative cancels, zero means still climbing, positive continues to
            // the bed approach in this tick.
            if (clamber.active(climb)) {
                if (climb.m_128451_("Phase") == 0 && !clamber.atFoot(level, jerry, climb)) {
                    if (!approach(level, jerry, clamber.foot(climb), age)) {
                        cancel(jerry);
                        return false;
                    }
                    return true;
                }
                if (climb.m_128451_("Phase") == 0) {
                    stopRoute(jerry);
                    stopMove(jerry);
                }
                int climbed = clamber.advance(level, jerry, climb);
                if (climbed < 0) {
                    cancel(jerry);
                    return false;
                }
                if (climbed == 0) return true;
            }
            if (!approach(level, jerry, target, age)) {
                cancel(jerry);
                return false;
            }
            // Not yet within 0.08 blocks horizontally and 0.12 vertically of the bed point, so the
            // approach continues next tick.
            if (!arrived(jerry, target)) return true;
            stopRoute(jerry);
            stopMove(jerry);
            // ObserverWait only grows while the companion waits at the bed, since the first tick
            // with the observer watching moves on to phase 1.
            if (!watching(jerry, observer)) {
                int waiting = request.m_128451_("ObserverWait") + 1;
                request.m_128405_("ObserverWait", waiting);
                if (waiting > OBSERVER_WAIT) {
                    cancel(jerry);
                    return false;
                }
                return true;
            }
            // Clearance is rechecked around the actual position, which may differ from the
            // computed destination by up to the arrival tolerance.
            if (!clearance(level, jerry, jerry.m_20182_(), facing(request))) {
                cancel(jerry);
                return false;
            }
            // X, Y and Z anchor the position that atRest compares against on every later tick.
            request.m_128405_("Phase", 1);
            request.m_128405_("Cursor", 0);
            request.m_128347_("X", jerry.m_20185_());
            request.m_128347_("Y", jerry.m_20186_());
            request.m_128347_("Z", jerry.m_20189_());
        } else {
            // The phase switch performs with cursor 0 and later ticks use 1 through 223, so the
            // scene lasts 224 processed ticks before cancelling at 224.
            int cursor = request.m_128451_("Cursor") + 1;
            if (cursor >= perching.DURATION) {
                cancel(jerry);
                return false;
            }
            request.m_128405_("Cursor", cursor);
        }
        perform(jerry, observer, request);
        return true;
    }

    /**
     * Any failed check calls cancel. broadGuard comes from the caller and, when false, cancels
     * unconditionally.
     */
    public static void reconcile(companion jerry, boolean broadGuard) {
        if (!(jerry.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag request = jerry.getPersistentData().m_128469_(KEY);
        if (request.m_128456_()) {
            // With no request, a leftover scene pose 23 is still cleared through cancel.
            if (jerry.scenePose() == perching.POSE) cancel(jerry);
            return;
        }
        ServerPlayer observer = observer(level, request);
        // Age is the game-time gap since the last processed tick; 0 to 3 is accepted, so a pause
        // of four or more ticks, or time moving backwards, cancels.
        long age = level.m_46467_() - request.m_128454_("Sample");
        boolean phaseTwo = request.m_128451_("Phase") == 1;
        // The phase 1 activity must match the cursor: cursor 79 expects REST and cursor 80 expects
        // UPRIGHT, the same split perform uses.
        boolean valid = broadGuard && identity(jerry, request)
                && request.m_128454_("Revision") == jerry.actionRevision
                && age >= 0L && age <= 3L
                && safe(jerry, observer)
                && sameBed(level, jerry, request) && clamber.valid(level, jerry, request.m_128469_("Climb"))
                && jerry.m_21223_() >= request.m_128457_("Health")
                && observer.m_21223_() >= request.m_128457_("ObserverHealth")
                && jerry.actionTicks >= 0 && jerry.actionTicks <= 2
                && (phaseTwo
                || (jerry.scenePose() == 0 && jerry.activity() == activity.FOLLOW))
                && (!phaseTwo
                || (jerry.scenePose() == perching.POSE && jerry.activity()
                == (request.m_128451_("Cursor") < perching.RISE_AT ? activity.REST : activity.UPRIGHT)
                && jerry.expression() == 3 && watching(jerry, observer) && atRest(jerry, request)
                && clearance(level, jerry, jerry.m_20182_(), facing(request))))
                && ownsRoute(level, jerry, request);
        if (!valid) cancel(jerry);
    }

    /**
     * Restores the companion only when it is still in the state this code set (dogMine) and under
     * no other controller (correctForm); otherwise the pose, map entry and compound are still
     * cleared so nothing is left behind.
     */
    public static void cancel(companion jerry) {
        CompoundTag request = jerry.getPersistentData().m_128469_(KEY);
        boolean pose = jerry.scenePose() == perching.POSE;
        if (request.m_128456_() && !pose) {
            routes.remove(jerry);
            return;
        }
        boolean ownership = identity(jerry, request)
                && request.m_128454_("Revision") == jerry.actionRevision;
        boolean phaseTwo = request.m_128451_("Phase") == 1;
        boolean dogMine = ownership && jerry.actionTicks >= 0 && jerry.actionTicks <= 2
                && (phaseTwo
                ? pose && (jerry.activity() == activity.REST || jerry.activity() == activity.UPRIGHT)
                : jerry.scenePose() == 0
                && jerry.activity() == activity.FOLLOW);
        boolean correctForm = !jerry.monster() && !jerry.m_20159_() && !jerry.m_20160_()
                && !jerry.m_21523_() && !jerry.m_21827_() && jerry.m_5448_() == null
                && !jerry.working() && !jerry.m_21525_()
                && !foreignControl(jerry);
        // The scene pose is reset whenever it is 23, whoever set it.
        if (pose) jerry.scenePose(0);
        if (!dogMine || !correctForm) {
            routes.remove(jerry);
        } else {
            // The navigation is stopped only when ownsRoute confirms it runs this request's path;
            // otherwise just the map entry is dropped.
            boolean routeMine = jerry.m_9236_() instanceof ServerLevel level
                    && ownsRoute(level, jerry, request);
            if (routeMine) {
                stopRoute(jerry);
                stopMove(jerry);
            } else {
                routes.remove(jerry);
            }
            // Activity was saved as an ordinal; IDLE is restored only if it was IDLE, anything
            // else becomes FOLLOW, with the saved timer.
            int oldActivity = request.m_128451_("Activity");
            jerry.activity(oldActivity == activity.IDLE.ordinal() ? activity.IDLE : activity.FOLLOW,
                    request.m_128451_("Ticks"));
            // The expression is restored only in phase 1 and only if it is still the 3 that
            // perform set.
            if (phaseTwo && jerry.expression() == 3) {
                jerry.expression(request.m_128451_("PreviousFace"));
            }
            // Attention is restored only when it still equals the id perform applied; the old
            // target is found by UUID, and -1 is set when it is missing or not alive.
            if (request.m_128441_("AppliedAttention") && jerry.attentionId() == request.m_128451_("AppliedAttention")) {
                Entity oldTarget = request.m_128403_("Attention")
                        && jerry.m_9236_() instanceof ServerLevel serverLevel
                        ? serverLevel.m_8791_(request.m_128342_("Attention")) : null;
                jerry.attention(oldTarget != null && oldTarget.m_6084_() ? oldTarget.m_19879_() : -1);
            }
        }
        jerry.getPersistentData().m_128473_(KEY);
    }

    /**
     * A request found after loading is never resumed: routes is not saved and the Sample time
     * would be stale, so cancel restores the snapshot and removes the compound.
     */
    public static void recoverAfterLoad(companion jerry) {
        cancel(jerry);
    }

    /**
     * Must hold for both request and reconcile: the companion is tamed, alive and owned by the
     * observer, neither is hurt, burning or in a blocked state, they are within 64 blocks, and no
     * other controller claims the companion.
     */
    private static boolean safe(companion jerry, ServerPlayer observer) {
        return !jerry.isImpostor() && jerry.m_6084_() && jerry.m_21824_() && jerry.m_21805_() != null
                && jerry.belongsToPlayer(observer) && !observer.m_5803_()
                && observer.f_20916_ == 0 && !observer.m_6060_()
                && jerry.m_20280_(observer) <= 64.0D * 64.0D
                && !jerry.monster() && !jerry.working() && !jerry.m_21525_()
                && jerry.funnyTick() == 0
                && !jerry.m_21827_() && jerry.m_5448_() == null && jerry.f_20916_ == 0 && !jerry.m_20159_()
                && !jerry.m_20160_() && !jerry.m_21523_() && !jerry.m_20072_() && !jerry.m_20077_()
                && !jerry.m_6060_() && !foreignControl(jerry);
    }

    /**
     * True when any other controller currently claims the companion; each claim blocks the scene
     * and makes cancel skip restoring state.
     */
    private static boolean foreignControl(companion jerry) {
        return ritual.owns(jerry) || nestling.controls(jerry) || company.controls(jerry)
                || carrying.controls(jerry) || inspection.releasing(jerry)
                || director.controls(jerry) || puppies.active(jerry) || refuge.active(jerry)
                || excavation.active(jerry)
                || jerry.m_9236_() instanceof ServerLevel level && intrigue.get(level.m_7654_()).blocksActions(jerry);
    }

    /**
     * Only the presence of Token is checked; Dog, Owner and Dimension must match the companion's
     * current values.
     */
    private static boolean identity(companion jerry, CompoundTag request) {
        return request.m_128403_("Token") && request.m_128403_("Dog")
                && request.m_128342_("Dog").equals(jerry.m_20148_())
                && request.m_128403_("Owner") && request.m_128342_("Owner").equals(jerry.m_21805_())
                && request.m_128461_("Dimension").equals(
                jerry.m_9236_().m_46472_().m_135782_().toString());
    }

    /**
     * Returns null when the stored player is not in this level, which makes watching fail.
     */
    private static ServerPlayer observer(ServerLevel level, CompoundTag request) {
        return request.m_128403_("Observer")
                && level.m_46003_(request.m_128342_("Observer")) instanceof ServerPlayer player
                ? player : null;
    }

    /**
     * Requires the observer within 12 blocks, compared as a squared distance against 144, plus a
     * clear line of sight.
     */
    private static boolean watching(companion jerry, ServerPlayer observer) {
        return observer != null && jerry.m_20280_(observer) <= 12.0D * 12.0D
                && jerry.m_142582_(observer);
    }

    /**
     * Accepts either half of a bed. The foot is found by stepping opposite to the facing from the
     * head: a bed facing north with its head at z 10 has its foot at z 11. Returns null unless
     * both halves match, are unoccupied, free of fluid and inside the world border, and rest on
     * support.
     */
    private static CompoundTag bed(ServerLevel level, BlockPos given) {
        if (!level.m_46805_(given)) return null;
        BlockState state = level.m_8055_(given);
        if (!(state.m_60734_() instanceof BedBlock)) return null;
        Direction facing = state.m_61143_(BedBlock.f_54117_);
        BlockPos foot = state.m_61143_(BedBlock.f_49440_) == BedPart.FOOT
                ? given : given.m_121945_(facing.m_122424_());
        BlockPos head = foot.m_121945_(facing);
        if (!level.m_46805_(foot) || !level.m_46805_(head)
                || !level.m_6857_().m_61937_(foot) || !level.m_6857_().m_61937_(head)) return null;
        BlockState footState = level.m_8055_(foot);
        BlockState headState = level.m_8055_(head);
        if (!(footState.m_60734_() instanceof BedBlock) || !headState.m_60713_(footState.m_60734_())
                || footState.m_61143_(BedBlock.f_49440_) != BedPart.FOOT
                || headState.m_61143_(BedBlock.f_49440_) != BedPart.HEAD
                || footState.m_61143_(BedBlock.f_54117_) != facing
                || headState.m_61143_(BedBlock.f_54117_) != facing
                || footState.m_61143_(BedBlock.f_49441_) || headState.m_61143_(BedBlock.f_49441_)
                || !level.m_6425_(foot).m_76178_() || !level.m_6425_(head).m_76178_()
                || !support(level, foot.m_7495_()) || !support(level, head.m_7495_())) return null;
        VoxelShape footShape = footState.m_60812_(level, foot);
        VoxelShape headShape = headState.m_60812_(level, head);
        // Both collision shapes must be non-empty and their tops within 0.001 of each other, so a
        // single Top value fits both halves.
        if (footShape.m_83281_() || headShape.m_83281_()
                || Math.abs(footShape.m_83297_(Direction.Axis.Y) - headShape.m_83297_(Direction.Axis.Y)) > 0.001D) return null;
        // The snapshot keys are exactly those sameBed compares, so any change to the bed or the
        // blocks below it cancels the request.
        CompoundTag out = new CompoundTag();
        out.m_128356_("Foot", foot.m_121878_());
        out.m_128356_("Head", head.m_121878_());
        out.m_128405_("Facing", facing.m_122416_());
        out.m_128359_("Block", BuiltInRegistries.f_256975_.m_7981_(footState.m_60734_()).toString());
        // Top is the foot's block y plus its shape height; y 64 with a shape top of 0.5625 gives
        // 64.5625.
        out.m_128347_("Top", foot.m_123342_() + footShape.m_83297_(Direction.Axis.Y));
        out.m_128365_("FootState", NbtUtils.m_129202_(footState));
        out.m_128365_("HeadState", NbtUtils.m_129202_(headState));
        out.m_128365_("FootSupport", NbtUtils.m_129202_(level.m_8055_(foot.m_7495_())));
        out.m_128365_("HeadSupport", NbtUtils.m_129202_(level.m_8055_(head.m_7495_())));
        return out;
    }

    /**
     * Needs a sturdy upper face, no fluid, and none of the three listed blocks.
     */
    private static boolean support(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        return state.m_60783_(level, pos, Direction.UP) && level.m_6425_(pos).m_76178_()
                && !state.m_60713_(Blocks.f_50450_) && !state.m_60713_(Blocks.f_50683_)
                && !state.m_60713_(Blocks.f_50684_);
    }

    /**
     * The house bed must still be one of the recorded halves. The bed is snapshotted again and
     * every key compared, then clearance is rechecked at the recorded destination.
     */
    private static boolean sameBed(ServerLevel level, companion jerry, CompoundTag request) {
        if (!jerry.hasHouse()) return false;
        BlockPos bed = jerry.house.bed();
        if (!bed.equals(BlockPos.m_122022_(request.m_128454_("Foot")))
                && !bed.equals(BlockPos.m_122022_(request.m_128454_("Head")))) return false;
        CompoundTag current = bed(level, bed);
        if (current == null) return false;
        for (String key : new String[]{"Foot", "Head", "Facing", "Block", "Top",
                "FootState", "HeadState", "FootSupport", "HeadSupport"}) {
            if (!current.m_128423_(key).equals(request.m_128423_(key))) return false;
        }
        return clearance(level, jerry, destination(request), facing(request));
    }

    private static Direction facing(CompoundTag request) {
        return Direction.m_122407_(request.m_128451_("Facing"));
    }

    /**
     * Midpoint of the two block centres at the bed top: foot (3, 64, 11) and head (3, 64, 10) give
     * x 3.5 and z 11.0, the shared edge between the halves.
     */
    private static Vec3 destination(CompoundTag request) {
        BlockPos foot = BlockPos.m_122022_(request.m_128454_("Foot"));
        BlockPos head = BlockPos.m_122022_(request.m_128454_("Head"));
        return new Vec3((foot.m_123341_() + head.m_123341_()) * 0.5D + 0.5D,
                request.m_128459_("Top"), (foot.m_123343_() + head.m_123343_()) * 0.5D + 0.5D);
    }

    /**
     * Checks two boxes: upright is 0.9 wide and 3.1 tall, resting is 1.9 long along the facing
     * axis and 0.9 across, 0.95 tall. Each starts 0.002 above base and must lie inside the world
     * border, in loaded fluid-free blocks, with no block collisions and no live non-spectator
     * living or collidable entity inside.
     */
    private static boolean clearance(ServerLevel level, companion jerry, Vec3 base, Direction facing) {
        AABB upright = new AABB(base.f_82479_ - 0.45D, base.f_82480_ + 0.002D, base.f_82481_ - 0.45D,
                base.f_82479_ + 0.45D, base.f_82480_ + 3.1D, base.f_82481_ + 0.45D);
        double x = facing.m_122434_() == Direction.Axis.X ? 0.95D : 0.45D;
        double z = facing.m_122434_() == Direction.Axis.Z ? 0.95D : 0.45D;
        AABB resting = new AABB(base.f_82479_ - x, base.f_82480_ + 0.002D, base.f_82481_ - z,
                base.f_82479_ + x, base.f_82480_ + 0.95D, base.f_82481_ + z);
        for (AABB box : new AABB[]{upright, resting}) {
            if (!level.m_6857_().m_61935_(box)) return false;
            // The upper corner is pulled in by 0.001 so a box ending exactly on a block edge does
            // not include the next block.
            for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                    BlockPos.m_274561_(box.f_82291_ - 0.001D, box.f_82292_ - 0.001D, box.f_82293_ - 0.001D))) {
                if (!level.m_46805_(pos) || !level.m_6425_(pos).m_76178_()) return false;
            }
            if (level.m_186434_(jerry, box).iterator().hasNext()) return false;
            if (!level.m_6249_(jerry, box,
                    entity -> entity.m_6084_() && !entity.m_5833_()
                            && (entity instanceof LivingEntity
                            || entity.m_5829_())).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Aims at the block above the target's block, with an accuracy of 1.
     */
    private static Path path(companion jerry, Vec3 target) {
        return jerry.m_21573_().m_7864_(BlockPos.m_274446_(target).m_7494_(), 1);
    }

    /**
     * A null path, or one that does not reach its goal, fails; every node must also lie in a
     * loaded position.
     */
    private static boolean reachable(ServerLevel level, Path path) {
        if (path == null || !path.m_77403_()) return false;
        for (int index = 0; index < path.m_77398_(); index++) {
            if (!level.m_46805_(path.m_77375_(index).m_77288_())) return false;
        }
        return true;
    }

    /**
     * Returns true when the navigation runs no path, runs the recorded path, or is finished. If it
     * has swapped in another path during phase 0, that path is adopted only when it has the same
     * goal as the recorded one and is reachable; any other case returns false, which cancels.
     */
    private static boolean ownsRoute(ServerLevel level, companion jerry, CompoundTag request) {
        Path expected = routes.get(jerry);
        Path current = jerry.m_21573_().m_26570_();
        if (current != null && current != expected && !jerry.m_21573_().m_26571_()) {
            if (request.m_128451_("Phase") != 0 || expected == null) return false;
            CompoundTag climb = request.m_128469_("Climb");
            Vec3 target = clamber.active(climb)
                    ? clamber.foot(climb) : destination(request);
            BlockPos expectedGoal = BlockPos.m_274446_(target).m_7494_();
            if (!expectedGoal.equals(expected.m_77406_())
                    || !expectedGoal.equals(current.m_77406_())
                    || !reachable(level, current)) return false;
            routes.put(jerry, current);
        }
        return true;
    }

    private static boolean approach(ServerLevel level, companion jerry, Vec3 target, int age) {
        // Setting FOLLOW with timer 2 on every approach tick keeps the timer inside the range
        // reconcile accepts.
        jerry.activity(activity.FOLLOW, 2);
        if (arrived(jerry, target)) return true;
        if (directApproach(level, jerry, target)) {
            stopRoute(jerry);
            // Close range bypasses pathing and steers the move control straight at the target at
            // speed 0.55.
            jerry.m_21566_().m_6849_(target.f_82479_, target.f_82480_,
                    target.f_82481_, 0.55D);
            return true;
        }
        // While a path is still running, it is rebuilt only when age is a multiple of 40, such as
        // 40 or 80.
        if (!jerry.m_21573_().m_26571_() && age % 40 != 0) return true;
        Path path = path(jerry, target);
        if (!reachable(level, path) || !jerry.m_21573_().m_26536_(path, 0.85D)) return false;
        routes.put(jerry, jerry.m_21573_().m_26570_());
        return true;
    }

    /**
     * True within 1.5 blocks horizontally and under 1.1 vertically, when a ray 0.9 above both
     * points hits no block collider.
     */
    private static boolean directApproach(ServerLevel level, companion jerry, Vec3 target) {
        return jerry.m_20182_().m_82546_(target).m_165925_() < 1.5D * 1.5D
                && Math.abs(jerry.m_20186_() - target.f_82480_) < 1.1D
                && level.m_45547_(new ClipContext(jerry.m_20182_().m_82520_(0.0D, 0.9D, 0.0D),
                target.m_82520_(0.0D, 0.9D, 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, jerry)).m_6662_()
                == HitResult.Type.MISS;
    }

    /**
     * Needs ground contact, under 0.12 vertically and under 0.08 horizontally, compared against
     * 0.0064 squared.
     */
    private static boolean arrived(companion jerry, Vec3 target) {
        return jerry.m_20096_() && Math.abs(jerry.m_20186_() - target.f_82480_) < 0.12D
                && jerry.m_20182_().m_82546_(target).m_165925_() < 0.08D * 0.08D;
    }

    /**
     * Looser than arrived: 0.16 vertically and 0.3 horizontally from the anchor stored at the
     * phase switch.
     */
    private static boolean atRest(companion jerry, CompoundTag request) {
        return jerry.m_20096_() && Math.abs(jerry.m_20186_() - request.m_128459_("Y")) <= 0.16D
                && jerry.m_20182_().m_82546_(new Vec3(request.m_128459_("X"),
                request.m_128459_("Y"), request.m_128459_("Z"))).m_165925_() <= 0.3D * 0.3D;
    }

    /**
     * Reasserts the whole scene state on every phase 1 tick. The yaw is the opposite of the bed
     * facing, the look control targets the observer, and horizontal velocity is zeroed while
     * vertical velocity is kept.
     */
    private static void perform(companion jerry, ServerPlayer observer, CompoundTag request) {
        int cursor = request.m_128451_("Cursor");
        jerry.activity(cursor < perching.RISE_AT ? activity.REST : activity.UPRIGHT, 2);
        jerry.scenePerformance(perching.POSE, cursor);
        jerry.expression(3);
        jerry.attention(observer.m_19879_());
        request.m_128405_("AppliedAttention", observer.m_19879_());
        float yaw = facing(request).m_122424_().m_122435_();
        jerry.m_146922_(yaw);
        jerry.m_5618_(yaw);
        jerry.m_21563_().m_24960_(observer, 16.0F, 12.0F);
        jerry.m_20334_(0.0D, jerry.m_20184_().f_82480_, 0.0D);
    }

    /**
     * Aims the move control at the current position with speed 0, so no further steering happens.
     */
    private static void stopMove(companion jerry) {
        jerry.m_21566_().m_6849_(jerry.m_20185_(), jerry.m_20186_(), jerry.m_20189_(), 0.0D);
    }

    /**
     * Always drops the map entry, but stops the navigation only while it still runs that exact
     * path, so a path started by other code keeps running.
     */
    private static void stopRoute(companion jerry) {
        Path route = routes.remove(jerry);
        if (route != null && jerry.m_21573_().m_26570_() == route) {
            jerry.m_21573_().m_26573_();
        }
    }
}
