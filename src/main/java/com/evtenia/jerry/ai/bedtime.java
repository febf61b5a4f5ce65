/*
 * Keeps a saved record of beds that a companion has disturbed at home, with one scene per
 * dimension and head position. It uses these records to find beds, to approach and settle on a bed
 * top, to place and clear mark-4 remains decals on both halves, and to protect those beds and the
 * floor beneath them. Scenes are added by damage, pruned when isProtectedFloor or reconcile finds
 * their bed broken, and removed outright by removeForBed. Every bed lookup goes through findBed,
 * which accepts only a matching head and foot pair with the same facing, so a half-broken bed
 * never counts as intact. The map is written to the Scenes list and read back by load.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Persistent aftermath for the sleeping-bed prologue. */
public final class bedtime extends SavedData {
    private static final String DATA_NAME = "jerry_bed_scenes";
    /**
     * Keyed by dimension string plus head position, so a second damage call on the same bed keeps
     * the first scene, and LinkedHashMap keeps insertion order for saving.
     */
    private final Map<SceneKey, Scene> scenes = new LinkedHashMap<>();

    /**
     * Always resolves through the same level's storage, so every dimension shares one instance and
     * scenes tell dimensions apart by their own dimension string.
     */
    public static bedtime get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                bedtime::load, bedtime::new, DATA_NAME);
    }

    /** House bed if reachable, otherwise the nearest usable head half in the surrounding search box. */
    public static BlockPos nearby(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return null;
        // The house bed wins whenever the companion is within a squared distance of 256 (16
        // blocks) of its center and surface finds a free top; otherwise the scan runs.
        if (dog.hasHouse() && dog.m_20238_(Vec3.m_82512_(dog.house.bed())) <= 256
                && surface(dog, dog.house.bed()) != null) return dog.house.bed();
        BlockPos best = null;
        // Starts at the same 256 squared limit, so a scanned bed's surface point must be strictly
        // closer than 16 blocks.
        double bestDistance = 256;
        BlockPos center = dog.m_20183_();
        // Scans a 33 by 9 by 33 box around the companion, testing only head halves because surface
        // resolves the foot itself.
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-16, -4, -16), center.m_7918_(16, 4, 16))) {
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof BedBlock)
                    || state.m_61143_(BedBlock.f_49440_) != BedPart.HEAD) continue;
            Vec3 surface = surface(dog, pos);
            if (surface != null && dog.m_20238_(surface) < bestDistance) {
                bestDistance = dog.m_20238_(surface);
                // Stores an immutable copy because the position handed out by the scan is reused
                // between iterations.
                best = pos.m_7949_();
            }
        }
        return best;
    }

    /**
     * Returns the point midway between both halves at mattress-top height, or null when the bed is
     * missing, marked occupied, holds fluid, has an empty or uneven collision shape, or would make
     * the companion collide; e.g. head (10,64,5) and foot (10,64,6) with headTop 0.5625 give
     * (10.5, 64.5625, 6.0).
     */
    public static Vec3 surface(companion dog, BlockPos requested) {
        if (!(dog.m_9236_() instanceof ServerLevel level) || requested == null) return null;
        BedPositions bed = findBed(level, requested);
        if (bed == null) return null;
        BlockState head = level.m_8055_(bed.head);
        BlockState foot = level.m_8055_(bed.foot);
        if (head.m_61143_(BedBlock.f_49441_) || foot.m_61143_(BedBlock.f_49441_)) return null;
        if (!level.m_6425_(bed.head).m_76178_() || !level.m_6425_(bed.foot).m_76178_()) return null;
        VoxelShape headShape = head.m_60812_(level, bed.head);
        VoxelShape footShape = foot.m_60812_(level, bed.foot);
        if (headShape.m_83281_() || footShape.m_83281_()) return null;
        double headTop = headShape.m_83297_(Direction.Axis.Y);
        // Both halves must top out within 0.001 of each other so the companion stands level across
        // them.
        if (Math.abs(headTop - footShape.m_83297_(Direction.Axis.Y)) > 0.001) return null;
        Vec3 target = new Vec3((bed.head.m_123341_() + bed.foot.m_123341_()) * 0.5 + 0.5,
                bed.head.m_123342_() + headTop,
                (bed.head.m_123343_() + bed.foot.m_123343_()) * 0.5 + 0.5);
        // Moves the current bounding box so its feet sit at target, lifted 0.002 so the mattress
        // itself is not counted as a collision.
        AABB entityBox = dog.m_20191_().m_82383_(target.m_82546_(dog.m_20182_()))
                .m_82386_(0, 0.002, 0);
        return level.m_45756_(dog, entityBox) ? target : null;
    }

    public static boolean onSurface(companion dog, Vec3 target) {
        // Counts as on the bed only when grounded, supported according to slumber, within 0.12
        // vertically and within 0.25 horizontally (0.0625 squared).
        return dog.m_20096_() && slumber.supported(dog)
                && Math.abs(dog.m_20186_() - target.f_82480_) < 0.12
                && dog.m_20182_().m_82546_(target).m_165925_() <= 0.0625;
    }

    public static void approach(companion dog, Vec3 target, int age) {
        double horizontal = dog.m_20182_().m_82546_(target).m_165925_();
        if (horizontal < 2.25 && Math.abs(dog.m_20186_() - target.f_82480_) < 1.1
                && dog.m_9236_().m_45547_(new ClipContext(dog.m_20182_().m_82520_(0, 0.9, 0),
                        target.m_82520_(0, 0.9, 0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.ANY, dog)).m_6662_() == HitResult.Type.MISS) {
            dog.m_21573_().m_26573_();
            dog.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_, 0.6);
            // Jumps only when grounded, within 1.2 blocks (1.44 squared) and when the target is
            // more than 0.2 higher.
            if (dog.m_20096_() && target.f_82480_ > dog.m_20186_() + 0.2 && horizontal < 1.44)
                dog.m_21569_().m_24901_();
        } else if (age % 20 == 1 || dog.m_21573_().m_26571_())
            dog.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 0.85);
    }

    /**
     * Stops navigation, pins the move target to the current spot at speed 0 and zeroes horizontal
     * velocity, keeping vertical velocity so falling continues.
     */
    public static void settle(companion dog) {
        dog.m_21573_().m_26573_();
        dog.m_21566_().m_6849_(dog.m_20185_(), dog.m_20186_(), dog.m_20189_(), 0);
        dog.m_20334_(0, dog.m_20184_().f_82480_, 0);
    }

    public static void damage(ServerLevel level, residence house) {
        // Records nothing unless the house is in this level's dimension and its bed is a complete
        // pair.
        if (house == null || !house.dimension().equals(level.m_46472_().m_135782_().toString())) return;
        BedPositions bed = findBed(level, house.bed());
        if (bed == null) return;
        bedtime data = get(level.m_7654_());
        Scene scene = new Scene(level.m_46472_().m_135782_().toString(), bed.head, bed.foot);
        // putIfAbsent returns null only for a new key, so the data is marked dirty only when a
        // scene was actually added.
        if (data.scenes.putIfAbsent(scene.key(), scene) == null) data.m_77762_();
        // Decals and stains are placed on every call; placeDecal itself skips a half that already
        // has one.
        placeDecal(level, bed.head, bed.facing);
        placeDecal(level, bed.foot, bed.facing);
        bloodstains.underBed(level, bed.head);
    }

    /**
     * Also prunes scenes in this dimension whose bed is loaded but no longer a complete pair.
     * Unloaded scenes are kept and still protect their floor. A block is protected when it lies
     * directly under either half of a remaining scene.
     */
    public static boolean isProtectedFloor(ServerLevel level, BlockPos floor) {
        bedtime data = get(level.m_7654_());
        boolean protectedFloor = false;
        boolean removed = false;
        var iterator = data.scenes.entrySet().iterator();
        while (iterator.hasNext()) {
            Scene scene = iterator.next().getValue();
            if (!scene.dimension().equals(level.m_46472_().m_135782_().toString())) continue;
            if (scene.loaded(level) && !scene.intact(level)) {
                iterator.remove();
                removed = true;
                continue;
            }
            // Uses |= instead of returning early so the loop still prunes every stale scene.
            protectedFloor |= scene.supports(floor);
        }
        if (removed) data.m_77762_();
        return protectedFloor;
    }

    /**
     * Removes every scene in this level whose head or foot equals anyHalf, marks dirty once, then
     * clears the mark-4 decals of each removed bed.
     */
    public static void removeForBed(ServerLevel level, BlockPos anyHalf) {
        bedtime data = get(level.m_7654_());
        List<Scene> removed = new ArrayList<>();
        var iterator = data.scenes.entrySet().iterator();
        while (iterator.hasNext()) {
            Scene scene = iterator.next().getValue();
            if (!scene.dimension().equals(level.m_46472_().m_135782_().toString())
                    || !scene.containsBed(anyHalf)) continue;
            iterator.remove();
            removed.add(scene);
        }
        if (removed.isEmpty()) return;
        data.m_77762_();
        for (Scene scene : removed) {
            clearDecals(level, scene.head);
            clearDecals(level, scene.foot);
        }
    }

    /**
     * True only for a recorded scene containing anyHalf whose bed is loaded and still complete;
     * unlike isProtectedFloor, nothing is pruned here.
     */
    public static boolean disturbed(ServerLevel level, BlockPos anyHalf) {
        return get(level.m_7654_()).scenes.values().stream().anyMatch(scene -> scene.dimension()
                .equals(level.m_46472_().m_135782_().toString()) && scene.containsBed(anyHalf)
                && scene.loaded(level) && scene.intact(level));
    }

    /**
     * Looks for a living companion that is an impostor or at phase 2 or higher and is not a
     * passenger, with its feet 0.40 to 1.20 above the head block's base and its box overlapping
     * the bed grown by 0.1 sideways and 1 vertically.
     */
    public static boolean occupied(ServerLevel level, BlockPos anyHalf) {
        BedPositions bed = findBed(level, anyHalf);
        if (bed == null) return false;
        AABB interior = new AABB(bed.head).m_82367_(new AABB(bed.foot));
        // A companion counts when it lies at mattress height over either half of the bed.
        return !level.m_6443_(companion.class, interior.m_82377_(0.1, 1, 0.1), dog ->
                dog.m_6084_() && (dog.isImpostor() || dog.phase() >= 2) && !dog.m_20159_()
                        && dog.m_20186_() >= bed.head.m_123342_() + 0.40
                        && dog.m_20186_() <= bed.head.m_123342_() + 1.20
                        && dog.m_20191_().m_82381_(interior.m_82377_(0.1, 1, 0.1))).isEmpty();
    }

    /**
     * Also checks the block above anyHalf, so a floor block just under a bed half is protected
     * too.
     */
    public static boolean protectsOccupiedBed(ServerLevel level, BlockPos anyHalf) {
        return disturbed(level, anyHalf) || disturbed(level, anyHalf.m_7494_())
                || occupied(level, anyHalf) || occupied(level, anyHalf.m_7494_());
    }

    /**
     * Finds each scene's level by dimension string and skips unknown or unloaded ones. It drops
     * broken beds and clears their decals, and re-places decals and stains on intact beds. Dirty
     * is marked only after a removal, because re-placing changes no saved data.
     */
    public void reconcile(MinecraftServer server) {
        boolean removed = false;
        var iterator = scenes.entrySet().iterator();
        while (iterator.hasNext()) {
            Scene scene = iterator.next().getValue();
            ServerLevel level = null;
            for (ServerLevel candidate : server.m_129785_()) {
                if (candidate.m_46472_().m_135782_().toString().equals(scene.dimension())) {
                    level = candidate;
                    break;
                }
            }
            if (level == null || !scene.loaded(level)) continue;
            if (!scene.intact(level)) {
                clearDecals(level, scene.head);
                clearDecals(level, scene.foot);
                iterator.remove();
                removed = true;
            } else {
                // findBed cannot return null here because intact just succeeded with the same
                // head.
                BedPositions bed = findBed(level, scene.head);
                placeDecal(level, bed.head, bed.facing);
                placeDecal(level, bed.foot, bed.facing);
                bloodstains.underBed(level, bed.head);
            }
        }
        if (removed) m_77762_();
    }

    // Mark 4 identifies the bed decals.
    private static void placeDecal(ServerLevel level, BlockPos halfBlock, Direction facing) {
        AABB area = new AABB(halfBlock).m_82400_(1);
        if (!level.m_6443_(remains.class, area,
                decal -> decal.mark() == remains.BED_DAMAGE_MARK && decal.m_20183_().equals(halfBlock)).isEmpty())
            return;
        remains decal = remains.stain(level, halfBlock.m_123341_() + 0.5,
                halfBlock.m_123342_() + 0.568, halfBlock.m_123343_() + 0.5, remains.BED_DAMAGE_MARK);
        decal.m_146922_(facing.m_122435_());
    }

    /**
     * Discards only mark-4 decals whose block position equals halfBlock; other marks nearby are
     * left alone.
     */
    private static void clearDecals(ServerLevel level, BlockPos halfBlock) {
        for (remains decal : level.m_6443_(remains.class, new AABB(halfBlock).m_82400_(1),
                entity -> entity.mark() == remains.BED_DAMAGE_MARK && entity.m_20183_().equals(halfBlock)))
            decal.m_146870_();
    }

    /**
     * Accepts either half: from a foot it steps once along facing to reach the head, then steps
     * back the opposite way to get the foot; e.g. a foot at (0,64,0) facing south gives head
     * (0,64,1) and foot (0,64,0). Returns null unless both halves are loaded, are the same bed
     * block in head and foot parts, and share the facing.
     */
    private static BedPositions findBed(ServerLevel level, BlockPos requested) {
        if (!level.m_46805_(requested)) return null;
        BlockState requestedState = level.m_8055_(requested);
        if (!(requestedState.m_60734_() instanceof BedBlock)) return null;
        Direction facing = requestedState.m_61143_(BedBlock.f_54117_);
        BlockPos head = requestedState.m_61143_(BedBlock.f_49440_) == BedPart.HEAD
                ? requested.m_7949_() : requested.m_121945_(facing).m_7949_();
        BlockPos foot = head.m_121945_(facing.m_122424_()).m_7949_();
        if (!level.m_46805_(head) || !level.m_46805_(foot)) return null;
        BlockState headState = level.m_8055_(head);
        BlockState footState = level.m_8055_(foot);
        if (!(headState.m_60734_() instanceof BedBlock) || !(footState.m_60734_() instanceof BedBlock)
                || headState.m_61143_(BedBlock.f_49440_) != BedPart.HEAD
                || footState.m_61143_(BedBlock.f_49440_) != BedPart.FOOT
                || headState.m_60734_() != footState.m_60734_()
                || headState.m_61143_(BedBlock.f_54117_) != facing
                || footState.m_61143_(BedBlock.f_54117_) != facing) return null;
        return new BedPositions(head, foot, facing);
    }

    public static bedtime load(CompoundTag tag) {
        bedtime data = new bedtime();
        // Entries missing any of the three keys are skipped, and a later entry with the same key
        // replaces an earlier one.
        for (Tag rawScene : tag.m_128437_("Scenes", 10)) {
            Scene scene = Scene.load((CompoundTag) rawScene);
            if (scene != null) data.scenes.put(scene.key(), scene);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        for (Scene scene : scenes.values()) entries.add(scene.save());
        tag.m_128365_("Scenes", entries);
        return tag;
    }

    /**
     * Identity ignores the foot, so two scenes with the same head in one dimension count as one.
     */
    private record SceneKey(String dimension, BlockPos head) {}
    private record BedPositions(BlockPos head, BlockPos foot, Direction facing) {}

    private record Scene(String dimension, BlockPos head, BlockPos foot) {
        SceneKey key() { return new SceneKey(dimension, head); }
        boolean supports(BlockPos block) {
            return head.m_7495_().equals(block) || foot.m_7495_().equals(block);
        }
        boolean containsBed(BlockPos block) { return head.equals(block) || foot.equals(block); }
        boolean loaded(ServerLevel level) {
            return level.m_46805_(head) && level.m_46805_(foot);
        }
        /**
         * Rebuilds the bed from the stored head only, so a bed whose foot now lies elsewhere can
         * still count as intact.
         */
        boolean intact(ServerLevel level) { return findBed(level, head) != null; }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Dimension", dimension);
            // Positions are stored as packed longs, which load unpacks.
            tag.m_128356_("Head", head.m_121878_());
            tag.m_128356_("Foot", foot.m_121878_());
            return tag;
        }

        static Scene load(CompoundTag tag) {
            if (!tag.m_128441_("Dimension") || !tag.m_128441_("Head") || !tag.m_128441_("Foot"))
                return null;
            return new Scene(tag.m_128461_("Dimension"),
                    BlockPos.m_122022_(tag.m_128454_("Head")),
                    BlockPos.m_122022_(tag.m_128454_("Foot")));
        }
    }
}
