/*
 * Stores snapshots of the blocks at a ritual room's planned positions and later writes those
 * blocks back. capture records each planned position's current state, its block entities and a
 * cupboard storage snapshot under a random scene id. tick works on at most one eligible scene per
 * call. It force-loads the scene's chunks, waits one tick, then restores up to 2048 positions per
 * call through the Restored cursor, reloads block entity data and drops the scene. retire and
 * retain change how or whether a scene is restored, and protects and overlaps let other code test
 * positions against stored scenes.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class terrain extends SavedData {
    /**
     * Scene tags keyed by their Id; LinkedHashMap keeps creation order, so tick reaches older
     * scenes first and saving writes them in that same order.
     */
    private final Map<UUID, CompoundTag> scenes = new LinkedHashMap<>();

    /**
     * One instance lives in the overworld's data storage under a fixed name, whatever dimension
     * its scenes belong to; load runs when saved data exists, otherwise the no-argument
     * constructor.
     */
    public static terrain get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                terrain::load, terrain::new, "jerry_ritual_terrain");
    }

    /**
     * Only the plan's keys are read, never its values. Positions holds each key in the plan's
     * iteration order, and States holds, at the same index, an index into Palette. For example
     * stone, air, stone gives Palette [stone, air] and States [0, 1, 0], so both arrays always
     * have equal length here.
     */
    public UUID capture(
            ServerLevel level, companion dog, altar.Room room, Map<BlockPos, BlockState> plan) {
        UUID id = UUID.randomUUID();
        CompoundTag scene = new CompoundTag();
        scene.m_128362_("Id", id);
        scene.m_128362_("Dog", dog.m_20148_());
        // A dog without an owner simply gets no Owner key.
        if (dog.m_21805_() != null) {
            scene.m_128362_("Owner", dog.m_21805_());
        }
        scene.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        scene.m_128356_("Center", room.center().m_121878_());
        scene.m_128356_("Exit", room.exit().m_121878_());
        scene.m_128356_("Created", level.m_46467_());
        // Insertion order matters: computeIfAbsent assigns each new state the map's size before
        // insertion, which matches its position when Palette is written below.
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        long[] order = new long[plan.size()];
        int[] layers = new int[plan.size()];
        int position = 0;
        ListTag blockEntities = new ListTag();
        for (BlockPos pos : plan.keySet()) {
            // Block entity data is saved with full metadata, including its x, y and z, which tick
            // later reads to find where to load it back.
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity != null) {
                blockEntities.add(blockEntity.m_187480_());
            }
            order[position] = pos.m_121878_();
            BlockState placed = level.m_8055_(pos);
            layers[position++] = palette.computeIfAbsent(placed, ignored -> palette.size());
        }
        ListTag states = new ListTag();
        palette.keySet().forEach(state -> states.add(NbtUtils.m_129202_(state)));
        scene.m_128365_("Palette", states);
        scene.m_128388_("Positions", order);
        scene.m_128385_("States", layers);
        scene.m_128365_("BlockEntities", blockEntities);
        // The storage snapshot is later compared by cupboard.pristine before any restore begins.
        scene.m_128365_("GeneratedStorage", cupboard.capture(plan));
        scenes.put(id, scene);
        // Marks the data dirty so the new scene is written with the next world save.
        m_77762_();
        return id;
    }

    public boolean contains(UUID id) {
        return scenes.containsKey(id);
    }

    /**
     * Only a room tag with a Scene id and a Layout from 4 to 11 can retire a scene, and only if
     * the scene has the same Center and Dimension and captured no block entities. A retired scene
     * rebuilds its layout plan at restore time and reverts only positions that still hold the
     * planned block. Clearing Permanent lets tick restore it even after retain pinned it.
     */
    void retire(CompoundTag room) {
        if (!room.m_128403_("Scene")
                || room.m_128451_("Layout") < 4
                || room.m_128451_("Layout") > 11) {
            return;
        }
        CompoundTag scene = scenes.get(room.m_128342_("Scene"));
        if (scene == null
                || scene.m_128454_("Center") != room.m_128454_("Center")
                || !scene.m_128461_("Dimension").equals(room.m_128461_("Dimension"))
                || !scene.m_128437_("BlockEntities", 10).isEmpty()) {
            return;
        }
        scene.m_128379_("Retired", true);
        scene.m_128405_("Layout", room.m_128451_("Layout"));
        if (room.m_128441_("Entrance")) {
            scene.m_128356_("Entrance", room.m_128454_("Entrance"));
        }
        scene.m_128473_("Permanent");
        m_77762_();
    }

    /**
     * True only when the position is one of a scene's exact stored Positions in this dimension;
     * the bounds test is a quick filter before the linear scan of the long array.
     */
    public boolean protects(ServerLevel level, BlockPos position) {
        long packed = position.m_121878_();
        for (CompoundTag scene : scenes.values()) {
            if (!sameLevel(level, scene) || !bounds(scene).m_82390_(Vec3.m_82512_(position))) {
                continue;
            }
            for (long stored : scene.m_128467_("Positions")) {
                if (stored == packed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A Permanent scene is never restored or removed by tick; unknown ids are ignored.
     */
    public void retain(UUID id) {
        CompoundTag scene = scenes.get(id);
        if (scene == null) {
            return;
        }
        scene.m_128379_("Permanent", true);
        m_77762_();
    }

    /**
     * Unlike protects, this tests each scene's whole bounds box, so any position inside the box
     * counts even if it was never stored. An empty collection gives false.
     */
    public boolean overlaps(ServerLevel level, Collection<BlockPos> positions) {
        for (CompoundTag scene : scenes.values()) {
            if (!sameLevel(level, scene)) {
                continue;
            }
            AABB bounds = bounds(scene);
            if (positions.stream()
                    .anyMatch(position -> bounds.m_82390_(Vec3.m_82512_(position)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every path that acts on a scene ends in break, while skipped scenes continue, so at most one
     * scene advances per call. A scene needs to be unpinned, not kept by intrigue, in a loaded
     * dimension, at least 220 ticks old and free of nearby players.
     */
    public void tick(MinecraftServer server) {
        Iterator<CompoundTag> iterator = scenes.values().iterator();
        while (iterator.hasNext()) {
            CompoundTag scene = iterator.next();
            if (scene.m_128471_("Permanent")
                    || intrigue.get(server).keepsRitual(scene.m_128342_("Dog"))) {
                continue;
            }
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, new ResourceLocation(scene.m_128461_("Dimension"))));
            // An unknown or unloaded dimension yields a null level, and the scene just waits.
            if (level == null || level.m_46467_() - scene.m_128454_("Created") < 220L) {
                continue;
            }
            AABB bounds = bounds(scene);
            // A squared distance under 2500 means within 50 blocks of the box. Because && binds
            // tighter than ||, a captive player in an active ritual whose stored Center equals
            // this scene's also blocks restoration, at any distance.
            boolean occupied = level.m_6907_().stream().anyMatch(player ->
                            distanceSquared(bounds, player.m_20182_()) < 2500.0
                                    || ritual.active(player)
                                    && ritual.captive(player)
                                    && player.getPersistentData()
                                    .m_128469_("JerryRitual")
                                    .m_128454_("Center") == scene.m_128454_("Center"));
            if (occupied) {
                continue;
            }
            long[] positions = scene.m_128467_("Positions");
            int[] states = scene.m_128465_("States");
            // Mismatched arrays are treated as unusable; the scene is skipped but stays stored.
            if (positions.length != states.length) {
                continue;
            }
            // Every chunk holding a stored position gets a region ticket of radius 2 and is loaded
            // now, so the block writes below land in loaded chunks.
            Set<ChunkPos> chunks = new HashSet<>();
            for (long position : positions) {
                chunks.add(new ChunkPos(BlockPos.m_122022_(position)));
            }
            for (ChunkPos chunk : chunks) {
                BlockPos anchor = chunk.m_151394_(0);
                level.m_7726_().m_8387_(TicketType.f_9447_, chunk, 2, anchor);
                level.m_6325_(chunk.f_45578_, chunk.f_45579_);
            }
            // The first pass only records Prepared and stops, giving the ticketed chunks a game
            // tick; a later call with a greater game time proceeds.
            if (!scene.m_128441_("Prepared")) {
                scene.m_128356_("Prepared", level.m_46467_());
                m_77762_();
                break;
            }
            if (level.m_46467_() <= scene.m_128454_("Prepared")) {
                continue;
            }
            // Palette states are decoded against the level's block registry lookup, in the same
            // order capture wrote them, so States indices still line up.
            ListTag paletteTag = scene.m_128437_("Palette", 10);
            List<BlockState> palette = new ArrayList<>();
            for (Tag tag : paletteTag) {
                palette.add(NbtUtils.m_247651_(
                        level.m_246945_(Registries.f_256747_), (CompoundTag) tag));
            }
            // Restored is the index of the next position to write. For example 5000 positions take
            // three passes covering 0–2047, 2048–4095 and 4096–4999.
            int cursor = scene.m_128451_("Restored");
            int end = Math.min(positions.length, cursor + 2048);
            // If storage no longer matches the capture, the scene is pinned and flagged
            // StorageModified, and its chunk tickets are released, so it stays stored but is never
            // restored.
            if (!cupboard.pristine(level, scene, positions, cursor)) {
                scene.m_128379_("Permanent", true);
                scene.m_128379_("StorageModified", true);
                scene.m_128473_("Prepared");
                for (ChunkPos chunk : chunks) {
                    level.m_7726_().m_8438_(
                            TicketType.f_9447_, chunk, 2, chunk.m_151394_(0));
                }
                m_77762_();
            } else {
                // Corpses and the dog are moved out only before the first batch, before any block
                // is changed.
                if (cursor == 0) {
                    evacuate(level, scene, bounds);
                }
                // For a retired scene a position is reverted only while its current state equals
                // the rebuilt plan's; a position missing from the plan compares against null and
                // is left alone.
                Map<BlockPos, BlockState> retired = null;
                if (scene.m_128471_("Retired")) {
                    altar.Room room = new altar.Room(
                            BlockPos.m_122022_(scene.m_128454_("Center")),
                            BlockPos.m_122022_(scene.m_128454_("Exit")));
                    retired = altar.plan(room, scene.m_128451_("Layout"));
                    if (scene.m_128441_("Entrance")) {
                        altar.entrance(retired, room,
                                BlockPos.m_122022_(scene.m_128454_("Entrance")));
                    }
                }
                for (int i = cursor; i < end; i++) {
                    BlockPos pos = BlockPos.m_122022_(positions[i]);
                    level.m_46865_(pos);
                    if (retired != null && !level.m_8055_(pos).equals(retired.get(pos))) {
                        continue;
                    }
                    // Out-of-range palette indices are skipped instead of throwing.
                    if (states[i] < 0 || states[i] >= palette.size()) {
                        continue;
                    }
                    // Any block entity is removed first. Flag 2 then sends the new state to
                    // clients without neighbour updates.
                    level.m_46747_(pos);
                    level.m_7731_(pos, palette.get(states[i]), 2);
                }
                scene.m_128405_("Restored", end);
                // After the last batch, the saved data is loaded into whatever block entity now
                // sits at its recorded x, y and z, marked changed and resent with flag 3. Then the
                // tickets are released and the scene is removed.
                if (end == positions.length) {
                    for (Tag tag : scene.m_128437_("BlockEntities", 10)) {
                        CompoundTag data = (CompoundTag) tag;
                        BlockPos pos = new BlockPos(data.m_128451_("x"),
                                data.m_128451_("y"), data.m_128451_("z"));
                        BlockEntity blockEntity = level.m_7702_(pos);
                        if (blockEntity == null) {
                            continue;
                        }
                        blockEntity.m_142466_(data);
                        blockEntity.m_6596_();
                        level.m_7260_(pos, level.m_8055_(pos), level.m_8055_(pos), 3);
                    }
                    for (ChunkPos chunk : chunks) {
                        level.m_7726_().m_8438_(
                                TicketType.f_9447_, chunk, 2, chunk.m_151394_(0));
                    }
                    iterator.remove();
                }
                m_77762_();
            }
            break;
        }
    }

    /**
     * The box is inflated by 1 to catch corpses at its edge. Corpses tagged with this scene's id
     * are discarded. Others with mark 0 that ride nothing are moved to Exit plus (0.5, 1, 2.5) and
     * remembered by casualties.
     */
    private static void evacuate(ServerLevel level, CompoundTag scene, AABB bounds) {
        BlockPos exit = BlockPos.m_122022_(scene.m_128454_("Exit"));
        for (remains corpse : level.m_45976_(remains.class, bounds.m_82400_(1.0))) {
            if (corpse.getPersistentData().m_128403_("RitualScene")
                    && corpse.getPersistentData().m_128342_("RitualScene")
                    .equals(scene.m_128342_("Id"))) {
                corpse.m_146870_();
            } else if (corpse.mark() == 0 && !corpse.m_20159_()) {
                corpse.m_6021_(exit.m_123341_() + 0.5, exit.m_123342_() + 1,
                        exit.m_123343_() + 2.5);
                casualties.get(level.m_7654_()).remember(corpse);
            }
        }
        // The dog is reset only when its RitualRoom refers to this scene and ritual.owns is false
        // for it. It is moved to the exit only if it is still inside the box.
        if (level.m_8791_(scene.m_128342_("Dog")) instanceof companion dog
                && (ownRoom(dog, scene) && !ritual.owns(dog))) {
            dog.getPersistentData().m_128473_("RitualRoom");
            dog.monster(false);
            dog.ritualTick(0);
            dog.chaseTicks = 0;
            dog.m_21573_().m_26573_();
            dog.m_6710_(null);
            if (dog.companion() instanceof ServerPlayer owner) {
                dog.returnToOwner(owner);
            }
            if (bounds.m_82390_(dog.m_20182_())) {
                dog.m_6021_(exit.m_123341_() + 0.5, exit.m_123342_() + 1,
                        exit.m_123343_() + 2.5);
            }
        }
    }

    /**
     * A Scene id in the room tag decides alone; without one, the match needs an equal Center and
     * Dimension, and a room with no Center never matches.
     */
    private static boolean ownRoom(companion dog, CompoundTag scene) {
        CompoundTag room = dog.getPersistentData().m_128469_("RitualRoom");
        return room.m_128403_("Scene")
                ? room.m_128342_("Scene").equals(scene.m_128342_("Id"))
                : room.m_128441_("Center")
                && room.m_128454_("Center") == scene.m_128454_("Center")
                && room.m_128461_("Dimension").equals(scene.m_128461_("Dimension"));
    }

    private static boolean sameLevel(ServerLevel level, CompoundTag scene) {
        return scene.m_128461_("Dimension")
                .equals(level.m_46472_().m_135782_().toString());
    }

    /**
     * The box is uneven around Center: x from −12 to +15, z from −54 to +11, y from 16 below
     * Center to 3 above Exit. For Center (0, 64, 0) and an Exit at y 70 it spans (−12, 48, −54) to
     * (15, 73, 11).
     */
    private static AABB bounds(CompoundTag scene) {
        BlockPos center = BlockPos.m_122022_(scene.m_128454_("Center"));
        BlockPos exit = BlockPos.m_122022_(scene.m_128454_("Exit"));
        return new AABB(
                center.m_123341_() - 12,
                center.m_123342_() - 16,
                center.m_123343_() - 54,
                center.m_123341_() + 15,
                exit.m_123342_() + 3,
                center.m_123343_() + 11
        );
    }

    /**
     * On each axis the gap is how far the point lies outside the box, or 0 inside. For example,
     * with box x from 0 to 10 and point x 13: max(−13, max(0, 3)) = 3, so 9 is added.
     */
    static double distanceSquared(AABB box, Vec3 position) {
        double x = Math.max(
                box.f_82288_ - position.f_82479_,
                Math.max(0.0, position.f_82479_ - box.f_82291_));
        double y = Math.max(
                box.f_82289_ - position.f_82480_,
                Math.max(0.0, position.f_82480_ - box.f_82292_));
        double z = Math.max(
                box.f_82290_ - position.f_82481_,
                Math.max(0.0, position.f_82481_ - box.f_82293_));
        return x * x + y * y + z * z;
    }

    /**
     * Scenes missing Id or Dog are dropped; kept ones are copied into the map.
     */
    public static terrain load(CompoundTag tag) {
        terrain saved = new terrain();
        for (Tag value : tag.m_128437_("Scenes", 10)) {
            CompoundTag scene = (CompoundTag) value;
            if (scene.m_128403_("Id") && scene.m_128403_("Dog")) {
                saved.scenes.put(scene.m_128342_("Id"), scene.m_6426_());
            }
        }
        return saved;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag values = new ListTag();
        scenes.values().forEach(scene -> values.add(scene.m_6426_()));
        tag.m_128365_("Scenes", values);
        return tag;
    }
}
