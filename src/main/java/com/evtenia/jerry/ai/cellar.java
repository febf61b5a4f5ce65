/*
 * Digs a hidden underground chamber beside a companion's house, moves owned remains into it and
 * lays a stain trail to its hatch. It also answers geometric questions about that chamber. The
 * tryBuild overloads all funnel into one private builder. That builder first claims any existing
 * cellar through places, then scans the four sides of the door for a site where entrancePlan's
 * block map passes safe. plan and entrancePlan describe blocks as ordered maps in which later
 * entries override earlier ones, and upgrade compares the old and new plans to convert a room in
 * place.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class cellar {
    private cellar() {}

    public static BlockPos tryBuild(companion dog) {
        // Gives null off a server level or without a house; otherwise it passes the dog's owner
        // and its discovered body.
        if (!(dog.m_9236_() instanceof ServerLevel level) || !dog.hasHouse()) return null;
        return tryBuild(level, dog.house, dog.m_21805_(), discovery.body(dog), dog);
    }

    public static BlockPos tryBuild(ServerLevel level, residence house, java.util.UUID owner) {
        return tryBuild(level, house, owner, null);
    }

    public static BlockPos tryBuild(ServerLevel level, residence house, java.util.UUID owner, remains discovered) {
        return tryBuild(level, house, owner, discovered, null);
    }

    private static BlockPos tryBuild(ServerLevel level, residence house, java.util.UUID owner, remains discovered, companion dog) {
        // Nothing is built unless game rule f_46132_ is on.
        if (!level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46132_)) return null;
        // A supplied body must be alive and in this level, have mark 0, and belong to owner or be
        // this dog's own discovered body.
        if (discovered != null && (discovered.m_9236_() != level || !discovered.m_6084_()
                || discovered.mark() != 0 || owner == null || (!owner.equals(discovered.owner())
                        && (dog == null || discovery.body(dog) != discovered)))) return null;
        BlockPos trailStart = discovered == null ? house.door() : discovered.m_20183_();
        Vec3 restingPlace = discovered == null ? null : discovered.m_20182_();
        // A cellar claimed through places always wins. When one is already mapped, or the body is
        // riding something, nothing new is built.
        BlockPos original = places.claimCellar(level, house, dog, discovered);
        if (original != null) return original;
        if (places.mappedCellar(level, house) || discovered != null && discovered.m_20159_()) return null;
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            // The candidate site is 13 blocks out from the door, and its top must lie within 12
            // blocks of the door's height. For example, a door at y 70 with the top at 72 puts
            // center at 64.
            BlockPos surface = house.door().m_5484_(side, 13);
            if (!level.m_46805_(surface)) continue;
            int y = level.m_6924_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    surface.m_123341_(), surface.m_123343_());
            if (Math.abs(y - house.door().m_123342_()) > 12) continue;
            surface = new BlockPos(surface.m_123341_(), y, surface.m_123343_());
            BlockPos center = surface.m_6625_(8);
            // Keeps the room at least 8 blocks above the level's minimum height.
            if (center.m_123342_() < level.m_141937_() + 8) continue;
            Map<BlockPos, BlockState> plan = entrancePlan(center);
            if (!safe(level, plan, house, discovered == null ? null : trailStart)) continue;
            // Blocks are placed in the plan's insertion order with flag 3.
            for (var entry : plan.entrySet()) level.m_7731_(entry.getKey(), entry.getValue(), 3);
            remains.stain(level, center.m_123341_() + 0.5,
                    center.m_123342_() + 1.015, center.m_123343_() + 0.5, 3);
            // Without a discovered body, up to five of the owner's unmounted mark-0 remains within
            // 30 blocks of the house are moved. Each is dismounted, placed by bodyPosition,
            // stopped and remembered by casualties.
            java.util.List<remains> bodies = discovered != null ? java.util.List.of(discovered) : level.m_6443_(remains.class,
                    house.bounds().m_82400_(30.0), e ->
                    e.mark() == 0 && owner != null && owner.equals(e.owner()) && !e.m_20159_());
            for (int i = 0; i < Math.min(5, bodies.size()); i++) {
                remains body = bodies.get(i);
                body.m_8127_();
                body.m_146884_(bodyPosition(center, i));
                body.m_20256_(Vec3.f_82478_);
                casualties.get(level.m_7654_()).remember(body);
            }
            // A faint trail of stains from the start toward the entrance.
            for (int step = 0; step < 9; step++) {
                // Nine points at t = 0, 1/8 … 1 run from trailStart to the column 4 blocks along
                // +z from the surface point, which holds the trapdoor. Each stain sits on that
                // column's top block, and unloaded columns are skipped.
                double t = step / 8.0;
                int x = (int) Math.round(trailStart.m_123341_() * (1 - t) + surface.m_123341_() * t);
                int z = (int) Math.round(trailStart.m_123343_() * (1 - t)
                        + (surface.m_123343_() + 4) * t);
                if (!level.m_46805_(new BlockPos(x, trailStart.m_123342_(), z))) continue;
                int floor = level.m_6924_(
                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                remains.stain(level, x + 0.5, floor + 0.02, z + 0.5, 1);
            }
            if (dog != null) haunting.record(dog, center, plan, discovered, restingPlace);
            return center;
        }
        return null;
    }

    static Vec3 bodyPosition(BlockPos center, int index) {
        // Two rows of three spots, 1.8 apart in x and 2 apart in z, at 1.1 above the centre block.
        // Index 0 gives (cx-1.3, cy+1.1, cz-1.5), and index 4 gives (cx+0.5, cy+1.1, cz+0.5).
        return new Vec3(center.m_123341_() + (index % 3 - 1) * 1.8 + 0.5,
                center.m_123342_() + 1.1, center.m_123343_() - 2 + index / 3 * 2 + 0.5);
    }

    static Map<BlockPos, BlockState> plan(BlockPos center, boolean modern) {
        Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
        // Builds an 11 by 11 box, six blocks tall. Cells with |x| or |z| equal to 5, plus the
        // floor and ceiling layers, form the shell, and the rest is air. modern changes the shell
        // blocks and uses candles.add for the candles at (±3, 1, ±3).
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) for (int dy = 0; dy <= 5; dy++) {
            boolean shell = Math.abs(x) == 5 || Math.abs(z) == 5 || dy == 0 || dy == 5;
            plan.put(center.m_7918_(x, dy, z), modern && (dy == 0 || dy == 5) ? Blocks.f_50745_.m_49966_()
                    : shell ? (modern ? Blocks.f_50222_ : Blocks.f_152589_).m_49966_() : Blocks.f_50016_.m_49966_());
        }
        for (int x : new int[] {-3, 3}) for (int z : new int[] {-3, 3}) {
            if (modern) candles.add(plan, center.m_7918_(x, 1, z), 2, 1, false);
            else plan.put(center.m_7918_(x, 1, z), Blocks.f_152523_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.CandleBlock.f_152791_, true)
                    .m_61124_(net.minecraft.world.level.block.CandleBlock.f_152790_, 3));
        }
        plan.put(center.m_7918_(-4, 4, -4), Blocks.f_50033_.m_49966_());
        plan.put(center.m_7918_(4, 4, 4), Blocks.f_50033_.m_49966_());
        // Ladder shaft up to a trapdoor above the room.
        BlockPos shaft = center.m_7918_(0, 1, 4);
        // Places a ladder from 1 to 8 above the centre at z+4, with a backing block at z+5. The
        // trapdoor put afterwards replaces the top ladder cell at surface height.
        for (int dy = 0; dy <= 7; dy++) {
            plan.put(shaft.m_6630_(dy), Blocks.f_50155_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.LadderBlock.f_54337_, net.minecraft.core.Direction.NORTH));
            plan.put(shaft.m_6630_(dy).m_122019_(), Blocks.f_50652_.m_49966_());
        }
        plan.put(center.m_7918_(0, 8, 4), Blocks.f_50216_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.TrapDoorBlock.f_57514_, true));
        return plan;
    }

    static Map<BlockPos, BlockState> entrancePlan(BlockPos center) {
        // Solidifies the top layer except the ladder column and puts a stone wall at z+2. That
        // wall splits off a passage at z+3..4 whose ceiling drops to y+3. The chamber left inside
        // spans z -4 to +1, matching the non-original box in insideChamber.
        Map<BlockPos, BlockState> plan = plan(center, true);
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) {
            if (!(x == 0 && (z == 4 || z == 5))) {
                plan.put(center.m_7918_(x, 5, z), Blocks.f_50652_.m_49966_());
            }
        }
        for (int x : new int[] {-3, 3}) {
            for (int y = 1; y <= 3; y++) plan.put(center.m_7918_(x, y, 3),
                    Blocks.f_50016_.m_49966_());
            candles.add(plan, center.m_7918_(x, 1, 0), 2, 1, false);
        }
        for (int x = -4; x <= 4; x++) {
            for (int y = 1; y <= 4; y++) plan.put(center.m_7918_(x, y, 2), Blocks.f_50069_.m_49966_());
            for (int z = 2; z <= 4; z++) {
                plan.put(center.m_7918_(x, 0, z), Blocks.f_50069_.m_49966_());
                // Skipping (0, 3, 4) keeps the ladder open through the lowered passage ceiling.
                if (z > 2 && (x != 0 || z != 4)) plan.put(center.m_7918_(x, 3, z),
                        Blocks.f_50652_.m_49966_());
            }
        }
        for (int y = 1; y <= 3; y++) {
            for (int x : new int[] {-5, 5}) for (int z = 3; z <= 4; z++) {
                plan.put(center.m_7918_(x, y, z), Blocks.f_50069_.m_49966_());
            }
            for (int x = -4; x <= 4; x++) if (x != 0) plan.put(center.m_7918_(x, y, 5),
                    Blocks.f_50069_.m_49966_());
        }
        for (int[] rubble : new int[][] {{-4, 1, 2}, {-4, 2, 2}, {2, 4, 2},
                {3, 4, 2}, {4, 3, 2}, {-5, 2, 4}, {5, 1, 3}, {-3, 2, 5},
                {3, 1, 5}, {-4, 0, 3}, {4, 0, 4}}) {
            plan.put(center.m_7918_(rubble[0], rubble[1], rubble[2]),
                    Blocks.f_50652_.m_49966_());
        }
        var door = Blocks.f_50484_.m_49966_().m_61124_(
                        net.minecraft.world.level.block.DoorBlock.f_52726_, net.minecraft.core.Direction.NORTH);
        // Lower and upper halves of a north-facing door, set in the dividing wall at x-3.
        plan.put(center.m_7918_(-3, 1, 2),
                door.m_61124_(net.minecraft.world.level.block.DoorBlock.f_52730_,
                        net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER));
        plan.put(center.m_7918_(-3, 2, 2),
                door.m_61124_(net.minecraft.world.level.block.DoorBlock.f_52730_,
                        net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER));
        for (int z = 3; z <= 4; z++) for (int y = 1; y <= 2; y++) {
            plan.put(center.m_7918_(2, y, z), Blocks.f_50183_.m_49966_());
        }
        plan.put(center.m_7918_(3, 1, 3), Blocks.f_50069_.m_49966_());
        plan.put(center.m_7918_(3, 2, 3), Blocks.f_152482_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.CandleBlock.f_152790_, 3)
                .m_61124_(net.minecraft.world.level.block.CandleBlock.f_152791_, true));
        plan.put(center.m_7918_(-1, 2, 4), Blocks.f_50082_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.WallTorchBlock.f_58119_,
                        net.minecraft.core.Direction.NORTH));
        return plan;
    }

    /** Whether the player stands inside the room's footprint, above the floor. */
    static boolean insideChamber(net.minecraft.world.entity.player.Player player, companion dog) {
        BlockPos center = dog.cellar;
        // The floor top is 1 above center, so the 0.75 to 5.0 band covers standing on the floor up
        // to the ceiling. Offsets are measured from the centre block's middle, and original
        // cellars use a larger, off-centre box.
        if (center == null || player.m_20186_() < center.m_123342_() + 0.75
                || player.m_20186_() >= center.m_123342_() + 5.0) return false;
        double x = player.m_20185_() - center.m_123341_() - 0.5;
        double z = player.m_20189_() - center.m_123343_() - 0.5;
        if (places.originalCellar(dog)) return x > -8 && x < 6 && Math.abs(z) < 7.5;
        return Math.abs(x) < 4.6 && z > -4.6 && z < 1.25;
    }

    static boolean visibleChamber(companion dog, net.minecraft.world.entity.player.Player player) {
        // With no cellar the chamber counts as visible. The ray ignores fluids and hits only
        // collision shapes, so MISS means nothing solid lies between the eyes and 1.7 above
        // places.apparition.
        if (dog.cellar == null) return true;
        Vec3 reveal = Vec3.m_82539_(places.apparition(dog)).m_82520_(0, 1.7, 0);
        // Clear line of sight from the player's eyes to the apparition spot.
        return dog.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                player.m_146892_(), reveal,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player)).m_6662_()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    static boolean lowApproach(companion dog, Vec3 destination) {
        BlockPos center = dog.cellar;
        if (center == null) return false;
        // True only when the dog is inside the room's bounds and the three probe cells match
        // either the f_50222_ layout or the stone passage from entrancePlan. The dog's z, or its
        // destination's, must also lie on the passage side of the centre.
        if (!new net.minecraft.world.phys.AABB(center.m_7918_(-5, 0, -5),
                center.m_7918_(6, 5, 6)).m_82390_(dog.m_20182_())) return false;
        boolean historical = dog.m_9236_().m_8055_(center.m_7918_(0, 2, 2)).m_60713_(Blocks.f_50222_)
                && dog.m_9236_().m_8055_(center.m_7918_(-1, 3, 3)).m_60713_(Blocks.f_50222_)
                && dog.m_9236_().m_8055_(center.m_7918_(0, 0, 3)).m_60713_(Blocks.f_50222_);
        boolean stonePassage = dog.m_9236_().m_8055_(center.m_7918_(0, 2, 2)).m_60713_(Blocks.f_50069_)
                && dog.m_9236_().m_8055_(center.m_7918_(-1, 3, 3)).m_60713_(Blocks.f_50652_)
                && dog.m_9236_().m_8055_(center.m_7918_(0, 0, 3)).m_60713_(Blocks.f_50069_);
        return (historical || stonePassage) && (dog.m_20189_() >= center.m_123343_() + 0.5
                || destination != null && destination.f_82481_ >= center.m_123343_());
    }

    /** True when no block collides with a narrow 2.6-tall column at the dog's feet. */
    static boolean canStand(companion dog) {
        // The 0.001 lift keeps the floor under the feet from counting as a collision.
        return !dog.m_9236_().m_186434_(dog, new net.minecraft.world.phys.AABB(
                dog.m_20185_() - 0.3, dog.m_20186_() + 0.001, dog.m_20189_() - 0.3,
                dog.m_20185_() + 0.3, dog.m_20186_() + 2.6,
                dog.m_20189_() + 0.3)).iterator().hasNext();
    }

    /** Upgrades an old-style room only where its blocks are still as first built. */
    static void upgrade(ServerLevel level, BlockPos center) {
        Map<BlockPos, BlockState> before = plan(center, false);
        Map<BlockPos, BlockState> after = plan(center, true);
        // A corner candle column (1 to 3 above the centre) is dropped from the upgrade when any of
        // its cells differs from the old plan or holds a block entity.
        for (int x : new int[] {-3, 3}) for (int z : new int[] {-3, 3}) {
            BlockPos feet = center.m_7918_(x, 1, z);
            boolean intact = true;
            for (int y = 0; y <= 2; y++) {
                intact &= level.m_8055_(feet.m_6630_(y)).equals(before.get(feet.m_6630_(y)))
                        && level.m_7702_(feet.m_6630_(y)) == null;
            }
            if (!intact) for (int y = 0; y <= 2; y++) after.remove(feet.m_6630_(y));
        }
        for (var cell : after.entrySet()) {
            BlockState old = before.get(cell.getKey());
            // Replaces a cell only when the new plan differs and the world still holds the old
            // planned block with no block entity. Cells that were changed since building stay as
            // they are.
            if (!cell.getValue().equals(old) && level.m_8055_(cell.getKey()).equals(old)
                    && level.m_7702_(cell.getKey()) == null) {
                level.m_7731_(cell.getKey(), cell.getValue(), 3);
            }
        }
    }

    private static boolean safe(ServerLevel level, Map<BlockPos, BlockState> plan,
                                residence house, BlockPos restingPlace) {
        // Rejects the site if any planned cell is within 2 blocks in both x and z of restingPlace,
        // unloaded, inside the house bounds grown by 2, a block entity, or holding fluid.
        // restingPlace is non-null only when a body was discovered.
        for (BlockPos pos : plan.keySet()) {
            if (restingPlace != null && Math.abs(pos.m_123341_() - restingPlace.m_123341_()) <= 2
                    && Math.abs(pos.m_123343_() - restingPlace.m_123343_()) <= 2) return false;
            if (!level.m_46805_(pos) || house.bounds().m_82400_(2.0).m_82393_(
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)) return false;
            if (level.m_7702_(pos) != null) return false;
            BlockState existing = level.m_8055_(pos);
            if (!existing.m_60819_().m_76178_()) return false;
            // Only air and a few replaceable blocks may be built over.
            if (!existing.m_60795_() && !existing.m_204336_(BlockTags.f_13061_)
                    && !existing.m_204336_(BlockTags.f_144274_)
                    && !existing.m_204336_(BlockTags.f_13029_)
                    && !existing.m_60713_(Blocks.f_49994_)
                    && !existing.m_60713_(Blocks.f_50034_)
                    && !existing.m_60713_(Blocks.f_50359_)
                    && !existing.m_60713_(Blocks.f_50125_)) return false;
        }
        return true;
    }
}
