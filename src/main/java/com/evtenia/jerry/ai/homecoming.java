/*
 * Drives a companion rescue-and-homecoming sequence whose progress lives in one CompoundTag,
 * machine, which every method reads and updates across server ticks. circle and outside fix the
 * two anchor points: the threshold, and the ground outside it. carry hauls the collapsed fake to
 * the threshold and wakes it after a rest; when HomeClear is unset, retreat instead leads the real
 * companion to a remembered refuge and has it stand guard. visit, watch, deliver, ready, accompany
 * and keepAway steer the performer and companions in other stages. Most methods run once per tick
 * and return true only when their stage is finished, and chosen spots are cached as packed longs
 * so each is searched for only once.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Static helpers only; the private constructor blocks instances.
 */
final class homecoming {
    private homecoming() {
    }

    /**
     * With the original world on the original map, the threshold is the block above CELLAR;
     * otherwise it is the packed position stored under Entrance.
     */
    static BlockPos circle(ServerLevel level, CompoundTag machine) {
        return world.original(level) && playstyle.get(level.m_7654_()).originalMap()
            ? places.CELLAR.m_7494_() : BlockPos.m_122022_(machine.m_128454_("Entrance"));
    }

    /**
     * Otherwise the outside point is the top non-leaf motion-blocking surface sixteen blocks east
     * of the threshold, so it follows the terrain.
     */
    static BlockPos outside(ServerLevel level, CompoundTag machine) {
        if (world.original(level) && playstyle.get(level.m_7654_()).originalMap()) {
            return places.CELLAR_ENTRY;
        }
        BlockPos edge = circle(level, machine).m_122030_(16);
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, edge);
    }

    static void open(ServerLevel level, CompoundTag machine) {
        // Only acts when the level's dimension id matches the Source string, so a call from
        // another dimension leaves the cellar untouched.
        if (!level.m_46472_().m_135782_().toString().equals(machine.m_128461_("Source"))) {
            return;
        }
        places.openCellar(level);
    }

    /**
     * Puts the fake into the collapsed state and restarts the rest and wake stages by clearing
     * HomeRest and HomeAwake.
     */
    static void begin(companion fake, CompoundTag machine) {
        fake.scenePose(fatigue.COLLAPSED);
        fake.activity(activity.REST, 0);
        fake.expression(11);
        fake.m_20242_(false);
        fake.m_21557_(false);
        fake.m_6710_(null);
        machine.m_128473_("HomeRest");
        machine.m_128473_("HomeAwake");
        // The RescueFatigue record goes into machine and a copy into the fake's persistent data.
        // The two are separate, so later edits to machine's record must be copied over again, as
        // carry and retreat do when they add the helper.
        CompoundTag fatigue = new CompoundTag();
        fatigue.m_128362_("Token", machine.m_128342_("Token"));
        fatigue.m_128362_("Dog", fake.m_20148_());
        fatigue.m_128359_("Mode", "collapsed");
        fatigue.m_128356_("Revision", fake.actionRevision);
        fatigue.m_128405_("Activity", activity.REST.ordinal());
        fatigue.m_128405_("Expression", 11);
        machine.m_128365_("RescueFatigue", fatigue);
        fake.getPersistentData().m_128365_("RescueFatigue", fatigue.m_6426_());
    }

    /**
     * Returns true only once the fake has woken at the threshold; every other tick returns false
     * so the caller keeps calling.
     */
    static boolean carry(ServerPlayer player, companion real, companion fake, CompoundTag machine) {
        open(player.m_284548_(), machine);
        // Without HomeClear, the trip home is replaced by the retreat to a refuge.
        if (!machine.m_128471_("HomeClear")) {
            retreat(player, real, fake, machine);
            return false;
        }
        if (machine.m_128471_("HomeAwake")) {
            return true;
        }
        // Re-runs begin whenever the stored Mode is not collapsed, so an overwritten record is
        // rebuilt before carrying.
        if (!machine.m_128469_("RescueFatigue").m_128461_("Mode").equals("collapsed")) {
            begin(fake, machine);
        }
        BlockPos threshold = circle(player.m_284548_(), machine);
        // Arrival means within 8 blocks horizontally (64 is 8 squared) and within 2 blocks
        // vertically of the threshold's centre.
        boolean arrived = fake.m_20182_().m_82546_(Vec3.m_82539_(threshold)).m_165925_() < 64.0
            && Math.abs(fake.m_20186_() - threshold.m_123342_()) < 2.0;
        // HomeCarryTicks counts ticks in which carrying.tick succeeded; the carry only stops once
        // the fake has arrived and at least 40 such ticks have passed.
        boolean leave = machine.m_128451_("HomeCarryTicks") >= 40;
        if (real != null && real.m_9236_() == fake.m_9236_() && (!arrived || !leave)) {
            if (!carrying.holding(real, fake)) {
                // A sitting, acting, working or otherwise busy helper is first pulled in with
                // joinRescue, then told to stand and follow.
                if (real.m_21827_() || real.actionTicks > 0 || real.working()
                    || real.activity() != activity.IDLE
                    && real.activity() != activity.FOLLOW) {
                    real.joinRescue();
                }
                real.m_21839_(false);
                real.activity(activity.FOLLOW, 0);
                // The helper's id and revision are added to the stored record, and the fake's copy
                // is replaced so both match.
                CompoundTag fatigue = machine.m_128469_("RescueFatigue");
                fatigue.m_128362_("Helper", real.m_20148_());
                fatigue.m_128356_("HelperRevision", real.actionRevision);
                fake.getPersistentData().m_128365_("RescueFatigue", fatigue.m_6426_());
            }
            if (carrying.tick(real, fake, player)) {
                machine.m_128405_("HomeCarryTicks", machine.m_128451_("HomeCarryTicks") + 1);
                return false;
            }
        }
        // At the threshold, a fake still riding is let go so the rest below can begin.
        if (arrived && fake.m_20159_()) {
            carrying.release(fake);
        }
        // An unmounted fake is forced into the collapsed pose and stopped each tick, keeping only
        // its vertical motion so it still falls.
        if (!fake.m_20159_()) {
            fake.scenePose(fatigue.COLLAPSED);
            fake.activity(activity.REST, 0);
            fake.expression(11);
            fake.m_21573_().m_26573_();
            fake.m_6710_(null);
            fake.m_21566_().m_6849_(fake.m_20185_(), fake.m_20186_(), fake.m_20189_(), 0.0);
            fake.m_20256_(new Vec3(0.0, fake.m_20184_().f_82480_, 0.0));
        }
        // Waking needs 100 consecutive ticks arrived, unmounted and on the ground; any failing
        // tick resets HomeRest to 0 below.
        if (arrived && !fake.m_20159_() && fake.m_20096_()) {
            int rest = machine.m_128451_("HomeRest") + 1;
            machine.m_128405_("HomeRest", rest);
            if (rest < 100) {
                return false;
            }
            // Here fatigue names the fatigue class, not the local record from the helper block
            // above, which is out of scope at this point.
            fatigue.cancel(player.m_284548_(), fake, machine);
            fake.scenePose(0);
            fake.activity(activity.FOLLOW, 0);
            fake.expression(1);
            machine.m_128379_("HomeAwake", true);
            return true;
        }
        machine.m_128405_("HomeRest", 0);
        return false;
    }

    /**
     * Moves through three stages keyed on machine: carry the fake toward a refuge, set it down
     * there, then wait with the real companion guarding.
     */
    static void retreat(ServerPlayer player, companion real, companion fake, CompoundTag machine) {
        if (!machine.m_128469_("RescueFatigue").m_128461_("Mode").equals("collapsed")) {
            begin(fake, machine);
        }
        // With no living helper in the fake's level, the fake just lies still.
        if (real == null || !real.m_6084_() || real.m_9236_() != fake.m_9236_()) {
            rest(fake);
            return;
        }
        // Once waiting, the helper keeps to its guard spot beside the fake and looks toward the
        // outside point.
        if (machine.m_128471_("HomeWaiting")) {
            rest(fake);
            guard(real, fake, machine);
            real.m_6710_(null);
            real.m_21563_().m_24964_(Vec3.m_82512_(outside(player.m_284548_(), machine)));
            return;
        }
        if (!carrying.holding(real, fake)) {
            if (real.m_21827_() || real.actionTicks > 0 || real.working()
                || real.activity() != activity.IDLE && real.activity() != activity.FOLLOW) {
                real.joinRescue();
            }
            real.m_21839_(false);
            real.activity(activity.FOLLOW, 0);
            CompoundTag fatigue = machine.m_128469_("RescueFatigue");
            fatigue.m_128362_("Helper", real.m_20148_());
            fatigue.m_128356_("HelperRevision", real.actionRevision);
            fake.getPersistentData().m_128365_("RescueFatigue", fatigue.m_6426_());
        }
        // This call passes false as a fourth argument; if it reports failure, the fake is left
        // resting this tick.
        if (!carrying.tick(real, fake, player, false)) {
            rest(fake);
            return;
        }

        BlockPos refuge = refuge(player.m_284548_(), real, machine);
        // If no refuge is found, the helper stops; nothing was cached, so the search runs again
        // next tick.
        if (refuge == null) {
            halt(real);
            return;
        }
        Vec3 center = Vec3.m_82539_(refuge);
        int ticks = machine.m_128451_("HomeRetreatTicks") + 1;
        machine.m_128405_("HomeRetreatTicks", ticks);
        // The fake is set down only when the helper is within 2 blocks of the refuge centre, on
        // the ground, and at least 40 retreat ticks have passed.
        if (real.m_20182_().m_82557_(center) < 4.0 && real.m_20096_() && ticks >= 40) {
            carrying.release(fake);
            rest(fake);
            halt(real);
            machine.m_128379_("HomeWaiting", true);
            return;
        }
        real.m_21563_().m_24946_(center.f_82479_, real.m_20188_(), center.f_82481_);
        // Repathing at 1.35 happens every tenth tick or when navigation is idle; an unreachable
        // refuge is forgotten so the next call picks another.
        if (real.f_19797_ % 10 == 0 || real.m_21573_().m_26571_()) {
            Path path = real.m_21573_().m_148218_(refuge, 0, 128);
            if (path != null && path.m_77403_()) {
                real.m_21573_().m_26536_(path, 1.35);
            } else {
                machine.m_128473_("HomeRefuge");
            }
        }
    }

    // Finds (and remembers) an open-sky spot well away from both the entrance and the circle.
    private static BlockPos refuge(ServerLevel level, companion real, CompoundTag machine) {
        // A cached HomeRefuge is returned without being checked again.
        if (machine.m_128441_("HomeRefuge")) {
            return BlockPos.m_122022_(machine.m_128454_("HomeRefuge"));
        }
        BlockPos transition = outside(level, machine);
        BlockPos current = liberation.safeFeet(level, real.m_20183_(), real);
        // The helper's own spot is taken if it is within 2 blocks of where it stands, open to the
        // sky, at least 28 blocks horizontally from the outside point and at least 20 from the
        // threshold.
        if (current != null && current.m_123331_(real.m_20183_()) <= 4.0
            && level.m_45527_(current)
            && Vec3.m_82539_(current).m_82546_(Vec3.m_82539_(transition)).m_165925_() >= 784.0
            && Vec3.m_82539_(current).m_82546_(Vec3.m_82539_(circle(level, machine))).m_165925_() >= 400.0) {
            machine.m_128356_("HomeRefuge", current.m_121878_());
            return current;
        }

        // Horizontal unit vector from the outside point toward the helper. It is zero when the
        // helper stands straight above or below that point, hence the fallback to negative x.
        Vec3 away = real.m_20182_().m_82546_(Vec3.m_82539_(transition))
            .m_82542_(1.0, 0.0, 1.0).m_82541_();
        if (away.m_82556_() < 0.1) {
            away = new Vec3(-1.0, 0.0, 0.0);
        }
        // Tries radii 28, 32, then 26, each at 12 bearings 30 degrees apart, starting straight
        // away from the outside point. The first reachable candidate at least 26 blocks from the
        // outside point, under open sky and 20 horizontally from the threshold is cached.
        for (int radius : new int[]{28, 32, 26}) {
            for (int bearing = 0; bearing < 12; bearing++) {
                Vec3 direction = away.m_82524_(bearing * (float) Math.PI / 6.0F);
                Vec3 raw = Vec3.m_82539_(transition).m_82549_(direction.m_82490_(radius));
                BlockPos column = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BlockPos.m_274446_(raw));
                BlockPos candidate = liberation.safeFeet(level, column, real);
                if (candidate == null || candidate.m_123331_(transition) < 676.0
                    || !level.m_45527_(candidate)
                    || Vec3.m_82539_(candidate).m_82546_(Vec3.m_82539_(circle(level, machine))).m_165925_() < 400.0) {
                    continue;
                }
                Path path = real.m_21573_().m_148218_(candidate, 0, 128);
                if (path != null && path.m_77403_()) {
                    machine.m_128356_("HomeRefuge", candidate.m_121878_());
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * The guard spot is searched for once, three blocks out from the fake in each horizontal
     * direction, and cached as HomeGuard.
     */
    private static void guard(companion real, companion fake, CompoundTag machine) {
        ServerLevel level = (ServerLevel) real.m_9236_();
        if (!machine.m_128441_("HomeGuard")) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = liberation.safeFeet(level,
                    fake.m_20183_().m_5484_(side, 3), real);
                // A candidate must be at least 2.5 blocks from the fake and 24 blocks from the
                // outside point.
                if (candidate == null
                    || Vec3.m_82539_(candidate).m_82557_(fake.m_20182_()) < 6.25
                    || candidate.m_123331_(outside(level, machine)) < 576.0) {
                    continue;
                }
                Path path = real.m_21573_().m_7864_(candidate, 0);
                if (path != null && path.m_77403_()) {
                    machine.m_128356_("HomeGuard", candidate.m_121878_());
                    break;
                }
            }
        }
        if (!machine.m_128441_("HomeGuard")) {
            halt(real);
            return;
        }
        Vec3 center = Vec3.m_82539_(BlockPos.m_122022_(machine.m_128454_("HomeGuard")));
        // Within half a block of the spot, the helper simply stops.
        if (real.m_20182_().m_82557_(center) < 0.25) {
            halt(real);
            return;
        }
        // Walks at 0.7 unless foraging.finish reports true, repathing every tenth tick or when
        // idle.
        if (!foraging.finish(real, center, 0.7)
            && (real.f_19797_ % 10 == 0 || real.m_21573_().m_26571_())) {
            real.m_21573_().m_26519_(center.f_82479_, center.f_82480_, center.f_82481_, 0.7);
        }
    }

    /**
     * Stops navigation, aims the move control at the current position with zero speed, and clears
     * horizontal velocity while keeping vertical velocity so gravity still applies.
     */
    private static void halt(companion dog) {
        dog.m_21573_().m_26573_();
        dog.m_21566_().m_6849_(dog.m_20185_(), dog.m_20186_(), dog.m_20189_(), 0.0);
        dog.m_20334_(0.0, dog.m_20184_().f_82480_, 0.0);
    }

    private static void rest(companion fake) {
        // A riding fake is being carried, so its pose is left alone.
        if (fake.m_20159_()) {
            return;
        }
        fake.scenePose(fatigue.COLLAPSED);
        fake.activity(activity.REST, 0);
        fake.expression(11);
        fake.m_6710_(null);
        fake.voiceResponsive(false);
        halt(fake);
    }

    /**
     * Returns true only when the fake has watched long enough and reached its departure spot;
     * needs HomeWaiting and the replacement in the same level.
     */
    static boolean visit(ServerPlayer player, performer fake, companion real, companion replacement,
                         CompoundTag machine) {
        if (!machine.m_128471_("HomeWaiting") || fake.m_9236_() != replacement.m_9236_()) {
            return false;
        }

        fake.m_21557_(false);
        fake.m_20242_(false);
        fake.m_6710_(null);
        // First stage: walk to within 2 blocks of the outside point, repathing every 20 ticks or
        // when idle, then set HomeEmerged.
        if (!machine.m_128471_("HomeEmerged")) {
            Vec3 transition = Vec3.m_82539_(outside(player.m_284548_(), machine));
            if (fake.m_20182_().m_82557_(transition) < 4.0) {
                fake.m_21573_().m_26573_();
                machine.m_128379_("HomeEmerged", true);
            } else if (fake.f_19797_ % 20 == 0 || fake.m_21573_().m_26571_()) {
                Path exit = fake.m_21573_().m_148218_(BlockPos.m_274446_(transition), 0, 192);
                fake.m_21573_().m_26536_(exit, 1.0);
            }
            fake.clip(fake.m_21573_().m_26571_() ? "idle" : "walk");
            return false;
        }
        // Only counts while both dogs keep their distance.
        int watched = machine.m_128451_("HomeWatchTicks");
        // 400 is 20 squared, so the replacement and, if present, the real companion must both be
        // at least 20 blocks away.
        if (replacement.m_20280_(fake) >= 400.0
            && (real == null || real.m_20280_(fake) >= 400.0)) {
            watched++;
            machine.m_128405_("HomeWatchTicks", watched);
        }
        if (watched < 400) {
            fake.m_21563_().m_24960_(player, 20.0F, 10.0F);
            // At watched 1, 81, 161, 241 and 321, the integer division gives quarter turns 0 to 4.
            // The fake steps to points 3 blocks east, south, west, north, then east of the door,
            // and only if the point is about 20.5 blocks clear of the replacement.
            if (watched % 80 == 1) {
                BlockPos door = outside(player.m_284548_(), machine);
                double angle = watched / 80 * Math.PI / 2.0;
                BlockPos offset = door.m_7918_((int) (Math.cos(angle) * 3.0), 0,
                    (int) (Math.sin(angle) * 3.0));
                BlockPos safe = liberation.safeFeet(player.m_284548_(), offset, fake);
                if (safe != null && Vec3.m_82539_(safe).m_82557_(replacement.m_20182_()) >= 420.0) {
                    fake.m_21573_().m_26519_(safe.m_123341_() + 0.5, safe.m_123342_(),
                        safe.m_123343_() + 0.5, 0.65);
                }
            }
            fake.clip(fake.m_21573_().m_26571_() ? "idle" : "walk");
            return false;
        }

        // After 400 watched ticks the fake heads to its departure spot, and it finishes once
        // within 3 blocks with at least 500 watched ticks.
        BlockPos target = departure(player.m_284548_(), fake, replacement, machine);
        if (target != null) {
            Vec3 center = Vec3.m_82539_(target);
            fake.m_21563_().m_24946_(center.f_82479_, fake.m_20188_(), center.f_82481_);
            // watched only rises while the companions keep away, so repath timing follows that
            // counter rather than the tick count.
            if (watched % 20 == 0 || fake.m_21573_().m_26571_()) {
                Path path = fake.m_21573_().m_7864_(target, 0);
                if (path != null && path.m_77403_()) {
                    fake.m_21573_().m_26536_(path, 0.95);
                } else {
                    machine.m_128473_("HomeDeparture");
                }
            }
            if (fake.m_20182_().m_82557_(center) < 9.0 && watched >= 500) {
                return true;
            }
        }
        fake.clip(fake.m_21573_().m_26571_() ? "idle" : "walk");
        return false;
    }

    // Picks (and remembers) a reachable spot beyond the entrance, far from the companion.
    private static BlockPos departure(ServerLevel level, performer fake, companion replacement,
                                      CompoundTag machine) {
        // A cached HomeDeparture is reused; visit removes an unreachable one so a new spot is
        // searched for.
        if (machine.m_128441_("HomeDeparture")) {
            return BlockPos.m_122022_(machine.m_128454_("HomeDeparture"));
        }
        BlockPos door = outside(level, machine);
        Vec3 away = Vec3.m_82539_(door).m_82546_(replacement.m_20182_())
            .m_82542_(1.0, 0.0, 1.0).m_82541_();
        // Tries radii 28, 24, then 20 at 12 bearings, starting away from the replacement. A
        // candidate must be reachable, at least 18 blocks from the door and 32 from the
        // replacement.
        for (int radius : new int[]{28, 24, 20}) {
            for (int bearing = 0; bearing < 12; bearing++) {
                Vec3 direction = away.m_82524_(bearing * (float) Math.PI / 6.0F);
                Vec3 raw = Vec3.m_82539_(door).m_82549_(direction.m_82490_(radius));
                BlockPos column = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BlockPos.m_274446_(raw));
                BlockPos candidate = liberation.safeFeet(level, column, fake);
                if (candidate == null || candidate.m_123331_(door) < 324.0
                    || Vec3.m_82539_(candidate).m_82557_(replacement.m_20182_()) < 1024.0) {
                    continue;
                }
                Path path = fake.m_21573_().m_7864_(candidate, 0);
                if (path != null && path.m_77403_()) {
                    machine.m_128356_("HomeDeparture", candidate.m_121878_());
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Once DecoyGiven is set this is always true; otherwise it counts ticks in which the fake is
     * alive, unmounted, in pose 0 and not hurt.
     */
    static boolean ready(companion fake, CompoundTag machine) {
        if (machine.m_128471_("DecoyGiven")) {
            return true;
        }
        if (!fake.m_6084_() || fake.m_20159_() || fake.scenePose() != 0 || fake.f_20916_ > 0) {
            return false;
        }
        // The count is capped at 600 so it cannot overflow, and ineligible ticks pause it rather
        // than reset it.
        int ticks = Math.min(600, machine.m_128451_("DecoyRecovery") + 1);
        machine.m_128405_("DecoyRecovery", ticks);
        return ticks >= 600;
    }

    /**
     * Any busy state, a target, riding, being ridden, STAY or SLEEP leaves the dog untouched.
     */
    static void accompany(companion dog, ServerPlayer player, int age) {
        if (dog.working() || dog.hearing() || dog.actionTicks > 0 || dog.m_21827_()
            || dog.m_5448_() != null || dog.m_20159_() || dog.m_20160_()
            || dog.activity() == activity.STAY || dog.activity() == activity.SLEEP) {
            return;
        }
        dog.m_21557_(false);
        dog.voiceResponsive(true);
        dog.activity(activity.FOLLOW, 0);
        // Beyond 3 blocks, it repaths to the player every tenth age tick.
        if (dog.m_20280_(player) > 9.0 && age % 10 == 0) {
            dog.m_21573_().m_5624_(player, 1.0);
        }
    }

    /**
     * Returns true once the item under key has been handed over; until then the fake holds gift
     * and walks to the player.
     */
    static boolean deliver(ServerPlayer player, companion fake, CompoundTag machine, String key,
                           Item gift) {
        if (machine.m_128471_(key)) {
            return true;
        }
        if (fake.m_9236_() != player.m_9236_() || !fake.m_6084_() || fake.m_20159_()) {
            return false;
        }

        fake.monster(false);
        fake.scenePose(0);
        fake.activity(activity.FOLLOW, 0);
        fake.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(gift));
        fake.m_21563_().m_24960_(player, 15.0F, 8.0F);
        // For DecoyGiven, the first 60 calls only carry the item along at 0.85, following when
        // beyond 2.5 blocks.
        if (key.equals("DecoyGiven") && machine.m_128451_("DecoyCarried") < 60) {
            machine.m_128405_("DecoyCarried", machine.m_128451_("DecoyCarried") + 1);
            if (fake.m_20280_(player) > 6.25 && fake.f_19797_ % 10 == 0) {
                fake.m_21573_().m_5624_(player, 0.85);
            }
            return false;
        }
        // Hand-over needs the fake within 2.5 blocks and in line of sight.
        if (fake.m_20280_(player) > 6.25 || !fake.m_142582_(player)) {
            if (fake.f_19797_ % 10 == 0) {
                fake.m_21573_().m_5624_(player, 1.1);
            }
            return false;
        }

        // A copy of the held stack is offered; if the inventory add reports failure, the fake
        // keeps the item and the call returns false to retry.
        ItemStack offered = fake.m_21205_().m_41777_();
        if (!player.m_150109_().m_36054_(offered)) {
            return false;
        }
        fake.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        machine.m_128379_(key, true);
        return true;
    }

    /**
     * Expects to be called every tick with a running counter in ticks.
     */
    static void watch(ServerPlayer player, performer fake, CompoundTag machine, int ticks) {
        if (fake.m_9236_() != player.m_9236_()) {
            return;
        }
        fake.m_21557_(false);
        fake.m_20242_(false);
        fake.m_6710_(null);
        // One-time placement seven blocks east of the outside point: the fake is moved there only
        // if it is more than 2 blocks below that surface, and OutsidePickles is set as soon as a
        // safe spot exists.
        if (!machine.m_128471_("OutsidePickles")) {
            BlockPos ledge = outside(player.m_284548_(), machine).m_122030_(7);
            BlockPos column = player.m_284548_().m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ledge);
            BlockPos safe = liberation.safeFeet(player.m_284548_(), column, fake);
            if (safe != null) {
                if (fake.m_20186_() < safe.m_123342_() - 2) {
                    fake.m_146884_(Vec3.m_82539_(safe));
                    fake.arrivalLight();
                }
                machine.m_128379_("OutsidePickles", true);
            }
        }

        fake.m_21563_().m_24960_(player, 20.0F, 12.0F);
        // Every 40 ticks it wanders to one of 8 points 9 blocks around a centre six blocks east of
        // the outside point. The starting bearing advances 0.42 radians each time, and the first
        // reachable point wins.
        if (ticks % 40 == 0) {
            BlockPos center = outside(player.m_284548_(), machine).m_122030_(6);
            double heading = ticks / 40 * 0.42;
            for (int option = 0; option < 8; option++) {
                double bearing = heading + option * Math.PI / 4.0;
                BlockPos raw = center.m_7918_((int) (Math.cos(bearing) * 9.0), 0,
                    (int) (Math.sin(bearing) * 9.0));
                BlockPos column = player.m_284548_().m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, raw);
                BlockPos candidate = liberation.safeFeet(player.m_284548_(), column, fake);
                if (candidate == null) {
                    continue;
                }
                Path path = fake.m_21573_().m_7864_(candidate, 0);
                if (path != null && path.m_77403_()) {
                    fake.m_21573_().m_26536_(path, 0.85);
                    break;
                }
            }
        }
        fake.clip(fake.m_21573_().m_26571_() ? "idle" : "walk");
    }

    /**
     * Returns true once the dog is missing, dead, in another level or at least 20 blocks from the
     * fake; otherwise it returns false while the dog moves off.
     */
    static boolean keepAway(companion dog, performer fake) {
        if (dog == null || !dog.m_6084_() || dog.m_9236_() != fake.m_9236_()) {
            return true;
        }
        dog.m_6710_(null);
        dog.scenePose(0);
        dog.monster(false);
        dog.activity(activity.FOLLOW, 0);
        if (dog.m_20280_(fake) >= 400.0) {
            dog.m_21573_().m_26573_();
            return true;
        }
        // Searches only every tenth tick, keeping the current path in between.
        if (dog.f_19797_ % 10 != 0) {
            return false;
        }
        ServerLevel level = (ServerLevel) dog.m_9236_();
        Vec3 away = dog.m_20182_().m_82546_(fake.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        if (away.m_82556_() < 0.01) {
            away = new Vec3(1.0, 0.0, 0.0);
        }
        // Tries 12 bearings 30 degrees apart, starting straight away from the fake, 24 blocks out
        // at the dog's height. It keeps only points about 20.5 blocks clear of the fake and runs
        // at 1.6 along the first reachable path.
        for (int option = 0; option < 12; option++) {
            Vec3 raw = fake.m_20182_()
                .m_82549_(away.m_82524_(option * (float) Math.PI / 6.0F).m_82490_(24.0));
            BlockPos candidate = liberation.safeFeet(level,
                BlockPos.m_274561_(raw.f_82479_, dog.m_20186_(), raw.f_82481_), dog);
            if (candidate != null && Vec3.m_82539_(candidate).m_82557_(fake.m_20182_()) >= 420.0) {
                Path path = dog.m_21573_().m_7864_(candidate, 0);
                if (path != null && path.m_77403_()) {
                    dog.m_21573_().m_26536_(path, 1.6);
                    return false;
                }
            }
        }
        return false;
    }
}
