/*
 * Runs a temporary take-cover episode for a companion: when visible cats build up exposure, or
 * repeated disturbing commands pressure it, tick picks a nearby safe spot with findCover, and
 * advance walks the dog there, holds it still for a while, then walks it back to where it started.
 * All progress lives in one compound tag under KEY in the entity's persistent data, and a nonzero
 * Stage there is what active reports. reconcile and tick end the episode as soon as eligibility,
 * owner, dimension or owner identity stop matching what was recorded at the start. cancel always
 * leaves only a cooldown entry behind, and order and disturb feed command pressure into the same
 * tag.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class refuge {
    public static final String KEY = "JerryRefuge";
    /**
     * Stage values kept in the tag; zero, which is also what an idle dog or a cooldown-only tag
     * reads, means no episode is running.
     */
    public static final int WALKING = 1;
    public static final int HIDING = 2;
    public static final int RETURNING = 3;
    /**
     * Age grows by one on every advance call, and once it passes this cap the episode is
     * cancelled.
     */
    private static final int MAX_TICKS = 1200;
    private refuge() {}
    public static boolean active(companion dog) { return dog.getPersistentData().m_128469_(KEY).m_128451_("Stage") != 0; }
    /**
     * Shared gate for reconcile, disturb and tick: server level, the first two entity checks, not
     * an impostor, phase at least 3, story enabled, not a monster, not held by a ritual, no scene
     * pose, and either roaming horror enabled or no EscapedRitual flag.
     */
    private static boolean eligible(companion dog) {
        return dog.m_9236_() instanceof ServerLevel && dog.m_6084_() && dog.m_21824_()
                && !dog.isImpostor() && dog.phase() >= 3 && config.STORY.get() && !dog.monster() && !ritual.owns(dog)
                && dog.scenePose() == 0
                && (config.ROAMING_HORROR.get() || !dog.getPersistentData().m_128471_("EscapedRitual"));
    }
    /**
     * Revalidates a running episode and cancels it if a later chapter is signalled, the gate
     * fails, or the owner is missing, dead, on another level, or more than 96 blocks away
     * (compared squared, 9216). It also cancels if the stored Dimension or Owner no longer
     * matches, or if either of the last two entity checks holds.
     */
    public static void reconcile(companion dog, boolean laterChapter) {
        if (!active(dog)) return;
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        LivingEntity owner = dog.companion();
        if (!eligible(dog) || laterChapter || owner == null || !owner.m_6084_() || owner.m_9236_() != dog.m_9236_()
                || owner.m_20280_(dog) > 96.0 * 96.0
                || !state.m_128461_("Dimension").equals(dog.m_9236_().m_46472_().m_135782_().toString())
                || !state.m_128403_("Owner") || !Objects.equals(state.m_128342_("Owner"), dog.m_21805_())
                || dog.m_20159_() || dog.m_21523_()) cancel(dog);
    }
    /**
     * Undoes only what the episode changed. The activity is reset to FOLLOW only from WATCH or
     * FOLLOW, and PreviousFace is restored only while the face is still the one face() recorded,
     * so an expression set elsewhere is left alone. The whole tag is then replaced, which also
     * drops Disturbances and CatExposure. When no episode is running, the only effect is a new
     * 600-tick cooldown.
     */
    public static void cancel(companion dog) {
        CompoundTag previous = dog.getPersistentData().m_128469_(KEY);
        if (previous.m_128451_("Stage") != 0) {
            dog.m_21573_().m_26573_();
            if (!dog.monster() && !ritual.owns(dog)) {
                if (dog.activity() == activity.WATCH || dog.activity() == activity.FOLLOW)
                    dog.activity(activity.FOLLOW, 0);
                if (dog.expression() == previous.m_128451_("Face")) dog.expression(previous.m_128451_("PreviousFace"));
            }
        }
        CompoundTag rest = new CompoundTag();
        rest.m_128356_("CooldownUntil", dog.m_9236_().m_46467_() + 600L);
        dog.getPersistentData().m_128365_(KEY, rest);
    }
    /**
     * Disturbing commands count as a disturbance. If an episode is then running, the dog turns to
     * the speaker, LookUntil is set 80 ticks ahead, and the method returns true. Any other command
     * cancels whenever a tag exists at all, which restarts the cooldown even without an episode.
     */
    public static boolean order(companion dog, order command, Player speaker) {
        boolean disturbing = switch (command) {
            case LISTEN, WAKE, SCOLD, CONFRONT, LOOK_AT_ME -> true;
            default -> false;
        };
        if (disturbing) {
            disturb(dog);
            if (active(dog)) {
                CompoundTag state = state(dog);
                state.m_128362_("Speaker", speaker.m_20148_());
                state.m_128356_("LookUntil", dog.m_9236_().m_46467_() + 80L);
                dog.m_21563_().m_24960_(speaker, 25.0F, 15.0F);
                return true;
            }
            return false;
        }
        if (dog.getPersistentData().m_128441_(KEY)) cancel(dog);
        return false;
    }
    /**
     * Calls within 40 ticks of the previous one are ignored. The count carries over only if the
     * last one was at most 400 ticks ago, otherwise it restarts at 1, and it is capped at 6.
     * Disturbances at t=0, 50 and 100 give counts 1, 2 and 3, which makes tick's pressured check
     * true.
     */
    public static void disturb(companion dog) {
        if (!eligible(dog)) return;
        CompoundTag state = state(dog);
        long now = dog.m_9236_().m_46467_();
        if (state.m_128441_("LastDisturbance") && now - state.m_128454_("LastDisturbance") < 40) return;
        int previous = state.m_128441_("LastDisturbance")
                && now - state.m_128454_("LastDisturbance") <= 400 ? state.m_128451_("Disturbances") : 0;
        state.m_128405_("Disturbances", Math.min(6, previous + 1));
        state.m_128356_("LastDisturbance", now);
        // During an episode, resetting Quiet restarts the hiding wait, and removing Speaker makes
        // the hiding look fall back to the owner. A repeat disturbance gets face 4 and a sound, a
        // first one gets face 5.
        if (active(dog)) {
            state.m_128405_("Quiet", 0);
            state.m_128356_("LookUntil", now + 80L);
            state.m_128473_("Speaker");
            face(dog, state, previous >= 1 ? 4 : 5);
            if (previous >= 1) dog.m_5496_(SoundEvents.f_12619_, 0.4F, 0.9F);
        }
    }
    /**
     * Returns true while an episode is running. New episodes are considered only every 20th entity
     * tick, within 48 blocks of the owner, when the caller passes available, and after
     * CooldownUntil has passed.
     */
    public static boolean tick(companion dog, LivingEntity owner, boolean available) {
        if (!eligible(dog) || owner == null || !owner.m_6084_() || owner.m_9236_() != dog.m_9236_()) {
            if (active(dog)) cancel(dog);
            return false;
        }
        if (active(dog)) return advance(dog, owner);
        if (!available || dog.m_20159_() || dog.m_21523_() || dog.m_21805_() == null
                || dog.f_19797_ % 20 != 0 || dog.m_20280_(owner) > 48.0 * 48.0) return false;
        CompoundTag state = state(dog);
        long now = dog.m_9236_().m_46467_();
        if (now < state.m_128454_("CooldownUntil")) return false;

        // Each check adds 20 per visible cat, counting at most 3, and the total is capped at 180;
        // with no cats it decays by 40. From zero, three cats reach 60 and then 120 on the next
        // check, which counts as crowded.
        List<Cat> cats = cats(dog);
        int exposure = cats.isEmpty()
                ? Math.max(0, state.m_128451_("CatExposure") - 40)
                : Math.min(180, state.m_128451_("CatExposure") + Math.min(3, cats.size()) * 20);
        state.m_128405_("CatExposure", exposure);
        boolean pressured = state.m_128451_("Disturbances") >= 3
                && now - state.m_128454_("LastDisturbance") <= 400;
        boolean crowded = exposure >= 120;
        if (!crowded && !pressured) return false;

        // Pressure without crowding searches outside, with radius 16 and a bonus for leaving the
        // house; crowding searches radius 8, limited to the house when there is one.
        BlockPos target = findCover(dog, owner, cats, pressured && !crowded);
        if (target == null) {
            // A failed search waits 200 ticks instead of retrying on the next 20-tick check.
            state.m_128356_("CooldownUntil", now + 200L);
            return false;
        }
        // Records everything reconcile later compares. Distance starts at the maximum so the first
        // walking step counts as progress.
        state.m_128405_("Stage", WALKING);
        state.m_128359_("Dimension", dog.m_9236_().m_46472_().m_135782_().toString());
        state.m_128362_("Owner", dog.m_21805_());
        state.m_128356_("Destination", target.m_121878_());
        state.m_128356_("Origin", dog.m_20183_().m_121878_());
        state.m_128379_("Cats", crowded);
        state.m_128405_("Age", 0);
        state.m_128405_("Quiet", 0);
        state.m_128405_("Still", 0);
        state.m_128347_("Distance", Double.MAX_VALUE);
        state.m_128405_("PreviousFace", dog.expression());
        state.m_128473_("QuietX");
        state.m_128473_("QuietZ");
        state.m_128473_("LookUntil");
        state.m_128473_("Speaker");
        face(dog, state, 5);
        dog.activity(activity.FOLLOW, 0);
        dog.stopPetting();
        dog.m_5496_(SoundEvents.f_12625_, 0.5F, 1.0F);
        // The first walking step runs in the same call that starts the episode.
        return advance(dog, owner);
    }

    /**
     * Steps the episode state machine; a false return means it was just cancelled. The destination
     * is re-checked with safe on every call, because blocks can change while the dog walks.
     */
    private static boolean advance(companion dog, LivingEntity owner) {
        CompoundTag state = state(dog);
        int age = state.m_128451_("Age") + 1;
        state.m_128405_("Age", age);
        if (age > MAX_TICKS || dog.working() || dog.m_5448_() != null || dog.activity() == activity.STAY
                || !state.m_128441_("Destination")) {
            cancel(dog);
            return false;
        }
        BlockPos target = BlockPos.m_122022_(state.m_128454_("Destination"));
        ServerLevel level = (ServerLevel) dog.m_9236_();
        if (!safe(level, dog, target)) {
            cancel(dog);
            return false;
        }
        int stage = state.m_128451_("Stage");
        // Hiding holds the dog in WATCH. It looks at the speaker, or at the owner when no Speaker
        // is stored, while LookUntil runs and that entity is alive, visible and within 10 blocks
        // (100 squared); otherwise quietLook picks the direction.
        if (stage == HIDING) {
            dog.m_21573_().m_26573_();
            dog.activity(activity.WATCH, 0);
            LivingEntity speaker = state.m_128403_("Speaker") ? level.m_46003_(state.m_128342_("Speaker")) : owner;
            if (level.m_46467_() < state.m_128454_("LookUntil") && speaker != null && speaker.m_6084_()
                    && dog.m_20280_(speaker) < 100.0 && dog.m_142582_(speaker)) {
                dog.m_21563_().m_24960_(speaker, 20.0F, 15.0F);
            } else {
                quietLook(dog, owner, state);
            }
            if (level.m_46467_() >= state.m_128454_("LookUntil")) face(dog, state, 5);
            int quiet = state.m_128451_("Quiet") + 1;
            state.m_128405_("Quiet", quiet);
            // Hiding ends after 160 quiet calls. If cats started the episode and a cat is still
            // visible, it lasts up to 400 instead; so at Quiet 200 with a cat in sight the dog
            // stays.
            if (quiet < 160 || state.m_128471_("Cats") && !cats(dog).isEmpty() && quiet < 400) return true;
            BlockPos origin = BlockPos.m_122022_(state.m_128454_("Origin"));
            if (!safe(level, dog, origin)) {
                cancel(dog);
                return false;
            }
            // Switches to RETURNING with Origin as the destination and falls through to the
            // walking code in this same call.
            state.m_128405_("Stage", RETURNING);
            state.m_128356_("Destination", origin.m_121878_());
            state.m_128347_("Distance", Double.MAX_VALUE);
            state.m_128405_("Still", 0);
            target = origin;
        }
        // Squared distance to the target's bottom centre. When it is below 0.8, a returning dog
        // ends the episode and a walking dog starts hiding.
        double distance = dog.m_20182_().m_82557_(Vec3.m_82539_(target));
        if (distance < 0.8) {
            dog.m_21573_().m_26573_();
            if (state.m_128451_("Stage") == RETURNING) {
                cancel(dog);
                return false;
            }
            state.m_128405_("Stage", HIDING);
            state.m_128405_("Quiet", 0);
            dog.activity(activity.WATCH, 0);
            return true;
        }
        // Still resets only when the distance dropped by more than 0.05 since the last call. After
        // 100 calls without such progress, the episode is cancelled.
        int still = distance < state.m_128459_("Distance") - 0.05 ? 0 : state.m_128451_("Still") + 1;
        if (still >= 100) {
            cancel(dog);
            return false;
        }
        state.m_128405_("Still", still);
        state.m_128347_("Distance", distance);
        dog.activity(activity.FOLLOW, 0);
        // Re-paths on the first call, every tenth call after that, and whenever navigation is
        // done. When both entity checks on the next line fail, it waits for a later call; a path
        // that fails its end check stops navigation.
        if (age % 10 == 1 || dog.m_21573_().m_26571_()) {
            if (!dog.m_20096_() && !dog.m_20069_()) return true;
            Path path = dog.m_21573_().m_7864_(target, 0);
            if (path == null || !path.m_77403_() || !dog.m_21573_().m_26536_(path, 1.15)) dog.m_21573_().m_26573_();
        }
        return true;
    }

    /**
     * Picks a gaze point once per episode: 8 blocks along the horizontal direction away from
     * Origin. It falls back to the direction away from the owner, then the entity's own direction
     * vector, then +Z whenever a candidate is near zero length. A house window within 8 blocks (64
     * squared), in a loaded chunk and with glass or iron bars above it, replaces that point, and
     * the gaze is held at eye height.
     */
    private static void quietLook(companion dog, LivingEntity owner, CompoundTag state) {
        if (!state.m_128441_("QuietX") || !state.m_128441_("QuietZ")) {
            Vec3 away = dog.m_20182_().m_82546_(Vec3.m_82539_(BlockPos.m_122022_(state.m_128454_("Origin"))))
                    .m_82542_(1.0, 0.0, 1.0);
            if (away.m_82556_() < 0.1) away = dog.m_20182_().m_82546_(owner.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            if (away.m_82556_() < 0.1) away = dog.m_20154_().m_82542_(1.0, 0.0, 1.0);
            if (away.m_82556_() < 0.1) away = new Vec3(0.0, 0.0, 1.0);
            Vec3 target = dog.m_20182_().m_82549_(away.m_82541_().m_82490_(8.0));
            if (dog.hasHouse() && dog.house.window().m_203193_(dog.m_20182_()) < 64.0
                    && dog.m_9236_().m_46805_(dog.house.window())) {
                Block block = dog.m_9236_().m_8055_(dog.house.window().m_7494_()).m_60734_();
                if (block instanceof AbstractGlassBlock || block instanceof IronBarsBlock)
                    target = Vec3.m_82512_(dog.house.window());
            }
            state.m_128347_("QuietX", target.f_82479_);
            state.m_128347_("QuietZ", target.f_82481_);
        }
        dog.m_21563_().m_24950_(state.m_128459_("QuietX"), dog.m_20188_(), state.m_128459_("QuietZ"), 20.0F, 15.0F);
    }

    /**
     * Counts living cats within 10 blocks horizontally and 3 vertically that the dog can see and
     * for which the second cat check is false. When the dog has a house, only cats inside its
     * bounds grown by 2 are counted.
     */
    private static List<Cat> cats(companion dog) {
        return dog.m_9236_().m_6443_(Cat.class, dog.m_20191_().m_82377_(10.0, 3.0, 10.0),
                cat -> cat.m_6084_() && !cat.m_20159_() && dog.m_142582_(cat)
                        && (!dog.hasHouse()
                        || dog.house.bounds().m_82400_(2.0).m_82390_(cat.m_20182_())));
    }

    private record Candidate(BlockPos pos, double score) {}

    /**
     * Scans a cube of 2r+1 by 7 by 2r+1 blocks. It skips spots under 2 blocks away (squared under
     * 4), beyond radius squared, or unsafe. Walls counts horizontal neighbours with a non-empty
     * collision shape, and a roof is a block one or two above.
     */
    private static BlockPos findCover(companion dog, LivingEntity owner, List<Cat> cats, boolean outside) {
        ServerLevel level = (ServerLevel) dog.m_9236_();
        BlockPos center = dog.m_20183_();
        int radius = outside ? 16 : 8;
        List<Candidate> covered = new ArrayList<>();
        List<Candidate> fallback = new ArrayList<>();
        for (BlockPos cursor : BlockPos.m_121940_(center.m_7918_(-radius, -3, -radius),
                center.m_7918_(radius, 3, radius))) {
            double distance = cursor.m_123331_(center);
            if (distance < 4.0 || distance > radius * radius || !safe(level, dog, cursor)) continue;
            if (!outside && dog.hasHouse() && !dog.house.bounds().m_82390_(Vec3.m_82512_(cursor))) continue;
            int walls = 0;
            for (Direction side : Direction.Plane.HORIZONTAL) {
                if (!level.m_8055_(cursor.m_121945_(side))
                        .m_60812_(level, cursor.m_121945_(side)).m_83281_()) walls++;
            }
            boolean lowRoof = !level.m_8055_(cursor.m_7494_())
                    .m_60812_(level, cursor.m_7494_()).m_83281_();
            boolean roof = lowRoof || !level.m_8055_(cursor.m_6630_(2))
                    .m_60812_(level, cursor.m_6630_(2)).m_83281_();
            // Separation is the squared distance to the nearest cat, or to the owner when there
            // are no cats, capped at 100.
            double separation = cats.isEmpty()
                    ? cursor.m_203193_(owner.m_20182_())
                    : cats.stream().mapToDouble(cat -> cursor.m_203193_(cat.m_20182_())).min().orElse(0.0);
            // A cat 6 blocks away (36), a low roof (30), three walls counted as two (24) and a
            // squared distance of 9 (minus 3.15) give a score of 86.85.
            double score = Math.min(100.0, separation)
                    + (lowRoof ? 30 : roof ? 12 : 0)
                    + Math.min(2, walls) * 12
                    - distance * 0.35;
            // An outside search adds 35 for spots clear of the house bounds grown by 2.
            if (outside && dog.hasHouse() && !dog.house.bounds().m_82400_(2.0).m_82390_(Vec3.m_82512_(cursor))) {
                score += 35.0;
            }
            Candidate candidate = new Candidate(cursor.m_7949_(), score);
            if (roof || walls >= 2) covered.add(candidate);
            else fallback.add(candidate);
        }
        // Spots with a roof or at least two walls are tried before fallback spots, each group
        // best-first. At most 24 path computations are made, and the first reachable spot wins.
        covered.sort(Comparator.comparingDouble(Candidate::score).reversed());
        fallback.sort(Comparator.comparingDouble(Candidate::score).reversed());
        covered.addAll(fallback);
        int checked = 0;
        for (Candidate candidate : covered) {
            if (++checked > 24) break;
            Path path = dog.m_21573_().m_7864_(candidate.pos(), 0);
            if (path != null && path.m_77403_()) return candidate.pos();
        }
        return null;
    }

    /**
     * Needs a loaded position inside the world border, a floor below with a sturdy top face, no
     * fluid at or below the spot, and none of the listed blocks at or below it. The dog's bounding
     * box, shifted to the spot's bottom centre, must also be free of collisions.
     */
    private static boolean safe(ServerLevel level, companion dog, BlockPos pos) {
        if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)
                || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                || !level.m_6425_(pos).m_76178_() || !level.m_6425_(pos.m_7495_()).m_76178_()) return false;
        for (BlockPos check : new BlockPos[]{pos, pos.m_7495_()}) {
            BlockState block = level.m_8055_(check);
            if (block.m_60713_(Blocks.f_50450_) || block.m_60713_(Blocks.f_50683_) || block.m_60713_(Blocks.f_50684_)
                    || block.m_60713_(Blocks.f_50128_) || block.m_60713_(Blocks.f_152499_) || block.m_60713_(Blocks.f_50685_)) return false;
        }
        Vec3 destination = Vec3.m_82539_(pos);
        return level.m_45756_(dog, dog.m_20191_().m_82383_(destination.m_82546_(dog.m_20182_())));
    }

    /**
     * Records the face set here so cancel can tell whether it is still the one to revert.
     */
    private static void face(companion dog, CompoundTag state, int face) {
        state.m_128405_("Face", face);
        dog.expression(face);
    }

    /**
     * Creates the tag on demand, so disturb and tick can leave a tag without starting an episode,
     * and order's presence check then cancels it.
     */
    private static CompoundTag state(companion dog) {
        if (!dog.getPersistentData().m_128441_(KEY)) dog.getPersistentData().m_128365_(KEY, new CompoundTag());
        return dog.getPersistentData().m_128469_(KEY);
    }
}
