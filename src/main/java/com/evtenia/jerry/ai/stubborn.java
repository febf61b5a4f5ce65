/*
 * Runs a companion's refusal to leave a bed. Spoken requests (hear) and breaking a bed or the
 * block under one (breaking) raise an escalation level kept in a record under KEY in the dog's
 * persistent data, and begin() opens a timed episode from that level. tick() then plays the
 * episode each tick: levels 0–1 hold the dog still, facing a stored yaw; level 3 tries to step off
 * the bed and stretch in scene pose 25; level 2 follows the listener and nips them once. free()
 * gates every entry point against other behaviours, and finish() closes the episode.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class stubborn {
    /**
     * The record stays in place between episodes, so Requests keeps counting up across triggers
     * until memory() replaces the record.
     */
    public static final String KEY = "BedConversation";

    private stubborn() {}

    /**
     * finish() removes Until, so a closed record reads as inactive even though its other fields
     * remain.
     */
    public static boolean active(companion dog) {
        return dog.getPersistentData().m_128469_(KEY).m_128454_("Until") > dog.m_9236_().m_46467_();
    }
    /**
     * Scene pose 25 is allowed only during an active episode, because tick() itself sets pose 25
     * for the stretch; without that exception a running stretch would end its own episode.
     */
    private static boolean free(companion dog) {
        return dog.m_9236_() instanceof ServerLevel level
            && dog.m_6084_() && dog.m_21824_() && !dog.ordinaryFace() && !dog.respondsToVoice()
            && !dog.monster() && !dog.working() && !dog.quietRest() && !dog.m_20159_() && !dog.m_20160_()
            && dog.m_5448_() == null && dog.funnyTick() == 0 && dog.hugLookTick() <= 0
            && (dog.scenePose() == 0 || (active(dog) && dog.scenePose() == distortion.STRETCH))
            && !ritual.owns(dog) && !puppies.active(dog) && !mourning.active(dog) && !sunbathing.active(dog)
            && !dog.caveGuiding() && !epilogue.finished(level.m_7654_())
            && !intrigue.get(level.m_7654_()).blocksActions(dog)
            && !(liberation.get(level.m_7654_()).active()
                && (liberation.controls(dog) || liberation.get(level.m_7654_()).isJourneyCompanion(dog)));
    }

    /**
     * Checks the block at the dog's position first and then the one below it, so a dog standing in
     * or on top of a bed is found.
     */
    private static BlockPos bed(companion dog) {
        BlockPos feet = dog.m_20183_();
        if (dog.m_9236_().m_8055_(feet).m_60734_() instanceof BedBlock
                && slumber.supported(dog)) return feet;
        if (dog.m_9236_().m_8055_(feet.m_7495_()).m_60734_() instanceof BedBlock
                && slumber.supported(dog)) return feet.m_7495_();
        return null;
    }
    /**
     * The stored record is kept only for the same dimension and a bed at most 1 away, which covers
     * the other half of a two-block bed. For example, a stored (10,64,5) matches (11,64,5) but not
     * (12,64,5). Any other bed starts a fresh record, dropping Requests, Stretched and Watched and
     * saving the current face so finish() can restore it.
     */
    private static CompoundTag memory(companion dog, BlockPos bed) {
        CompoundTag root = dog.getPersistentData(), mind = root.m_128469_(KEY);
        String dimension = dog.m_9236_().m_46472_().m_135782_().toString();
        if (!mind.m_128441_("Bed") || !dimension.equals(mind.m_128461_("Dimension"))
                || BlockPos.m_122022_(mind.m_128454_("Bed")).m_123331_(bed) > 1.0D) {
            mind = new CompoundTag();
            mind.m_128356_("Bed", bed.m_121878_());
            mind.m_128359_("Dimension", dimension);
            mind.m_128405_("Face", dog.expression());
            root.m_128365_(KEY, mind);
        }
        return mind;
    }

    /**
     * Returns true whenever the speech belongs to this behaviour, including the throttled cases,
     * and false when the dog isn't free or has neither a bed under it nor a running episode.
     */
    public static boolean hear(companion dog, ServerPlayer speaker, String text) {
        if (!free(dog)) return false;
        BlockPos bed = bed(dog);
        if (bed == null && !active(dog)) return false;
        // Away from a bed, a running episode goes on with its existing record instead of creating
        // a new one.
        CompoundTag mind = bed == null ? dog.getPersistentData().m_128469_(KEY) : memory(dog, bed);
        long now = dog.m_9236_().m_46467_();
        // Speech within 30 ticks of the last heard line is swallowed. For the first 100 ticks of a
        // level 2+ episode, speech cannot restart it.
        if (mind.m_128441_("Heard") && now - mind.m_128454_("Heard") < 30L) return true;
        if (active(dog) && mind.m_128451_("Reaction") >= 2 && now - mind.m_128454_("Started") < 100L)
            return true;
        mind.m_128356_("Heard", now);
        mind.m_128362_("Listener", speaker.m_20148_());
        String normalized = order.normalize(text);
        int ferocity;
        if (order.recognize(text) == order.OFF_BED) {
            // Each request raises Requests by one, up to 3. A dog that has already stretched gets
            // level 2 instead of 3, so the stretch is not replayed; for example, Requests 2
            // becomes 3 and, with Stretched set, ferocity becomes 2.
            ferocity = Math.min(3, mind.m_128451_("Requests") + 1);
            mind.m_128405_("Requests", ferocity);
            if (ferocity == 3 && mind.m_128471_("Stretched")) ferocity = 2;
            dog.m_5496_(SoundEvents.f_12619_, 0.65F, 0.75F);
        } else {
            ferocity = 0;
            // Apologies or reassurances in English or Spanish lower Requests by one, never below
            // zero, and set Softened, which tick() shows as face 2. Any other speech clears
            // Softened. The dot in `we.ll` matches any character, such as an apostrophe.
            if (normalized.matches(".*\\b(sorry|calm down|good dog|we.ll stay"
                + "|perdon|tranquilo|buen perro|nos quedamos)\\b.*")) {
                mind.m_128405_("Requests", Math.max(0, mind.m_128451_("Requests") - 1));
                mind.m_128379_("Softened", true);
                dog.m_5496_(SoundEvents.f_12625_, 0.35F, 0.9F);
            } else {
                mind.m_128379_("Softened", false);
                if (normalized.matches(".*\\b(bone|food|hueso|comida)\\b.*"))
                    dog.m_5496_(SoundEvents.f_12622_, 0.35F, 0.85F);
            }
        }
        // Speech that is not a request still starts a level-0 episode, which keeps the dog sitting
        // in place.
        begin(dog, mind, ferocity, now);
        if (bed != null && dog.hasHouse()) {
            bedtime.damage((ServerLevel) dog.m_9236_(), dog.house);
            bloodstains.underBed((ServerLevel) dog.m_9236_(), bed);
        }
        return true;
    }
    /** Breaking a bed, or the block under one, counts as a request to get off it. */
    public static void breaking(ServerLevel level, BlockPos broken, ServerPlayer player) {
        // When the broken block is not a bed, the bed is taken to be the block above it.
        BlockPos bed = level.m_8055_(broken).m_60734_() instanceof BedBlock ? broken : broken.m_7494_();
        if (!bedtime.disturbed(level, bed) || !player.m_6084_() || player.m_5833_()) return;
        // Among companions within 16 of the bed that can see the player, it keeps those whose
        // house bed is this one or that stand within 3 of it (squared 9), and picks the one
        // nearest the player.
        companion dog = level.m_6443_(companion.class, new AABB(bed).m_82400_(16.0D),
            e -> e.m_6084_() && !e.ordinaryFace() && !e.respondsToVoice() && !e.monster()
                && !e.working() && e.m_142582_(player)
                && ((e.hasHouse() && e.house.bed().m_123331_(bed) <= 1.0D)
                    || e.m_20238_(Vec3.m_82512_(bed)) < 9.0D))
            .stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
        if (dog == null) return;
        // Acclimation is cancelled before the free() check, so it stops even when the dog then
        // does not react.
        acclimation.cancel(dog);
        if (!free(dog)) return;
        CompoundTag mind = memory(dog, bed);
        long now = level.m_46467_();
        // Breaking is throttled at 40 ticks, against 30 for speech.
        if (mind.m_128441_("Heard") && now - mind.m_128454_("Heard") < 40L) return;
        if (active(dog) && mind.m_128451_("Reaction") >= 2 && now - mind.m_128454_("Started") < 100L)
            return;
        mind.m_128356_("Heard", now);
        mind.m_128362_("Listener", player.m_20148_());
        int ferocity = Math.min(3, mind.m_128451_("Requests") + 1);
        mind.m_128405_("Requests", ferocity);
        if (ferocity == 3 && mind.m_128471_("Stretched")) ferocity = 2;
        begin(dog, mind, ferocity, now);
        // The stored yaw is overwritten after begin() so the dog faces the player: atan2(-dx, dz)
        // in degrees. For example, a player straight toward -x gives atan2(1, 0) = 90°.
        Vec3 toward = player.m_20182_().m_82546_(dog.m_20182_());
        mind.m_128350_("Yaw", (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_)));
        dog.expression(4);
        dog.m_5496_(SoundEvents.f_12619_, 0.75F, 0.7F);
    }

    /**
     * Episodes last 200 ticks at levels 2–3 and 140 otherwise. Clearing the per-episode markers
     * lets every new trigger replay the stretch, step and bite. Yaw is captured only when no
     * episode is running, so a re-trigger keeps the current facing. Watched stops tick() from
     * starting another episode on its own.
     */
    private static void begin(companion dog, CompoundTag mind, int ferocity, long now) {
        acclimation.cancel(dog);
        obsession.cancel(dog);
        if (!active(dog)) mind.m_128350_("Yaw", dog.f_20883_);
        mind.m_128405_("Reaction", ferocity);
        mind.m_128356_("Started", now);
        mind.m_128356_("Until", now + (ferocity >= 2 ? 200L : 140L));
        mind.m_128473_("Prepared"); mind.m_128473_("Bitten");
        mind.m_128473_("StretchAt"); mind.m_128473_("Step");
        mind.m_128379_("Watched", true);
        dog.lastVoiceTick = now;
        dog.m_21573_().m_26573_(); dog.m_21839_(false); dog.m_21837_(false);
        dog.activity(activity.STAY, 2);
    }

    /**
     * Returns true only on ticks where this behaviour steered the dog.
     */
    public static boolean tick(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return false;
        CompoundTag mind = dog.getPersistentData().m_128469_(KEY);
        if (!free(dog)) { finish(dog, mind); return false; }
        if (!active(dog)) {
            // Until is still present but has passed, so the episode timed out and is cleaned up
            // once.
            if (mind.m_128441_("Until")) { finish(dog, mind); return false; }
            // A dog that finds itself on a disturbed bed starts a silent level-0 episode, but only
            // once per record, because Watched stays set until memory() replaces the record.
            if (acclimation.active(dog) || slumber.needsBed(dog)) return false;
            BlockPos discovered = bed(dog);
            if (discovered == null || !bedtime.disturbed(level, discovered)) return false;
            mind = memory(dog, discovered);
            if (mind.m_128471_("Watched")) return false;
            begin(dog, mind, 0, level.m_46467_());
        }

        BlockPos bed = BlockPos.m_122022_(mind.m_128454_("Bed"));
        if (!mind.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())
                || !(level.m_8055_(bed).m_60734_() instanceof BedBlock)) {
            finish(dog, mind); return false;
        }
        long now = level.m_46467_(), elapsed = now - mind.m_128454_("Started");
        // A listener who dies, fails the m_5833_ check or moves beyond 16 (squared 256) ends the
        // episode. A listener who can't be looked up leaves it running, but with nothing to follow
        // or bite.
        Player listener = mind.m_128403_("Listener") ? level.m_46003_(mind.m_128342_("Listener")) : null;
        if (listener != null && (!listener.m_6084_() || listener.m_5833_()
                || listener.m_20280_(dog) > 16.0D * 16.0D)) { finish(dog, mind); return false; }
        int reaction = mind.m_128451_("Reaction");
        dog.expression(reaction > 0 ? 4
            : (mind.m_128471_("Softened") ? 2 : 1));
        dog.attention(listener == null ? -1 : listener.m_19879_());
        dog.m_21839_(false);
        dog.activity(reaction >= 2 ? activity.FOLLOW : activity.STAY, 2);

        // At levels 0–1 the dog keeps only its vertical motion and turns toward the stored Yaw
        // through Mth.m_14189_ with factor 0.13.
        if (reaction < 2) {
            dog.m_21573_().m_26573_();
            dog.m_20256_(new Vec3(0, dog.m_20184_().f_82480_, 0));
            float yaw = Mth.m_14189_(0.13F, dog.f_20883_, mind.m_128457_("Yaw"));
            dog.m_146922_(yaw); dog.m_5618_(yaw); dog.m_5616_(yaw); dog.m_146926_(0.0F);
            return true;
        }

        // Level 3 stretches only off the bed with headroom. Otherwise the dog repaths to the
        // nearest step every 20 ticks and, after 80 ticks, drops to level 2. For example, at
        // elapsed 81 without room the reaction becomes 2 and the bite logic below runs.
        if (reaction == 3 && !mind.m_128441_("StretchAt")) {
            if (bed(dog) == null && room(level, dog.m_20182_())) {
                dog.m_21573_().m_26573_();
                mind.m_128356_("StretchAt", now);
                mind.m_128379_("Stretched", true);
            } else {
                if ((elapsed % 20L) == 0L || !mind.m_128441_("Step")) {
                    BlockPos step = step(level, dog, bed);
                    if (step != null) {
                        mind.m_128356_("Step", step.m_121878_());
                        dog.m_21573_().m_26519_(step.m_123341_()+0.5D, step.m_123342_(),
                            step.m_123343_()+0.5D, 1.1D);
                    }
                }
                if (elapsed > 80L) { mind.m_128405_("Reaction", 2); reaction = 2; }
                else return true;
            }
        }
        // The stretch runs for 120 ticks with pose 25 timed by `time`. Before 75 ticks nothing
        // else runs; from 75 to 119 following and biting may also run; at 120 the pose is reset.
        if (reaction == 3) {
            int time = (int)(now - mind.m_128454_("StretchAt"));
            if (time < 120) {
                dog.scenePerformance(distortion.STRETCH, time);
                dog.activity(activity.IDLE, 2);
                dog.m_21573_().m_26573_();
                dog.m_20256_(new Vec3(0, dog.m_20184_().f_82480_, 0));
                if (listener != null) dog.m_21563_().m_24960_(listener, 12.0F, 8.0F);
                if (time < 75) return true;
            } else dog.scenePose(0);
        }

        // Bitten limits each episode to one bite.
        if (listener == null || mind.m_128471_("Bitten")) return true;
        // Level 2 waits 22 ticks before approaching.
        if (reaction == 2 && elapsed < 22L) return true;
        // Beyond 2.5 (squared 6.25) the dog repaths every 10 ticks, and only while it is not
        // posing.
        if (dog.m_20280_(listener) > 2.5D * 2.5D) {
            if (dog.scenePose() == 0 && (elapsed % 10L) == 0L)
                dog.m_21573_().m_5624_(listener, 1.15D);
            return true;
        }
        if (!dog.m_142582_(listener)) return true;
        mind.m_128379_("Bitten", true);
        dog.m_21573_().m_26573_();
        dog.m_6674_(InteractionHand.MAIN_HAND);
        // Damage never takes health below 1: min(2, health − 1). For example, at 2.5 health it is
        // 1.5, and on HARD 1.5 / 1.5 = 1.0. No damage is dealt when m_7500_ is true or health is 1
        // or less.
        if (!listener.m_7500_() && listener.m_21223_() > 1.0F) {
            float damage = Math.min(2.0F, listener.m_21223_() - 1.0F);
            if (level.m_46791_() == Difficulty.HARD) damage /= 1.5F;
            listener.m_6469_(dog.m_269291_().m_269333_(dog), damage);
        }
        return true;
    }

    /**
     * Tests a box 0.72 wide and 2.88 tall, starting 0.02 above c.
     */
    private static boolean room(ServerLevel level, Vec3 c) {
        return level.m_45772_(new AABB(c.f_82479_-0.36D, c.f_82480_+0.02D,
            c.f_82481_-0.36D, c.f_82479_+0.36D, c.f_82480_+2.9D, c.f_82481_+0.36D));
    }
    /**
     * Scans a 9×9 area on the bed's level and the level below. It skips unloaded spots, spots
     * holding fluid and spots without a sturdy top below or without room. The distance test runs
     * before path creation, so only closer candidates cost a path, and a candidate is kept only
     * when m_77403_ holds for its path.
     */
    private static BlockPos step(ServerLevel level, companion dog, BlockPos bed) {
        BlockPos best = null; double distance = Double.MAX_VALUE;
        for (BlockPos candidate : BlockPos.m_121940_(
                bed.m_7918_(-4,-1,-4), bed.m_7918_(4,0,4))) {
            if (!level.m_46805_(candidate) || !level.m_6425_(candidate).m_76178_()
                    || !level.m_8055_(candidate.m_7495_()).m_60783_(level, candidate.m_7495_(),
                        Direction.UP) || !room(level, Vec3.m_82539_(candidate)))
                continue;
            double toDog = dog.m_20238_(Vec3.m_82539_(candidate));
            if (toDog >= distance) continue;
            Path p = dog.m_21573_().m_7864_(candidate, 0);
            if (p != null && p.m_77403_()) {
                // The iterated position is mutable, so keep an immutable copy.
                best = candidate.m_7949_();
                distance = toDog;
            }
        }
        return best;
    }
    /**
     * Movement, attention and face are reset only while the dog still looks owned by this
     * behaviour (STAY/FOLLOW, or the stretch just ended, with actionTicks ≤ 2), so another
     * behaviour's state is not overridden. Requests, Watched and Bed survive, and the next quiet
     * nap is pushed 2000 ticks later.
     */
    private static void finish(companion dog, CompoundTag mind) {
        if (!mind.m_128441_("Until")) return;
        boolean completedCeremony = dog.scenePose() == distortion.STRETCH
            && mind.m_128441_("StretchAt");
        if (completedCeremony) dog.scenePose(0);
        if (dog.actionTicks <= 2 && dog.scenePose() == 0
                && (dog.activity() == activity.STAY || dog.activity() == activity.FOLLOW
                    || completedCeremony)) {
            dog.m_21573_().m_26573_();
            dog.activity(activity.FOLLOW, 0);
            dog.attention(-1);
            if (!dog.ordinaryFace() && !dog.respondsToVoice()) dog.expression(mind.m_128451_("Face"));
        }
        mind.m_128473_("Until"); mind.m_128473_("Prepared");
        mind.m_128473_("StretchAt");
        dog.getPersistentData().m_128356_("NextQuietNap",
            dog.m_9236_().m_46467_() + 2_000L);
    }
}
