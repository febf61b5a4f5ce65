/*
 * Finds, builds, reuses and opens an underground ritual room for the companion, recorded as a Room
 * pair of anchors: the floor centre and the top of the exit shaft. Every layout is first written
 * as an ordered map from position to block state by plan. The create methods test candidate sites
 * against that map, then place captures the terrain through the terrain registry before writing
 * any block. place also adds a stain prop tagged with the scene id and stores Dimension, Center,
 * Exit, Layout and Scene under the companion's "RitualRoom" tag. reusable reads that tag back,
 * compares the world with the expected plan and upgrades older layouts in place. open and openExit
 * later remove the alcove gate and the exit seal, and reuse writes them back.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.block.mural;
import com.evtenia.jerry.block.nightmare;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.jerry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Builds, reuses and opens the companion's hidden ritual room.
 */
public final class altar {

    // Layout version written by newly built rooms.
    static final int CURRENT_LAYOUT = 11;
    /**
     * Accepts layouts 4 through CURRENT_LAYOUT, so 3 gives false, 11 gives true and 12 gives
     * false. This is narrower than plan, which accepts any layout from 2 up.
     */
    static boolean supportsFinalRitual(int layout) {
        return layout >= 4 && layout <= CURRENT_LAYOUT;
    }

    /** Anchors of the hidden room. [center] is the floor centre; [exit] is the top of the exit shaft. */
    public record Room(BlockPos center, BlockPos exit) {
        /**
         * True only for the exact anchor pair that returnToMap builds, so rooms from that path use
         * the fixed cellar coordinates below instead of offsets from the centre.
         */
        private boolean mappedCellar() {
            return center.equals(places.CELLAR) && exit.equals(places.CELLAR_ENTRY.m_122029_());
        }
        /** Fallback position in the hall at the bottom of the exit shaft. */
        public BlockPos rescue() {
            // For ordinary rooms this is one block below the centre level and 45 blocks north.
            // plan builds the hall at z -40 to -51 with walls at y -2 and 2, so this spot is the
            // hall's lowest open layer, right below its light block at (0, 1, -45).
            if (catacombs.original(center)) return catacombs.point(center, -18, 41, -594);
            return center.m_7918_(0, -1, -45);
        }
        /** The standing place for the participant with the given index. */
        public BlockPos seat(int index) {
            // Only the original catacombs and the cellar are handled separately. In the cellar
            // every index shares one seat.
            if (catacombs.original(center)) return catacombs.seat(center, index);
            if (mappedCellar()) return seat();
            // index % 2 picks one of two columns and (index / 2) % 4 steps up to three blocks
            // north, so eight places repeat in a cycle. For example, index 5 gives seat + (1, 0,
            // -2) = centre + (5, 1, 3), and index 8 wraps back to seat(). All eight lie in the
            // alcove interior, x 4..5 and z 2..5.
            return seat().m_7918_(index % 2, 0, -((index / 2) % 4));
        }
        public boolean contains(BlockPos pos) {
            // Catacomb rooms use their own bounds, tested at the block's centre point.
            if (catacombs.original(center)) return catacombs.bounds(center).m_82390_(Vec3.m_82512_(pos));
            // Covers x -12..+14 and z -54..+10 around the centre, the same span create scans for
            // ground height. Vertically it runs from four below the floor to three above the exit,
            // so the whole ladder shaft counts as inside.
            return pos.m_123341_() >= center.m_123341_() - 12 && pos.m_123341_() <= center.m_123341_() + 14
                    && pos.m_123343_() >= center.m_123343_() - 54 && pos.m_123343_() <= center.m_123343_() + 10
                    && pos.m_123342_() >= center.m_123342_() - 4 && pos.m_123342_() <= exit.m_123342_() + 3;
        }
        public boolean hasMaze(ServerLevel level) {
            // In the catacombs dimension the original catacombs always count as having a maze.
            if (catacombs.original(center) && level.m_46472_().equals(catacombs.DIMENSION)) return true;
            // Probes one corner cell. The maze loop maps grid (-1, y=0, -1) to centre + (-10, -2,
            // -18), and since y = 0 is never open, a built maze always has a nightmare block
            // there.
            return level.m_8055_(center.m_7918_(-10, -2, -18)).m_60713_(jerry.NIGHTMARE.get());
        }
        /** The main standing place inside the sealed alcove. */
        public BlockPos seat() {
            if (catacombs.original(center)) return catacombs.seat(center, 0);
            if (mappedCellar()) return new BlockPos(66, 63, -554);
            // This is the interior corner of the alcove, whose walls stand at x 3 and 6 and z 1
            // and 6.
            return center.m_7918_(4, 1, 5);
        }
        /** The base of the alcove's gate wall. */
        public BlockPos gate() {
            if (catacombs.original(center)) return catacombs.point(center, 66, 63, -555);
            if (mappedCellar()) return new BlockPos(66, 63, -555);
            // The gate sits on the alcove's west wall at x 3. open and reusable treat the three
            // rows above it and one cell either side in z as the gate opening, so cells z 2..4 and
            // y 1..3.
            return center.m_7918_(3, 1, 3);
        }
    }

    private altar() {}

    /** Searches outward from the house for a buildable room. @return the room, or null if no clearance is found. */
    public static Room create(ServerLevel level, companion dog) { return create(level, dog, true, false); }

    /**
     * Returns to the original cellar when the story map is in use; otherwise builds a new room with a ladder
     * entrance from the surface.
     */
    public static Room discover(ServerLevel level, companion dog) {
        // Uses the fixed cellar only when originalReturn holds. Otherwise it searches for a site
        // with an explorable ladder entrance and never reuses a saved room.
        if (originalReturn(level)) return returnToMap(level, dog);
        return create(level, dog, true, true);
    }

    /**
     * All three conditions must hold: the story playstyle, the original-map option and
     * world.original for this level.
     */
    static boolean originalReturn(ServerLevel level) {
        return playstyle.get(level.m_7654_()).story() && playstyle.get(level.m_7654_()).originalMap()
                && world.original(level);
    }

    static Room returnToMap(ServerLevel level, companion dog) {
        // Checked again so callers that skip discover or createReturn still can't rewrite the
        // cellar on other maps.
        if (!originalReturn(level)) return null;
        // Load the cellar and its entry; give up if the cellar floor isn't solid.
        level.m_46865_(places.CELLAR); level.m_46865_(places.CELLAR_ENTRY);
        // Both anchor chunks are loaded first so the floor can be read. If the top face isn't
        // solid, nothing has been changed yet and null is returned.
        if (!level.m_8055_(places.CELLAR).m_60783_(level, places.CELLAR, Direction.UP)) return null;
        // Retire the scene of any previously built room.
        CompoundTag previous = dog.getPersistentData().m_128469_("RitualRoom");
        // A previously built room's scene is handed to retire only when its record actually holds
        // a Scene id.
        if (previous.m_128403_("Scene")) terrain.get(level.m_7654_()).retire(previous);
        // Open the cellar and turn still-sealed entrance cells back to their open states.
        places.openCellar(level);
        CompoundTag entrance = dog.getPersistentData().m_128469_("CellarEntrance");
        // The list type 10 selects compound entries. A cell goes back to its Open state only if it
        // has no block entity and still holds exactly its saved Seal state, so any cell changed
        // since sealing is left alone.
        if (entrance.m_128471_("Original")) for (net.minecraft.nbt.Tag value : entrance.m_128437_("Cells", 10)) {
            CompoundTag cell = (CompoundTag) value; BlockPos pos = BlockPos.m_122022_(cell.m_128454_("Pos"));
            BlockState seal = net.minecraft.nbt.NbtUtils.m_247651_(level.m_246945_(net.minecraft.core.registries.Registries.f_256747_), cell.m_128469_("Seal"));
            if (level.m_7702_(pos) == null && level.m_8055_(pos).equals(seal))
                level.m_7731_(pos, net.minecraft.nbt.NbtUtils.m_247651_(level.m_246945_(net.minecraft.core.registries.Registries.f_256747_), cell.m_128469_("Open")), 3);
        }
        // Clears the finished-sealed marker and grants return access, but only for entrances
        // flagged Original.
        if (entrance.m_128471_("Original")) {
            entrance.m_128473_("FinishedSealed"); entrance.m_128379_("ReturnAccess", true);
        }
        // This record sets OriginalCellar and uses the same position for Entrance and Exit. It
        // holds no Layout or Scene, so reusable's layout check does not accept it.
        CompoundTag saved = new CompoundTag(); saved.m_128379_("OriginalCellar", true);
        saved.m_128359_("Dimension", level.m_46472_().m_135782_().toString()); saved.m_128356_("Center", places.CELLAR.m_121878_());
        saved.m_128356_("Entrance", places.CELLAR_ENTRY.m_122029_().m_121878_()); saved.m_128356_("Exit", places.CELLAR_ENTRY.m_122029_().m_121878_());
        dog.getPersistentData().m_128365_("RitualRoom", saved);
        return new Room(places.CELLAR, places.CELLAR_ENTRY.m_122029_());
    }

    /**
     * Reuses the saved room if it is intact, otherwise builds at the given anchors when the area is clear, and falls
     * back to {@link #createForCommand} when it is not.
     */
    public static Room createReturn(ServerLevel level, companion dog, BlockPos center, BlockPos exit) {
        // Tried first: the original map, then an intact saved room.
        if (originalReturn(level)) return returnToMap(level, dog);
        Room existing = reusable(level, dog);
        // A zero centre, or an exit not above the centre, can't describe a shaft, so the command
        // builder picks its own site.
        if (existing != null) return existing; if (center.equals(BlockPos.f_121853_) || exit.m_123342_() <= center.m_123342_()) return createForCommand(level, dog);
        Room room = new Room(center, exit); Map<BlockPos, BlockState> blocks = plan(room); boolean ok = true;
        for (BlockPos pos : blocks.keySet()) {
            // Any plan cell outside the build height or the world border rejects the requested
            // anchors as a whole.
            if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)) { ok = false; break; }
            // Load the chunk, then refuse block entities and tagged blocks.
            level.m_46865_(pos); if (level.m_7702_(pos) != null || level.m_8055_(pos).m_204336_(BlockTags.f_13090_)
                    || level.m_8055_(pos).m_204336_(BlockTags.f_13038_)) { ok = false; break; }
        }
        // Also falls back when another captured scene already claims one of these positions.
        if (!ok || terrain.get(level.m_7654_()).overlaps(level, blocks.keySet())) return createForCommand(level, dog);
        // Writes with the command path's place, which records CURRENT_LAYOUT.
        place(level, dog, room, blocks); return room;
    }

    /** Builds a room inside a filled clearance volume east of the companion, without depending on house geometry. */
    public static Room createForCommand(ServerLevel level, companion dog) {
        net.minecraft.world.level.border.WorldBorder border = level.m_6857_();
        BlockPos anchor = dog.m_20183_();
        // Sites are tried only along +x, at growing distances. Once all four fail, null is
        // returned.
        for (int distance : new int[] {24, 80, 160, 256}) {
            // The clamps keep the footprint, dx -11..13 and dz -54..10, inside the border with a
            // margin. The centre z stays at the companion's z.
            int x = (int) Math.max(border.m_61955_() + 12, Math.min(border.m_61957_() - 15,
                    anchor.m_123341_() + distance));
            int z = (int) Math.max(border.m_61956_() + 55, Math.min(border.m_61958_() - 11, anchor.m_123343_()));
            // Load every chunk the footprint covers.
            for (int cx = (x - 11) >> 4; cx <= (x + 13) >> 4; cx++) {
                // >> 4 turns block coordinates into chunk indices. For example, x = 100 gives
                // chunk columns 89 >> 4 = 5 through 113 >> 4 = 7.
                for (int cz = (z - 54) >> 4; cz <= (z + 10) >> 4; cz++) level.m_6325_(cx, cz);
            }
            // Starts from the top build limit so that any ocean-floor reading lowers it.
            int lowest = level.m_151558_() - 1;
            for (int dx = -11; dx <= 13; dx++) for (int dz = -54; dz <= 10; dz++) {
                lowest = Math.min(lowest, level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x + dx, z + dz));
            }
            // Sink the floor ten blocks below the lowest ocean floor of the footprint, within the build limits.
            int floor = Math.max(level.m_141937_() + 4, Math.min(level.m_151558_() - 12, lowest - 10));
            // The shaft ends at the local ground height, at least eight blocks above the floor.
            int surface = Math.max(floor + 8, Math.min(level.m_151558_() - 3,
                    level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z - 52)));
            // The exit column x, z - 52 is the same column as the ladder shaft in plan, and its
            // height spans floor + 8 to the top limit - 3.
            Room room = new Room(new BlockPos(x, floor, z), new BlockPos(x, surface, z - 52));
            Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
            // Fill the clearance volume with stone; its top layer is grass where the terrain lies at or below it.
            for (int dx = -11; dx <= 13; dx++) for (int dz = -54; dz <= 10; dz++) for (int y = floor - 4; y <= floor + 7; y++) {
                // Without clamping, floor is lowest - 10, so lowest is above floor + 7 and the top
                // layer stays stone. Grass appears only when floor was raised to the bottom limit
                // + 4 while the terrain lies no more than seven blocks above it.
                blocks.put(new BlockPos(x + dx, y, z + dz), (y == floor + 7 && lowest <= floor + 7
                        ? Blocks.f_50440_ : Blocks.f_50069_).m_49966_());
            }
            // Added after the fill so the room's own blocks overwrite the stone wherever they
            // overlap.
            blocks.putAll(plan(room));
            // Unlike create, this path needs no foundations or replaceable-terrain checks, because
            // the fill replaces everything in its volume.
            if (blocks.keySet().stream().anyMatch(pos -> level.m_151570_(pos) || !border.m_61937_(pos))
                    || terrain.get(level.m_7654_()).overlaps(level, blocks.keySet())) continue;
            // Load every chunk the build touches before capturing terrain or writing anything.
            blocks.keySet().stream().map(ChunkPos::new).distinct().forEach(chunk -> level.m_6325_(chunk.f_45578_, chunk.f_45579_));
            place(level, dog, room, blocks);
            return room;
        }
        return null;
    }

    /**
     * Captures the terrain, places the blocks without neighbour updates, decorates the room and saves it on the
     * companion with the current layout.
     */
    static void place(ServerLevel level, companion dog, Room room, Map<BlockPos, BlockState> blocks) {
        // Captured before any write so the terrain registry sees the untouched blocks. The
        // returned scene id then tags the stain and the saved record.
        UUID scene = terrain.get(level.m_7654_()).capture(level, dog, room, blocks);
        blocks.keySet().forEach(pos -> level.m_46747_(pos));
        // Uses flag 2 here, while create writes with flag 3.
        place(level, blocks, 2);
        decorate(level, room, scene);
        CompoundTag saved = new CompoundTag();
        saved.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        saved.m_128356_("Center", room.center().m_121878_()); saved.m_128356_("Exit", room.exit().m_121878_());
        // No Entrance key is written, so reuse rebuilds this room without a ladder entrance.
        saved.m_128405_("Layout", CURRENT_LAYOUT); saved.m_128362_("Scene", scene);
        dog.getPersistentData().m_128365_("RitualRoom", saved);
    }

    /** Prepares chunks if asked, searches for a buildable site and adds a ladder entrance if explorable. */
    private static Room create(ServerLevel level, companion dog, boolean prepareChunks, boolean explorable) {
        // Returns null at once when the game rule read here is off.
        if (!level.m_46469_().m_46207_(GameRules.f_46132_)) return null;
        // Outside exploration, an intact saved room of layout 4 or newer is reused.
        int layout = CURRENT_LAYOUT;
        // Even past this layout-4 gate, reusable itself only accepts layouts 8 to CURRENT_LAYOUT.
        Room previous = !explorable && dog.getPersistentData().m_128469_("RitualRoom").m_128451_("Layout") >= 4
                ? reusable(level, dog) : null;
        if (previous != null) return previous;
        // Sites are measured from the house door when there is a house, otherwise from the
        // companion.
        BlockPos anchor = dog.hasHouse() ? dog.house.door() : dog.m_20183_();
        // Try sites in the four horizontal directions at growing distances; chunks loaded so far are tracked.
        Set<Long> prepared = new HashSet<>();
        for (int distance : new int[] {24, 40, 56, 80, 104}) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos surface = anchor.m_5484_(direction, distance);
                // A provisional plan with the centre at the probe point and the exit 12 above. It
                // only decides which chunks to load; the real anchors come later from heightmaps.
                Map<BlockPos, BlockState> footprint = plan(new Room(surface, surface.m_7918_(0, 12, -52)), layout);
                // Skip sites whose chunks can't be prepared or aren't loaded.
                if (prepareChunks && !prepareArea(level, footprint, prepared)) continue;
                if (footprint.keySet().stream().anyMatch(pos -> !level.m_46805_(pos))) continue;
                // Scans the same x -12..14, z -54..10 footprint that Room.contains uses for the
                // lowest ground surface.
                int lowest = Integer.MAX_VALUE; for (int x = -12; x <= 14; x++) for (int z = -54; z <= 10; z++) lowest = Math.min(lowest,
                        level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, surface.m_123341_() + x,
                        surface.m_123343_() + z));
                // Putting the centre nine below the lowest surface keeps the chamber's ceiling,
                // five above the floor, underground across the footprint.
                BlockPos center = new BlockPos(surface.m_123341_(), lowest - 9, surface.m_123343_());
                // Sites too close to the world bottom are skipped.
                if (center.m_123342_() <= level.m_141937_() + 5) continue;
                // The shaft comes up 52 blocks north, at the ground height there.
                BlockPos exit = new BlockPos(surface.m_123341_(), level.m_6924_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, surface.m_123341_(), surface.m_123343_() - 52),
                        surface.m_123343_() - 52);
                // The shaft must rise at least 6 and at most 80 blocks.
                if (exit.m_123342_() < center.m_123342_() + 6 || exit.m_123342_() > center.m_123342_() + 80) continue;
                Room room = new Room(center, exit); Map<BlockPos, BlockState> plan = plan(room, layout);
                // Explorable rooms also get a ladder entrance from the ground beside the room.
                BlockPos entrance = null;
                if (explorable) {
                    // The ladder comes down at centre + (-4, *, 7), inside the main chamber near
                    // its south wall, and must meet the same 6 to 80 height range as the exit.
                    int height = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            center.m_123341_() - 4, center.m_123343_() + 7);
                    if (height < center.m_123342_() + 6 || height > center.m_123342_() + 80) continue;
                    entrance = new BlockPos(center.m_123341_() - 4, height, center.m_123343_() + 7);
                    entrance(plan, room, entrance);
                }
                // foundations runs first because it adds stone fill to the plan, so safe and the
                // overlap check also see those fill cells.
                if (!foundations(level, plan) || !safe(level, dog, plan)
                        || terrain.get(level.m_7654_()).overlaps(level, plan.keySet())) continue;
                UUID scene = terrain.get(level.m_7654_()).capture(level, dog, room, plan);
                // Flag 3 is used here, while the command and return paths write with flag 2.
                place(level, plan, 3);
                decorate(level, room, scene);
                CompoundTag saved = new CompoundTag();
                saved.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
                saved.m_128356_("Center", center.m_121878_()); saved.m_128356_("Exit", exit.m_121878_());
                saved.m_128405_("Layout", layout); saved.m_128362_("Scene", scene);
                if (entrance != null) {
                    // Saved so that reusable can add the same ladder to the expected plan. Only
                    // rooms with an entrance pass their scene to retain.
                    saved.m_128356_("Entrance", entrance.m_121878_());
                    terrain.get(level.m_7654_()).retain(scene);
                }
                dog.getPersistentData().m_128365_("RitualRoom", saved);
                return room;
            }
        }
        return null;
    }

    /**
     * Loads the plan's missing chunks. Fails if any position is outside the world or border, or if more than 24
     * chunks would have been loaded in total.
     */
    private static boolean prepareArea(ServerLevel level, Map<BlockPos, BlockState> plan, Set<Long> prepared) {
        // Every position is checked before anything loads, so a rejected site loads no chunks.
        Set<Long> missing = new HashSet<>();
        for (BlockPos pos : plan.keySet()) {
            if (!level.m_6857_().m_61937_(pos) || level.m_151570_(pos)) return false;
            if (!level.m_46805_(pos)) missing.add(ChunkPos.m_151388_(pos));
        }
        // Example: with 20 chunks already prepared and 5 missing, the total of 25 exceeds 24 and
        // the site is refused.
        if (prepared.size() + missing.size() > 24) return false;
        for (long packed : missing) {
            ChunkPos chunk = new ChunkPos(packed);
            // Loaded chunks are remembered in the shared set, so later candidates count against
            // the same limit.
            level.m_6325_(chunk.f_45578_, chunk.f_45579_); prepared.add(packed);
        }
        return true;
    }

    /** Fills up to twelve blocks of air under each column's lowest plan block and requires solid ground below. */
    private static boolean foundations(ServerLevel level, Map<BlockPos, BlockState> plan) {
        // Keyed by packed column x, z, so each column keeps only its lowest plan position.
        Map<Long, BlockPos> bottoms = new HashMap<>();
        for (BlockPos p : plan.keySet()) bottoms.compute(ChunkPos.m_45589_(p.m_123341_(), p.m_123343_()),
                (k, old) -> old == null || p.m_123342_() < old.m_123342_() ? p : old);
        for (BlockPos bottom : bottoms.values()) {
            BlockPos p = bottom.m_7495_(); int depth = 0;
            // Each air cell below becomes stone, up to twelve. On the thirteenth, depth++ < 12
            // fails and the loop stops, leaving p on that cell. Fills go into plan while the loop
            // iterates bottoms, a separate map.
            while (level.m_8055_(p).m_60795_() && depth++ < 12) { if (level.m_151570_(p)) return false; plan.put(p, Blocks.f_50069_.m_49966_()); p = p.m_7495_(); }
            // After three air cells over stone, p is the stone and the column passes. If the
            // twelve-cell limit is reached with air still below, that air fails the solid check.
            if (!level.m_8055_(p).m_60783_(level, p, Direction.UP)) return false;
        }
        return true;
    }

    /** Returns the saved room if it is still intact, upgrading older layouts in place; otherwise null. */
    private static Room reusable(ServerLevel level, companion dog) {
        CompoundTag saved = dog.getPersistentData().m_128469_("RitualRoom");
        // Rejected when the record has SurfaceGround, an unsupported layout (only 8, 9, 10 and
        // CURRENT_LAYOUT pass), no Center, or belongs to another dimension.
        if (saved.m_128441_("SurfaceGround") || (saved.m_128451_("Layout") != CURRENT_LAYOUT && saved.m_128451_("Layout") != 8
                && saved.m_128451_("Layout") != 9 && saved.m_128451_("Layout") != 10)
                || !saved.m_128441_("Center") || !saved.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())) return null;
        // If the scene was recorded but the terrain registry no longer holds it, the room is
        // treated as gone.
        if (saved.m_128403_("Scene") && !terrain.get(level.m_7654_()).contains(saved.m_128342_("Scene"))) return null;
        Room room = new Room(BlockPos.m_122022_(saved.m_128454_("Center")), BlockPos.m_122022_(saved.m_128454_("Exit")));
        // Also rejected when the companion is beyond this limit from the room's centre.
        if (dog.m_20238_(Vec3.m_82512_(room.center())) > 16384) return null;
        // Roughly the same box as the build footprint, used both for the player check and for
        // finding the stale props below.
        AABB bounds = new AABB(room.center().m_7918_(-12, -3, -54), room.center().m_7918_(14, 6, 10));
        // Players other than the owner inside the room block reuse.
        if (!level.m_6443_(net.minecraft.world.entity.player.Player.class, bounds, p -> !dog.m_21830_(p)).isEmpty()) return null;
        // The plan is rebuilt at the saved layout, not the current one, so the comparison matches
        // what was actually built.
        Map<BlockPos, BlockState> expected = plan(room, saved.m_128451_("Layout"));
        if (saved.m_128441_("Entrance")) entrance(expected, room, BlockPos.m_122022_(saved.m_128454_("Entrance")));
        for (Map.Entry<BlockPos, BlockState> cell : expected.entrySet()) {
            BlockPos p = cell.getKey();
            // Any unloaded, out-of-range or fluid-holding cell fails reuse. Block entities pass
            // only as nightmare or mural tiles, or, for layout 7+ records with a Scene, when
            // cupboard.allowsReuse accepts them.
            if (!level.m_46805_(p) || level.m_151570_(p) || !level.m_6857_().m_61937_(p)
                    || (level.m_7702_(p) != null && !(level.m_7702_(p) instanceof nightmare.Tile)
                    && !(level.m_7702_(p) instanceof mural.Tile)
                    && (saved.m_128451_("Layout") < 7 || !saved.m_128403_("Scene")
                    || !cupboard.allowsReuse(level, p, cell.getValue())))
                    || !level.m_6425_(p).m_76178_()) return null;
            BlockState actual = level.m_8055_(p);
            // Matches the three rows by three cells that open clears around the gate.
            boolean openedGate = p.m_123341_() == room.gate().m_123341_() && Math.abs(p.m_123343_() - room.gate().m_123343_()) <= 1
                    && p.m_123342_() >= room.gate().m_123342_() && p.m_123342_() < room.gate().m_123342_() + 3;
            // The opened gate and the seal beside the exit door may have been removed.
            boolean sideGate = p.m_123341_() == room.center().m_123341_() + 1 && p.m_123343_() == room.center().m_123343_() - 8
                    && p.m_123342_() >= room.center().m_123342_() + 1 && p.m_123342_() <= room.center().m_123342_() + 2;
                    // A different block is accepted only when it has become air in the gate or
                    // side-seal area, or when weathered allows the change. Any other mismatch
                    // rejects the room.
                    if (actual.m_60734_() != cell.getValue().m_60734_()
                            && ((!openedGate && !sideGate) || !actual.m_60795_())
                            && !weathered(cell.getValue(), actual)) return null;
            // Doors may differ from the plan only in their open and powered state.
            if (actual.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock
                    && !actual.m_61124_(net.minecraft.world.level.block.DoorBlock.f_52727_, cell.getValue().m_61143_(net.minecraft.world.level.block.DoorBlock.f_52727_))
                    .m_61124_(net.minecraft.world.level.block.DoorBlock.f_52729_, cell.getValue().m_61143_(net.minecraft.world.level.block.DoorBlock.f_52729_))
                    .equals(cell.getValue())) return null;
        }
        if (saved.m_128451_("Layout") < 5) {
            Map<BlockPos, BlockState> upgraded = plan(room, 5); if (saved.m_128441_("Entrance")) entrance(upgraded, room, BlockPos.m_122022_(saved.m_128454_("Entrance")));
            for (Map.Entry<BlockPos, BlockState> cell : upgraded.entrySet()) {
                if (Objects.equals(expected.get(cell.getKey()), cell.getValue()) || expected.containsKey(cell.getKey())) continue;
                BlockState s = level.m_8055_(cell.getKey());
                if (level.m_7702_(cell.getKey()) != null || !s.m_60819_().m_76178_() || !(s.m_60795_()
                        || s.m_204336_(BlockTags.f_13061_) || s.m_204336_(BlockTags.f_144274_)
                        || s.m_204336_(BlockTags.f_13029_) || s.m_60713_(Blocks.f_49994_))) return null;
            }
            for (Map.Entry<BlockPos, BlockState> cell : upgraded.entrySet())
                if (!Objects.equals(expected.get(cell.getKey()), cell.getValue()))
                    level.m_7731_(cell.getKey(), cell.getValue(), 3);
            saved.m_128405_("Layout", 5);
            for (remains prop : level.m_6443_(remains.class, bounds, found -> found.mark() == 6 && saved.m_128403_("Scene")
                    && found.getPersistentData().m_128403_("RitualScene")
                    && saved.m_128342_("Scene").equals(found.getPersistentData().m_128342_("RitualScene")))) prop.m_146870_();
        }
        // Layouts 8 and 9 get the full mural.
        if (saved.m_128451_("Layout") == 8 || saved.m_128451_("Layout") == 9) {
            Map<BlockPos, BlockState> murals = new LinkedHashMap<>(); chamber.mural(murals, room.center(), true); murals.forEach((pos, state) -> level.m_7731_(pos, state, 3));
            saved.m_128405_("Layout", 10);
        }
        if (saved.m_128451_("Layout") < CURRENT_LAYOUT) {
            // Add the basement furnishings, leaving positions with block entities alone.
            Map<BlockPos, BlockState> refreshed = new LinkedHashMap<>(expected); basement.furnish(refreshed, room.center());
            refreshed.forEach((pos, state) -> { if (!state.equals(expected.get(pos)) && level.m_7702_(pos) == null) level.m_7731_(pos, state, 2); });
            saved.m_128405_("Layout", CURRENT_LAYOUT);
        }
        // Reseal the gate blocks and reset the doors.
        for (Map.Entry<BlockPos, BlockState> cell : expected.entrySet()) if (cell.getValue().m_60713_(Blocks.f_50183_)
                || cell.getValue().m_60734_() instanceof net.minecraft.world.level.block.DoorBlock)
            level.m_7731_(cell.getKey(), cell.getValue(), 3);
        return room;
    }

    /**
     * Writes a plan in three passes: non-plant blocks first, then plants, then the upper halves of double plants,
     * so every plant has its support in place.
     */
    static void place(ServerLevel level, Map<BlockPos, BlockState> plan, int flags) {
        // Each pass walks the whole map, so the map's insertion order holds only within a pass.
        for (int pass = 0; pass < 3; pass++) for (Map.Entry<BlockPos, BlockState> cell : plan.entrySet()) {
            BlockState state = cell.getValue();
            // Non-bush blocks are order 0. Bushes are order 1 unless they have the double-block
            // half property set to UPPER, which makes them order 2.
            int order = !(state.m_60734_() instanceof BushBlock) ? 0
                    : state.m_61138_(BlockStateProperties.f_61401_)
                            && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER ? 2 : 1;
            if (order == pass) level.m_7731_(cell.getKey(), state, flags);
        }
    }

    /** Whether actual is an accepted weathered form of expected: grass turned to dirt, or wild grass gone or swapped. */
    static boolean weathered(BlockState expected, BlockState actual) {
        // Accepts grass that became dirt, and wild grass that is gone or swapped for another wild
        // grass. Any other difference counts as a change.
        return expected.m_60713_(Blocks.f_50440_) && actual.m_60713_(Blocks.f_50493_)
                || ((wildGrass(expected) && (actual.m_60795_() || wildGrass(actual))));
    }

    private static boolean wildGrass(BlockState state) {
        return state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50359_)
                || state.m_60713_(Blocks.f_50035_) || state.m_60713_(Blocks.f_50360_);
    }

    /** Adds a walled ladder from the room up to an open trapdoor at the entrance. */
    static void entrance(Map<BlockPos, BlockState> plan, Room room, BlockPos entrance) {
        // Rungs run from one above the floor up to just below the trapdoor. Each rung gets a stone
        // backing on one side.
        for (int y = room.center().m_123342_() + 1; y < entrance.m_123342_(); y++) {
            BlockPos step = new BlockPos(entrance.m_123341_(), y, entrance.m_123343_());
            plan.put(step, Blocks.f_50155_.m_49966_().m_61124_(net.minecraft.world.level.block.LadderBlock.f_54337_, Direction.NORTH));
            plan.put(step.m_122019_(), Blocks.f_50069_.m_49966_());
            // The chamber interior reaches y + 4, so walls on the other three sides start only at
            // the ceiling height, y + 5, where the shaft enters solid ground.
            if (y >= room.center().m_123342_() + 5) {
                for (BlockPos side : new BlockPos[] {step.m_122024_(), step.m_122029_(), step.m_122012_()})
                    plan.put(side, Blocks.f_50069_.m_49966_());
            }
        }
        // The trapdoor is placed open and the block above it is cleared, so the entrance stays
        // passable from the surface.
        plan.put(entrance, Blocks.f_50216_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.TrapDoorBlock.f_57514_, true));
        plan.put(entrance.m_7494_(), Blocks.f_50016_.m_49966_());
    }

    /**
     * Each row holds x and z offsets from the centre, then a height. Positions round with floor(.5
     * + v), so {-3.6, -4.6, 2.3} lands on cell (-4, 1, -5), and Math.round(2.3) gives a height of
     * 2.
     */
    private static final double[][] CANDLES = {{-3.6, -4.6, 2.3}, {-1.6, -5.0, 2.7},
            {1.6, -4.5, 1.6}, {-4.3, -2.2, 1.4}, {-3.8, 0.5, 2.1}, {-2.1, 2.3, 1.15},
            {0.5, 2.1, 1.9}, {1.8, 0.2, 1.2}, {2.0, -2.8, 2.45}, {-4.6, 3.5, 0.7}};

    /** Places a stain at the room centre, tagged with the scene when one is given. */
    static void decorate(ServerLevel level, Room room) { decorate(level, room, null); }
    private static void decorate(ServerLevel level, Room room, UUID scene) {
        BlockPos c = room.center;
        // The -.5 offsets and the 1.012 height are applied to the centre block's coordinates. The
        // scene tag lets reusable find this stain later by RitualScene.
        mark(remains.stain(level, c.m_123341_() - .5, c.m_123342_() + 1.012, c.m_123343_() - .5, 5), scene);
    }
    private static void mark(remains prop, UUID scene) {
        // Without a scene id, the prop stays untagged, so the scene-based match in reusable never
        // finds it.
        if (scene != null) prop.getPersistentData().m_128362_("RitualScene", scene);
    }

    /** The block plan of the room for the given layout. */
    static Map<BlockPos, BlockState> plan(Room room) { return plan(room, CURRENT_LAYOUT); }
    static Map<BlockPos, BlockState> plan(Room room, int layout) {
        // Layouts outside 2..CURRENT_LAYOUT throw instead of returning a partial plan.
        if (layout < 2 || layout > CURRENT_LAYOUT) throw new IllegalArgumentException("Unknown ritual room layout: " + layout);
        // Each layer writes over the one before. LinkedHashMap keeps a key at its first position,
        // so a replaced block is still placed in its original order. For example, layout 7 builds
        // the base with occlusion and layout-5 furnishing, then applies furnishLayout6 and
        // furnishLayout7.
        Map<BlockPos, BlockState> blocks = plan(room, layout >= 3, layout >= 5);
        if (layout >= 6) furnishLayout6(blocks, room.center);
        if (layout >= 7) furnishLayout7(blocks, room.center);
        if (layout >= 8) chamber.add(blocks, room.center);
        if (layout >= 9) chamber.mural(blocks, room.center, layout >= 10);
        if (layout >= CURRENT_LAYOUT) basement.furnish(blocks, room.center);
        return blocks;
    }

    static Map<BlockPos, BlockState> plan(Room room, boolean occlusion) { return plan(room, occlusion, true); }
    static Map<BlockPos, BlockState> plan(Room room, boolean occlusion, boolean layout5Furnishing) {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        BlockPos c = room.center;
        // Main chamber: floor, patterned walls and ceiling.
        for (int x = -7; x <= 7; x++) for (int z = -8; z <= 8; z++) for (int y = 0; y <= 5; y++) {
            boolean wall = Math.abs(x) == 7 || Math.abs(z) == 8;
            BlockState state = Blocks.f_50016_.m_49966_();
            // The accent block falls where 7x + 11z + 3y is a multiple of 9, for example at (2, 2,
            // 8) where the sum is 108. The floor and ceiling checks come after, so they overwrite
            // wall cells at y 0 and 5.
            if (wall) state = (Math.floorMod(x * 7 + z * 11 + y * 3, 9) == 0 ? Blocks.f_152594_ : Blocks.f_152589_).m_49966_();
            if (y == 0) state = Blocks.f_50741_.m_49966_();
            // Java's % keeps the sign, but a zero remainder is still exact for negative sums, so
            // (x + z) = -3 gets the first ceiling block as well.
            if (y == 5) state = ((x + z) % 3 == 0 ? Blocks.f_152551_ : Blocks.f_152555_).m_49966_();
            blocks.put(c.m_7918_(x, y, z), state);
        }
        // Wall pillars with webs beside them, and columns hanging from the ceiling.
        for (int x : new int[] {-6, 6}) for (int z : new int[] {-6, -2, 6}) {
            for (int y = 1; y <= 4; y++) blocks.put(c.m_7918_(x, y, z), Blocks.f_152589_.m_49966_());
            blocks.put(c.m_7918_(x, 4, z + 1), Blocks.f_50033_.m_49966_());
        }
        for (int x : new int[] {-4, -1, 2}) for (int z : new int[] {-5, 0, 4}) {
            // Where x + z is even the column starts at 3 and is two blocks long, otherwise one.
            // For example, (-4, 0) fills y 3..4.
            int bottom = ((x + z) & 1) == 0 ? 3 : 4;
            for (int y = bottom; y < 5; y++) blocks.put(c.m_7918_(x, y, z), Blocks.f_50184_.m_49966_());
        }
        // Scattered webs.
        for (int[] pos : new int[][] {{-4, 4, -6}, {-2, 4, -6}, {1, 4, -5}, {2, 4, -1}, {-5, 4, 2}, {-4, 1, -6}})
            blocks.put(c.m_7918_(pos[0], pos[1], pos[2]), Blocks.f_50033_.m_49966_());
        // Sealed alcove around the seat; its west wall is the gate.
        for (int x = 3; x <= 6; x++) for (int z = 1; z <= 6; z++) for (int y = 1; y <= 4; y++) {
            // Only the shell at x 3 and 6 and z 1 and 6 is sealed, plus a full roof at y 4. The
            // interior x 4..5, z 2..5, y 1..3 keeps whatever the chamber loop put there.
            if (x == 3 || x == 6 || z == 1 || z == 6) {
                blocks.put(c.m_7918_(x, y, z), Blocks.f_50183_.m_49966_());
            }
            if (y == 4) blocks.put(c.m_7918_(x, y, z), Blocks.f_50183_.m_49966_());
        }
        for (double[] candle : CANDLES) {
            // Light blocks at the candle spots.
            BlockPos light = c.m_7918_((int) Math.floor(.5 + candle[0]), 1, (int) Math.floor(.5 + candle[1]));
            // One light block per candle spot, using the same rounding as in the CANDLES note.
            blocks.put(light, Blocks.f_152480_.m_49966_().m_61124_(net.minecraft.world.level.block.LightBlock.f_153657_, 10));
        }
        // Stepped corridor north of the door, dropping one block at a time, with a slab ceiling near its end.
        for (int z = -8; z >= -17; z--) {
            // The floor drops at z -11 and z -14: z -8..-10 is at 0, z -11..-13 at -1, and z
            // -14..-17 at -2. With occlusion, the first slice of each drop gets a ceiling one
            // higher.
            int floor = z >= -10 ? 0 : z >= -13 ? -1 : -2;
            int ceiling = floor + (occlusion && (z == -11 || z == -14) ? 4 : 3);
            for (int x = -1; x <= 2; x++) for (int y = floor; y <= ceiling; y++) {
                BlockState s = x == -1 || x == 2 || y == floor || y == ceiling
                        ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
                // Top slabs at floor + 2 in the two inner columns lower the headroom over z -15
                // and -16.
                if ((z == -15 || z == -16) && y == floor + 2 && x >= 0 && x <= 1)
                    s = Blocks.f_50404_.m_49966_().m_61124_(net.minecraft.world.level.block.SlabBlock.f_56353_, net.minecraft.world.level.block.state.properties.SlabType.TOP);
                blocks.put(c.m_7918_(x, y, z), s);
            }
        }
        for (int y = 1; y <= 2; y++) {
            // The exit door sits in the chamber's north wall at x 0, lower half at y 1 and upper
            // half at y 2.
            blocks.put(c.m_7918_(0, y, -8), Blocks.f_50166_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.DoorBlock.f_52726_, Direction.SOUTH)
                    .m_61124_(net.minecraft.world.level.block.DoorBlock.f_52730_, y == 1
                            ? net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER
                            : net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER));
        }
        // Seal beside the exit door.
        blocks.put(c.m_7918_(1, 1, -8), Blocks.f_50183_.m_49966_());
        blocks.put(c.m_7918_(1, 2, -8), Blocks.f_50183_.m_49966_());
        // Maze: open cells come from the labyrinth layout, everything else is nightmare blocks.
        for (int x = -1; x <= 21; x++) for (int z = -1; z <= 21; z++) for (int y = 0; y <= 3; y++)
            blocks.put(c.m_7918_(x - 9, y - 2, -18 - z),
                    y > 0 && y < 3 && labyrinth.open(x, z) ? Blocks.f_50016_.m_49966_() : jerry.NIGHTMARE.get().m_49966_());
        // Hall at the bottom of the exit shaft.
        for (int z = -40; z >= -51; z--) for (int x = -2; x <= 3; x++) for (int y = -2; y <= 2; y++) {
            // The hall has no wall at z -40, which leaves it open toward the maze.
            boolean wall = x == -2 || x == 3 || y == -2 || y == 2 || z == -51;
            blocks.put(c.m_7918_(x, y, z), wall ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_());
        }
        blocks.put(c.m_7918_(0, 1, -45), Blocks.f_152480_.m_49966_().m_61124_(net.minecraft.world.level.block.LightBlock.f_153657_, 11));
        // Walled ladder shaft up to the exit.
        for (int y = -1; y <= room.exit.m_123342_() - c.m_123342_(); y++) {
            blocks.put(c.m_7918_(0, y, -52), Blocks.f_50155_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.LadderBlock.f_54337_, Direction.SOUTH));
            blocks.put(c.m_7918_(0, y, -53), Blocks.f_50069_.m_49966_());
            blocks.put(c.m_7918_(-1, y, -52), Blocks.f_50069_.m_49966_());
            blocks.put(c.m_7918_(1, y, -52), Blocks.f_50069_.m_49966_());
            blocks.put(c.m_7918_(0, y, -51), Blocks.f_50016_.m_49966_());
        }
        blocks.put(c.m_7918_(0, -2, -52), Blocks.f_50069_.m_49966_());
        // The two cells next to the exit are cleared so the top of the ladder can be reached.
        blocks.put(room.exit.m_7494_(), Blocks.f_50016_.m_49966_());
        blocks.put(room.exit.m_122019_(), Blocks.f_50016_.m_49966_());
        if (layout5Furnishing) furnishLayout5(blocks, c);
        return blocks;
    }

    /** Layout 5 furnishing: new floor and walls, ceiling beams, west-wall furniture and candles. */
    private static void furnishLayout5(Map<BlockPos, BlockState> blocks, BlockPos center) {
        // Replace the floor and the patterned wall blocks.
        for (int x = -7; x <= 7; x++) for (int z = -8; z <= 8; z++) {
            // The floor is redone everywhere, with a different block on the wall ring.
            blocks.put(center.m_7918_(x, 0, z), Math.abs(x) == 7 || Math.abs(z) == 8
                    ? Blocks.f_50745_.m_49966_() : Blocks.f_50705_.m_49966_());
            if (Math.abs(x) == 7 || Math.abs(z) == 8) for (int y = 1; y < 5; y++) {
                BlockPos pos = center.m_7918_(x, y, z); BlockState old = blocks.get(pos);
                // Only the two wall-pattern blocks are swapped, using the same formula, so accents
                // keep their cells. The door and seal at z -8 are left in place.
                if (old != null && (old.m_60713_(Blocks.f_152589_) || old.m_60713_(Blocks.f_152594_)))
                    blocks.put(pos, Math.floorMod(x * 7 + z * 11 + y * 3, 9) == 0
                            ? Blocks.f_50736_.m_49966_() : Blocks.f_50735_.m_49966_());
            }
        }
        for (int x : new int[] {-6, 6}) for (int z : new int[] {-6, -2, 6}) for (int y = 1; y < 5; y++)
            blocks.put(center.m_7918_(x, y, z), Blocks.f_50735_.m_49966_());
        // Beams at y 5 along x at z -6, 0 and 6 replace the ceiling blocks there.
        for (int z : new int[] {-6, 0, 6}) for (int x = -6; x <= 6; x++)
            blocks.put(center.m_7918_(x, 5, z), Blocks.f_50004_.m_49966_().m_61124_(
                    net.minecraft.world.level.block.RotatedPillarBlock.f_55923_, Direction.Axis.X));
        // Furniture along the west wall.
        for (int z : new int[] {-5, 3}) for (int x = -6; x <= -5; x++) {
            blocks.put(center.m_7918_(x, 1, z), Blocks.f_50399_.m_49966_());
            blocks.put(center.m_7918_(x, 3, z), Blocks.f_50399_.m_49966_());
        }
        for (double[] candle : CANDLES) {
            BlockPos feet = center.m_7918_((int) Math.floor(.5 + candle[0]), 1, (int) Math.floor(.5 + candle[1]));
            // The height comes from the third CANDLES value, rounded and at least 1.
            candles.add(blocks, feet, Math.max(1, (int) Math.round(candle[2])), 2);
        }
    }

    /** Layout 6: clears the older decorations and adds new hanging columns and webs. */
    private static void furnishLayout6(Map<BlockPos, BlockState> blocks, BlockPos center) {
        // Beams become wall blocks, and columns, webs, furniture and the candle light blocks are
        // cleared. The layout-6 chamber therefore has no light blocks at the candle spots.
        for (int x = -7; x <= 7; x++) for (int z = -8; z <= 8; z++) for (int y = 1; y <= 5; y++) {
            BlockPos pos = center.m_7918_(x, y, z); BlockState state = blocks.get(pos);
            if (state == null) continue;
            if (state.m_60713_(Blocks.f_50004_)) blocks.put(pos, Blocks.f_50735_.m_49966_());
            else if (state.m_60713_(Blocks.f_50184_) || state.m_60713_(Blocks.f_50033_)
                    || state.m_60713_(Blocks.f_50399_) || state.m_60713_(Blocks.f_152480_))
                blocks.put(pos, Blocks.f_50016_.m_49966_());
        }
        // These wall cells take the block furnishLayout5 used for the floor, but furnishLayout7
        // turns them into wall blocks again from layout 7 on.
        for (int z : new int[] {-5, -4}) for (int y = 1; y <= 2; y++) blocks.put(center.m_7918_(-7, y, z), Blocks.f_50705_.m_49966_());
        for (int z : new int[] {2, 3}) blocks.put(center.m_7918_(-7, 1, z), Blocks.f_50705_.m_49966_());
        for (int x = -5; x <= -4; x++) for (int y = 1; y <= 3; y++) blocks.put(center.m_7918_(x, y, -8), Blocks.f_50705_.m_49966_());
        // Each row is {x, z, first y}, and the column runs up to just below the ceiling at y 5.
        for (int[] chain : new int[][] {{-5, -6, 3}, {-3, -4, 4}, {2, -6, 3}, {-5, 2, 3}, {1, 6, 4}, {5, -3, 4}})
            for (int y = chain[2]; y < 5; y++) blocks.put(center.m_7918_(chain[0], y, chain[1]), Blocks.f_50184_.m_49966_());
        for (int[] web : new int[][] {{-6, -4}, {-5, -7}, {-2, -7}, {1, -6}, {5, -5}, {-5, 1}, {-4, 5}, {5, 0}})
            blocks.put(center.m_7918_(web[0], 4, web[1]), Blocks.f_50033_.m_49966_());
    }

    /** Layout 7: wall blocks, shelves, a chest, reworked candles and a new exit door. */
    private static void furnishLayout7(Map<BlockPos, BlockState> blocks, BlockPos center) {
        // Within y 1..4 every cell must already hold a block, which the base chamber guarantees
        // for x -7..7, z -8..8.
        for (int x = -7; x <= 7; x++) for (int z = -8; z <= 8; z++) for (int y = 1; y <= 4; y++) {
            BlockPos pos = center.m_7918_(x, y, z); if (blocks.get(pos).m_60713_(Blocks.f_50705_)) blocks.put(pos, Blocks.f_50735_.m_49966_());
        }
        // Upper wall band.
        for (int z = -7; z <= 7; z++) blocks.put(center.m_7918_(-6, 4, z), Blocks.f_50735_.m_49966_());
        for (int z = -7; z <= 0; z++) blocks.put(center.m_7918_(6, 4, z), Blocks.f_50735_.m_49966_());
        for (int x : new int[] {-5, -4, -3, -2, 2, 3, 4, 5}) blocks.put(center.m_7918_(x, 4, -7), Blocks.f_50735_.m_49966_());
        // The shelf at (-6, 1, 5) and the single shelves are one block high, while the z 3 and 4
        // shelves are two blocks high.
        for (int z : new int[] {3, 4}) shelf(blocks, center.m_7918_(-6, 1, z), 2, Direction.EAST);
        shelf(blocks, center.m_7918_(-6, 1, 5), 1, Direction.NORTH);
        shelf(blocks, center.m_7918_(-6, 1, -4), 3, Direction.NORTH);
        shelf(blocks, center.m_7918_(-6, 1, -5), 1, Direction.NORTH);
        shelf(blocks, center.m_7918_(-4, 1, -7), 2, Direction.SOUTH);
        blocks.put(center.m_7918_(5, 1, -5), Blocks.f_50087_.m_49966_().m_61124_(
                net.minecraft.world.level.block.ChestBlock.f_51478_, Direction.SOUTH));
        // Candle count per spot.
        int index = 0; int[] counts = {1, 2, 2, 1, 1, 1, 2, 1, 2, 1};
        for (double[] candle : CANDLES) {
            BlockPos feet = center.m_7918_((int) Math.floor(.5 + candle[0]), 1, (int) Math.floor(.5 + candle[1]));
            int height = Math.max(1, (int) Math.round(candle[2]));
            if (index >= 8) { // The last two candles move: clear their old spot first.
                // Clears from the old feet cell up to its height, removing the candle
                // furnishLayout5 put there, before moving the spot.
                for (int y = 0; y <= height; y++) blocks.put(feet.m_6630_(y), Blocks.f_50016_.m_49966_());
                feet = index == 8 ? center.m_7918_(4, 1, -3) : center.m_7918_(-4, 1, 4);
            }
            candles.add(blocks, feet, height, counts[index++], false);
        }
        // Replaces both halves of the base plan's door with another door block facing the same
        // way.
        net.minecraft.world.level.block.state.BlockState door = Blocks.f_50484_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.DoorBlock.f_52726_, Direction.SOUTH);
        blocks.put(center.m_7918_(0, 1, -8), door.m_61124_(net.minecraft.world.level.block.DoorBlock.f_52730_,
                net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER));
        blocks.put(center.m_7918_(0, 2, -8), door.m_61124_(net.minecraft.world.level.block.DoorBlock.f_52730_,
                net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER));
    }

    private static void shelf(Map<BlockPos, BlockState> blocks, BlockPos feet, int height, Direction facing) {
        // Stacks height blocks upward from feet, all facing the given direction.
        for (int y = 0; y < height; y++) blocks.put(feet.m_6630_(y), Blocks.f_244299_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61374_, facing));
    }

    /**
     * Whether every plan position is loaded, inside the world, free of block entities and fluids, away from the
     * house, and holds only replaceable terrain.
     */
    private static boolean safe(ServerLevel level, companion dog, Map<BlockPos, BlockState> plan) {
        // Beyond position checks, any cell within two blocks of the house bounds rejects the whole
        // site.
        for (BlockPos p : plan.keySet()) {
            if (!level.m_46805_(p) || level.m_151570_(p) || !level.m_6857_().m_61937_(p)
                    || level.m_7702_(p) != null
                    || !level.m_6425_(p).m_76178_()
                    || (dog.hasHouse() && dog.house.bounds().m_82400_(2).m_82393_(p.m_123341_(), p.m_123342_(), p.m_123343_())))
                return false;
            BlockState old = level.m_8055_(p);
            // Only air, the tagged block groups, ores and a few listed blocks count as
            // replaceable. Any other existing block rejects the site.
            if (!old.m_60795_() && !old.m_204336_(BlockTags.f_13061_) && !old.m_204336_(net.minecraftforge.common.Tags.Blocks.ORES)
                    && !old.m_204336_(BlockTags.f_144274_) && !old.m_204336_(BlockTags.f_13029_)
                    && !old.m_60713_(Blocks.f_49994_) && !old.m_60713_(Blocks.f_50125_)
                    && !old.m_60713_(Blocks.f_50034_) && !old.m_60713_(Blocks.f_50359_)) return false;
        }
        return true;
    }

    /** Removes the alcove's gate blocks. */
    public static void open(ServerLevel level, Room room) {
        // Catacomb rooms in their dimension are opened by catacombs.open instead.
        if (catacombs.original(room.center()) && level.m_46472_().equals(catacombs.DIMENSION)) {
            catacombs.open(level, room.center()); return;
        }
        for (int y = 0; y < 3; y++) for (int z = -1; z <= 1; z++) {
            BlockPos p = room.gate().m_6630_(y).m_7918_(0, 0, z);
            // Only gate blocks are removed, so other blocks in the three-by-three opening stay.
            // For gate (3, 1, 3) this clears x 3, y 1..3, z 2..4.
            if (level.m_8055_(p).m_60713_(Blocks.f_50183_)) level.m_7471_(p, false);
        }
    }

    /** Removes the seal beside the exit door and opens the door. */
    public static void openExit(ServerLevel level, Room room) {
        // The original catacombs have no separate exit seal, so nothing happens there.
        if (catacombs.original(room.center()) && level.m_46472_().equals(catacombs.DIMENSION)) return;
        for (int y = 1; y <= 2; y++) {
            BlockPos side = room.center().m_7918_(1, y, -8);
            // The side seal is removed only while it is still a gate block.
            if (level.m_8055_(side).m_60713_(Blocks.f_50183_)) level.m_7471_(side, false);
            BlockPos p = room.center().m_7918_(0, y, -8); BlockState s = level.m_8055_(p);
            // Only the open property changes, so the door keeps its facing and half and reusable
            // can still match it against the plan.
            if (s.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock)
                level.m_7731_(p, s.m_61124_(net.minecraft.world.level.block.DoorBlock.f_52727_, true), 3);
        }
    }
}
