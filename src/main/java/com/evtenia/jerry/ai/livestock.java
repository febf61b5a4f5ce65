/*
 * Keeps farm animals stocked around players. Checks run on a staggered schedule for each player.
 * Each check counts sheep, cows, pigs and chickens in a box around the player, and when there are
 * fewer than eight it tries to place a herd of one kind 24 to 48 blocks away. tick applies the
 * player and level gates, around does the counting through farm, and spawn picks a kind and a ring
 * position. ground validates each column, watched rejects spots that a player could see, and the
 * herd is then filled in around the first accepted spot.
 */
package com.evtenia.jerry.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Spawns small herds of farm animals out of sight around players when few are nearby. */
public final class livestock {

    /**
     * INTERVAL is the spacing between checks for one player; ENOUGH is the count at or above which
     * nothing is spawned.
     */
    public static final int INTERVAL = 400, ENOUGH = 8;
    /**
     * AROUND is the half-width of the counting box; CLOSEST and FARTHEST bound the ring radius
     * used for herd centres.
     */
    public static final double AROUND = 64.0, CLOSEST = 24.0, FARTHEST = 48.0;

    private livestock() {}

    public static void tick(ServerPlayer player) {
        if (player.m_5833_() || !player.m_6084_()) return;
        ServerLevel level = player.m_284548_();
        // Adding the low 16 bits of the player's UUID hash gives each player its own phase, so
        // checks spread across ticks; e.g. a time of 1000 with offset 200 gives 1200 % 400 == 0,
        // so this player checks then.
        if ((level.m_46467_() + (player.m_20148_().hashCode() & 0xFFFF)) % INTERVAL != 0) return;
        if (!world.original(level)
                || !level.m_7654_().m_6998_()
                || !level.m_46469_().m_46207_(GameRules.f_46134_)
                || rebirth.active(level.m_7654_())) return;
        if (around(level, player.m_20182_()) >= ENOUGH) return;
        spawn(level, player.m_20182_(), level.f_46441_);
    }

    public static int around(ServerLevel level, Vec3 center) {
        // The box is a zero-size box at the centre grown by AROUND on every side, so 128 blocks
        // wide, and only living farm animals are counted.
        return level.m_6443_(Animal.class,
                new AABB(center, center).m_82400_(AROUND),
                animal -> animal.m_6084_() && farm(animal)).size();
    }

    /** Counts only sheep, cows, pigs and chickens. */
    static boolean farm(Animal animal) {
        return animal instanceof Sheep || animal instanceof Cow
                || animal instanceof Pig || animal instanceof Chicken;
    }

    public static int spawn(ServerLevel level, Vec3 center, RandomSource random) {
        // One kind is chosen per call, so every animal in a herd matches.
        EntityType<? extends Animal> kind = kind(random);
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            // The ring radius is uniform between 24 and 48; e.g. a roll of 0.5 gives 36 blocks.
            double distance = CLOSEST + random.m_188500_() * (FARTHEST - CLOSEST);
            BlockPos feet = ground(level, BlockPos.m_274561_(
                    center.f_82479_ + Math.cos(angle) * distance, center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * distance), center);
            if (feet == null || watched(level, feet)) continue;
            // A herd has 2 to 4 animals, with up to three placement tries per wanted animal; the
            // first try uses the centre spot, and later ones scatter up to two blocks on each axis
            // and pass through ground again.
            int wanted = 2 + random.m_188503_(3), placed = 0;
            SpawnGroupData group = null;
            for (int tries = 0; tries < wanted * 3 && placed < wanted; tries++) {
                BlockPos spot = tries == 0 ? feet
                        : ground(level, feet.m_7918_(random.m_188503_(5) - 2, 0,
                                random.m_188503_(5) - 2), center);
                if (spot == null) continue;
                Animal animal = kind.m_20615_(level);
                // If the entity cannot be created, stop and report what was placed so far.
                if (animal == null) return placed;
                animal.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                        random.m_188501_() * 360.0f, 0.0f);
                if (!level.m_45786_(animal)
                        || level.m_46855_(animal.m_20191_())) continue;
                // Group data returned by one animal is handed to the next, so the whole herd
                // shares it.
                group = animal.m_6518_(level, level.m_6436_(spot),
                        MobSpawnType.NATURAL, group, null);
                if (level.m_7967_(animal)) placed++;
            }
            // Any placed animal ends the search; a ring position that places none moves on to the
            // next of 16 attempts.
            if (placed > 0) return placed;
        }
        return 0;
    }

    private static EntityType<? extends Animal> kind(RandomSource random) {
        // Out of 40, rolls 0-11, 12-21, 22-31 and 32-39 pick the four kinds, giving weights of 12,
        // 10, 10 and 8.
        int roll = random.m_188503_(40);
        return roll < 12 ? EntityType.f_20520_ : roll < 22 ? EntityType.f_20510_
                : roll < 32 ? EntityType.f_20555_ : EntityType.f_20557_;
    }

    private static BlockPos ground(ServerLevel level, BlockPos column, Vec3 center) {
        if (!level.m_46805_(column) || !level.m_6857_().m_61937_(column)
                || !level.m_143340_(column)) return null;
        BlockPos feet = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        // The heightmap surface spot is rejected when it is more than 20 blocks above or below the
        // centre, fails the tag check on the block beneath it, or fails the sky or fluid checks.
        if (Math.abs(feet.m_123342_() - center.f_82480_) > 20.0 || !level.m_45527_(feet)
                || !level.m_8055_(feet.m_7495_()).m_204336_(BlockTags.f_184228_)
                || !level.m_6425_(feet).m_76178_()) return null;
        return feet;
    }

    private static boolean watched(ServerLevel level, BlockPos feet) {
        Vec3 spot = Vec3.m_82539_(feet).m_82520_(0.0, 0.7, 0.0);
        // A spot counts as watched if any non-spectator is within 24 blocks, or is within 128
        // blocks with a view dot product above 0.45 and an unobstructed block ray to a point 0.7
        // above the spot; distances are compared squared.
        for (ServerPlayer viewer : level.m_6907_()) {
            if (viewer.m_5833_()) continue;
            double distance = viewer.m_20182_().m_82557_(spot);
            if (distance < 24.0 * 24.0) return true;
            if (distance > 128.0 * 128.0) continue;
            Vec3 eye = viewer.m_146892_();
            boolean facing = viewer.m_20252_(1.0f)
                    .m_82526_(spot.m_82546_(eye).m_82541_()) > 0.45;
            if (facing && level.m_45547_(new ClipContext(eye, spot,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    viewer)).m_6662_() == HitResult.Type.MISS) return true;
        }
        return false;
    }
}
