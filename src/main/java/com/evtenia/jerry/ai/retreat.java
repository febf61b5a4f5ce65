/*
 * Drives a multi-tick routine that walks a performer to a shore block beside a patch of open
 * water, slides it over the water column and lowers it until an immersion count is reached. All
 * progress lives in a compound nested under "CatWaterRetreat" in the caller's chapter tag, so
 * tick, pause, finish and canResumeImmersion all share it. tick is called once per game tick and
 * returns true once the routine has ended, leaving the reason under "Outcome". The performer's own
 * "NoAI" and "NoGravity" flags are captured on first use and put back by restore whenever the
 * routine pauses or finishes.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.performer;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Walks the cat to a shore block beside nearby open water, moves it over the water and lets it
 * sink until it has stayed immersed long enough.
 */
public final class retreat {
    private static final String STATE = "CatWaterRetreat";
    private static final DustParticleOptions BLUE = new DustParticleOptions(
            new Vector3f(0.12f, 0.35f, 1.0f), 1.2f
    );

    /**
     * Bounds every counted tick, walking included; on the 801st counted tick the routine ends with
     * "timeout".
     */
    static final int MAX_TICKS = 800;
    /**
     * Number of ticks spent in the sinking branch before the routine ends with "water_retreat".
     */
    static final int WATER_TICKS = 300;

    private retreat() {}

    /**
     * True only if the saved state shows the performer already entered the water, the stored UUID
     * matches, both positions were recorded, cat.m_20072_() holds, and both flags equal the
     * captured values, which is what restore leaves behind after pause.
     */
    static boolean canResumeImmersion(performer cat, CompoundTag chapter) {
        final var data = chapter.m_128469_(STATE);
        if (cat == null || !cat.m_20072_() || !data.m_128471_("Entered")
                || !data.m_128403_("Cat") || !data.m_128342_("Cat").equals(cat.m_20148_())
                || !data.m_128441_("Water") || !data.m_128441_("Shore")
                || cat.m_21525_() != data.m_128471_("NoAI")
                || cat.m_20068_() != data.m_128471_("NoGravity")) return false;

        final var water = BlockPos.m_122022_(data.m_128454_("Water"));
        final var shore = BlockPos.m_122022_(data.m_128454_("Shore"));
        // The offset to the water block's centre must measure at most 9.0, and the height must lie
        // between water y minus 6 and shore y plus 1: with water at y 60 and shore at y 62 the
        // allowed range is 54 to 63.
        return cat.m_20182_().m_82546_(Vec3.m_82512_(water)).m_165925_() <= 9.0
                && cat.m_20186_() >= water.m_123342_() - 6.0
                && cat.m_20186_() <= shore.m_123342_() + 1.0;
    }

    static boolean tick(ServerLevel level, ServerPlayer player, performer cat, CompoundTag chapter) {
        final var data = chapter.m_128469_(STATE);
        // The compound is put back at once so that every later write lands in the chapter, even
        // when the lookup produced a new compound.
        chapter.m_128365_(STATE, data);
        if (data.m_128471_("Done")) return true;

        final long gameTime = level.m_46467_();
        // A second call in the same game tick returns early without touching any counter, so
        // "Ticks" and "Immersed" count game ticks rather than calls.
        if (data.m_128441_("Sample") && data.m_128454_("Sample") == gameTime) return false;
        data.m_128356_("Sample", gameTime);

        // Counts consecutive calls without a performer and gives up on the 41st with
        // "missing_actor". It passes null, so no flags are restored. Removing "Missing" below
        // resets the count whenever the performer reappears.
        if (cat == null) {
            final int missing = data.m_128451_("Missing") + 1;
            data.m_128405_("Missing", missing);
            return missing > 40 && finish(null, data, "missing_actor");
        }
        data.m_128473_("Missing");

        // One-time setup. While the performer is neither on ground (m_20096_) nor in water
        // (m_20072_), it waits up to 40 calls and then proceeds anyway. The UUID and both flags
        // are captured before anything changes them, and findWater stores "Water", "Shore" and
        // "Depth" and starts the first path.
        if (!data.m_128403_("Cat")) {
            if (!cat.m_20096_() && !cat.m_20072_()) {
                final int settling = data.m_128451_("Settling") + 1;
                data.m_128405_("Settling", settling);
                if (settling <= 40) return false;
            }
            data.m_128362_("Cat", cat.m_20148_());
            data.m_128379_("NoGravity", cat.m_20068_());
            data.m_128379_("NoAI", cat.m_21525_());
            cat.clip("idle");
            if (!findWater(level, cat, data)) return finish(cat, data, "no_reachable_water");
        }

        // A UUID mismatch passes null so this performer's flags are not overwritten with values
        // captured from another one.
        if (!data.m_128403_("Cat") || !data.m_128342_("Cat").equals(cat.m_20148_()))
            return finish(null, data, "different_actor");

        cat.getPersistentData().m_128473_("Expires");
        final int ticks = data.m_128451_("Ticks") + 1;
        data.m_128405_("Ticks", ticks);
        if (ticks > MAX_TICKS) return finish(cat, data, "timeout");

        final var water = BlockPos.m_122022_(data.m_128454_("Water"));
        final var shore = BlockPos.m_122022_(data.m_128454_("Shore"));
        // The chosen water block and the block under it are rechecked every tick, so a drained or
        // filled spot ends the routine with "water_changed".
        if (!water(level, water) || !water(level, water.m_7495_()))
            return finish(cat, data, "water_changed");

        // Walking phase. The path is rebuilt on ticks 1, 21, 41 and so on, or whenever m_26571_
        // reports true. A null or unfinished path ends the routine with "route_changed". Once the
        // performer is within the 0.8 threshold of the shore target, navigation stops and
        // "Entered" is set, so later ticks skip this block.
        if (!data.m_128471_("Entered")) {
            if (!standable(level, cat, shore)) return finish(cat, data, "shore_changed");
            final var target = Vec3.m_82539_(shore);
            if (cat.m_20182_().m_82557_(target) > 0.8) {
                cat.clip("walk");
                if ((ticks % 20) == 1 || cat.m_21573_().m_26571_()) {
                    cat.m_21573_().m_26573_();
                    final var path = cat.m_21573_().m_7864_(shore, 0);
                    if (path == null || !path.m_77403_()) return finish(cat, data, "route_changed");
                    cat.m_21573_().m_26536_(path, 1.2);
                }
                return false;
            }
            cat.m_21573_().m_26573_();
            cat.clip("idle");
            data.m_128379_("Entered", true);
        }

        // From here both flags are forced true and velocity is zeroed each tick, so only the
        // explicit moves below shift the performer; restore resets the flags from the captured
        // values.
        cat.m_21557_(true);
        cat.m_20242_(true);
        cat.m_20256_(Vec3.f_82478_);
        // Targets the water column's centre at shore height with the vertical part zeroed. Each
        // step moves at most 0.14 toward the centre. Collisions during the first 40 ticks are
        // tolerated, and only later ones end the routine with "edge_blocked".
        final var horizontal = new Vec3(water.m_123341_() + 0.5, shore.m_123342_(), water.m_123343_() + 0.5)
                .m_82546_(cat.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (horizontal.m_82556_() > 0.09) {
            final var direction = horizontal.m_82541_().m_82490_(Math.min(0.14, horizontal.m_82553_()));
            cat.m_6478_(MoverType.SELF, direction);
            if (cat.f_19862_ && ticks > 40) return finish(cat, data, "edge_blocked");
        } else {
            // Sink towards the stored water depth, capped so the cat never goes too deep.
            final double depth = data.m_128451_("Depth");
            // For example, with Depth 5 and water at y 60, preferredSurface is 4.7, capped to 4.4,
            // giving a target of 56.6. With Depth 3 the target is 57.7. The descent is at most
            // 0.055 per tick and never upward, because of the max with 0.
            final double preferredSurface = depth - 0.3;
            final double maximumSubmersion = 4.4;
            final double target = water.m_123342_() + 1.0
                    - Math.min(preferredSurface, maximumSubmersion);
            final double sink = Math.min(0.055, Math.max(0.0, cat.m_20186_() - target));
            cat.m_6478_(MoverType.SELF, new Vec3(0.0, -sink, 0.0));
            // "Immersed" keeps counting every tick spent in this branch, including after the
            // target height is reached.
            final int submerged = data.m_128451_("Immersed") + 1;
            data.m_128405_("Immersed", submerged);
            if (submerged >= WATER_TICKS) return finish(cat, data, "water_retreat");
        }

        // Every fifth counted tick emits both particle bursts at the water column.
        if ((ticks % 5) == 0) {
            level.m_8767_(BLUE, water.m_123341_() + 0.5, water.m_123342_() + 1.05,
                    water.m_123343_() + 0.5, 12, 1.3, 0.15, 1.3, 0.0);
            level.m_8767_(ParticleTypes.f_123795_, water.m_123341_() + 0.5,
                    water.m_123342_() + 0.4, water.m_123343_() + 0.5, 6, 0.7, 0.3, 0.7, 0.02);
        }
        return false;
    }

    /**
     * Does nothing before the performer is captured or after the routine is done. Otherwise it
     * finds the performer by its stored UUID and restores it, keeping "Entered" and the counters
     * so tick can carry on later.
     */
    static void pause(ServerLevel level, CompoundTag chapter) {
        final var data = chapter.m_128469_(STATE);
        if (!data.m_128403_("Cat") || data.m_128471_("Done")) return;
        if (level.m_8791_(data.m_128342_("Cat")) instanceof performer cat) {
            cat.getPersistentData().m_128473_("Expires");
            restore(cat, data);
        }
    }

    /**
     * "Done" makes every later tick return true at once. Restore runs only when a performer is
     * passed in.
     */
    private static boolean finish(performer cat, CompoundTag data, String reason) {
        if (cat != null) restore(cat, data);
        data.m_128379_("Done", true);
        data.m_128359_("Outcome", reason);
        return true;
    }

    /**
     * Stops navigation and motion, then sets both flags back to the values captured in tick's
     * setup step.
     */
    private static void restore(performer cat, CompoundTag data) {
        cat.m_21573_().m_26573_();
        cat.m_20256_(Vec3.f_82478_);
        cat.clip("idle");
        cat.m_21557_(data.m_128471_("NoAI"));
        cat.m_20242_(data.m_128471_("NoGravity"));
    }

    /**
     * Scans a 49×11×49 box around the performer's block for water whose block above passes
     * m_76178_ and which has water one and two blocks below it. Candidates are sorted nearest
     * first. At most 256 candidates are considered, and each needs water on all four sides. Shores
     * are two blocks out in each horizontal direction, one or two blocks up. Only candidates that
     * reach path building count toward the 24 attempts, and exceeding that fails the whole search.
     */
    private static boolean findWater(ServerLevel level, performer cat, CompoundTag data) {
        final var water = new ArrayList<BlockPos>();
        final var origin = cat.m_20183_();
        for (final var pos : BlockPos.m_121940_(origin.m_7918_(-24, -8, -24), origin.m_7918_(24, 2, 24))) {
            if (water(level, pos) && level.m_6425_(pos.m_7494_()).m_76178_()
                    && water(level, pos.m_7495_()) && water(level, pos.m_6625_(2)))
                water.add(pos.m_7949_());
        }
        water.sort(Comparator.comparingDouble(pos -> pos.m_123331_(origin)));
        cat.m_21573_().m_26573_();
        int considered = 0;
        int attempts = 0;
        final int maxAttempts = 24;
        for (final var surface : water) {
            if (++considered > 256) break;
            if (!water(level, surface.m_122012_()) || !water(level, surface.m_122019_())
                    || !water(level, surface.m_122029_()) || !water(level, surface.m_122024_())) continue;
            for (final var direction : Direction.Plane.HORIZONTAL)
                for (int y = 1; y <= 2; y++) {
                    final var shore = surface.m_5484_(direction, 2).m_6630_(y);
                    if (!standable(level, cat, shore)) continue;
                    final var target = new Vec3(surface.m_123341_() + 0.5, shore.m_123342_(), surface.m_123343_() + 0.5);
                    // The performer's box, moved to the water centre at shore height, must fit
                    // there, or this shore is skipped before it costs an attempt.
                    if (!level.m_45756_(cat, cat.m_20191_().m_82383_(target.m_82546_(cat.m_20182_())))) continue;
                    if (++attempts > maxAttempts) return false;
                    final var path = cat.m_21573_().m_7864_(shore, 0);
                    if (path == null || !path.m_77403_()) continue;
                    // Depth starts at 3 and grows while the block that many below is water,
                    // stopping at 6: water at 3 and 4 below but not 5 gives a depth of 5.
                    int depth = 3;
                    while (depth < 6 && water(level, surface.m_6625_(depth))) depth++;
                    data.m_128356_("Water", surface.m_121878_());
                    data.m_128356_("Shore", shore.m_121878_());
                    data.m_128405_("Depth", depth);
                    cat.m_21573_().m_26536_(path, 1.2);
                    return true;
                }
        }
        cat.m_21573_().m_26573_();
        return false;
    }

    /**
     * Every check must pass, so any single failure makes the position count as non-water for both
     * findWater and tick.
     */
    private static boolean water(ServerLevel level, BlockPos pos) {
        return level.m_46805_(pos) && level.m_6857_().m_61937_(pos)
                && level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                && level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    /**
     * Shifts the performer's current box so it sits at feet. The feet block must hold no fluid,
     * the block below must pass m_60783_ upward, and the box must pass the border and collision
     * checks.
     */
    private static boolean standable(ServerLevel level, performer cat, BlockPos feet) {
        final var box = cat.m_20191_().m_82383_(Vec3.m_82539_(feet).m_82546_(cat.m_20182_()));
        return level.m_46805_(feet) && level.m_6857_().m_61935_(box)
                && level.m_6425_(feet).m_76178_() && level.m_8055_(feet.m_7495_())
                .m_60783_(level, feet.m_7495_(), Direction.UP) && level.m_45756_(cat, box);
    }
}
