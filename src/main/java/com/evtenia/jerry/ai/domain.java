/*
 * Builds and upgrades a fixed underground region in one dimension, using a bundled run-length
 * terrain file plus hand-placed rooms, tunnels, walkways and lights. build is the entry point. It
 * reads a saved layout version, requests every chunk between MIN and MAX, runs only the steps that
 * the stored version lacks, and then records VERSION. The private builders take source-map
 * coordinates and pass them through fromSource, so the same numbers index both the terrain file
 * and the hand-written layouts. The decoded terrain is cached in a static field that every call to
 * load shares.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.block.nightmare;
import com.evtenia.jerry.entity.ferry;
import com.evtenia.jerry.jerry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.saveddata.SavedData;

public final class domain {
    /**
     * Stored in the saved layout. Raising it makes every world whose layout holds a lower number
     * rerun the upgrade steps in build on its next call.
     */
    public static final int VERSION = 14;
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_, jerry.id("pickles_domain"));
    /**
     * For example, ENTRY becomes (2134, 49, -735); every constant below is shifted the same way.
     */
    public static final BlockPos ENTRY = fromSource(86, -55, -535);
    public static final BlockPos EXIT = fromSource(82, -55, -535);
    public static final BlockPos DOCK = fromSource(43, -55, -543);
    public static final BlockPos FAR_DOCK = fromSource(28, -55, -672);
    public static final BlockPos FERRY = fromSource(37, -55, -549);
    public static final BlockPos CAPTIVE = fromSource(-1, -58, -726);
    public static final BlockPos PICKLES = fromSource(3, -58, -726);
    public static final BlockPos PILLAR = fromSource(2, -58, -730);
    public static final BlockPos MIN = fromSource(-16, -62, -768);
    /**
     * MIN and MAX span 111 by 39 by 246 blocks; the terrain file fills the lowest 35 layers of
     * that box, starting at MIN.
     */
    public static final BlockPos MAX = fromSource(94, -24, -523);
    public static final BlockPos SPIKE = fromSource(-4, -58, -727);
    public static final BlockPos RECESS = fromSource(-2, -58, -737);
    public static final BlockPos CARCASS = fromSource(2, -58, -721);
    public static final BlockPos TUNNEL_EAST = fromSource(24, -55, -737);
    public static final BlockPos TUNNEL_WEST = fromSource(10, -58, -727);
    public static final BlockPos RETURN_DOOR = fromSource(78, -55, -539);
    public static final BlockPos RETURN_RECESS = fromSource(72, -55, -541);
    public static final BlockPos SHORTCUT = fromSource(24, -55, -733);
    public static final BlockPos DROP = fromSource(32, -31, -621);
    /**
     * Equals the shifted y of the walkway level, since -55 + 104 = 49.
     */
    public static final int WATER_TOP = 49;

    /**
     * Set by the first successful load and returned by every later call.
     */
    private static Cavern cavern;

    private domain() {
    }

    // Translates coordinates of the source map into this dimension.
    public static BlockPos fromSource(int x, int y, int z) {
        return new BlockPos(x + 2048, y + 104, z + 800);
    }

    /**
     * Inclusive on all six faces, so MIN and MAX themselves count as inside.
     */
    public static boolean contains(BlockPos position) {
        return position.m_123341_() >= MIN.m_123341_() && position.m_123341_() <= MAX.m_123341_()
                && position.m_123342_() >= MIN.m_123342_() && position.m_123342_() <= MAX.m_123342_()
                && position.m_123343_() >= MIN.m_123343_() && position.m_123343_() <= MAX.m_123343_();
    }

    /**
     * Tests raw, unshifted coordinates: true when |x| is at most 40 and z lies in -24..153, with
     * no fromSource offset applied.
     */
    static boolean legacy(BlockPos position) {
        return Math.abs(position.m_123341_()) <= 40 && position.m_123343_() >= -24 && position.m_123343_() <= 153;
    }

    // Upgrades the stored layout step by step up to the current version.
    public static void build(ServerLevel level) {
        if (!level.m_46472_().equals(DIMENSION)) {
            throw new IllegalArgumentException("Wrong dimension for the cavern");
        }

        // Loads the stored layout, or creates a fresh one whose version starts at 0 so that every
        // step below runs.
        Layout layout = level.m_8895_().m_164861_(Layout::load, Layout::new, "jerry_pickles_domain");

        // Already current: no block is touched, so repeated calls do no work.
        if (layout.version >= VERSION) {
            return;
        }

        // Shifting by 4 gives chunk columns. MIN x 2032 to MAX x 2142 becomes 127..133, and z
        // 32..277 becomes 2..17, so every chunk of the region is requested before any block is
        // written.
        for (var x = MIN.m_123341_() >> 4; x <= MAX.m_123341_() >> 4; x++) {
            for (var z = MIN.m_123343_() >> 4; z <= MAX.m_123343_() >> 4; z++) {
                level.m_6325_(x, z);
            }
        }

        // Terrain is copied only into worlds older than version 4, and that step throws if the
        // site already holds other blocks.
        if (layout.version < 4) {
            terrain(level);
        }

        // Versions below 9 also get the shore paths, which end at the return room that chamber
        // lays out, and the river lights.
        if (layout.version < 9) {
            chamber(level);
            shorePath(level, 69, -542, 50, -544);
            shorePath(level, 50, -544, 43, -543);
            riverLights(level);
        }

        // Together with the branch above, chamber runs exactly once for every stored version below
        // VERSION.
        if (layout.version >= 9 && layout.version < VERSION) {
            chamber(level);
        }

        // These steps run on every upgrade, whatever the stored version; shortcut is reset to its
        // closed state here.
        passage(level);
        shortcut(level, false);
        shrine(level);
        for (var source : lamps.RIVER) {
            lamp(level, BlockPos.m_274446_(lamps.position(level, source)), 11);
        }

        // Written only after all steps have finished, so an exception above keeps the old version
        // and the next call retries. m_77762_ marks the data for saving.
        layout.version = VERSION;
        layout.m_77762_();
    }

    private static void terrain(ServerLevel level) {
        var source = load(level);

        // The first pass only checks. Every cell must have no block entity and must be air or
        // already equal to the file's state, so a conflict throws before any block changes.
        source.visit((position, state) -> {
            var current = level.m_8055_(position);

            if (level.m_7702_(position) != null || !current.m_60795_() && !current.equals(state)) {
                throw new IllegalStateException("The cavern site is occupied at " + position);
            }
        });
        // The second pass writes only the cells that differ, with flag 2.
        source.visit((position, state) -> {
            if (!level.m_8055_(position).equals(state)) {
                level.m_7731_(position, state, 2);
            }
        });

        // Walkway from ENTRY toward DOCK, laid in four straight legs whose ends meet.
        shorePath(level, 86, -535, 75, -539);
        shorePath(level, 75, -539, 69, -542);
        shorePath(level, 69, -542, 50, -544);
        shorePath(level, 50, -544, 43, -543);
        // Fills two areas one layer below the walkway level with f_50745_, one beside DOCK and one
        // beside FAR_DOCK.
        for (var water : BlockPos.m_121940_(fromSource(41, -56, -549), fromSource(43, -56, -543))) {
            level.m_7731_(water, Blocks.f_50745_.m_49966_(), 2);
        }
        for (var water : BlockPos.m_121940_(fromSource(27, -56, -674), fromSource(33, -56, -671))) {
            level.m_7731_(water, Blocks.f_50745_.m_49966_(), 2);
        }
    }

    private static void chamber(ServerLevel level) {
        var stone = Blocks.f_152550_.m_49966_();
        var clay = Blocks.f_50016_.m_49966_();

        // Solid block along x 6..22 east of the chamber; passage later restores the terrain file
        // inside its own box over this area.
        fill(level, 6, -60, -729, 22, -51, -724, stone);
        // Box x -9..6, z -734..-718, y -59..-52, which is 16 by 17 by 8 cells. The outer shell
        // takes chamberWall's pattern, and every inner cell gets the state held in clay.
        for (var x = -9; x <= 6; x++) {
            for (var z = -734; z <= -718; z++) {
                for (var y = -59; y <= -52; y++) {
                    var edge = x == -9 || x == 6 || z == -734 || z == -718 || y == -59 || y == -52;
                    level.m_7731_(fromSource(x, y, z), edge ? chamberWall(x, y, z) : clay, 2);
                }
            }
        }

        // Recess beyond the chamber's z -734 wall: a shell, its interior set to clay, and a
        // two-wide opening through the chamber wall at z -734.
        fill(level, -4, -59, -739, 1, -53, -735, Blocks.f_50735_.m_49966_());
        fill(level, -3, -58, -738, 0, -54, -735, clay);
        fill(level, -2, -58, -734, -1, -55, -734, clay);

        // All four segments point UP and stand on a support block below SPIKE, with thickness
        // BASE, MIDDLE, FRUSTUM and TIP from bottom to top.
        var drip = Blocks.f_152588_.m_49966_()
                .m_61124_(PointedDripstoneBlock.f_154009_, Direction.UP);

        level.m_7731_(SPIKE.m_7495_(), Blocks.f_152537_.m_49966_(), 2);
        level.m_7731_(SPIKE, drip.m_61124_(PointedDripstoneBlock.f_154010_, DripstoneThickness.BASE), 2);
        level.m_7731_(SPIKE.m_7494_(), drip.m_61124_(PointedDripstoneBlock.f_154010_, DripstoneThickness.MIDDLE), 2);
        level.m_7731_(SPIKE.m_6630_(2), drip.m_61124_(PointedDripstoneBlock.f_154010_, DripstoneThickness.FRUSTUM), 2);
        level.m_7731_(SPIKE.m_6630_(3), drip.m_61124_(PointedDripstoneBlock.f_154010_, DripstoneThickness.TIP), 2);

        // Level-10 light blocks: four near the corners at y -54 and five along the centre lines at
        // y -53.
        var light = Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 10);

        for (var position : new int[][]{{-7, -54, -732}, {4, -54, -732}, {-7, -54, -720}, {4, -54, -720},
                {-2, -53, -726}, {-6, -53, -726}, {3, -53, -726}, {-2, -53, -731}, {-2, -53, -721}}) {
            level.m_7731_(fromSource(position[0], position[1], position[2]), light, 2);
        }

        // Six pillars on the west and east walls run from y -58 to -53. Each is capped by a
        // two-block beam pointing inward: x -8 pairs with -7, and x 5 pairs with 4.
        for (var x : new int[]{-8, 5}) {
            for (var z : new int[]{-732, -725, -720}) {
                fill(level, x, -58, z, x, -53, z, Blocks.f_152589_.m_49966_());
                fill(level, x == -8 ? -8 : 4, -53, z, x == -8 ? -7 : 5, -53, z, Blocks.f_152559_.m_49966_());
            }
        }
        // Four beams run the full length z -733..-719 at y -53.
        for (var x : new int[]{-8, -7, 4, 5}) {
            fill(level, x, -53, -733, x, -53, -719, Blocks.f_152559_.m_49966_());
        }

        // Ledge along the west wall, with f_50708_ placed on top of it for z -731..-728.
        fill(level, -8, -58, -731, -7, -58, -728, Blocks.f_50735_.m_49966_());
        for (var z = -731; z <= -728; z++) {
            level.m_7731_(fromSource(-7, -57, z), Blocks.f_50708_.m_49966_(), 2);
        }

        // Return room near RETURN_DOOR: a shell, its interior set to clay, an opening at x 70
        // joined to the shore path, and a doorway at x 78.
        fill(level, 70, -56, -544, 78, -50, -537, Blocks.f_152551_.m_49966_());
        fill(level, 71, -55, -543, 77, -51, -538, clay);
        fill(level, 70, -55, -543, 70, -52, -541, clay);
        shorePath(level, 69, -542, 71, -542);
        fill(level, 78, -55, -540, 78, -54, -538, clay);
    }

    private static void passage(ServerLevel level) {
        // Replays only the file cells inside source x 6..38, y -60..-49, z -758..-676, restoring
        // that area after chamber's solid fill.
        load(level).visit((position, state) -> {
            var x = position.m_123341_() - 2048;
            var y = position.m_123342_() - 104;
            var z = position.m_123343_() - 800;

            if (x < 6 || x > 38 || y < -60 || y > -49 || z < -758 || z > -676) {
                return;
            }

            level.m_7731_(position, state, 2);
        });

        // Headroom pass. Where feet and head are air and the block below passes m_60783_ on its
        // upward face, the two cells above the head are also set to f_50016_, giving four open
        // cells.
        for (var x = 23; x <= 33; x++) {
            for (var z = -731; z <= -676; z++) {
                var feet = fromSource(x, -55, z);

                if (level.m_8055_(feet).m_60795_() && level.m_8055_(feet.m_7494_()).m_60795_()
                        && level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) {
                    level.m_7731_(feet.m_6630_(2), Blocks.f_50016_.m_49966_(), 2);
                    level.m_7731_(feet.m_6630_(3), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }

        // Unlined tunnel from the passage west into the chamber, dropping from y -55 to -58 on the
        // last legs; the fill after it opens the chamber wall at x 3..4.
        corridor(level, new int[][]{{28, -55, -727}, {22, -55, -727}, {7, -58, -727}, {5, -58, -727}}, false);
        fill(level, 3, -58, -728, 4, -54, -726, Blocks.f_50016_.m_49966_());
        fill(level, 27, -55, -725, 29, -51, -725, Blocks.f_50016_.m_49966_());
        fill(level, 27, -55, -729, 29, -51, -729, Blocks.f_50016_.m_49966_());

        // Lined route south to z -766. The next call climbs from y -55 to -31 over 56 steps and
        // then runs north to DROP.
        corridor(level, new int[][]{{28, -55, -730}, {24, -55, -730}, {24, -55, -737}, {17, -55, -737},
                {17, -55, -746}, {21, -55, -751}, {24, -55, -760}, {24, -55, -766}, {16, -55, -766}}, true);
        corridor(level, new int[][]{{16, -55, -766}, {16, -31, -710}, {32, -31, -710}, {32, -31, -621}}, true);

        // These fills come after both corridors, so no wall the corridors placed can close these
        // openings.
        fill(level, 27, -55, -728, 29, -51, -728, Blocks.f_50016_.m_49966_());
        fill(level, 18, -55, -767, 18, -51, -765, Blocks.f_50016_.m_49966_());
        // Shaft above the DROP endpoint, reaching from y -54 up to -25.
        fill(level, 30, -54, -620, 34, -25, -616, Blocks.f_50016_.m_49966_());

        // Every 6 blocks from z -680 to -730 (nine rows), scans x 24..31 and places one level-9
        // lamp at the first cell that accepts it, then moves to the next row.
        for (var z = -680; z >= -730; z -= 6) {
            for (var x = 24; x <= 31; x++) {
                if (lamp(level, fromSource(x, -51, z), 9)) {
                    break;
                }
            }
        }
    }

    /**
     * Sets a gap three wide and five high, centred on SHORTCUT, to f_50016_ when open or to
     * f_152550_ when closed.
     */
    public static void shortcut(ServerLevel level, boolean open) {
        // Does nothing unless m_46805_ accepts SHORTCUT.
        if (!level.m_46805_(SHORTCUT)) {
            return;
        }

        var state = open ? Blocks.f_50016_.m_49966_() : Blocks.f_152550_.m_49966_();

        // Only SHORTCUT itself is checked; if it already matches, the other cells are left as they
        // are.
        if (level.m_8055_(SHORTCUT).equals(state)) {
            return;
        }

        for (var position : BlockPos.m_121940_(SHORTCUT.m_7918_(-1, 0, 0), SHORTCUT.m_7918_(1, 4, 0))) {
            level.m_7731_(position, state, 2);
        }
    }

    // Carves a three-wide, five-high tunnel along the given turns, keeping the lowest floor per column.
    private static void corridor(ServerLevel level, int[][] points, boolean flesh) {
        // Keyed by x and z with y fixed at 0; the value is the lowest floor y that any step
        // reached in that column.
        var cells = new HashMap<BlockPos, Integer>();

        for (var index = 1; index < points.length; index++) {
            var from = points[index - 1];
            var to = points[index];
            // Step count is the longer of the x and z spans, so each step moves at most one block
            // per axis. For example, (24,-55,-760) to (24,-55,-766) gives 6 steps.
            var count = Math.max(Math.abs(to[0] - from[0]), Math.abs(to[2] - from[2]));

            for (var step = 0; step <= count; step++) {
                // y is interpolated over the same steps, so the climb from -55 to -31 over 56
                // steps rises about 0.43 per step.
                var x = Math.round(from[0] + (float) ((to[0] - from[0]) * step) / count);
                var z = Math.round(from[2] + (float) ((to[2] - from[2]) * step) / count);
                var y = Math.round(from[1] + (float) ((to[1] - from[1]) * step) / count);

                for (var side = -1; side <= 1; side++) {
                    for (var end = -1; end <= 1; end++) {
                        // 3x3 footprint around each step. Merging with min makes overlapping
                        // segments share the lower floor.
                        cells.merge(new BlockPos(x + side, 0, z + end), y, Math::min);
                    }
                }
            }
        }

        for (var cell : cells.entrySet()) {
            var position = cell.getKey();
            var floor = cell.getValue();
            // Walls use the nightmare block only in flesh corridors where z is -733 or less or the
            // floor is above -50, so the floor -31 segment qualifies. Tone is 1 south of z -739
            // and otherwise 2.
            var lined = flesh && (position.m_123343_() <= -733 || cell.getValue() > -50);
            var wall = lined
                    ? jerry.NIGHTMARE.get().m_49966_().m_61124_(
                    nightmare.TONE,
                    position.m_123343_() < -739 ? 1 : 2
            )
                    : Blocks.f_152551_.m_49966_();

            // Floor one below and ceiling at floor + 5 in every tunnel column.
            level.m_7731_(fromSource(position.m_123341_(), floor - 1, position.m_123343_()), wall, 2);
            level.m_7731_(fromSource(position.m_123341_(), floor + 5, position.m_123343_()), wall, 2);

            // Side walls go only into neighbour columns outside the tunnel and span floor to floor
            // + 5, using this cell's floor.
            for (var direction : Direction.Plane.HORIZONTAL) {
                var side = position.m_121945_(direction);

                if (!cells.containsKey(side)) {
                    for (var y = 0; y <= 5; y++) {
                        level.m_7731_(fromSource(side.m_123341_(), floor + y, side.m_123343_()), wall, 2);
                    }
                }
            }
        }

        // Open height is five cells, floor to floor + 4, below the ceiling placed at floor + 5.
        for (var cell : cells.entrySet()) {
            for (var y = 0; y < 5; y++) {
                level.m_7731_(fromSource(cell.getKey().m_123341_(), cell.getValue() + y, cell.getKey().m_123343_()),
                        Blocks.f_50016_.m_49966_(), 2);
            }
        }

        for (var cell : cells.entrySet()) {
            // Lamps go where x + z is a multiple of 8. For example, (28, -756) gives -728 = 8 *
            // -91. Each lamp sits at floor + 4, the top open cell.
            if (Math.floorMod(cell.getKey().m_123341_() + cell.getKey().m_123343_(), 8) != 0) {
                continue;
            }

            lamp(level, fromSource(cell.getKey().m_123341_(), cell.getValue() + 4, cell.getKey().m_123343_()), 10);
        }
    }

    /**
     * Picks a shell state from a fixed arithmetic mix of the source coordinates, so every rebuild
     * gives the same pattern.
     */
    private static BlockState chamberWall(int x, int y, int z) {
        if (y == -59) {
            // Floor layer. At (0, -59, -726) the sum is 3 * -726 = -2178, a multiple of 11, so
            // that cell gets f_152496_.
            return Math.floorMod(x * 7 + z * 3, 11) == 0
                    ? Blocks.f_152496_.m_49966_()
                    : Blocks.f_152551_.m_49966_();
        }
        // Seams of f_50735_: every fourth z on the west and east walls, and where x mod 4 is 1 on
        // the north and south walls.
        var seam = (x == -9 || x == 6) && Math.floorMod(z, 4) == 0
                || (z == -734 || z == -718) && Math.floorMod(x, 4) == 1;

        if (seam) {
            return Blocks.f_50735_.m_49966_();
        }

        // Value is 0..8. The ceiling takes f_50730_ for three of the nine values; walls take
        // f_152559_ for 0, f_50730_ for 1 and f_152551_ otherwise.
        var value = Math.floorMod(x * 31 + y * 17 + z * 13, 9);

        if (y == -52) {
            return value < 3 ? Blocks.f_50730_.m_49966_() : Blocks.f_152550_.m_49966_();
        }

        return value == 0
                ? Blocks.f_152559_.m_49966_()
                : value == 1 ? Blocks.f_50730_.m_49966_() : Blocks.f_152551_.m_49966_();
    }

    private static void shrine(ServerLevel level) {
        // 7x7 floor one below EXIT with an f_50735_ border. Inside, cells where (7x + 3z) mod 5 is
        // 0, such as the centre, get f_152594_.
        for (var x = -3; x <= 3; x++) {
            for (var z = -3; z <= 3; z++) {
                var position = EXIT.m_7918_(x, -1, z);
                var edge = Math.abs(x) == 3 || Math.abs(z) == 3;

                level.m_7731_(position, edge
                                ? Blocks.f_50735_.m_49966_()
                                : Math.floorMod(x * 7 + z * 3, 5) == 0
                                ? Blocks.f_152594_.m_49966_()
                                : Blocks.f_152559_.m_49966_(),
                        2);
            }
        }

        // Each corner stand is two f_50661_ blocks topped by a candle whose f_152791_ is set true.
        for (var x : new int[]{-3, 3}) {
            for (var z : new int[]{-3, 3}) {
                var stand = EXIT.m_7918_(x, 0, z);

                level.m_7731_(stand, Blocks.f_50661_.m_49966_(), 2);
                level.m_7731_(stand.m_7494_(), Blocks.f_50661_.m_49966_(), 2);
                level.m_7731_(stand.m_6630_(2), Blocks.f_152523_.m_49966_()
                        .m_61124_(CandleBlock.f_152791_, true), 2);
            }
        }

        // Four level-10 lamps, three above EXIT level, set one step inside the corner stands.
        for (var x : new int[]{-2, 2}) {
            for (var z : new int[]{-2, 2}) {
                lamp(level, EXIT.m_7918_(x, 3, z), 10);
            }
        }
    }

    private static void riverLights(ServerLevel level) {
        // Samples ferry.point every 8 units from 0 up to ferry.length(). On each side at x ±3, the
        // first height from 3 to 6 that accepts a lamp gets a level-8 light.
        for (var distance = 0D; distance <= ferry.length(); distance += 8D) {
            var point = BlockPos.m_274446_(ferry.point(distance));

            for (var side : new int[]{-3, 3}) {
                for (var height = 3; height <= 6; height++) {
                    if (lamp(level, point.m_7918_(side, height, 0), 8)) {
                        break;
                    }
                }
            }
        }

        // Unlike lamp, these writes ignore what is already there: six lights at z -678, -686, ...,
        // -718.
        for (var z = -678; z >= -724; z -= 8) {
            var position = fromSource(28, -51, z);

            level.m_7731_(position, Blocks.f_152480_.m_49966_()
                    .m_61124_(LightBlock.f_153657_, 9), 2);
        }
    }

    // Places a light block only where there is air or another light block.
    private static boolean lamp(ServerLevel level, BlockPos position, int strength) {
        // Returns false without writing when the cell is occupied, which lets callers move on to
        // the next candidate.
        if (!level.m_8055_(position).m_60795_() && !level.m_8055_(position).m_60713_(Blocks.f_152480_)) {
            return false;
        }

        level.m_7731_(position, Blocks.f_152480_.m_49966_()
                .m_61124_(LightBlock.f_153657_, strength), 2);
        return true;
    }

    private static void fill(ServerLevel level, int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {
        // Inclusive box given in source coordinates, written with flag 2.
        for (var position : BlockPos.m_121940_(fromSource(x1, y1, z1), fromSource(x2, y2, z2))) {
            level.m_7731_(position, state, 2);
        }
    }

    private static void shorePath(ServerLevel level, int x1, int z1, int x2, int z2) {
        // Steps work as in corridor, but for a flat walkway: floor at y -56, three wide along z.
        // For (69,-542) to (50,-544) there are 19 steps, and step 10 lands on x 59, z
        // round(-543.05) = -543.
        var steps = Math.max(Math.abs(x2 - x1), Math.abs(z2 - z1));

        for (var index = 0; index <= steps; index++) {
            var x = Math.round(x1 + (float) ((x2 - x1) * index) / steps);
            var z = Math.round(z1 + (float) ((z2 - z1) * index) / steps);

            for (var offset = -1; offset <= 1; offset++) {
                level.m_7731_(fromSource(x, -56, z + offset), Blocks.f_152551_.m_49966_(), 2);
                for (var height = 0; height < 4; height++) {
                    var position = fromSource(x, -55 + height, z + offset);

                    // In the four layers above the floor, only cells with a non-empty collision
                    // shape are replaced; passable blocks stay.
                    if (!level.m_8055_(position).m_60812_(level, position).m_83281_()) {
                        level.m_7731_(position, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    /**
     * Same as build, including its early return when the stored version is current.
     */
    public static void refresh(ServerLevel level) {
        build(level);
    }

    /**
     * Synchronized, so concurrent first calls decode the file once; after a success, the level
     * argument is no longer used.
     */
    private static synchronized Cavern load(ServerLevel level) {
        if (cavern != null) {
            return cavern;
        }

        try (var stream = domain.class.getResourceAsStream("/data/jerry/structures/original/pickles_cavern.nbt")) {
            if (stream == null) {
                throw new IOException("Missing cavern terrain");
            }

            var tag = NbtIo.m_128939_(stream);
            var size = tag.m_128465_("Size");
            var runs = tag.m_128465_("Runs");

            // The header must describe the 111 by 35 by 246 box and hold whole pairs.
            if (size.length != 3 || size[0] != 111 || size[1] != 35 || size[2] != 246 || runs.length % 2 != 0) {
                throw new IOException("Invalid cavern dimensions");
            }

            var palette = new ArrayList<BlockState>();

            // 10 is the compound tag type.
            for (var entry : tag.m_128437_("Palette", 10)) {
                // Each palette entry is parsed against the level's block registry.
                palette.add(NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_),
                        (CompoundTag) entry));
            }

            long total = 0;

            for (var index = 0; index < runs.length; index += 2) {
                // Every pair must point into the palette and have a positive length.
                if (runs[index] < 0 || runs[index] >= palette.size() || runs[index + 1] <= 0) {
                    throw new IOException("Invalid cavern palette");
                }

                total += runs[index + 1];
            }

            // Runs must cover exactly 111 * 35 * 246 = 955,710 cells; the long total keeps large
            // run sums from wrapping.
            if (total != (long) size[0] * size[1] * size[2]) {
                throw new IOException("Incomplete cavern terrain");
            }

            // A failed load leaves cavern null, so the next call reads the file again.
            return cavern = new Cavern(size[0], size[2], List.copyOf(palette), runs);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load the underground cavern", error);
        }
    }

    // Run-length encoded terrain: pairs of palette index and run length, laid out x first, then z, then y.
    private record Cavern(int width, int depth, List<BlockState> palette, int[] runs) {
        /**
         * Offsets advance x fastest, then z, then y. Offset 111 lands at MIN x, MIN z + 1, and
         * offset 111 * 246 = 27,306 starts the next layer. One mutable cursor is passed to every
         * call, so a consumer that keeps a position must copy it.
         */
        void visit(BiConsumer<BlockPos, BlockState> consumer) {
            var cursor = new BlockPos.MutableBlockPos();
            var offset = 0;

            for (var index = 0; index < runs.length; index += 2) {
                var state = palette.get(runs[index]);
                var end = offset + runs[index + 1];

                while (offset < end) {
                    cursor.m_122178_(MIN.m_123341_() + offset % width,
                            MIN.m_123342_() + offset / (width * depth),
                            MIN.m_123343_() + offset / width % depth);
                    consumer.accept(cursor, state);
                    offset++;
                }
            }
        }
    }

    /**
     * Saved data for this level; load restores only the Layout value, which build compares with
     * VERSION.
     */
    private static final class Layout extends SavedData {
        int version;

        static Layout load(CompoundTag tag) {
            var layout = new Layout();
            layout.version = tag.m_128451_("Layout");
            return layout;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("Built", true);
            tag.m_128405_("Layout", version);
            return tag;
        }
    }
}
