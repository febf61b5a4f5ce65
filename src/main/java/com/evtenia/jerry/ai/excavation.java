/*
 * Watches players break earth-type blocks near a dog's discovered entrance and queues the break
 * when the dog qualifies and can see the block; at the end of the server tick, surviving breaks
 * become a stage-PENDING state compound under KEY. tick then drives that state: PENDING picks a
 * nearby dry spot and a path to it, WALKING moves there, and RESTING turns to the stored facing
 * and then sleeps. reconcile and tick cancel as soon as identity, revision, owner, entrance or
 * activity drift from what was recorded. Every cancel replaces the state with only a CooldownUntil
 * stamp, which blocks new observations for COOLDOWN ticks. The break queue is static, shared by
 * all levels, and emptied per server when it stops.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry")
public final class excavation {
    public static final String KEY = "CellarExcavation";
    /**
     * Stage values. A cleared state holds only CooldownUntil, so its stage reads as 0 and active()
     * reports false.
     */
    public static final int PENDING = 1;
    public static final int WALKING = 2;
    public static final int RESTING = 3;
    /**
     * WALK_LIMIT is compared with the shared Age counter, REST_LIMIT counts sleep ticks, and
     * COOLDOWN is added to the game time when any attempt ends.
     */
    public static final int WALK_LIMIT = 120;
    public static final int REST_LIMIT = 60;
    public static final int COOLDOWN = 400;
    /**
     * Ticks allowed for turning to the stored facing before the attempt is dropped.
     */
    private static final int ALIGN_LIMIT = 20;

    // Breaks are only committed at the end of the server tick, once other handlers had a chance to cancel them.
    private record ObservedBreak(ServerLevel level, UUID dog, UUID handler, long revision,
            BlockPos entrance, BlockEvent.BreakEvent event, long expires) {}
    /**
     * Holds at most one entry per level and dog. It is safe to remove entries from it while
     * iterating it in commitBreaks.
     */
    private static final ConcurrentLinkedQueue<ObservedBreak> breaks = new ConcurrentLinkedQueue<>();
    /**
     * path stays null while find gathers candidates and is filled only once a dry path is found.
     */
    private record Destination(BlockPos stand, Direction facing, Path path) {}

    private excavation() {}
    public static boolean active(companion dog) {
        int stage = dog.getPersistentData().m_128469_(KEY).m_128451_("Stage");
        return stage >= PENDING && stage <= RESTING;
    }

    /**
     * Runs last, so earlier cancellations are already visible. Entries are still rechecked at
     * commit, because a handler at the same priority can cancel afterwards.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void observeBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)
                || !player.m_6084_() || player.m_5833_()
                || !earth(event.getState()) || !event.getState().m_60819_().m_76178_()) return;
        // Looks at dogs near the breaker. Only the dog whose companionId is this player, whose
        // cooldown has passed, that is within 16 blocks (256 is 16 squared) and that sees the
        // block qualifies.
        for (companion dog : level.m_45976_(companion.class, player.m_20191_().m_82400_(16.0))) {
            BlockPos entrance = haunting.discoveredEntrance(dog);
            if (!eligible(dog) || !freeToStart(dog) || entrance == null
                    || !player.m_20148_().equals(dog.companionId()) || active(dog)
                    || level.m_46467_() < dog.getPersistentData().m_128469_(KEY).m_128454_("CooldownUntil")
                    || !nearEntrance(event.getPos(), entrance) || dog.m_20280_(player) > 256.0
                    || !sees(dog, event.getPos())) continue;
            // A second break seen for the same dog before commit is ignored, so the first break
            // decides the attempt.
            if (breaks.stream().anyMatch(previous -> previous.level() == level
                    && previous.dog().equals(dog.m_20148_()))) continue;
            // Expiry is two ticks ahead, and the revision is kept so that any other action started
            // in between spoils the entry.
            breaks.add(new ObservedBreak(level, dog.m_20148_(), player.m_20148_(),
                    dog.actionRevision, entrance, event, level.m_46467_() + 2L));
        }
    }

    @SubscribeEvent
    public static void commitBreaks(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ObservedBreak observed : breaks) {
            // Entries from a different server are left for that server's own tick.
            if (!(observed.level().m_7654_() == event.getServer())) continue;
            // Removed before the checks, so each entry is handled exactly once whether or not it
            // commits.
            breaks.remove(observed);
            ServerLevel level = observed.level();
            BlockPos broken = observed.event().getPos();
            // The block must actually be gone from the loaded position. A cancelled or stale event
            // never starts an attempt.
            if (observed.event().isCanceled() || level.m_46467_() > observed.expires()
                    || !level.m_46805_(broken) || !level.m_8055_(broken).m_60795_()
                    || !(level.m_8791_(observed.dog()) instanceof companion dog)) continue;
            // The start conditions are checked again, because the dog may have changed in the
            // ticks since the break was seen.
            if (!eligible(dog) || !freeToStart(dog) || active(dog)
                    || dog.actionRevision != observed.revision()
                    || !observed.handler().equals(dog.companionId())
                    || !observed.entrance().equals(haunting.discoveredEntrance(dog))) continue;
            LivingEntity owner = dog.companion();
            if (owner == null || !owner.m_6084_() || owner.m_9236_() != level
                    || dog.m_20280_(owner) > 256.0) continue;
            // Snapshot that reconcile and identityMatches compare against later: a fresh Attempt
            // id, the dog and dimension, the action revision, and the packed cellar, entrance and
            // break positions.
            CompoundTag state = new CompoundTag();
            state.m_128405_("Stage", PENDING);
            state.m_128362_("Attempt", UUID.randomUUID());
            state.m_128362_("Dog", dog.m_20148_());
            state.m_128362_("Owner", observed.handler());
            state.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            state.m_128356_("Revision", dog.actionRevision);
            state.m_128356_("Center", dog.cellar.m_121878_());
            state.m_128356_("Entrance", observed.entrance().m_121878_());
            state.m_128356_("Break", broken.m_121878_());
            dog.getPersistentData().m_128365_(KEY, state);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Drops this server's queued breaks, so no level reference outlives it.
        breaks.removeIf(observed -> observed.level().m_7654_() == event.getServer());
    }

    /**
     * Revalidates a stored attempt. It cancels when the story check on genuine or admitsImpostor
     * passes, the same conditions that eligible already rejects.
     */
    public static void recover(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level) || !active(dog)) return;
        intrigue story = intrigue.get(level.m_7654_());
        reconcile(dog, story.genuine(dog) || story.admitsImpostor(dog));
    }

    /**
     * Any mismatch cancels: story flag, eligibility, receipt, owner presence, distance, spectator
     * state or id, entrance, cellar centre, or activity. A PENDING stage skips the activity check
     * because tick has not yet assigned an activity.
     */
    public static void reconcile(companion dog, boolean laterChapter) {
        if (!active(dog)) return;
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        LivingEntity owner = dog.companion();
        BlockPos entrance = haunting.discoveredEntrance(dog);
        if (laterChapter || !eligible(dog) || !receiptMatches(dog, state)
                || owner == null || !owner.m_6084_() || owner.m_9236_() != dog.m_9236_()
                || dog.m_20280_(owner) > 256.0 || owner.m_5833_()
                || !state.m_128403_("Owner") || !state.m_128342_("Owner").equals(dog.companionId())
                || !state.m_128342_("Owner").equals(owner.m_20148_())
                || entrance == null || entrance.m_121878_() != state.m_128454_("Entrance")
                || dog.cellar.m_121878_() != state.m_128454_("Center")
                || (state.m_128451_("Stage") != PENDING && !ownedActivity(dog, state)))
            cancel(dog);
    }

    /**
     * Returns true while this attempt controls the dog this tick and false once it is inactive or
     * cancelled. The broken spot must stay empty, and the owner must stay within 12 blocks of it
     * (144 is 12 squared).
     */
    public static boolean tick(companion dog, LivingEntity owner, boolean available) {
        if (!active(dog) || !(dog.m_9236_() instanceof ServerLevel level)) return false;
        reconcile(dog, false);
        if (!active(dog)) return false;
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        BlockPos broken = BlockPos.m_122022_(state.m_128454_("Break"));
        if (owner == null || !available || !level.m_46805_(broken) || !level.m_8055_(broken).m_60795_()
                || owner.m_20238_(Vec3.m_82512_(broken)) > 144.0) {
            cancel(dog);
            return false;
        }
        // First tick after commit: the free-to-start rules are checked again, a destination is
        // chosen and stored, and the stage becomes WALKING. Execution then falls through to the
        // walking logic in the same tick.
        if (state.m_128451_("Stage") == PENDING) {
            if (!dog.m_20096_() || dog.actionTicks != 0
                    || (dog.activity() != activity.IDLE && dog.activity() != activity.FOLLOW)
                    || dog.lastVoiceTick + 100L > level.m_46467_()) {
                cancel(dog);
                return false;
            }
            Destination destination = find(level, dog, broken);
            if (destination == null) {
                cancel(dog);
                return false;
            }
            state.m_128356_("Stand", destination.stand().m_121878_());
            state.m_128405_("Facing", destination.facing().m_122411_());
            state.m_128405_("Stage", WALKING);
            dog.activity(activity.FOLLOW, 2);
            dog.m_21573_().m_26536_(destination.path(), 0.95);
        }
        BlockPos stand = BlockPos.m_122022_(state.m_128454_("Stand"));
        Direction facing = Direction.m_122376_(state.m_128451_("Facing"));
        // Age grows every tick in every stage. Past 200 the attempt ends, and the rest area is
        // checked again each tick in case blocks changed.
        int age = state.m_128451_("Age") + 1;
        state.m_128405_("Age", age);
        if (age > 200 || !safeRest(level, dog, stand, facing)) {
            cancel(dog);
            return false;
        }
        Vec3 target = Vec3.m_82539_(stand);
        // 0.49 is 0.7 squared, so the dog counts as arrived only within 0.7 blocks of the stand
        // and while on the ground.
        if (dog.m_20238_(target) > 0.49 || !dog.m_20096_()) {
            // Once resting, drifting off the spot ends the attempt instead of walking back.
            // Walking gives up after WALK_LIMIT ticks of Age.
            if (state.m_128451_("Stage") == RESTING || age > WALK_LIMIT) {
                cancel(dog);
                return false;
            }
            dog.activity(activity.FOLLOW, 2);
            // Re-paths every tenth Age tick, for example at 10, 20 and 30, or sooner when
            // navigation has finished. Each new path must also be dry.
            if (age % 10 == 0 || dog.m_21573_().m_26571_()) {
                Path path = dog.m_21573_().m_7864_(stand, 0);
                if (!dryPath(level, dog, path)
                        || !dog.m_21573_().m_26536_(path, 0.95)) {
                    cancel(dog);
                    return false;
                }
            }
            return true;
        }
        // Checks the rest box at the dog's real position, which may differ from the stand centre
        // by up to 0.7 blocks.
        if (!safeRestAt(level, dog, dog.m_20182_(), facing)) {
            cancel(dog);
            return false;
        }
        dog.m_21573_().m_26573_();
        state.m_128405_("Stage", RESTING);
        // Turns by at most 12 degrees per tick, so a 90 degree turn takes 8 ticks, well within
        // ALIGN_LIMIT.
        float yaw = Mth.m_14148_(dog.f_20883_, facing.m_122435_(), 12.0F);
        dog.m_146922_(yaw); dog.f_20883_ = yaw; dog.m_5616_(yaw);
        // Within 2 degrees counts as aligned. Until then the dog watches and Align counts the
        // attempts.
        if (Math.abs(Mth.m_14177_(yaw - facing.m_122435_())) > 2.0F) {
            int alignment = state.m_128451_("Align") + 1;
            state.m_128405_("Align", alignment);
            if (alignment > ALIGN_LIMIT) {
                cancel(dog);
                return false;
            }
            dog.activity(activity.WATCH, 2);
            return true;
        }
        // After REST_LIMIT sleep ticks the attempt ends through cancel, which also starts the
        // cooldown.
        int rest = state.m_128451_("Rest");
        if (rest >= REST_LIMIT) {
            cancel(dog);
            return false;
        }
        dog.activity(activity.SLEEP, 2);
        state.m_128405_("Rest", rest + 1);
        return true;
    }

    /**
     * Normal end. The dog is returned to FOLLOW only when the stored revision still matches.
     */
    public static void cancel(companion dog) {
        clear(dog, false);
    }

    /**
     * Used when another action is about to begin, so the dog is returned to FOLLOW even if the
     * revision has already moved on.
     */
    static void cancelForAction(companion dog) {
        clear(dog, true);
    }

    private static void clear(companion dog, boolean beforeNewAction) {
        // Also drops any queued break for this dog, so it cannot restart the attempt after a
        // cancel.
        breaks.removeIf(observed -> observed.level() == dog.m_9236_()
                && observed.dog().equals(dog.m_20148_()));
        if (!active(dog)) return;
        CompoundTag previous = dog.getPersistentData().m_128469_(KEY);
        // Navigation and activity are reset only when this attempt still visibly owns the dog and
        // nothing else holds it, so other behaviours are never overridden. A PENDING attempt never
        // set an activity, so it has nothing to undo.
        if (previous.m_128451_("Stage") != PENDING && identityMatches(dog, previous)
                && (beforeNewAction || previous.m_128454_("Revision") == dog.actionRevision)
                && dog.scenePose() == 0 && !dog.monster() && !ritual.owns(dog)
                && !dog.m_20159_() && !dog.m_20160_() && !dog.m_21523_()
                && dog.m_5448_() == null && !dog.working() && dog.funnyTick() == 0
                && !puppies.active(dog) && !refuge.active(dog)
                && ownedActivity(dog, previous)) {
            dog.m_21573_().m_26573_();
            dog.activity(activity.FOLLOW, 0);
        }
        // The state is always replaced by a cooldown stamp, even for a failed PENDING attempt.
        CompoundTag rest = new CompoundTag();
        rest.m_128356_("CooldownUntil", dog.m_9236_().m_46467_() + COOLDOWN);
        dog.getPersistentData().m_128365_(KEY, rest);
    }

    /**
     * Attempt must be present, but its value is never compared. Dog and Dimension tie the state to
     * this entity and level.
     */
    private static boolean identityMatches(companion dog, CompoundTag state) {
        return state.m_128403_("Attempt") && state.m_128403_("Dog")
                && state.m_128342_("Dog").equals(dog.m_20148_())
                && state.m_128461_("Dimension").equals(dog.m_9236_().m_46472_().m_135782_().toString());
    }

    private static boolean receiptMatches(companion dog, CompoundTag state) {
        return identityMatches(dog, state) && state.m_128454_("Revision") == dog.actionRevision;
    }

    /**
     * Stage and activity must agree: WALKING with FOLLOW, RESTING with WATCH or SLEEP. actionTicks
     * may not exceed 2, the value tick passes with every activity call.
     */
    private static boolean ownedActivity(companion dog, CompoundTag state) {
        return dog.actionTicks <= 2 && (state.m_128451_("Stage") == WALKING
                && dog.activity() == activity.FOLLOW
                || state.m_128451_("Stage") == RESTING
                && (dog.activity() == activity.WATCH || dog.activity() == activity.SLEEP));
    }

    /**
     * All of these must hold both to start an attempt and to keep one, as reconcile checks this on
     * every tick.
     */
    private static boolean eligible(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return false;
        intrigue story = intrigue.get(level.m_7654_());
        return config.STORY.get() && dog.m_6084_() && dog.m_21824_()
                && !dog.isImpostor() && !dog.monster() && !ritual.owns(dog)
                && !story.genuine(dog) && !story.admitsImpostor(dog)
                && dog.scenePose() == 0 && !dog.m_20159_()
                && !dog.m_20160_() && !dog.m_21523_() && !dog.petted()
                && dog.funnyTick() == 0 && !dog.working() && dog.m_5448_() == null
                && !dog.m_20072_()
                && !dog.getPersistentData().m_128471_("EscapedRitual")
                && !puppies.active(dog) && !refuge.active(dog);
    }

    /**
     * The dog must not be mid-action, must be idle or following, and must have been quiet for at
     * least 100 ticks.
     */
    private static boolean freeToStart(companion dog) {
        return dog.actionTicks == 0
                && (dog.activity() == activity.IDLE || dog.activity() == activity.FOLLOW)
                && dog.lastVoiceTick + 100L <= dog.m_9236_().m_46467_();
    }

    private static boolean earth(net.minecraft.world.level.block.state.BlockState state) {
        return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13061_)
                || state.m_204336_(BlockTags.f_13029_) || state.m_60713_(Blocks.f_49994_);
    }

    /**
     * Box around the entrance: 4 blocks vertically and 10 on each horizontal axis. A break 7 east
     * and 3 down qualifies, while one 11 north does not.
     */
    private static boolean nearEntrance(BlockPos broken, BlockPos entrance) {
        return Math.abs(broken.m_123342_() - entrance.m_123342_()) <= 4
                && broken.m_123341_() - entrance.m_123341_() <= 10
                && entrance.m_123341_() - broken.m_123341_() <= 10
                && broken.m_123343_() - entrance.m_123343_() <= 10
                && entrance.m_123343_() - broken.m_123343_() <= 10;
    }

    /**
     * Casts from the dog's eyes to a point just inside each of the six faces. 0.499 keeps the
     * point inside the block, so a clear view ends on the block itself.
     */
    private static boolean sees(companion dog, BlockPos block) {
        for (Direction face : Direction.values()) {
            Vec3 at = Vec3.m_82512_(block).m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.499));
            BlockHitResult hit = dog.m_9236_().m_45547_(new ClipContext(dog.m_146892_(), at,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dog));
            if (hit.m_6662_() == HitResult.Type.BLOCK
                    && hit.m_82425_().equals(block)) return true;
        }
        return false;
    }

    /**
     * Scans a 5x3x5 box around the break. It skips the column directly above and below (dx=0,
     * dz=0) and the corners: (2,1) gives 5 and is kept, while (2,2) gives 8 and is skipped.
     */
    private static Destination find(ServerLevel level, companion dog, BlockPos broken) {
        ArrayList<Destination> stands = new ArrayList<>();
        for (BlockPos stand : BlockPos.m_121940_(broken.m_7918_(-2, -1, -2), broken.m_7918_(2, 1, 2))) {
            int dx = stand.m_123341_() - broken.m_123341_(), dz = stand.m_123343_() - broken.m_123343_();
            if (dx == 0 && dz == 0 || dx * dx + dz * dz > 5) continue;
            // Facing is NORTH when the offset is mostly along x and EAST otherwise. It is then
            // flipped when that would need a turn of more than 90 degrees from the dog's body yaw.
            Direction facing = Math.abs(dx) >= Math.abs(dz) ? Direction.NORTH : Direction.EAST;
            if (Math.abs(Mth.m_14177_(dog.f_20883_ - facing.m_122435_())) > 90.0F)
                facing = facing.m_122424_();
            if (safeRest(level, dog, stand, facing))
                stands.add(new Destination(stand.m_7949_(), facing, null));
        }
        // Nearest candidates first, and only the 12 closest get a path computed, which bounds the
        // pathfinding cost.
        stands.sort(Comparator.comparingDouble(spot -> dog.m_20238_(Vec3.m_82539_(spot.stand()))));
        for (Destination candidate : stands.subList(0, Math.min(12, stands.size()))) {
            Path path = dog.m_21573_().m_7864_(candidate.stand(), 0);
            if (dryPath(level, dog, path))
                return new Destination(candidate.stand(), candidate.facing(), path);
        }
        return null;
    }

    /**
     * The path must reach its target, and every node on it must be standable.
     */
    private static boolean dryPath(ServerLevel level, companion dog, Path path) {
        if (path == null || !path.m_77403_()) return false;
        for (int i = 0; i < path.m_77398_(); i++)
            if (!standable(level, dog, path.m_77375_(i).m_77288_())) return false;
        return true;
    }

    private static boolean safeRest(ServerLevel level, companion dog, BlockPos stand, Direction facing) {
        // Vertical facings are rejected, since the rest box is laid out horizontally.
        if (facing.m_122434_().m_122478_() || !standable(level, dog, stand)) return false;
        return safeRestAt(level, dog, Vec3.m_82539_(stand), facing);
    }

    private static boolean safeRestAt(ServerLevel level, companion dog, Vec3 at, Direction facing) {
        // Rest box is 2.3 blocks long on the facing axis, 0.76 wide and 1.05 tall. It must lie
        // inside the world border and be free of collisions.
        boolean alongX = facing.m_122434_() == Direction.Axis.X;
        double rx = alongX ? 1.15 : 0.38, rz = alongX ? 0.38 : 1.15;
        AABB resting = new AABB(at.f_82479_ - rx, at.f_82480_, at.f_82481_ - rz,
                at.f_82479_ + rx, at.f_82480_ + 1.05, at.f_82481_ + rz);
        if (!level.m_6857_().m_61935_(resting)
                || level.m_186434_(dog, resting).iterator().hasNext()) return false;
        // Nine sample points (corners, edge midpoints and centre) each need a safe floor, no fluid
        // at foot or head height, and no hazard block at foot level.
        for (double x : new double[]{-rx, 0.0, rx}) for (double z : new double[]{-rz, 0.0, rz}) {
            BlockPos foot = BlockPos.m_274561_(at.f_82479_ + x, at.f_82480_, at.f_82481_ + z);
            if (!safeFloor(level, foot) || !level.m_6425_(foot).m_76178_()
                    || !level.m_6425_(foot.m_7494_()).m_76178_()
                    || hazardous(level.m_8055_(foot))) return false;
        }
        return true;
    }

    /**
     * Both blocks must be loaded and inside height and border limits, with a safe floor and no
     * fluid at foot or head height.
     */
    private static boolean standable(ServerLevel level, companion dog, BlockPos pos) {
        if (!level.m_46805_(pos) || !level.m_46805_(pos.m_7494_())
                || level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)
                || !safeFloor(level, pos) || !level.m_6425_(pos).m_76178_()
                || !level.m_6425_(pos.m_7494_()).m_76178_()) return false;
        if (hazardous(level.m_8055_(pos))) return false;
        // Moves the dog's current box onto the candidate's bottom centre and requires no collision
        // there.
        AABB box = dog.m_20191_().m_82383_(Vec3.m_82539_(pos).m_82546_(dog.m_20182_()));
        return level.m_6857_().m_61935_(box) && !level.m_186434_(dog, box).iterator().hasNext();
    }

    /**
     * The block below must have a sturdy top face and hold no fluid, and it must not be one of the
     * listed blocks.
     */
    private static boolean safeFloor(ServerLevel level, BlockPos feet) {
        if (!level.m_46805_(feet) || !level.m_46805_(feet.m_7495_())
                || level.m_151570_(feet.m_7495_())) return false;
        var floor = level.m_8055_(feet.m_7495_());
        return floor.m_60783_(level, feet.m_7495_(), Direction.UP)
                && floor.m_60819_().m_76178_()
                && !floor.m_60713_(Blocks.f_50450_) && !floor.m_60713_(Blocks.f_50683_)
                && !floor.m_60713_(Blocks.f_50684_) && !floor.m_60713_(Blocks.f_50128_)
                && !floor.m_60713_(Blocks.f_152499_);
    }

    /**
     * Blocks that disqualify a foot position even when the floor below is fine.
     */
    private static boolean hazardous(BlockState feet) {
        return feet.m_60713_(Blocks.f_50083_) || feet.m_60713_(Blocks.f_50084_)
                || feet.m_60713_(Blocks.f_50685_) || feet.m_60713_(Blocks.f_50070_)
                || feet.m_60713_(Blocks.f_152499_);
    }
}
