/*
 * Gives each player a tick counter in their PlayerPersisted data. Every INTERVAL_TICKS it rolls
 * WOLF_CHANCE to spawn a wolf DISTANCE blocks away on open natural ground. Story players who lost
 * Tom get brood.tick instead. first is a separate placement that puts a wolf a few blocks in front
 * of the player, where they can see it.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Occasionally places a lone wolf near the player.
 */
public final class wildlife {

    /** Ticks between encounter rolls. */
    public static final int INTERVAL_TICKS = 6000;
    /**
     * Horizontal radius trySpawn uses for every candidate point.
     */
    public static final double DISTANCE = 25.0;
    private static final String TIMER = "JerryWolfEncounterTicks";

    private wildlife() {}

    /**
     * Tries preferred distances, 5 first, against angles nearest the facing direction first. It
     * returns the first wolf added to the level, or null.
     */
    public static Wolf first(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 ahead = player.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
        // Looking straight up or down flattens the look vector to near zero, so +z is used as the
        // facing instead.
        if (ahead.m_82556_() < 0.1) ahead = new Vec3(0, 0, 1);
        for (int range : new int[]{5, 6, 4, 7, 8, 3, 2}) {
            for (int angle : new int[]{0, 30, -30, 60, -60, 90, -90, 180}) {
                Vec3 direction = ahead.m_82524_((float) Math.toRadians(angle)).m_82490_(range);
                BlockPos horizontal = BlockPos.m_274446_(player.m_20182_().m_82549_(direction));
                if (!level.m_46805_(horizontal) || !level.m_6857_().m_61937_(horizontal)) {
                    continue;
                }
                for (Heightmap.Types source : new Heightmap.Types[]{
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        Heightmap.Types.MOTION_BLOCKING}) {
                    // Both heightmaps are tried, so ground under leaves and the canopy top are
                    // each candidates. The feet spot needs full-height support below it, a Y
                    // within 3 of the player's, and no fluid at or under the feet.
                    BlockPos feet = level.m_5452_(source, horizontal);
                    VoxelShape support = level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_());
                    if (Math.abs(feet.m_123342_() - player.m_20186_()) > 3
                            || support.m_83281_()
                            || support.m_83297_(Direction.Axis.Y) < 1.0
                            || !level.m_6425_(feet).m_76178_()
                            || !level.m_6425_(feet.m_7495_()).m_76178_()) {
                        continue;
                    }
                    Wolf wolf =
                        EntityType.f_20499_.m_20615_(level);
                    if (wolf == null) return null;
                    // The yaw is computed from the wolf-to-player offset, so the wolf spawns
                    // facing the player.
                    wolf.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5,
                        (float) Math.toDegrees(Math.atan2(
                            feet.m_123341_() + 0.5 - player.m_20185_(),
                            player.m_20189_() - feet.m_123343_() - 0.5)), 0.0F);
                    // The wolf is added only if the level's placement checks pass and the player
                    // has line of sight to it. Otherwise the search moves on.
                    if (level.m_45786_(wolf) && !level.m_46855_(wolf.m_20191_())
                            && player.m_142582_(wolf)) {
                        wolf.m_21530_();
                        if (level.m_7967_(wolf)) return wolf;
                    }
                }
            }
        }
        return null;
    }

    public static void tick(ServerPlayer player) {
        if (player.m_5833_() || !player.m_6084_() || !config.WOLF_ENCOUNTERS.get()) return;
        ServerLevel level = player.m_284548_();
        // Spawning also needs world.playable and the game rule checked here to be on.
        if (!world.playable(level) || !level.m_46469_().m_46207_(GameRules.f_46134_)) return;
        // Story players who lost Tom run the brood encounter instead.
        if (playstyle.get(player.f_8924_).story()
                && recovery.get(player.f_8924_).lostTom(player.m_20148_())) {
            brood.tick(player);
            return;
        }

        CompoundTag persistent = player.getPersistentData();
        CompoundTag pp = persistent.m_128469_("PlayerPersisted");
        // The counter wraps to 0 on reaching INTERVAL_TICKS, so the roll happens once per
        // interval. A stored 5999 becomes 6000, which saves 0 and rolls.
        int age = pp.m_128451_(TIMER) + 1;
        pp.m_128405_(TIMER, age >= INTERVAL_TICKS ? 0 : age);
        persistent.m_128365_("PlayerPersisted", pp);
        // Compares a uniform double in [0, 1) with WOLF_CHANCE. A chance of 0 never spawns.
        if (age >= INTERVAL_TICKS && level.f_46441_.m_188500_() < config.WOLF_CHANCE.get()) {
            trySpawn(level, player.m_20182_(), level.f_46441_);
        }
    }

    /**
     * Tries up to 24 random points on the circle. A point that fails a check moves on to the next
     * one, while a failed add returns null without retrying.
     */
    public static Wolf trySpawn(ServerLevel level, Vec3 center, RandomSource random) {
        for (int i = 0; i < 24; i++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            double x = center.f_82479_ + Math.cos(angle) * DISTANCE;
            double z = center.f_82481_ + Math.sin(angle) * DISTANCE;
            BlockPos horizontal = BlockPos.m_274561_(x, center.f_82480_, z);
            // Skip columns that are not loaded or lie outside the world border.
            if (!level.m_46805_(horizontal) || !level.m_6857_().m_61937_(horizontal)) continue;
            // The center's Y only picks the column. The spawn height comes from the heightmap.
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, horizontal.m_123341_(), horizontal.m_123343_());
            BlockPos feet = BlockPos.m_274561_(x, surfaceY, z);
            BlockState ground = level.m_8055_(feet.m_7495_());
            boolean natural = ground.m_204336_(BlockTags.f_144274_)
                || ground.m_204336_(BlockTags.f_13061_)
                || ground.m_204336_(BlockTags.f_13029_)
                || ground.m_60713_(Blocks.f_50440_)
                || ground.m_60713_(Blocks.f_50127_)
                || ground.m_60713_(Blocks.f_152544_);
            // The surface must be within 8 blocks of the center's height, open to the sky, on
            // natural ground, and free of fluid at and under the feet.
            if (Math.abs(surfaceY - center.f_82480_) > 8
                    || !level.m_45527_(feet)
                    || !natural
                    || !level.m_6425_(feet).m_76178_()
                    || !level.m_6425_(feet.m_7495_()).m_76178_()) continue;
            Wolf wolf =
                EntityType.f_20499_.m_20615_(level);
            if (wolf == null) return null;
            wolf.m_7678_(x, surfaceY, z, random.m_188501_() * 360.0F, 0.0F);
            if (!level.m_45786_(wolf) || level.m_46855_(wolf.m_20191_())) continue;
            return level.m_7967_(wolf) ? wolf : null;
        }
        return null;
    }
}
