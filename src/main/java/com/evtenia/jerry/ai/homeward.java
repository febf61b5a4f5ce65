/*
 * Runs a scripted ritual for a real companion, an impostor companion and their owning player, with
 * all progress kept in the ReturnRitual compound inside the shared encounters tag. On each call,
 * tick cancels the ritual if either config switch is off, parks the impostor on the altar while
 * AwaitingPickles is set, or runs the exit stage. Otherwise it picks or checks a room, links the
 * two companions, and hands each later call to carry and then holding. holding counts Age and then
 * Release up to 160, where it sets Completed and AwaitingPickles. cancel, pause and recover undo
 * capture state, scene effects and the chunk ticket that prepare adds at the altar.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.network.cuesheet;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class homeward {
    /**
     * Name of the compound in the encounters tag that holds every ritual flag, position and timer;
     * other classes in the package read it through this constant.
     */
    static final String KEY = "ReturnRitual";
    /**
     * Key on the real companion's persistent data for a snapshot of the ritual taken at capture;
     * release and recover remove it, and recover uses it to undo a capture the encounters tag no
     * longer backs.
     */
    private static final String OWN = "JerryReturnRitual";

    private homeward() {}

    /**
     * Covers the capture, exit and awaiting stages; Completed alone does not count, so a finished
     * ritual is not active unless AwaitingPickles is still set.
     */
    static boolean active(CompoundTag encounters) {
        var ritual = encounters.m_128469_(KEY);
        return ritual.m_128471_("Captured") || ritual.m_128471_("Exiting") || waiting(encounters);
    }

    static boolean waiting(CompoundTag encounters) {
        return encounters.m_128469_(KEY).m_128471_("AwaitingPickles");
    }

    /**
     * Needs the awaiting stage plus at least one player standing in the audience box around the
     * altar.
     */
    static boolean witnessed(ServerLevel level, CompoundTag encounters) {
        return waiting(encounters) && !audience(level, encounters.m_128469_(KEY)).isEmpty();
    }

    /**
     * The Ritual position and the dimension string are checked before audience, so a player is
     * never measured against an altar stored for another dimension.
     */
    static boolean attending(ServerPlayer player, CompoundTag encounters) {
        var ritual = encounters.m_128469_(KEY);
        return active(encounters) && ritual.m_128441_("Ritual")
            && ritual.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())
            && audience(player.m_284548_(), ritual).contains(player);
    }

    /**
     * Returns the entrance from seizure.entrance only while awaiting, in the altar's dimension,
     * with the impostor close to the altar top. The entrance must lie within one block of the
     * altar top's height and eight blocks on x and z. Example: an altar at y 64 accepts entrances
     * from y 64 to 66. Any other case gives null.
     */
    static BlockPos picklesEntrance(ServerLevel level, companion fake, CompoundTag encounters) {
        if (!waiting(encounters)) return null;
        var ritual = encounters.m_128469_(KEY);
        var ritualAltar = BlockPos.m_122022_(ritual.m_128454_("Ritual"));
        if (!ritual.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())
                || fake.m_20238_(Vec3.m_82539_(ritualAltar.m_7494_())) > 4.0D) return null;
        var entrance = seizure.entrance(level, fake);
        return entrance != null && Math.abs(entrance.m_123342_() - (ritualAltar.m_123342_() + 1)) <= 1
            && Math.abs(entrance.m_123341_() - ritualAltar.m_123341_()) <= 8
            && Math.abs(entrance.m_123343_() - ritualAltar.m_123343_()) <= 8 ? entrance : null;
    }

    /**
     * Both config switches must be on, and a ritual compound must exist that is neither Completed
     * nor Bypassed.
     */
    static boolean pending(CompoundTag encounters) {
        return config.RITUAL.get() && config.LAIR.get() && encounters.m_128441_(KEY)
            && !encounters.m_128469_(KEY).m_128471_("Completed")
            && !encounters.m_128469_(KEY).m_128471_("Bypassed");
    }

    /**
     * The token matches only during capture; once Captured is cleared by holding or cancel, no
     * token keeps the ritual.
     */
    static boolean keeps(CompoundTag encounters, UUID token) {
        var ritual = encounters.m_128469_(KEY);
        return ritual.m_128471_("Captured") && ritual.m_128403_("Token") && ritual.m_128342_("Token").equals(token);
    }

    /**
     * Always false for a non-server level or when the director is disabled for this server;
     * otherwise the director makes the decision.
     */
    public static boolean controls(companion fake) {
        if (!(fake.m_9236_() instanceof ServerLevel level) || !director.enabled(level.m_7654_())) return false;
        return director.get(level.m_7654_()).controlsRitual(fake);
    }

    /**
     * An impostor controls the ritual only during capture or while awaiting. Its token must agree
     * in the ritual, the encounters tag and its JerryHaunting record. Its UUID must be stored both
     * as Actor and as Impostor, and all three dimension strings must match.
     */
    static boolean controls(companion actor, CompoundTag encounters) {
        var ritual = encounters.m_128469_(KEY);
        if (actor != null && actor.isImpostor()) {
            var haunt = actor.getPersistentData().m_128469_("JerryHaunting");
            return (ritual.m_128471_("Captured") || ritual.m_128471_("AwaitingPickles")) && encounters.m_128403_("Token")
                && ritual.m_128403_("Token") && haunt.m_128403_("Token")
                && ritual.m_128342_("Token").equals(encounters.m_128342_("Token"))
                && haunt.m_128342_("Token").equals(encounters.m_128342_("Token"))
                && encounters.m_128403_("Actor") && encounters.m_128342_("Actor").equals(actor.m_20148_())
                && ritual.m_128403_("Impostor") && ritual.m_128342_("Impostor").equals(actor.m_20148_())
                && actor.m_9236_().m_46472_().m_135782_().toString().equals(ritual.m_128461_("Dimension"))
                && ritual.m_128461_("Dimension").equals(encounters.m_128461_("Dimension"));
        }
        // The real companion is controlled only while it owns the ritual, is captured, and Release
        // has not passed climax.RELEASE_TICK. At that tick release frees it.
        return owns(actor, ritual) && ritual.m_128471_("Captured") && ritual.m_128451_("Release") <= climax.RELEASE_TICK;
    }

    /**
     * Impostors never own a ritual; ownership needs the stored Real UUID and the same dimension
     * string as the ritual.
     */
    private static boolean owns(companion actor, CompoundTag ritual) {
        return actor != null && !actor.isImpostor() && ritual.m_128403_("Real")
            && ritual.m_128342_("Real").equals(actor.m_20148_())
            && actor.m_9236_().m_46472_().m_135782_().toString().equals(ritual.m_128461_("Dimension"));
    }

    /**
     * Adds the altar chunk ticket and touches the altar chunk on every call during a ritual.
     * unticket removes a ticket with the same type, chunk, level 2 and position, so these
     * arguments must stay in step with it.
     */
    static void prepare(ServerLevel level, CompoundTag encounters) {
        var ritual = encounters.m_128469_(KEY);
        if (!active(encounters) || !ritual.m_128441_("Ritual")) return;
        var ritualAltar = BlockPos.m_122022_(ritual.m_128454_("Ritual"));
        level.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(ritualAltar), 2, ritualAltar);
        level.m_46865_(ritualAltar);
    }

    /**
     * Returns false when disabled, while awaiting, after completion or bypass, and when the exit
     * finishes. Returns true on the follow, capture, carry and hold paths.
     */
    static boolean tick(ServerLevel level, ServerPlayer player, companion real, companion fake, CompoundTag encounters) {
        // The real companion's JerryEncounters tag; its ReturnedRitual flag marks a ritual that
        // has already finished for that companion.
        var recovery = real.getPersistentData().m_128469_("JerryEncounters");
        var ritual = encounters.m_128469_(KEY);
        // Turning either switch off cancels any ritual in progress on the next call, releasing a
        // captured pair.
        if (!config.RITUAL.get() || !config.LAIR.get()) {
            cancel(level, real, fake, encounters);
            return false;
        }
        if (waiting(encounters)) {
            prepare(level, encounters);
            // The impostor is steered to the altar top only when no Visitor is recorded and it is
            // alive, not riding and not ridden.
            if (!encounters.m_128403_("Visitor") && !fake.m_20159_() && !fake.m_20160_() && fake.m_6084_()) {
                var altarFloor = Vec3.m_82539_(BlockPos.m_122022_(ritual.m_128454_("Ritual")).m_7494_());
                // A horizontal offset over 0.0625 or a height difference over 0.2 means the
                // impostor is not yet on the altar spot.
                if (fake.m_20182_().m_82546_(altarFloor).m_165925_() > 0.0625D
                        || Math.abs(fake.m_20186_() - altarFloor.f_82480_) > 0.2D) {
                    fake.activity(activity.FOLLOW, 0);
                    // When foraging.finish does not handle the approach, a new path is requested
                    // only on every twentieth tick or when the navigation check passes. This
                    // avoids repathing on every call.
                    if (!foraging.finish(fake, altarFloor, 0.8D)
                            && (fake.f_19797_ % 20 == 0 || fake.m_21573_().m_26571_())) {
                        fake.m_21573_().m_26519_(altarFloor.f_82479_, altarFloor.f_82480_, altarFloor.f_82481_, 0.8D);
                    }
                } else {
                    // On the spot, navigation is stopped and horizontal motion is zeroed while
                    // vertical motion is kept, so the impostor stays put and watches.
                    fake.m_21573_().m_26573_();
                    fake.m_21566_().m_6849_(fake.m_20185_(), fake.m_20186_(), fake.m_20189_(), 0.0D);
                    fake.m_20334_(0.0D, fake.m_20184_().f_82480_, 0.0D);
                    fake.activity(activity.WATCH, 0);
                }
            }
            return false;
        }
        if (ritual.m_128471_("Exiting")) {
            prepare(level, encounters);
            return exiting(level, player, real, fake, ritual);
        }
        // Nothing happens once the real companion records ReturnedRitual or the ritual is
        // Completed.
        if (recovery.m_128471_("ReturnedRitual") || ritual.m_128471_("Completed")) return false;
        // A new ritual starts only after the FoughtCat flag or confrontation.fought; otherwise no
        // ritual state is created.
        if (!active(encounters) && !recovery.m_128471_("FoughtCat") && !confrontation.fought(encounters)) return false;
        // On the first start, the token, both companion UUIDs and the dimension are stored, which
        // owns, controls and keeps later compare against.
        if (!encounters.m_128441_(KEY)) {
            ritual.m_128362_("Token", encounters.m_128342_("Token"));
            ritual.m_128362_("Real", real.m_20148_());
            ritual.m_128362_("Impostor", fake.m_20148_());
            ritual.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            encounters.m_128365_(KEY, ritual);
        }
        if (ritual.m_128471_("Carrying")) return carry(level, player, real, fake, encounters, ritual);
        if (active(encounters)) return holding(level, player, real, fake, encounters, ritual);
        // When altar.originalReturn holds but the cached room is not the original cellar, the real
        // companion is sent back through returnToMap first. Stored room data is then dropped so a
        // room is chosen again below.
        if (altar.originalReturn(level)
            && !real.getPersistentData().m_128469_("RitualRoom").m_128471_("OriginalCellar")) {
            if (altar.returnToMap(level, real) == null) {
                follow(fake, real);
                return true;
            }
            for (var stored : new String[]{"Ritual", "Room", "BlockedRoom", "SearchAt", "Bypassed"}) ritual.m_128473_(stored);
        }
        // Without this game rule no room can be discovered, so the ritual is bypassed unless a
        // cached room is usable.
        var canBuild = level.m_46469_().m_46207_(GameRules.f_46132_);
        var cached = real.getPersistentData().m_128469_("RitualRoom");
        if (!canBuild && !usableRoom(level, real, cached)) {
            ritual.m_128379_("Bypassed", true);
            return false;
        }
        // While bypassed and unable to build, nothing is retried before SearchAt.
        if (!canBuild && ritual.m_128471_("Bypassed") && level.m_46467_() < ritual.m_128454_("SearchAt")) return false;
        ritual.m_128473_("Bypassed");
        // cancel sets RetryAt 600 ticks ahead, so after a cancel the impostor only follows for
        // that span.
        if (level.m_46467_() < ritual.m_128454_("RetryAt")) {
            follow(fake, real);
            return true;
        }
        // quiet needs a living, awake, nearby owner and both companions free; any disturbance
        // resets Unseen to 0.
        if (!quiet(player, real, fake)) {
            ritual.m_128405_("Unseen", 0);
            follow(fake, real);
            return true;
        }
        if (!ritual.m_128441_("Ritual")) {
            // A room search runs at most once per 600 ticks, gated by SearchAt.
            if (ritual.m_128441_("SearchAt") && level.m_46467_() < ritual.m_128454_("SearchAt")) {
                follow(fake, real);
                return true;
            }
            ritual.m_128356_("SearchAt", level.m_46467_() + 600L);
            cached = real.getPersistentData().m_128469_("RitualRoom");
            // A usable cached room with a cluttered altar is recorded as BlockedRoom, and the
            // search waits for the next SearchAt.
            if (usableRoom(level, real, cached) && !ritual.m_128441_("BlockedRoom")
                && !clearAltar(level, BlockPos.m_122022_(cached.m_128454_("Center")), real, fake, false)) {
                ritual.m_128356_("BlockedRoom", cached.m_128454_("Center"));
                follow(fake, real);
                return true;
            }
            // && binds tighter than ||: a new room is needed if the cache is unusable, if its
            // center equals the recorded BlockedRoom, or if its entrance inspects as blocked.
            if (!usableRoom(level, real, cached) || ritual.m_128441_("BlockedRoom")
                && cached.m_128454_("Center") == ritual.m_128454_("BlockedRoom")
                || threshold.inspect(level, cached) == threshold.Result.BLOCKED) {
                if (!canBuild) {
                    ritual.m_128379_("Bypassed", true);
                    return false;
                }
                // If altar.discover finds nothing, the impostor keeps following and the search
                // repeats after SearchAt.
                if (altar.discover(level, real) == null) {
                    follow(fake, real);
                    return true;
                }
                cached = real.getPersistentData().m_128469_("RitualRoom");
            }
            // The room is stored inside the ritual, so later stages read Center, Entrance, Exit
            // and Dimension from it even if the companion's RitualRoom changes.
            ritual.m_128356_("Ritual", cached.m_128454_("Center"));
            ritual.m_128356_("Entrance", cached.m_128454_("Entrance"));
            ritual.m_128365_("Room", cached.m_6426_());
        }
        // Capture happens only when the two companions are within the 4.0 threshold; otherwise the
        // impostor follows first.
        if (real.m_20280_(fake) > 4.0D) {
            follow(fake, real);
            return true;
        }
        var ritualAltar = BlockPos.m_122022_(ritual.m_128454_("Ritual"));
        level.m_46865_(ritualAltar);
        var obstructed = threshold.inspect(level, ritual.m_128469_("Room")) == threshold.Result.BLOCKED;
        if (obstructed || !clearAltar(level, ritualAltar, real, fake, false)) {
            // Only a cluttered altar is remembered as blocked; a blocked entrance is searched again later.
            if (!obstructed) ritual.m_128356_("BlockedRoom", ritualAltar.m_121878_());
            ritual.m_128473_("Ritual");
            ritual.m_128356_("SearchAt", level.m_46467_() + 600L);
            if (!canBuild) {
                ritual.m_128379_("Bypassed", true);
                return false;
            }
            follow(fake, real);
            return true;
        }
        // Face, action revision and both healths are recorded. carry, and holding until the
        // release, cancel when either health falls below its stored value or newerAction sees a
        // later revision.
        ritual.m_128405_("Face", real.expression());
        ritual.m_128356_("Revision", real.actionRevision);
        ritual.m_128350_("Health", real.m_21223_());
        ritual.m_128350_("FakeHealth", fake.m_21223_());
        ritual.m_128379_("Captured", true);
        ritual.m_128405_("Age", 0);
        // Carrying begins at TravelStep 0 with both travel timers cleared, so carry starts with
        // the leg to the entrance.
        ritual.m_128379_("Carrying", true);
        ritual.m_128405_("TravelStep", 0);
        ritual.m_128473_("TravelSample");
        ritual.m_128473_("TravelRetry");
        // The snapshot on the real companion keeps Token, Real, Impostor and Face, which recover
        // needs if the encounters tag is reset.
        real.getPersistentData().m_128365_(OWN, ritual.m_6426_());
        fake.getPersistentData().m_128365_("RitualRoom", ritual.m_128469_("Room").m_6426_());
        fake.monster(true);
        fake.scenePose(0);
        fake.ritualTick(0);
        real.scenePose(climax.CAPTIVE);
        real.expression(5);
        real.m_21573_().m_26573_();
        // If linking the real companion to the impostor fails, the capture is cancelled at once,
        // which also starts the RetryAt delay.
        if (!real.m_7998_(fake, true)) {
            cancel(level, real, fake, encounters);
            return true;
        }
        prepare(level, encounters);
        return true;
    }

    /**
     * Moves the impostor in two legs, first to the room entrance at TravelStep 0 and then to the
     * altar top at TravelStep 1. Carrying ends once it stands on a clear altar.
     */
    private static boolean carry(ServerLevel level, ServerPlayer player, companion real, companion fake, CompoundTag encounters, CompoundTag ritual) {
        prepare(level, encounters);
        // A newer action, either health below its snapshot, or either companion's death cancels
        // the carry.
        if (newerAction(real, ritual) || real.m_21223_() < ritual.m_128457_("Health")
            || fake.m_21223_() < ritual.m_128457_("FakeHealth") || !real.m_6084_() || !fake.m_6084_()) {
            cancel(level, real, fake, encounters);
            return true;
        }
        var gameTime = level.m_46467_();
        // Runs at most once per game tick.
        if (ritual.m_128441_("TravelSample") && ritual.m_128454_("TravelSample") == gameTime) return true;
        ritual.m_128356_("TravelSample", gameTime);
        // If the link has been broken, it is made again; a failed relink cancels the ritual.
        if (real.m_20202_() != fake && !real.m_7998_(fake, true)) {
            cancel(level, real, fake, encounters);
            return true;
        }
        // Monster mode, poses, expression and activity are set again on every carry tick rather
        // than only once at capture.
        fake.monster(true); fake.scenePose(0); fake.activity(activity.FOLLOW, 0);
        real.scenePose(climax.CAPTIVE); real.expression(5); real.activity(activity.IDLE, 0);
        real.m_21573_().m_26573_();
        var ritualAltar = BlockPos.m_122022_(ritual.m_128454_("Ritual"));
        var roomEntrance = BlockPos.m_122022_(ritual.m_128454_("Entrance"));
        var travelStep = ritual.m_128451_("TravelStep");
        // An impostor more than 2 blocks below the entrance skips the entrance leg. Example: with
        // the entrance at y 70, any y below 68 moves to step 1.
        if (travelStep == 0 && fake.m_20186_() < roomEntrance.m_123342_() - 2) {
            travelStep = 1;
            ritual.m_128405_("TravelStep", travelStep);
        }
        var target = Vec3.m_82539_(travelStep == 0 ? roomEntrance : ritualAltar.m_7494_());
        // Arrival needs the impostor on the ground, within 0.6 in height, and within a horizontal
        // limit of 1.0 at the entrance or 0.0625 at the altar.
        var regularLimit = travelStep == 0 ? 1.0D : 0.0625D;
        if (fake.m_20096_() && Math.abs(fake.m_20186_() - target.f_82480_) < 0.6D
            && fake.m_20182_().m_82546_(target).m_165925_() < regularLimit) {
            if (travelStep == 0) {
                ritual.m_128405_("TravelStep", 1);
                fake.m_21573_().m_26573_();
                ritual.m_128473_("TravelRetry");
                return true;
            }
            // On a cluttered altar the impostor stops and waits rather than cancelling; the check
            // repeats on each tick.
            if (!clearAltar(level, ritualAltar, real, fake, false)) {
                fake.m_21573_().m_26573_();
                return true;
            }
            // Age resets to 0 so holding counts its 600-tick hold from the moment the altar is
            // reached.
            ritual.m_128379_("Carrying", false);
            ritual.m_128405_("Age", 0);
            climax.face(fake, ritual, null);
            climax.hold(fake, real, 0);
            return true;
        }
        if (foraging.finish(fake, target, 1.05D)) return true;
        // After a failed path, no new path is tried for 40 ticks.
        if (gameTime < ritual.m_128454_("TravelRetry")) return true;
        if (fake.m_21573_().m_26571_() || fake.f_19797_ % 20 == 0) {
            // A path is requested when navigation is idle or every 20 ticks. A null path or one
            // failing the reach check stops navigation and sets TravelRetry.
            var path = fake.m_21573_().m_7864_(BlockPos.m_274446_(target), 0);
            if (path == null || !path.m_77403_()) {
                fake.m_21573_().m_26573_();
                ritual.m_128356_("TravelRetry", gameTime + 40L);
            } else {
                fake.m_21573_().m_26536_(path, 1.05D);
            }
        }
        return true;
    }

    /**
     * An original cellar is usable only while altar.originalReturn holds and its stored center,
     * entrance and dimension equal the places constants and this level. Any other room needs a
     * known terrain Scene, a supported Layout, stored entrance and center, the same dimension, and
     * an entrance within the 25600 limit of the actor.
     */
    private static boolean usableRoom(ServerLevel level, companion actor, CompoundTag room) {
        if (room.m_128471_("OriginalCellar")) {
            var cellar = places.CELLAR.m_121878_();
            var entry = places.CELLAR_ENTRY.m_122029_().m_121878_();
            // Both sides are packed long positions, so == compares values.
            var cellarRoom = altar.originalReturn(level) && room.m_128454_("Center") == cellar
                && room.m_128454_("Entrance") == entry
                && room.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString());
            return cellarRoom;
        }
        return room.m_128403_("Scene") && altar.supportsFinalRitual(room.m_128451_("Layout"))
            && room.m_128441_("Entrance") && room.m_128441_("Center")
            && room.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())
            && terrain.get(level.m_7654_()).contains(room.m_128342_("Scene"))
            && actor.m_20238_(Vec3.m_82512_(BlockPos.m_122022_(room.m_128454_("Entrance")))) <= 25600.0D;
    }

    /**
     * The shorter form always includes the extra actor and player checks.
     */
    private static boolean clearAltar(ServerLevel level, BlockPos pos, companion real, companion fake) {
        return clearAltar(level, pos, real, fake, true);
    }

    // With actors set, other living entities on the altar and any nearby player also block it.
    private static boolean clearAltar(ServerLevel level, BlockPos pos, companion real, companion fake, boolean actors) {
        // The above box covers the altar's footprint, inset by 0.075 on each side, from the
        // block's top to 4.05 above it. realBounds surrounds the seat at the offset
        // climax.passengerOffset gives.
        var above = new AABB(pos.m_123341_() + 0.075D, pos.m_123342_() + 1, pos.m_123343_() + 0.075D,
            pos.m_123341_() + 0.925D, pos.m_123342_() + 4.05D, pos.m_123343_() + 0.925D);
        var playerSeat = Vec3.m_82539_(pos.m_7494_()).m_82549_(climax.passengerOffset(180.0F, 0.0F, false));
        var realBounds = new AABB(playerSeat.f_82479_ - 0.45D, playerSeat.f_82480_ - 0.2D, playerSeat.f_82481_ - 0.45D,
            playerSeat.f_82479_ + 0.45D, playerSeat.f_82480_ + 1.5D, playerSeat.f_82481_ + 0.45D);
        // Every check must pass: inside the world border, the altar's upward face test, and for
        // both boxes no entity collision and no hit from the m_46855_ level check. With actors
        // set, the checks also cover living entities other than the pair, and players inside the
        // altar block grown by 8, 5, 8.
        return level.m_6857_().m_61937_(pos) && level.m_8055_(pos).m_60783_(level, pos, Direction.UP)
            && !level.m_186434_(fake, above).iterator().hasNext() && !level.m_46855_(above)
            && !level.m_186434_(real, realBounds).iterator().hasNext() && !level.m_46855_(realBounds)
            && (!actors || level.m_6443_(
            LivingEntity.class, above, entity -> entity != real && entity != fake).isEmpty()
            && level.m_6907_().stream().noneMatch(candidate -> candidate.m_6084_()
            && new AABB(pos).m_82377_(8.0D, 5.0D, 8.0D).m_82390_(candidate.m_20182_())));
    }

    private static boolean quiet(ServerPlayer player, companion real, companion fake) {
        return player.m_6084_() && !player.m_5803_() && player.m_20280_(real) <= 2304.0D && free(real) && free(fake)
            && real.belongsToPlayer(player);
    }

    /**
     * Free means alive, not in monster mode, pose 0, grounded, neither riding nor ridden, with no
     * target, actionTicks at most 2, and activity FOLLOW, IDLE or WATCH. The remaining engine
     * checks must all be false or zero.
     */
    private static boolean free(companion actor) { return actor.m_6084_() && !actor.monster() && actor.scenePose() == 0
        && actor.m_20096_() && !actor.m_20159_() && !actor.m_20160_() && !actor.m_21523_() && actor.m_5448_() == null
        && actor.f_20916_ == 0 && !actor.m_20072_() && !actor.m_20077_() && !actor.m_6060_()
        && actor.actionTicks <= 2 && (actor.activity() == activity.FOLLOW
        || actor.activity() == activity.IDLE || actor.activity() == activity.WATCH); }

    /**
     * A player observes the actor only with line of sight, inside the 4096 limit, and when the dot
     * product of its facing with the normalized direction to the actor's box center exceeds 0.05.
     */
    private static boolean observed(ServerLevel level, companion actor) {
        return level.m_6907_().stream().anyMatch(player -> player.m_6084_()
            && !player.m_5833_() && !player.m_5803_() && player.m_20280_(actor) < 4096.0D && player.m_142582_(actor)
            && player.m_20154_().m_82526_(actor.m_20191_().m_82399_().m_82546_(player.m_146892_()).m_82541_()) > 0.05D);
    }

    private static void follow(companion fake, companion real) {
        follow(fake, real, 1);
    }

    /**
     * The impostor is left alone while it is a monster, acting, posed, targeting or riding.
     * Otherwise it follows and repaths toward the real companion only on every twentieth tick when
     * beyond the 4.0 threshold.
     */
    private static void follow(companion fake, companion real, int expression) {
        if (fake.monster() || fake.actionTicks > 2
            || fake.scenePose() != 0 || fake.m_5448_() != null || fake.m_20159_()) return;
        fake.expression(expression); fake.activity(activity.FOLLOW, 0);
        if (fake.m_20280_(real) > 4.0D && fake.f_19797_ % 20 == 0) fake.m_21573_().m_5624_(real, 0.9D);
    }

    /**
     * The audience box is measured against the altar block's corner. Example: an altar at x 100, y
     * 64, z 200 accepts players with x strictly between 93 and 108, z strictly between 192 and
     * 209, and y from 64 up to but not including 69.
     */
    private static List<ServerPlayer> audience(ServerLevel level, CompoundTag ritual) {
        var pos = BlockPos.m_122022_(ritual.m_128454_("Ritual"));
        return level.m_6907_().stream().filter(player -> player.m_6084_()
            && !player.m_5833_() && !player.m_5803_()
            && player.m_20185_() > pos.m_123341_() - 7 && player.m_20185_() < pos.m_123341_() + 8
            && player.m_20189_() > pos.m_123343_() - 8 && player.m_20189_() < pos.m_123343_() + 9
            && player.m_20186_() >= pos.m_123342_() && player.m_20186_() < pos.m_123342_() + 5).toList();
    }

    /**
     * Being in the audience box is not enough; barricade.canSeeThrough must also allow the view of
     * the impostor.
     */
    static boolean visibleTo(ServerPlayer player, companion fake, CompoundTag encounters) {
        var ritual = encounters.m_128469_(KEY);
        return active(encounters) && audience(player.m_284548_(), ritual).contains(player)
            && barricade.canSeeThrough(player, fake, ritual);
    }

    /**
     * Runs in two phases. While Release is 0, Age counts the hold. Once Age reaches 600 with no
     * keepsake watching, Release counts from 1 to 160.
     */
    private static boolean holding(ServerLevel level, ServerPlayer player, companion real, companion fake, CompoundTag encounters, CompoundTag ritual) {
        prepare(level, encounters);
        // A newer action or damage to the real companion cancels only up to RELEASE_TICK; after
        // that, release has already freed it, so its actions are expected. Damage to the impostor
        // cancels only until it returns to normal at Release 100.
        if ((ritual.m_128451_("Release") <= climax.RELEASE_TICK
                && (newerAction(real, ritual) || real.m_21223_() < ritual.m_128457_("Health")))
            || ritual.m_128451_("Release") <= 100 && fake.m_21223_() < ritual.m_128457_("FakeHealth")) {
            cancel(level, real, fake, encounters);
            return true;
        }
        var spectators = audience(level, ritual);
        // With nobody watching, or the owner asleep, the scene pauses and Age does not advance. A
        // sound plays at the entrance when game time is a multiple of 200.
        if (spectators.isEmpty() || player.m_5803_()) {
            pause(level, encounters);
            if (level.m_46467_() % 200L == 0L) {
                var soundPos = BlockPos.m_122022_(ritual.m_128454_("Entrance"));
                level.m_5594_(null, soundPos, SoundEvents.f_12625_, SoundSource.HOSTILE, 2.0F, 0.7F);
            }
            return true;
        }
        int age = ritual.m_128451_("Age") + 1; ritual.m_128405_("Age", age);
        int release = ritual.m_128451_("Release");
        if (release == 0) {
            climax.face(fake, ritual, spectators.get(0));
            climax.hold(fake, real, age);
            barricade.hold(level, ritual, fake, real);
            // The scene cue is sent on Age 1, 21, 41 and so on, to every spectator.
            if (age % 20 == 1) for (var viewer : spectators) cuesheet.scene(viewer, -1, 2, 30, "");
            // A keepsake started through remember holds the scene past Age 600 until
            // keepsake.watching turns false.
            if (age >= 600 && !keepsake.watching(level.m_7654_(), ritual.m_128342_("Token"))) {
                ritual.m_128405_("Release", 1);
                barricade.clear(level.m_7654_(), ritual);
            }
            return true;
        }
        barricade.clear(level.m_7654_(), ritual);
        // For Release 1 to 99 the impostor takes pose 7, with ritualTick following Release.
        if (release < 100) {
            climax.face(fake, ritual, spectators.get(0));
            fake.scenePose(climax.LOWERING); fake.ritualTick(release);
        }
        if (release == climax.RELEASE_TICK) release(real, fake, ritual);
        // At 100 the impostor returns to normal with expression 6. Its revision is stored so
        // recoverFace can tell whether a later action has replaced that face.
        if (release == 100) {
            fake.monster(false); fake.scenePose(0); fake.ritualTick(0); fake.expression(6); fake.activity(activity.WATCH, 0);
            ritual.m_128356_("RecoveryFaceRevision", fake.actionRevision);
            ritual.m_128379_("RecoveryFaceDone", false);
            level.m_8767_(ParticleTypes.f_123796_, fake.m_20185_(), fake.m_20186_() + 1.0D,
                fake.m_20189_(), 30, 0.4D, 0.6D, 0.4D, 0.02D);
        }
        // At 160 the capture ends. AwaitingPickles starts, a Pickles visit is set for 120 ticks
        // later, and ReturnedRitual is written back to the real companion so tick will not start
        // again. Release stops increasing here.
        if (release >= 160) {
            ritual.m_128379_("Captured", false); ritual.m_128379_("Exiting", false); ritual.m_128379_("Completed", true);
            ritual.m_128379_("AwaitingPickles", true);
            ritual.m_128356_("ReleasedAt", level.m_46467_());
            fake.activity(activity.WATCH, 0);
            fake.m_21573_().m_26573_();
            encounters.m_128356_("PicklesVisitAt", level.m_46467_() + 120L);
            var recovery = real.getPersistentData().m_128469_("JerryEncounters");
            recovery.m_128379_("ReturnedRitual", true);
            real.getPersistentData().m_128365_("JerryEncounters", recovery);
            clearEffects(level, ritual);
        }
        else ritual.m_128405_("Release", release + 1);
        return true;
    }

    private static boolean exiting(ServerLevel level, ServerPlayer player, companion real, companion fake, CompoundTag ritual) {
        // Release keeps counting during the exit, capped at 320, which is the point where
        // recoverFace resets the face even if the player never leaves.
        ritual.m_128405_("Release", Math.min(320, ritual.m_128451_("Release") + 1));
        recoverFace(fake, ritual, false);
        var ritualAltar = BlockPos.m_122022_(ritual.m_128454_("Ritual"));
        var room = ritual.m_128469_("Room");
        // The room's own exit test is used only when Center, Entrance, Exit and Dimension all
        // exist with the expected tag types.
        var hasSemanticRoom = room.m_128425_("Center", 4) && room.m_128425_("Entrance", 4)
            && room.m_128425_("Exit", 4) && room.m_128425_("Dimension", 8);
        // The player is outside when above the cellar entry for a cellar room, or when
        // descent.exited agrees for a full room. Otherwise the fallback is 6 or more above the
        // altar or past the 324 limit from its center.
        var outside = room.m_128471_("OriginalCellar")
            ? player.m_20186_() >= places.CELLAR_ENTRY.m_123342_()
            : hasSemanticRoom ? descent.exited(room, player)
            : player.m_20186_() >= ritualAltar.m_123342_() + 6 || player.m_20238_(Vec3.m_82512_(ritualAltar)) >= 324.0D;
        // While the player is still inside, the impostor follows with its current expression kept.
        if (!outside) {
            if (free(fake)) follow(fake, real, fake.expression());
            return true;
        }
        // rejoin runs on the first call outside and then every 20 calls, as RejoinWait counts from
        // 19 down to 0.
        var wait = ritual.m_128451_("RejoinWait");
        if (wait <= 0) {
            rejoin(level, player, real);
            rejoin(level, player, fake);
            ritual.m_128405_("RejoinWait", 19);
        }
        else {
            ritual.m_128405_("RejoinWait", wait - 1);
        }
        // The exit finishes only when both companions are inside the 100 limit, within 3 blocks of
        // the player's height, and standing in ticking chunks; until then it keeps returning true.
        if (player.m_20280_(real) > 100.0D || player.m_20280_(fake) > 100.0D
            || Math.abs(player.m_20186_() - real.m_20186_()) > 3.0D
            || Math.abs(player.m_20186_() - fake.m_20186_()) > 3.0D
            || !ticking(level, real.m_20183_()) || !ticking(level, fake.m_20183_())) return true;
        recoverFace(fake, ritual, true);
        ritual.m_128379_("Exiting", false);
        ritual.m_128379_("Completed", true);
        var recovery = real.getPersistentData().m_128469_("JerryEncounters");
        recovery.m_128379_("ReturnedRitual", true);
        real.getPersistentData().m_128365_("JerryEncounters", recovery);
        // Removing the altar ticket here matches the one prepare kept adding during the exit.
        unticket(level, ritual);
        return false;
    }

    /**
     * Resets the impostor's recovery face 6 to 0 only once. A changed expression or a later action
     * revision marks the reset done without touching the face. It acts only while the impostor is
     * free, and sets the neutral face when forced or when Release reaches 320.
     */
    private static void recoverFace(companion fake, CompoundTag ritual, boolean restoreNeutral) {
        if (ritual.m_128471_("RecoveryFaceDone")) return;
        if (fake.expression() != 6
            || ritual.m_128441_("RecoveryFaceRevision")
            && ritual.m_128454_("RecoveryFaceRevision") != fake.actionRevision) {
            ritual.m_128379_("RecoveryFaceDone", true);
            return;
        }
        if (!free(fake)) return;
        if (!ritual.m_128441_("RecoveryFaceRevision")) {
            ritual.m_128356_("RecoveryFaceRevision", fake.actionRevision);
        }
        if (restoreNeutral || ritual.m_128451_("Release") >= 320) {
            fake.expression(0);
            ritual.m_128379_("RecoveryFaceDone", true);
        }
    }

    /**
     * Skips actors that are busy or already inside the 16 limit. Walking a reachable path is
     * preferred; teleporting is tried only when no player is watching the actor.
     */
    private static void rejoin(ServerLevel level, ServerPlayer player, companion actor) {
        if (!free(actor) || player.m_20280_(actor) < 16.0D) return;
        if (ticking(level, actor.m_20183_())) {
            var path = actor.m_21573_().m_6570_(player, 0);
            if (path != null && path.m_77403_()) {
                actor.m_21573_().m_26536_(path, 1.0D); return;
            }
        }
        if (observed(level, actor)) return;
        // Teleport to an unwatched spot on rings around the player.
        for (int distance : new int[]{4, 6, 8})
            for (int angle = 0; angle < 8; angle++)
                for (int height : new int[]{0, 1, -1}) {
                    // The first passing spot wins, trying distances 4, 6 and 8, then eight angles,
                    // then heights 0, +1 and -1. Example: distance 4 at angle 1 gives an offset of
                    // 3, 0, 3, since 4 times cos 45° is about 2.83.
                    var pos = player.m_20183_().m_7918_(
                        (int) Math.round(Math.cos(angle * Math.PI / 4.0D) * distance), height,
                        (int) Math.round(Math.sin(angle * Math.PI / 4.0D) * distance));
                    var teleport = Vec3.m_82539_(pos);
                    if (safeFeet(level, actor, teleport)
                        && !seenPosition(level, teleport)) {
                        actor.m_6021_(teleport.f_82479_, teleport.f_82480_, teleport.f_82481_);
                        actor.m_21573_().m_26573_(); return;
                    }
                }
    }

    /**
     * Uses the same facing test as observed but without line of sight, aimed 0.5 above the feet,
     * so a spot behind a wall still counts as seen.
     */
    private static boolean seenPosition(ServerLevel level, Vec3 feet) {
        return level.m_6907_().stream().anyMatch(player -> player.m_6084_()
            && !player.m_5833_() && !player.m_5803_() && player.m_20238_(feet) < 4096.0D
            && player.m_20154_().m_82526_(feet.m_82520_(0.0D, 0.5D, 0.0D)
            .m_82546_(player.m_146892_()).m_82541_()) > 0.05D);
    }

    /**
     * A spot qualifies only in a ticking chunk, with the body box inside the border, a floor
     * passing the upward face test and not one of the three excluded blocks, no block collision or
     * m_46855_ hit, a feet block passing its check, and no other living entity in the box.
     */
    private static boolean safeFeet(ServerLevel level, companion actor, Vec3 feet) {
        var pos = BlockPos.m_274446_(feet);
        var floor = pos.m_7495_();
        var body = actor.m_6972_(actor.m_20089_()).m_20393_(feet);
        return ticking(level, pos) && level.m_6857_().m_61935_(body)
            && level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
            && !level.m_8055_(floor).m_60713_(Blocks.f_50450_)
            && !level.m_8055_(floor).m_60713_(Blocks.f_50683_)
            && !level.m_8055_(floor).m_60713_(Blocks.f_50684_)
            && level.m_45756_(actor, body) && !level.m_46855_(body)
            && level.m_8055_(pos).m_60795_()
            && level.m_6443_(LivingEntity.class, body,
            entity -> entity != actor && entity.m_6084_()).isEmpty();
    }

    /**
     * Used before pathing, teleporting or finishing the exit, so companions are never moved into,
     * or counted as rejoined in, chunks that fail these checks.
     */
    private static boolean ticking(ServerLevel level, BlockPos pos) {
        return level.m_46805_(pos)
            && level.m_143319_(new ChunkPos(pos).m_45588_())
            && level.m_143340_(pos);
    }

    /**
     * Only effects are cleared; the capture flags stay set, so holding resumes when spectators
     * return.
     */
    static void pause(ServerLevel level, CompoundTag encounters) {
        var ritual = encounters.m_128469_(KEY);
        if (!ritual.m_128471_("Captured")) return;
        barricade.clear(level.m_7654_(), ritual); clearEffects(level, ritual);
    }

    /**
     * Ends any keepsake for the token and sends every audience player the cleared scene cue.
     */
    private static void clearEffects(ServerLevel level, CompoundTag ritual) {
        var server = level.m_7654_();
        if (ritual.m_128403_("Token")) keepsake.finish(server, ritual.m_128342_("Token"));
        for (var player : audience(level, ritual)) cuesheet.scene(player, -1, 0, 0, "");
    }

    private static void unticket(ServerLevel level, CompoundTag ritual) {
        if (!ritual.m_128441_("Ritual")) return;
        var pos = BlockPos.m_122022_(ritual.m_128454_("Ritual"));
        level.m_7726_().m_8438_(TicketType.f_9447_, new ChunkPos(pos), 2, pos);
    }

    /**
     * Acts only for the owning real companion. Once unlinked, it is placed at climax.releasedFeet,
     * or without an impostor at its own position. If that spot is unsafe, the first safe spot
     * within 3 horizontally and 1 vertically of the altar top is used; with none it stays where it
     * is.
     */
    private static void release(companion real, companion fake, CompoundTag ritual) {
        if (!owns(real, ritual)) return;
        var feet = fake == null ? real.m_20182_() : climax.releasedFeet(fake);
        var hadPassenger = clearCaptive(real, ritual);
        if (hadPassenger && !real.m_20159_() && real.scenePose() == 0
            && real.m_9236_() instanceof ServerLevel level) {
            if (!safeFeet(level, real, feet)) {
                var center = BlockPos.m_122022_(ritual.m_128454_("Ritual"));
                for (var candidate : BlockPos.m_121925_(center.m_7494_(), 3, 1, 3)) {
                    var position = Vec3.m_82539_(candidate);
                    if (safeFeet(level, real, position)) {
                        feet = position;
                        break;
                    }
                }
            }
            if (safeFeet(level, real, feet)) real.m_146884_(feet);
        }
        // A later action is left running; FOLLOW is restored only when no newer revision is
        // recorded.
        if (!newerAction(real, ritual)) {
            real.m_21573_().m_26573_();
            real.activity(activity.FOLLOW, 0);
        }
        real.getPersistentData().m_128473_(OWN);
    }

    /**
     * Without a stored Revision this is always false, so snapshots taken before capture never
     * count as outdated.
     */
    private static boolean newerAction(companion actor, CompoundTag ritual) {
        return ritual.m_128441_("Revision") && ritual.m_128454_("Revision") != actor.actionRevision;
    }

    /**
     * The link counts only when the vehicle's UUID is the recorded Impostor; pose 8 marks the
     * frozen real companion. The two engine flags are reset only when the actor is neither riding
     * nor posed afterwards.
     */
    private static boolean clearCaptive(companion actor, CompoundTag ritual) {
        boolean hadPassenger = actor.m_20202_() != null
            && ritual.m_128403_("Impostor")
            && ritual.m_128342_("Impostor").equals(actor.m_20202_().m_20148_());
        boolean frozen = actor.scenePose() == climax.CAPTIVE;
        if (hadPassenger) actor.m_8127_();
        if (frozen) actor.scenePose(0);
        if (hadPassenger || frozen) {
            if (!actor.m_20159_() && actor.scenePose() == 0) {
                actor.m_20242_(false); actor.f_19794_ = false;
            }
        }
        return hadPassenger || frozen;
    }

    /**
     * An empty ritual compound means nothing to undo. Otherwise effects, the barricade and the
     * ticket are cleared, a capture is released, and the face 5 set at capture is returned to the
     * stored Face. Every stage flag resets and a retry is scheduled 600 ticks later, while
     * Completed and Bypassed are kept.
     */
    static void cancel(ServerLevel level, companion real, companion fake, CompoundTag encounters) {
        var ritual = encounters.m_128469_(KEY);
        if (ritual.m_128456_()) return;
        barricade.clear(level.m_7654_(), ritual); clearEffects(level, ritual); unticket(level, ritual);
        if (ritual.m_128471_("Captured")) {
            release(real, fake, ritual);
            if (owns(real, ritual)) {
                if (!newerAction(real, ritual) && real.expression() == 5) real.expression(ritual.m_128451_("Face"));
            }
            // The impostor is reset only when it is the one recorded in the ritual.
            if (fake != null && ritual.m_128403_("Impostor")
                && ritual.m_128342_("Impostor").equals(fake.m_20148_())) {
                fake.monster(false); fake.scenePose(0); fake.ritualTick(0); fake.activity(activity.FOLLOW, 0);
            }
        }
        ritual.m_128379_("Captured", false); ritual.m_128379_("Carrying", false);
        ritual.m_128379_("Exiting", false); ritual.m_128379_("AwaitingPickles", false);
        ritual.m_128405_("Unseen", 0); ritual.m_128405_("Release", 0);
        ritual.m_128356_("RetryAt", level.m_46467_() + 600L);
    }

    /**
     * Keeps the snapshot while the director is enabled, the ritual is active, and the same owner
     * holds the same token. Any other case treats it as stale, undoes its link and face, and
     * removes it.
     */
    static void recover(companion real, CompoundTag encounters) {
        var own = real.getPersistentData().m_128469_(OWN);
        if (own.m_128456_()) return;
        var ritual = encounters.m_128469_(KEY);
        if (real.m_9236_() instanceof ServerLevel level && director.enabled(level.m_7654_()) && active(encounters)
            && owns(real, ritual) && own.m_128342_("Token").equals(ritual.m_128342_("Token"))) return;
        clearCaptive(real, own);
        if (!newerAction(real, own)) {
            if (real.expression() == 5) real.expression(own.m_128451_("Face"));
            real.activity(activity.FOLLOW, 0);
        }
        real.getPersistentData().m_128473_(OWN);
    }

    /**
     * A spectator can start a keepsake only during the hold phase, before Release begins, within
     * the 25 limit of the block and with an empty main hand. The block must be the candle type
     * with its CandleBlock property set, above a block in the checked tag. A started keepsake
     * delays the release past Age 600.
     */
    static boolean remember(ServerPlayer player, BlockPos pos, CompoundTag encounters) {
        var ritual = encounters.m_128469_(KEY);
        if (!active(encounters) || ritual.m_128451_("Release") > 0
            || !audience(player.m_284548_(), ritual).contains(player)
            || player.m_20238_(Vec3.m_82512_(pos)) > 25.0D || !player.m_21205_().m_41619_()) return false;
        var level = player.m_284548_();
        var state = level.m_8055_(pos);
        if (!state.m_60713_(Blocks.f_152523_) || !state.m_61143_(CandleBlock.f_152791_)
            || !level.m_8055_(pos.m_7495_()).m_204336_(BlockTags.f_13039_)) return false;
        return keepsake.begin(player, ritual.m_128342_("Token"));
    }
}
