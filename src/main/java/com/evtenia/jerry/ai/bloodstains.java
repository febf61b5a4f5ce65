/*
 * Places stain entities of type remains in the companion's house and around a body: floor pools
 * beside a bed, small splashes on the floor and one splash on a wall. afterCellar runs the house
 * scene only once per companion, guarded by a persistent flag. It lays the bed pools, calls
 * bedtime.damage, then puts one wall splash by the door or, failing that, at the headboard.
 * aroundBody builds a seeded scatter around any point. The private helpers choose an open side of
 * the bed, test floor cells and wall faces, and skip a wall splash when one is already near.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class bloodstains {
    /**
     * Persistent-data key on the companion; once it is true, afterCellar returns at once, so the
     * house scene is never staged twice.
     */
    private static final String DONE = "JerryHouseBlood";

    private bloodstains() {
    }

    /**
     * Returns false only when the position is not loaded or holds no bed; otherwise returns true,
     * whether the pools already existed or were just placed. Either half of the bed may be passed.
     */
    public static boolean underBed(ServerLevel level, BlockPos known) {
        if (!level.m_46805_(known)) return false;
        BlockState state = level.m_8055_(known);
        if (!(state.m_60734_() instanceof BedBlock)) return false;
        Direction facing = state.m_61143_(BedBlock.f_54117_);
        // For a foot half, the head is one step along facing; e.g. foot at x=0 facing east gives
        // head x=1, and the foot is then recomputed back to x=0.
        BlockPos head = state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD ? known : known.m_121945_(facing);
        BlockPos foot = head.m_121945_(facing.m_122424_());
        Direction side = openSide(level, head, foot, facing);
        Vec3 middle = Vec3.m_82539_(head).m_82549_(Vec3.m_82539_(foot)).m_82490_(0.5D);
        // Both bed blocks, grown by 3 horizontally and 1 vertically, are searched for mark-1
        // remains only.
        AABB area = new AABB(head).m_82367_(new AABB(foot)).m_82377_(3D, 1D, 3D);
        List<remains> old = level.m_6443_(remains.class, area, other -> other.mark() == 1);
        // Pools tagged with this head's packed position mean this bed is already done, so nothing
        // is duplicated.
        if (old.stream().anyMatch(other -> other.getPersistentData().m_128454_("BedPool") == head.m_121878_()))
            return true;
        for (remains stain : old) {
            // Splatter-4 stains with squared distance under 3 (within about 1.73 blocks) of the
            // bed's middle are removed before the pools are laid.
            if (stain.splatter() == remains.EDGE && stain.m_20182_().m_82557_(middle) < 3D)
                stain.m_146870_();
        }
        // Up to four pools: for each half, one under its centre and one shifted 0.7 toward the
        // open side if that cell is clear. Heights rise by 0.002 per half and 0.001 for the side
        // step, so flat stains never share a height; e.g. the head's side pool sits at +0.016 and
        // the foot's at +0.018.
        for (int part = 0; part < 2; part++) {
            BlockPos bed = part == 0 ? head : foot;
            for (int sideStep = 0; sideStep <= 1; sideStep++) {
                if (sideStep == 0 || clear(level, bed.m_121945_(side))) {
                    Vec3 at = Vec3.m_82539_(bed).m_82520_(side.m_122429_() * sideStep * 0.7D,
                            0.015D + part * 0.002D + sideStep * 0.001D, side.m_122431_() * sideStep * 0.7D);
                    remains pool = remains.stain(level, at.f_82479_, at.f_82480_, at.f_82481_, 1);
                    pool.splatter(remains.POOL);
                    // Foot pools are turned 180 degrees from head pools.
                    pool.m_146922_(facing.m_122435_() + part * 180);
                    // This tag is what the early return above looks for.
                    pool.getPersistentData().m_128356_("BedPool", head.m_121878_());
                }
            }
        }
        return true;
    }

    public static void afterCellar(companion dog) {
        // Returns early off the server, without a house, once flagged, or when the house's stored
        // dimension string differs from this level's.
        if (!(dog.m_9236_() instanceof ServerLevel level) || !dog.hasHouse()
                || dog.getPersistentData().m_128471_(DONE)) return;
        residence house = dog.house;
        if (!house.dimension().equals(level.m_46472_().m_135782_().toString())) return;
        underBed(level, house.bed());
        bedtime.damage(level, house);
        Spot wall = doorWall(level, house);
        // The door wall is preferred; the headboard is the fallback; if neither faces open air, no
        // wall splash is placed.
        if (wall == null) wall = headboard(level, house.bed());
        if (wall != null) splash(level, wall);
        dog.holdBone();
        // The flag is set even when no wall splash was found, so the scene never retries.
        dog.getPersistentData().m_128379_(DONE, true);
    }

    public static void aroundBody(ServerLevel level, Vec3 body, long seed) {
        // Every random choice comes from this one seeded Random, so the same seed always gives the
        // same layout.
        Random random = new Random(seed);
        BlockPos floor = BlockPos.m_274561_(body.f_82479_, body.f_82480_ + 0.1D, body.f_82481_);
        remains pool = remains.stain(level, body.f_82479_, body.f_82480_ + 0.015D, body.f_82481_, 1);
        pool.splatter(remains.POOL);
        pool.m_146922_(random.nextFloat() * 360F);
        // At most 10 tries to place 3 splashes, each 0.9 to 1.8 blocks away at a random angle; a
        // try whose cell fails clear is skipped, so fewer than 3 may appear.
        for (int attempt = 0, placed = 0; attempt < 10 && placed < 3; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2D;
            double reach = 0.9D + random.nextDouble() * 0.9D;
            double x = body.f_82479_ + Math.cos(angle) * reach;
            double z = body.f_82481_ + Math.sin(angle) * reach;
            BlockPos at = BlockPos.m_274561_(x, floor.m_123342_(), z);
            if (!clear(level, at)) continue;
            remains splash = remains.stain(level, x, floor.m_123342_() + 0.02D + placed * 0.002D, z, 1);
            splash.splatter(random.nextBoolean() ? remains.SPLASH : remains.DRIP);
            splash.m_146922_(random.nextFloat() * 360F);
            placed++;
        }
        // Looks for a wall one block, then two blocks away, one block above the floor, in each
        // horizontal direction; toward points from the wall back to the body. At reach 2 the cell
        // between must have an empty collision shape. The first match gets the only wall splash.
        for (int reach = 1; reach <= 2; reach++) {
            for (Direction toward : Direction.Plane.HORIZONTAL) {
                BlockPos wall = floor.m_7494_().m_5484_(toward.m_122424_(), reach);
                boolean open = true;
                for (int step = 1; step < reach; step++) {
                    BlockPos between = floor.m_7494_().m_5484_(toward.m_122424_(), step);
                    open &= level.m_8055_(between).m_60812_(level, between).m_83281_();
                }
                if (open && faces(level, wall, toward)) {
                    splash(level, new Spot(wall.m_7949_(), toward));
                    return;
                }
            }
        }
    }

    /**
     * Scores each perpendicular side by how many of the two cells beside the bed are clear; on a
     * tie the first side wins. If both scores are 0, the result is the direction opposite facing.
     */
    private static Direction openSide(ServerLevel level, BlockPos head, BlockPos foot, Direction facing) {
        Direction best = facing.m_122424_();
        int bestScore = -1;
        for (Direction side : new Direction[] { facing.m_122427_(), facing.m_122428_() }) {
            int score = (clear(level, head.m_121945_(side)) ? 1 : 0) + (clear(level, foot.m_121945_(side)) ? 1 : 0);
            if (score > bestScore) {
                best = side;
                bestScore = score;
            }
        }
        return bestScore > 0 ? best : facing.m_122424_();
    }

    /**
     * A cell where a floor stain can rest: loaded, with an empty collision shape, above a block
     * whose top face is sturdy.
     */
    private static boolean clear(ServerLevel level, BlockPos pos) {
        return level.m_46805_(pos) && level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    /**
     * A wall block and the direction its stain faces out from it.
     */
    private record Spot(BlockPos wall, Direction toward) {
    }

    private static Spot doorWall(ServerLevel level, residence house) {
        BlockPos door = house.door();
        // Inward is any horizontal direction whose point two blocks from the door lies inside the
        // house bounds. The blocks beside the door, one above it, are then tried, and the first
        // one facing inward is returned.
        if (!level.m_46805_(door) || !(level.m_8055_(door).m_60734_() instanceof DoorBlock)) return null;
        AABB inside = house.bounds();
        for (Direction inward : Direction.Plane.HORIZONTAL) {
            if (!inside.m_82390_(Vec3.m_82512_(door.m_5484_(inward, 2)))) continue;
            for (Direction along : new Direction[] { inward.m_122427_(), inward.m_122428_() }) {
                BlockPos wall = door.m_7494_().m_121945_(along);
                if (faces(level, wall, inward)) return new Spot(wall.m_7949_(), inward);
            }
        }
        return null;
    }

    private static Spot headboard(ServerLevel level, BlockPos known) {
        BlockState state = level.m_8055_(known);
        if (!(state.m_60734_() instanceof BedBlock)) return null;
        Direction facing = state.m_61143_(BedBlock.f_54117_);
        BlockPos head = state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD ? known : known.m_121945_(facing);
        // The wall is one block beyond the head and one up, and it must face back toward the bed.
        BlockPos wall = head.m_121945_(facing).m_7494_();
        return faces(level, wall, facing.m_122424_())
                ? new Spot(wall.m_7949_(), facing.m_122424_()) : null;
    }

    private static boolean faces(ServerLevel level, BlockPos wall, Direction toward) {
        BlockPos front = wall.m_121945_(toward);
        // The wall's face toward that direction must be sturdy, and the cell in front must have no
        // collision.
        return level.m_46805_(wall) && level.m_8055_(wall).m_60783_(level, wall, toward)
                && level.m_8055_(front).m_60812_(level, front).m_83281_();
    }

    private static void splash(ServerLevel level, Spot spot) {
        Direction toward = spot.toward();
        Vec3 at = Vec3.m_82512_(spot.wall())
                .m_82520_(toward.m_122429_() * 0.512D, 0.1D, toward.m_122431_() * 0.512D);
        // Any mark-11 stain within a 0.5 box of this point stops a second splash from stacking
        // there.
        if (!level.m_6443_(remains.class, new AABB(at, at).m_82400_(0.5D),
                other -> other.mark() == remains.WALL_BLOOD_MARK).isEmpty()) return;
        remains stain = remains.stain(level, at.f_82479_, at.f_82480_, at.f_82481_, remains.WALL_BLOOD_MARK);
        stain.m_146922_(toward.m_122424_().m_122435_());
    }
}
