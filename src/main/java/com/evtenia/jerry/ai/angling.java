/*
 * Runs a companion's fishing errand one server tick at a time. On each tick, tick() either plans a
 * trip with findTrip or moves the saved trip forward by one step. The companion swims with drive
 * and controlDive, grabs a salmon as a passenger or a matching item into its main hand, then walks
 * back to the player, where deliver credits the catch. Trip progress lives under STATE in the run
 * tag, while the companion's flags and the salmon's FISH_CONTROL snapshot live in persistent data,
 * so every exit goes through cancel to release the fish, restore gravity and settle the cargo.
 * recoverAfterLoad reconciles those flags after loading.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Salmon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class angling {
    /**
     * Key in the run tag for the current trip's progress; an empty compound under it means no trip
     * is underway.
     */
    private static final String STATE = "Fishing";
    /**
     * Keys from here to CAUGHT live in the companion's persistent data, so they outlast a single
     * tick and must be cleared by cancel or restoreGravity.
     */
    private static final String ACTIVE = "ChapterFishingActive";
    private static final String DIVE = "ChapterFishingDive";
    private static final String GRAVITY = "ChapterFishingGravity";
    private static final String CARGO = "ChapterFishingCargo";
    private static final String RECEIPTS = "FishingReceipts";
    private static final String CAUGHT = "ChapterFishingCaught";
    /**
     * Key in the salmon's own persistent data for the snapshot taken by catchFish, so another load
     * or companion can tell whose capture it is.
     */
    private static final String FISH_CONTROL = "JerryFishingControl";
    /**
     * Values stored under "Mode" in the progress tag; any other number falls into the default case
     * and aborts the trip.
     */
    private static final int APPROACH = 0;
    private static final int ENTER = 1;
    private static final int CATCH = 2;
    private static final int LOOT = 3;
    private static final int SURFACE = 4;
    private static final int SHORE = 5;
    private static final int DELIVER = 6;
    private static final int RETRIEVE = 7;
    private static final int LAND_CATCH = 8;

    private angling() {}
    public static boolean active(companion jerry) { return jerry.getPersistentData().m_128471_(ACTIVE); }
    public static boolean diving(companion jerry) { return jerry.getPersistentData().m_128471_(DIVE); }

    /**
     * Returns true only while a trip is running and stepped this tick; false means idle, just
     * finished or cancelled, and the run tag has already been cleaned up.
     */
    public static boolean tick(ServerLevel level, ServerPlayer player, companion jerry, net.minecraft.nbt.CompoundTag run) {
        // Any of these conditions ends the trip at once; the distance test compares squared
        // distance, so 64 blocks becomes 4096.
        if (jerry.monster() || jerry.m_20159_() || !jerry.m_6084_() || player.m_9236_() != level || !player.m_6084_()
                || player.m_5833_() || player.m_20280_(jerry) > 64.0 * 64.0) {
            cancel(jerry, run);
            return false;
        }

        net.minecraft.nbt.CompoundTag progress = run.m_128469_(STATE);
        // No progress yet: a companion still holding credited-looking cargo (for example after
        // reload) skips planning and goes straight to DELIVER.
        if (progress.m_128456_()) {
            if (cargo(jerry)) {
                restoreGravity(jerry);
                progress.m_128405_("Mode", DELIVER);
                run.m_128365_(STATE, progress);
            } else {
                // Leftover flags without progress are stale, so they are cleared before any new
                // plan.
                if (active(jerry) || diving(jerry) || jerry.getPersistentData().m_128403_(CAUGHT)) {
                    cancel(jerry, run);
                }
                // No new trip once three fish are counted, while the hand is busy or a bone is
                // carried, or before the retry cooldown ends.
                if (run.m_128451_("Fish") >= 3 || !jerry.m_21205_().m_41619_() || jerry.carriesBone()
                        || level.m_46467_() < run.m_128454_("FishingRetry")) return false;
                // The cooldown is set before searching, so a failed findTrip is retried only every
                // 100 ticks instead of every tick.
                run.m_128356_("FishingRetry", level.m_46467_() + 100L);
                progress = findTrip(level, jerry, run.m_128471_("Natural"));
                if (progress == null) return false;
                run.m_128365_(STATE, progress);
            }
        }

        jerry.getPersistentData().m_128379_(ACTIVE, true);
        jerry.activity(activity.FOLLOW, 2);
        // A recorded catch that is no longer riding the companion ends the trip.
        if (jerry.getPersistentData().m_128403_(CAUGHT) && !holdFish(jerry)) return abort(jerry, run);
        // Natural trips leave bucket-spawned or named salmon alone.
        if (run.m_128471_("Natural") && protectedFish(caughtFish(jerry))) return abort(jerry, run);

        // Two counters: Ticks for the whole trip (cap 1,600) and ModeTicks for the current mode
        // (cap 400, reset by next).
        int overall = progress.m_128451_("Ticks") + 1;
        int phase = progress.m_128451_("ModeTicks") + 1;
        progress.m_128405_("Ticks", overall);
        progress.m_128405_("ModeTicks", phase);
        if (overall > 1_600 || phase > 400 || run.m_128451_("Fish") >= 3 && !cargo(jerry)) {
            cancel(jerry, run);
            return false;
        }

        int mode = progress.m_128451_("Mode");
        // Shore is stored as a packed block position and Entry as three doubles; for RETRIEVE
        // trips Shore is the item's own block and Entry reads as zeros.
        BlockPos land = BlockPos.m_122022_(progress.m_128454_("Shore"));
        Vec3 entry = position(progress, "Entry");
        // Every mode but DELIVER needs the shore still loaded and standable; DELIVER walks to the
        // player and no longer needs it.
        if (mode != DELIVER && (!level.m_46805_(land) || !standable(level, jerry, land))) {
            cancel(jerry, run);
            return false;
        }
        switch (mode) {
            case APPROACH -> {
                // A squared distance below 0.65 is about 0.8 blocks from the landing spot.
                if (jerry.m_20238_(Vec3.m_82539_(land)) < 0.65) {
                    controlDive(jerry);
                    next(progress, ENTER);
                } else if (phase % 10 == 1) {
                    Path path = jerry.m_21573_().m_7864_(land, 0);
                    if (path == null || !path.m_77403_()) { cancel(jerry, run); return false; }
                    jerry.m_21573_().m_26536_(path, 1.15);
                }
            }
            case ENTER -> {
                controlDive(jerry);
                if (!drive(level, jerry, entry)) return abort(jerry, run);
                // 0.16 squared is 0.0256, so the companion must be within 0.16 blocks of the entry
                // point before it starts the catch.
                if (jerry.m_20238_(entry) < 0.16 * 0.16) next(progress, CATCH);
            }
            case CATCH -> {
                controlDive(jerry);
                Entity target = progress.m_128403_("Target") ? level.m_8791_(progress.m_128342_("Target")) : null;
                // The target must still be eligible and within 15 blocks (225 squared) of the
                // entry; natural trips also drop a salmon that has since become protected.
                if (!eligible(target) || target.m_20238_(entry) > 225.0 || run.m_128471_("Natural")
                        && target instanceof Salmon salmon && protectedFish(salmon)) return abort(jerry, run);
                Vec3 goal = target.m_20182_();
                if (!drive(level, jerry, goal)) return abort(jerry, run);
                // Not yet within about 1.1 blocks or not in sight: keep swimming toward it next
                // tick.
                if (jerry.m_20280_(target) > 1.2 || !jerry.m_142582_(target)) break;
                if (target instanceof ItemEntity item) {
                    if (!take(jerry, item)) return abort(jerry, run);
                    next(progress, SURFACE);
                } else if (target instanceof Salmon salmon) {
                    if (!catchFish(jerry, salmon)) return abort(jerry, run);
                    next(progress, SURFACE);
                }
            }
            case LOOT -> {
                // LandedCatch is set by LAND_CATCH; here only the item whose UUID was stored as
                // Loot is accepted, and with no Loot stored nothing can match, so the trip aborts
                // after 60 ticks.
                boolean fresh = progress.m_128471_("LandedCatch");
                UUID expected = progress.m_128403_("Loot") ? progress.m_128342_("Loot") : null;
                if (fresh) restoreGravity(jerry); else controlDive(jerry);
                // Velocity is zeroed so the companion holds still while the area around Catch is
                // searched.
                jerry.m_20256_(Vec3.f_82478_);
                // Candidates must lie within 2.5 blocks of the Catch point, within 3 blocks (9
                // squared) of the companion and in sight; the nearest wins.
                ItemEntity item = level.m_6443_(ItemEntity.class,
                        new AABB(position(progress, "Catch"), position(progress, "Catch")).m_82400_(2.5),
                        candidate -> eligible(candidate) && jerry.m_20280_(candidate) < 9.0 && jerry.m_142582_(candidate)
                                && (!fresh || candidate.m_20148_().equals(expected))).stream()
                        .min(Comparator.comparingDouble(jerry::m_20280_)).orElse(null);
                if (item != null) {
                    if (!take(jerry, item)) return abort(jerry, run);
                    next(progress, fresh ? DELIVER : SURFACE);
                } else if (phase > 60) return abort(jerry, run);
            }
            case SURFACE -> {
                controlDive(jerry);
                if (!drive(level, jerry, entry)) return abort(jerry, run);
                if (jerry.m_20238_(entry) < 0.16 * 0.16) next(progress, SHORE);
            }
            case SHORE -> {
                controlDive(jerry);
                // The exit target sits 0.25 above the landing position, matching the height used
                // for Entry.
                Vec3 exit = Vec3.m_82539_(land).m_82520_(0.0, 0.25, 0.0);
                if (!drive(level, jerry, exit)) return abort(jerry, run);
                if (jerry.m_20238_(exit) < 0.16 * 0.16) {
                    restoreGravity(jerry);
                    // With a live salmon still riding, the catch is finished on land; otherwise
                    // the item in hand is already the cargo.
                    next(progress, carryingFish(jerry) ? LAND_CATCH : DELIVER);
                }
            }
            case LAND_CATCH -> {
                restoreGravity(jerry);
                // The counter only advances while on ground and out of water, and resets
                // otherwise, so the fish is handled after eight steady ticks facing the player.
                if (jerry.m_20096_() && !jerry.m_20069_()) {
                    jerry.m_21573_().m_26573_();
                    jerry.m_21563_().m_24960_(player, 15.0F, 10.0F);
                    jerry.m_20334_(0.0, jerry.m_20184_().f_82480_, 0.0);
                    int ticks = progress.m_128451_("BankTicks") + 1;
                    progress.m_128405_("BankTicks", ticks);
                    if (ticks < 8) break;
                    Salmon salmon = caughtFish(jerry);
                    if (salmon == null || !salmon.m_6084_()) return abort(jerry, run);
                    Vec3 pose = salmon.m_20182_();
                    // Item ids near the fish are recorded before it is hit, so the drop it leaves
                    // can be told apart from items that were already lying there.
                    java.util.Set<UUID> before = level.m_45976_(ItemEntity.class, salmon.m_20191_().m_82400_(2.5))
                            .stream().map(Entity::m_20148_).collect(java.util.stream.Collectors.toSet());
                    releaseFish(jerry);
                    // After dismounting, the salmon is put back at the spot it rode at before
                    // taking 6 damage from the companion.
                    salmon.m_146884_(pose);
                    salmon.m_6469_(jerry.m_269291_().m_269333_(jerry), 6.0F);
                    // A salmon that survives the hit yields no drop, so the trip ends.
                    if (salmon.m_6084_()) return abort(jerry, run);
                    level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                                    net.minecraft.core.particles.ParticleTypes.f_123794_,
                                    net.minecraft.world.level.block.Blocks.f_50330_.m_49966_()),
                            pose.f_82479_, pose.f_82480_ + 0.1, pose.f_82481_, 7, 0.16, 0.1, 0.16, 0.02);
                    position(progress, "Catch", pose);
                    progress.m_128379_("LandedCatch", true);
                    // Only eligible items that were not present before the hit count, and the
                    // nearest is chosen.
                    ItemEntity fresh = level.m_6443_(ItemEntity.class,
                                    new AABB(pose, pose).m_82400_(2.5),
                                    candidate -> eligible(candidate) && !before.contains(candidate.m_20148_())).stream()
                            .min(Comparator.comparingDouble(jerry::m_20280_)).orElse(null);
                    if (fresh != null) {
                        progress.m_128362_("Loot", fresh.m_20148_());
                        // If the new drop can be taken right away, the trip skips LOOT; otherwise
                        // LOOT keeps looking for that same item by its UUID.
                        if (take(jerry, fresh)) { next(progress, DELIVER); break; }
                    }
                    next(progress, LOOT);
                } else progress.m_128405_("BankTicks", 0);
            }
            case DELIVER -> {
                restoreGravity(jerry);
                if (!cargo(jerry)) return abort(jerry, run);
                // Delivery waits until the companion is on ground or in water, so the hand-off
                // never happens in mid-air.
                if (jerry.m_20096_() || jerry.m_20069_()) {
                    // Within 2.5 blocks (6.25 squared) and in sight, the cargo is handed over and
                    // the trip ends through cancel, which drops any cargo deliver could not place.
                    if (jerry.m_20280_(player) < 2.5 * 2.5 && jerry.m_142582_(player)) {
                        deliver(jerry, player, run);
                        cancel(jerry, run);
                        return false;
                    }
                    if (phase % 10 == 1) {
                        Path path = jerry.m_21573_().m_6570_(player, 0);
                        if (path == null || !path.m_77403_()) return abort(jerry, run);
                        jerry.m_21573_().m_26536_(path, 1.15);
                    }
                }
            }
            case RETRIEVE -> {
                // RETRIEVE is a dry-land pickup: Target is the item and the companion walks to it
                // with normal pathing, no diving.
                Entity receipt = progress.m_128403_("Target") ? level.m_8791_(progress.m_128342_("Target")) : null;
                if (!(receipt instanceof ItemEntity item) || !eligible(item)) return abort(jerry, run);
                // Pickup happens within 1.5 blocks (2.25 squared) and in sight; otherwise the path
                // is refreshed every ten ticks.
                if (jerry.m_20280_(item) < 1.5 * 1.5 && jerry.m_142582_(item)) {
                    if (!take(jerry, item)) return abort(jerry, run);
                    next(progress, DELIVER);
                } else if (phase % 10 == 1) {
                    Path path = jerry.m_21573_().m_6570_(item, 0);
                    if (path == null || !path.m_77403_()) return abort(jerry, run);
                    jerry.m_21573_().m_26536_(path, 1.15);
                }
            }
            default -> { return abort(jerry, run); }
        }
        return true;
    }

    /**
     * A landing block paired with the water-side point where the swim starts.
     */
    private record Shore(BlockPos land, Vec3 entry) {}
    /**
     * Builds a fresh progress tag for the nearest reachable target, or returns null. The search
     * box is 24 blocks wide each way and 9 tall, then cut to a 24-block sphere; natural trips
     * accept only unprotected salmon. Only the six nearest are tried, and at most 12 pathfinding
     * attempts are shared across all of them.
     */
    private static CompoundTag findTrip(ServerLevel level, companion jerry, boolean natural) {
        List<Entity> entities = new ArrayList<>(level.m_6443_(Entity.class, jerry.m_20191_().m_82377_(24.0, 9.0, 24.0),
                candidate -> eligible(candidate) && jerry.m_20280_(candidate) <= 24.0 * 24.0
                        && (!natural || candidate instanceof Salmon salmon && !protectedFish(salmon))));
        entities.sort(Comparator.comparingDouble(jerry::m_20280_));
        int attempts = 0;
        for (Entity target : entities.subList(0, Math.min(6, entities.size()))) {
            BlockPos water = target.m_20183_();
            if (water(level, water)) {
                int limit = 0;
                // Climbs at most eight water blocks to the surface; a deeper column or an unloaded
                // block above it skips the target.
                while (limit < 8 && water(level, water.m_7494_())) { water = water.m_7494_(); limit++; }
                if (limit >= 8 || !level.m_46805_(water.m_7494_())) continue;
                List<Shore> landings = new ArrayList<>();
                // Scans a 21 by 21 square one block above the water surface; each standable block
                // keeps the first horizontal neighbour that has water below and a clear swim to
                // the target.
                for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++) {
                    BlockPos land = new BlockPos(water.m_123341_() + x, water.m_123342_() + 1, water.m_123343_() + z);
                    if (!standable(level, jerry, land)) continue;
                    for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                        BlockPos entryBlock = land.m_121945_(side);
                        if (!water(level, entryBlock.m_7495_()) || !level.m_46805_(entryBlock)) continue;
                        Vec3 entry = Vec3.m_82539_(entryBlock).m_82520_(0.0, 0.25, 0.0);
                        if (clearRoute(level, jerry, entry, target.m_20182_())) {
                            landings.add(new Shore(land, entry)); break;
                        }
                    }
                }
                // Nearer landings are tried first, each with a real path check from where the
                // companion stands.
                landings.sort(Comparator.comparingDouble(shore -> jerry.m_20238_(Vec3.m_82539_(shore.land))));
                for (Shore shore : landings) {
                    attempts++;
                    if (attempts > 12) return null;
                    Path path = jerry.m_21573_().m_7864_(shore.land, 0);
                    if (path != null && path.m_77403_()) {
                        CompoundTag tag = new CompoundTag();
                        tag.m_128362_("Target", target.m_20148_());
                        tag.m_128356_("Shore", shore.land.m_121878_());
                        position(tag, "Entry", shore.entry);
                        tag.m_128405_("Mode", APPROACH);
                        return tag;
                    }
                }
            } else if (target instanceof ItemEntity && standable(level, jerry, water)) {
                attempts++;
                if (attempts > 12) return null;
                Path path = jerry.m_21573_().m_7864_(water, 0);
                if (path != null && path.m_77403_()) {
                    CompoundTag tag = new CompoundTag();
                    tag.m_128362_("Target", target.m_20148_());
                    tag.m_128356_("Shore", water.m_121878_());
                    tag.m_128405_("Mode", RETRIEVE);
                    return tag;
                }
            }
        }
        return null;
    }

    /**
     * A salmon qualifies only when alive and neither riding nor carrying anything; an item
     * qualifies when alive and its stack is the cargo item type.
     */
    private static boolean eligible(Entity entity) {
        return entity != null && entity.m_6084_() && (entity instanceof Salmon && !entity.m_20159_() && !entity.m_20160_()
                || entity instanceof ItemEntity item && item.m_32055_().m_150930_(net.minecraft.world.item.Items.f_42527_));
    }

    /**
     * Null is never protected, so callers that pass a missing fish are not stopped by this check.
     */
    private static boolean protectedFish(Salmon fish) {
        return fish != null && (fish.m_27487_() || fish.m_8077_());
    }

    private static boolean water(ServerLevel level, BlockPos pos) {
        return level.m_46805_(pos) && level.m_6425_(pos).m_205070_(net.minecraft.tags.FluidTags.f_13131_);
    }

    /**
     * The block, the one above and the one below must be loaded. The block must also be inside the
     * world border and free of fluid, with a sturdy upward face below it, and the companion's box
     * must fit there.
     */
    private static boolean standable(ServerLevel level, companion jerry, BlockPos pos) {
        return level.m_46805_(pos) && level.m_46805_(pos.m_7494_()) && level.m_46805_(pos.m_7495_())
                && level.m_6857_().m_61937_(pos) && level.m_6425_(pos).m_76178_()
                && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), net.minecraft.core.Direction.UP)
                && clearAt(level, jerry, Vec3.m_82539_(pos));
    }

    private static boolean clearAt(ServerLevel level, companion jerry, Vec3 pos) {
        // The companion's box is moved to pos and grown by 0.01 on each side, so even a touching
        // block counts as a collision.
        AABB box = jerry.m_20191_().m_82383_(pos.m_82546_(jerry.m_20182_())).m_82406_(0.01);
        if (!level.m_6857_().m_61935_(box)) return false;
        // Every block the box covers must be loaded before collision is tested.
        for (BlockPos cell : BlockPos.m_121940_(net.minecraft.core.BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                net.minecraft.core.BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)))
            if (!level.m_46805_(cell)) return false;
        return level.m_45756_(jerry, box);
    }

    /**
     * Checks points spaced at most 0.45 apart from a to b; a 2-block route gives ceil(4.44) = 5
     * steps, so six points from t = 0 to 1. Routes needing over 40 steps (about 18 blocks) are
     * rejected, and Math.max avoids division by zero when a equals b.
     */
    private static boolean clearRoute(ServerLevel level, companion jerry, Vec3 a, Vec3 b) {
        int samples = (int) Math.ceil(a.m_82554_(b) / 0.45);
        if (samples > 40) return false;
        for (int i = 0; i <= samples; i++) if (!clearAt(level, jerry, a.m_165921_(b, (double) i / Math.max(1, samples)))) return false;
        return true;
    }

    /**
     * Moves the companion straight toward goal by at most 0.17 per tick, turning it by at most 18
     * degrees per tick. Returns false without moving if the next step would collide, which every
     * caller treats as an abort.
     */
    private static boolean drive(ServerLevel level, companion jerry, Vec3 goal) {
        Vec3 delta = goal.m_82546_(jerry.m_20182_());
        Vec3 velocity = delta.m_82553_() <= 0.17 ? delta : delta.m_82541_().m_82490_(0.17);
        if (!clearAt(level, jerry, jerry.m_20182_().m_82549_(velocity))) return false;
        jerry.m_21573_().m_26573_();
        jerry.m_21563_().m_24950_(goal.f_82479_, goal.f_82480_ + 0.2, goal.f_82481_, 20.0F, 15.0F);
        if (delta.m_165925_() > 1.0E-4) {
            // atan2 of negated x and z gives the facing angle: a step toward +z gives 0 degrees, a
            // step toward -x gives 90.
            float yaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
            yaw = net.minecraft.util.Mth.m_14148_(jerry.m_146908_(), yaw, 18.0F);
            jerry.m_146922_(yaw); jerry.f_20883_ = yaw; jerry.m_5616_(yaw);
        }
        jerry.m_20256_(velocity);
        jerry.f_19789_ = 0.0F;
        return true;
    }

    private static void controlDive(companion jerry) {
        CompoundTag own = jerry.getPersistentData();
        // The original no-gravity state is saved only on the first call, so later calls do not
        // overwrite it with the forced value.
        if (!own.m_128441_(GRAVITY)) own.m_128379_(GRAVITY, jerry.m_20068_());
        own.m_128379_(DIVE, true);
        jerry.m_20242_(true);
        jerry.m_21573_().m_26573_();
    }

    private static void restoreGravity(companion jerry) {
        net.minecraft.nbt.CompoundTag own = jerry.getPersistentData();
        // Nothing is restored when no state was saved, which lets cancel call this on companions
        // that never dived.
        if (own.m_128441_(GRAVITY)) jerry.m_20242_(own.m_128471_(GRAVITY));
        own.m_128473_(GRAVITY); own.m_128473_(DIVE); jerry.f_19789_ = 0.0F;
    }

    /**
     * Needs an empty main hand and an eligible item, and moves one item into the hand. From a
     * stack of three, the hand gets one and the entity keeps two; a single item removes the
     * entity. Each pickup gets a new random CARGO id, which deliver uses as a receipt so a load is
     * credited once.
     */
    private static boolean take(companion jerry, ItemEntity item) {
        if (!jerry.m_21205_().m_41619_() || !eligible(item)) return false;
        ItemStack taken = item.m_32055_().m_41777_();
        ItemStack one = taken.m_41620_(1);
        if (taken.m_41619_()) item.m_146870_(); else item.m_32045_(taken);
        jerry.m_8061_(EquipmentSlot.MAINHAND, one);
        jerry.getPersistentData().m_128362_(CARGO, UUID.randomUUID());
        return true;
    }

    private static boolean cargo(companion jerry) {
        // Cargo needs both the CARGO id and the cargo item type in the main hand; either alone is
        // not enough.
        return jerry.getPersistentData().m_128403_(CARGO) && jerry.m_21205_().m_150930_(net.minecraft.world.item.Items.f_42527_);
    }

    public static boolean carryingFish(companion jerry) {
        Salmon fish = caughtFish(jerry);
        return fish != null && fish.m_6084_() && fish.m_20202_() == jerry;
    }

    /**
     * Looks among the companion's passengers first, then falls back to a lookup by UUID in its
     * current server level.
     */
    private static Salmon caughtFish(companion jerry) {
        if (!jerry.getPersistentData().m_128403_(CAUGHT)) {
            return null;
        }

        UUID id = jerry.getPersistentData().m_128342_(CAUGHT);
        for (Entity passenger : jerry.m_20197_()) {
            if (passenger instanceof Salmon salmon && id.equals(salmon.m_20148_())) {
                return salmon;
            }
        }

        return jerry.m_9236_() instanceof ServerLevel currentLevel
                && currentLevel.m_8791_(id) instanceof Salmon salmon ? salmon : null;
    }

    private static boolean catchFish(companion jerry, Salmon fish) {
        if (!eligible(fish) || jerry.m_20160_() || !jerry.m_21205_().m_41619_()) return false;
        // The fish's own settings are saved with the carrier's id before mounting, so releaseFish
        // and recoverAfterLoad can undo exactly this capture.
        CompoundTag old = new CompoundTag();
        old.m_128362_("Carrier", jerry.m_20148_());
        old.m_128379_("NoAI", fish.m_21525_());
        old.m_128379_("NoGravity", fish.m_20068_());
        old.m_128379_("NoPhysics", fish.f_19794_);
        old.m_128405_("Air", fish.m_20146_());
        fish.getPersistentData().m_128365_(FISH_CONTROL, old);
        // CAUGHT is recorded before mounting so that releaseFish can find the fish and undo the
        // capture if mounting fails.
        jerry.getPersistentData().m_128362_(CAUGHT, fish.m_20148_());
        // Mount the fish on Jerry; if that fails, undo the capture.
        if (!fish.m_7998_(jerry, true)) {
            releaseFish(jerry);
            return false;
        }
        return holdFish(jerry);
    }

    /**
     * Called on capture and again every tick through tick; fails unless the fish is alive and
     * riding this companion.
     */
    private static boolean holdFish(companion jerry) {
        Salmon fish = caughtFish(jerry);
        if (fish == null || !fish.m_6084_() || fish.m_20202_() != jerry) return false;
        // Keep the carried fish still, weightless and breathing while it rides.
        fish.m_21557_(true);
        fish.m_20242_(true);
        fish.f_19794_ = true;
        fish.m_6853_(false);
        fish.m_20301_(fish.m_6062_());
        fish.f_19789_ = 0.0F;
        fish.m_20256_(Vec3.f_82478_);
        fish.m_21573_().m_26573_();
        return true;
    }

    /**
     * Dismounts only from this companion and restores only a snapshot this companion made; CAUGHT
     * is cleared either way.
     */
    private static void releaseFish(companion jerry) {
        Salmon fish = caughtFish(jerry);
        if (fish != null) {
            if (fish.m_20202_() == jerry) {
                fish.m_8127_();
            }

            CompoundTag old = fish.getPersistentData().m_128469_(FISH_CONTROL);
            if (old.m_128403_("Carrier") && old.m_128342_("Carrier").equals(jerry.m_20148_())) {
                restoreFish(fish, old);
            }
        }

        jerry.getPersistentData().m_128473_(CAUGHT);
    }

    public static void recoverAfterLoad(Entity entity, CompoundTag saved, CompoundTag snapshot) {
        // The carrier is the companion's own id, or for another entity the carrier stored in its
        // snapshot; a matching trip from fishing.savedTrip is preferred over saved.
        UUID carrier = entity instanceof companion jerry ? jerry.m_20148_()
                : entity.getPersistentData().m_128469_(FISH_CONTROL).m_128403_("Carrier")
                ? entity.getPersistentData().m_128469_(FISH_CONTROL).m_128342_("Carrier") : null;
        CompoundTag trip = fishing.savedTrip(snapshot, carrier);
        recoverAfterLoad(entity, trip == null ? saved : trip);
    }

    public static void recoverAfterLoad(Entity entity, CompoundTag saved) {
        if (entity instanceof companion jerry) {
            CompoundTag data = jerry.getPersistentData();
            if (active(jerry) || diving(jerry) || data.m_128441_(GRAVITY)
                    || data.m_128403_(CAUGHT) || data.m_128403_(CARGO)) {
                // A companion with any leftover flag keeps it only when the saved run can resume;
                // otherwise cancel tidies up without the live run tag.
                if (!resumable(jerry, saved)) cancel(jerry, saved.m_6426_());
            }
        } else if (entity instanceof Salmon salmon) {
            CompoundTag old = salmon.getPersistentData().m_128469_(FISH_CONTROL);
            if (!old.m_128403_("Carrier")) return;
            // The salmon stays under control only when it rides its recorded carrier, that carrier
            // names it as its catch, the run can resume and holdFish succeeds.
            if (salmon.m_20202_() instanceof companion jerry && old.m_128342_("Carrier").equals(jerry.m_20148_())
                    && jerry.getPersistentData().m_128403_(CAUGHT)
                    && jerry.getPersistentData().m_128342_(CAUGHT).equals(salmon.m_20148_())
                    && resumable(jerry, saved) && holdFish(jerry)) return;
            if (salmon.m_20202_() != null && old.m_128342_("Carrier").equals(salmon.m_20202_().m_20148_())) {
                salmon.m_8127_();
            }
            restoreFish(salmon, old);
        }
    }

    /**
     * Resuming needs the story option and a run in the right state: natural runs also need roaming
     * on, Running set and not Finished, and others need the PREPARATION stage with a Pact. The
     * Real id and Dimension must match this companion, and there must be saved progress or cargo
     * in hand.
     */
    private static boolean resumable(companion jerry, CompoundTag saved) {
        return config.STORY.get() && (saved.m_128471_("Natural") ? config.ROAMING_HORROR.get() && saved.m_128471_("Running")
                && !saved.m_128471_("Finished") : saved.m_128451_("Stage") == intrigue.Stage.PREPARATION.ordinal()
                && saved.m_128471_("Pact"))
                && saved.m_128403_("Real") && saved.m_128342_("Real").equals(jerry.m_20148_())
                && saved.m_128461_("Dimension").equals(jerry.m_9236_().m_46472_().m_135782_().toString())
                && (!saved.m_128469_(STATE).m_128456_() || cargo(jerry));
    }

    /**
     * Writes back the settings saved by catchFish and removes the snapshot, so a second call finds
     * no Carrier and does nothing.
     */
    private static void restoreFish(Salmon salmon, CompoundTag old) {
        salmon.m_21557_(old.m_128471_("NoAI"));
        salmon.m_20242_(old.m_128471_("NoGravity"));
        salmon.f_19794_ = old.m_128471_("NoPhysics");
        salmon.m_20301_(old.m_128451_("Air"));
        salmon.f_19789_ = 0.0F;
        salmon.m_20256_(Vec3.f_82478_);
        salmon.getPersistentData().m_128473_(FISH_CONTROL);
    }

    private static void deliver(companion jerry, ServerPlayer player, CompoundTag run) {
        String trip = jerry.getPersistentData().m_128342_(CARGO).toString();
        // Receipts are a list of string tags (NBT type 8) holding the CARGO ids already credited
        // in this run.
        net.minecraft.nbt.ListTag receipts = run.m_128437_(RECEIPTS, 8);
        // A load already credited is simply cleared from the hand, which stops a repeat delivery
        // from counting twice.
        if (receipts.stream().anyMatch(tag -> tag.m_7916_().equals(trip))) {
            jerry.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            jerry.getPersistentData().m_128473_(CARGO);
            return;
        }
        if (run.m_128471_("Natural")) {
            ItemStack stack = jerry.m_21205_();
            // Adding to the inventory shrinks the stack in hand; an empty stack means it all
            // fitted.
            player.m_150109_().m_36054_(stack);
            if (stack.m_41619_()) {
                receipts.add(net.minecraft.nbt.StringTag.m_129297_(trip));
                run.m_128365_(RECEIPTS, receipts);
                run.m_128405_("Fish", Math.max(0, run.m_128451_("Fish")) + 1);
                jerry.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                jerry.getPersistentData().m_128473_(CARGO);
                jerry.cue(2, 30);
                return;
            }
            // What did not fit is dropped at the player's feet, and the load is credited only if
            // the drop spawns.
            ItemEntity drop = new ItemEntity(jerry.m_9236_(), player.m_20185_(), player.m_20186_() + 0.2,
                    player.m_20189_(), stack.m_41777_());
            drop.m_32060_();
            if (jerry.m_9236_().m_7967_(drop)) {
                receipts.add(net.minecraft.nbt.StringTag.m_129297_(trip));
                run.m_128365_(RECEIPTS, receipts);
                run.m_128405_("Fish", Math.max(0, run.m_128451_("Fish")) + 1);
                jerry.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                jerry.getPersistentData().m_128473_(CARGO);
                jerry.cue(2, 30);
            }
        } else if (run.m_128451_("Fish") < 3) {
            receipts.add(net.minecraft.nbt.StringTag.m_129297_(trip));
            run.m_128365_(RECEIPTS, receipts);
            run.m_128405_("Fish", Math.max(0, run.m_128451_("Fish")) + 1);
            jerry.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            jerry.getPersistentData().m_128473_(CARGO);
            jerry.cue(2, 30);
        } else {
            // At the quota the item is only passed to the player, with no receipt or count; the
            // hand is cleared only if it all fitted.
            ItemStack stack = jerry.m_21205_();
            player.m_150109_().m_36054_(stack);
            if (stack.m_41619_()) {
                jerry.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                jerry.getPersistentData().m_128473_(CARGO);
            }
        }
    }

    /**
     * Safe to call at any point: releases the fish, restores gravity, settles cargo and starts the
     * 100-tick retry cooldown. wasActive is read before anything is cleared, so movement is halted
     * only for a companion that was actually on a trip.
     */
    public static void cancel(companion jerry, CompoundTag run) {
        boolean wasActive = active(jerry) || diving(jerry) || run.m_128441_(STATE);
        releaseFish(jerry);
        restoreGravity(jerry);
        if (wasActive) {
            jerry.m_21573_().m_26573_();
            jerry.m_20256_(Vec3.f_82478_);
            jerry.activity(activity.FOLLOW, 0);
        }
        // Uncredited cargo is dropped at the companion; the hand is cleared only when the load was
        // credited or the drop spawned, so nothing is lost.
        if (cargo(jerry) && jerry.m_9236_() instanceof ServerLevel level) {
            String trip = jerry.getPersistentData().m_128342_(CARGO).toString();
            boolean credited = run.m_128437_(RECEIPTS, 8).stream().anyMatch(tag -> tag.m_7916_().equals(trip));
            ItemEntity refund = new ItemEntity(level, jerry.m_20185_(), jerry.m_20186_() + 0.2, jerry.m_20189_(), jerry.m_21205_().m_41777_());
            if (credited || level.m_7967_(refund)) {
                jerry.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                jerry.getPersistentData().m_128473_(CARGO);
            }
        }
        jerry.getPersistentData().m_128473_(ACTIVE);
        run.m_128473_(STATE);
        run.m_128356_("FishingRetry", jerry.m_9236_().m_46467_() + 100L);
    }

    /**
     * Shorthand for tick: cancels and returns the value that ends the trip.
     */
    private static boolean abort(companion jerry, CompoundTag run) {
        cancel(jerry, run);
        return false;
    }

    /**
     * Resetting ModeTicks restarts the 400-tick per-mode limit and the every-ten-ticks repath
     * timing.
     */
    private static void next(CompoundTag progress, int mode) {
        progress.m_128405_("Mode", mode);
        progress.m_128405_("ModeTicks", 0);
    }

    /**
     * Reads name plus X, Y and Z; missing keys read as zero.
     */
    private static Vec3 position(CompoundTag progress, String name) {
        return new Vec3(progress.m_128459_(name + "X"), progress.m_128459_(name + "Y"), progress.m_128459_(name + "Z"));
    }

    private static void position(CompoundTag progress, String name, Vec3 position) {
        progress.m_128347_(name + "X", position.f_82479_);
        progress.m_128347_(name + "Y", position.f_82480_);
        progress.m_128347_(name + "Z", position.f_82481_);
    }
}
