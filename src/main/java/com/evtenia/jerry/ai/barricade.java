/*
 * Builds, watches and removes a temporary ring of barrier blocks around a ritual room while a
 * companion scene holds a set pose. tick checks that the real companion rides the impostor in pose
 * 8, then hands over to hold. hold validates the ritual record, opens the approach once, and
 * either places the ring through staging or watches a standing ring for tampering. The ring is
 * kept under FinalBarrier in the chapter tag with its scene token, dimension, center and Edits
 * list, and clear uses that record to put back the earlier blocks. canSeeThrough lets sight pass
 * through exactly those recorded cells.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class barricade {
    static final String KEY = "FinalBarrier";
    private barricade() {}

    /**
     * True when a ray from the player's eyes to the impostor's eyes hits no collider besides the
     * ring's own cells. It needs both in one level and a recorded barrier whose Scene matches the
     * current identity token.
     */
    static boolean canSeeThrough(ServerPlayer player, companion fake, CompoundTag chapter) {
        CompoundTag barrier = chapter.m_128469_(KEY);
        CompoundTag ritual = fake.getPersistentData().m_128469_("RitualRoom");
        UUID token = identity(ritual, chapter);
        if (player.m_9236_() != fake.m_9236_() || !barrier.m_128403_("Scene") || token == null
                || !barrier.m_128342_("Scene").equals(token)) return false;
        HashSet<BlockPos> cells = new HashSet<>();
        for (Tag raw : barrier.m_128437_("Edits", 10))
            cells.add(BlockPos.m_122022_(((CompoundTag) raw).m_128454_("Pos")));
        // Barrier blocks placed by this scene do not block the line of sight.
        return player.m_9236_().m_45547_(new ClipContext(player.m_146892_(), fake.m_146892_(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player) {
            // Only cells listed in Edits that still hold the barrier block get an empty shape, so
            // barrier blocks elsewhere still block the ray.
            @Override public VoxelShape m_45694_(BlockState block,
                    BlockGetter level, BlockPos position) {
                return block.m_60713_(Blocks.f_50375_) && cells.contains(position)
                        ? Shapes.m_83040_()
                        : super.m_45694_(block, level, position);
            }
        }).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * When not ready, any standing ring is removed. The result follows clear or hold: true when
     * the barrier record was created, removed or marked altered.
     */
    static boolean tick(MinecraftServer server, CompoundTag chapter, boolean ready) {
        if (!ready) return clear(server, chapter);
        ServerLevel level = level(server, chapter);
        if (level == null) return false;
        companion fake = chapter.m_128403_("Impostor")
                && level.m_8791_(chapter.m_128342_("Impostor")) instanceof companion seeded ? seeded : null;
        companion real = chapter.m_128403_("Real") && level.m_8791_(chapter.m_128342_("Real")) instanceof companion che
                ? che : null;
        // Both companions must be alive, the real one must ride the impostor, and its scene pose
        // must be 8; otherwise the ring is torn down.
        if (fake == null || real == null || !fake.m_6084_() || !real.m_6084_() || real.m_20202_() != fake
                || real.scenePose() != climax.CAPTIVE) return clear(server, chapter);
        climax.face(fake, chapter, null);
        return hold(level, chapter, fake, real);
    }

    static boolean hold(ServerLevel level, CompoundTag chapter, companion fake, companion real) {
        // With this game rule off, the ring is removed.
        if (!level.m_46469_().m_46207_(GameRules.f_46132_))
            return clear(level.m_7654_(), chapter);
        CompoundTag ritual = fake.getPersistentData().m_128469_("RitualRoom");
        boolean original = original(level, ritual);
        UUID token = identity(ritual, chapter);
        // The record must belong to this dimension and match the chapter's Ritual center. A
        // non-original room also needs its own Scene, a layout that altar accepts for the final
        // ritual, and a scene that terrain still lists.
        if (token == null || (!original && (!ritual.m_128403_("Scene")
                || !altar.supportsFinalRitual(ritual.m_128451_("Layout"))
                || !terrain.get(level.m_7654_()).contains(ritual.m_128342_("Scene"))))
                || !ritual.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())
                || !chapter.m_128441_("Ritual") || ritual.m_128454_("Center") != chapter.m_128454_("Ritual"))
            return clear(level.m_7654_(), chapter);
        BlockPos center = BlockPos.m_122022_(ritual.m_128454_("Center"));
        // The approach is opened at most once. The original cellar counts as already open, and a
        // failed openApproach is tried again on later ticks.
        if (!chapter.m_128471_("FinalApproachOpened") && (original || openApproach(level, ritual, center)))
            chapter.m_128379_("FinalApproachOpened", true);
        // Any live non-spectator player or other living entity touching this 8 by 4 by 8 box above
        // the floor cancels the ring.
        AABB room = new AABB(center.m_7918_(-4, 1, -4), center.m_7918_(4, 5, 4));
        if (level.m_6907_().stream().anyMatch(player -> player.m_6084_() && !player.m_5833_()
                && room.m_82381_(player.m_20191_()))
                || !level.m_6443_(LivingEntity.class, room,
                entity -> entity != fake && entity != real && entity.m_6084_() && !entity.m_5833_()).isEmpty())
            return clear(level.m_7654_(), chapter);

        CompoundTag barrier = chapter.m_128469_(KEY);
        // A standing ring is only watched. An unloaded cell postpones the check, and the first
        // cell no longer holding the barrier block restores everything and sets
        // FinalBarrierAltered.
        if (chapter.m_128441_(KEY)) {
            if (!barrier.m_128342_("Scene").equals(token)) return clear(level.m_7654_(), chapter);
            for (Tag raw : barrier.m_128437_("Edits", 10)) {
                BlockPos pos = BlockPos.m_122022_(((CompoundTag) raw).m_128454_("Pos"));
                if (!level.m_46805_(pos)) return false;
                if (!level.m_8055_(pos).m_60713_(Blocks.f_50375_)) {
                    clear(level.m_7654_(), chapter);
                    chapter.m_128379_("FinalBarrierAltered", true);
                    return true;
                }
            }
            flames(level, center);
            return false;
        }
        // Once altered, the ring is not rebuilt while that flag stays set.
        if (chapter.m_128471_("FinalBarrierAltered")) return false;

        // The original cellar has no plan; its cells are judged by what stands there now.
        Map<BlockPos, BlockState> plan = original ? Map.of()
                : altar.plan(new altar.Room(center, BlockPos.m_122022_(ritual.m_128454_("Exit"))), ritual.m_128451_("Layout"));
        Map<BlockPos, BlockState> cells = new LinkedHashMap<>();
        // Walks the outer ring of the 8 by 8 square from -4 to 3 on x and z (28 columns) for y 1
        // to 4, which is 112 cells. Every cell is checked before anything is placed, so one bad
        // cell aborts the whole ring with nothing half-built.
        for (int x = -4; x <= 3; x++)
            for (int z = -4; z <= 3; z++) {
                if (x != -4 && x != 3 && z != -4 && z != 3) continue;
                for (int y = 1; y <= 4; y++) {
                    BlockPos pos = center.m_7918_(x, y, z);
                    // In the original cellar a cell must be loaded, within height and border, and
                    // free of block entities and fluid. Only air or light-block cells are recorded
                    // for replacement; solid walls are left alone.
                    if (original) {
                        if (!level.m_46805_(pos) || level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)
                                || level.m_7702_(pos) != null || !level.m_6425_(pos).m_76178_()) return false;
                        BlockState block = level.m_8055_(pos);
                        if (block.m_60795_() || block.m_60713_(Blocks.f_152480_)) cells.put(pos, block);
                        continue;
                    }
                    // In planned rooms each cell needs a plan entry. Air and light cells must
                    // match the planned state exactly, while other cells need only the planned
                    // block type, so a wall in a different state still matches.
                    BlockState expected = plan.get(pos);
                    if (expected == null || !level.m_46805_(pos) || level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)
                            || level.m_7702_(pos) != null) return false;
                    BlockState block = level.m_8055_(pos);
                    boolean terrainMatch = expected.m_60795_() || expected.m_60713_(Blocks.f_152480_)
                            ? block.equals(expected) : block.m_60713_(expected.m_60734_());
                    if (!terrainMatch) return false;
                    if (expected.m_60795_() || expected.m_60713_(Blocks.f_152480_)) cells.put(pos, expected);
                }
            }

        barrier.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        barrier.m_128356_("Center", center.m_121878_());
        barrier.m_128362_("Scene", token);
        // staging receives the barrier tag along with each cell; clear later expects Edits entries
        // with Pos and Before.
        for (BlockPos pos : cells.keySet())
            staging.put(level, barrier, pos, Blocks.f_50375_.m_49966_());
        // The record is stored only after every cell has been handed to staging.
        chapter.m_128365_(KEY, barrier);
        flames(level, center);
        return true;
    }

    /**
     * The room's own Scene UUID wins. Only the original cellar falls back to the chapter's Token,
     * and any other room without a Scene yields null, which cancels the ring.
     */
    private static UUID identity(CompoundTag ritual, CompoundTag chapter) {
        return ritual.m_128403_("Scene") ? ritual.m_128342_("Scene")
                : (ritual.m_128471_("OriginalCellar") && chapter.m_128403_("Token")
                ? chapter.m_128342_("Token") : null);
    }

    /**
     * True only for a room flagged OriginalCellar whose Center matches places.CELLAR and whose
     * Entrance and Exit both equal the cell given by CELLAR_ENTRY.m_122029_, while
     * altar.originalReturn holds for this level.
     */
    private static boolean original(ServerLevel level, CompoundTag ritual) {
        return ritual.m_128471_("OriginalCellar") && altar.originalReturn(level)
                && ritual.m_128454_("Center") == places.CELLAR.m_121878_()
                && ritual.m_128454_("Entrance") == places.CELLAR_ENTRY.m_122029_().m_121878_()
                && ritual.m_128454_("Exit") == places.CELLAR_ENTRY.m_122029_().m_121878_();
    }

    /**
     * Returns false when no ring is recorded or its dimension cannot be resolved, and in that
     * second case the record stays in place.
     */
    static boolean clear(MinecraftServer server, CompoundTag chapter) {
        if (!chapter.m_128441_(KEY)) return false;
        CompoundTag barrier = chapter.m_128469_(KEY);
        ServerLevel level = level(server, barrier);
        if (level == null) return false;
        for (Tag raw : barrier.m_128437_("Edits", 10)) {
            CompoundTag edit = (CompoundTag) raw;
            BlockPos pos = BlockPos.m_122022_(edit.m_128454_("Pos"));
            // The chunk is fetched first so the restore also works where no player is near.
            level.m_46865_(pos);
            // A cell is restored only if it still holds the barrier block and no block entity, so
            // blocks placed there since are kept; flag 3 updates neighbours and clients.
            if (level.m_8055_(pos).m_60713_(Blocks.f_50375_) && level.m_7702_(pos) == null)
                level.m_7731_(pos, NbtUtils.m_247651_(level.m_246945_(
                        Registries.f_256747_), edit.m_128469_("Before")), 3);
        }
        chapter.m_128473_(KEY);
        return true;
    }
    private static boolean openApproach(ServerLevel level, CompoundTag ritual, BlockPos center) {
        altar.Room room = new altar.Room(center, BlockPos.m_122022_(ritual.m_128454_("Exit")));
        Map<BlockPos, BlockState> plan = altar.plan(room, ritual.m_128451_("Layout"));
        // Checks the four cells at x 0 to 1, y 1 to 2 on z -8. The x 0 cells must match the plan
        // or be the planned door in any open state; the x 1 cells count as open when air or the
        // one other accepted block. Only then is the exit opened.
        for (int x = 0; x <= 1; x++) for (int y = 1; y <= 2; y++) {
            BlockPos pos = center.m_7918_(x, y, -8);
            BlockState expected = plan.get(pos);
            if (!level.m_46805_(pos) || level.m_7702_(pos) != null) return false;
            BlockState actual = level.m_8055_(pos);
            boolean opened = x == 1 ? (actual.m_60795_() || actual.m_60713_(Blocks.f_50183_))
                    : actual.m_60734_() instanceof DoorBlock
                    && actual.m_61124_(DoorBlock.f_52727_, false).equals(expected);
            if (!actual.equals(expected) && !opened) {
                return false;
            }
        }
        altar.openExit(level, room);
        return true;
    }

    /**
     * An unparsable or unknown dimension id gives null.
     */
    private static ServerLevel level(MinecraftServer server, CompoundTag chapter) {
        ResourceLocation id = ResourceLocation.m_135820_(chapter.m_128461_("Dimension"));
        return id == null ? null : server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, id));
    }

    private static void flames(ServerLevel level, BlockPos center) {
        // Runs every fourth game tick. d takes 15 values from -3.5 to 3.5, so the two z edges get
        // 15 flames each and the two x edges skip the corners with 13 each, 56 per burst at 1.04
        // above the floor.
        if (level.m_46467_() % 4 != 0) return;
        for (double d = -3.5; d <= 3.5; d += 0.5) {
            flame(level, center.m_123341_() + d, center.m_123342_() + 1.04, center.m_123343_() - 3.5);
            flame(level, center.m_123341_() + d, center.m_123342_() + 1.04, center.m_123343_() + 3.5);
            if (d > -3.5 && d < 3.5) {
                flame(level, center.m_123341_() - 3.5, center.m_123342_() + 1.04, center.m_123343_() + d);
                flame(level, center.m_123341_() + 3.5, center.m_123342_() + 1.04, center.m_123343_() + d);
            }
        }
    }

    private static void flame(ServerLevel level, double x, double y, double z) {
        // One particle per call, with a small spread and speed.
        level.m_8767_(ParticleTypes.f_123744_, x, y, z, 1, 0.025, 0.04, 0.025, 0.003);
    }
}
