/*
 * Keeps the persistent state of a world restart and drives it from server ticks. begin marks the
 * data active, bumps the generation and raises a curtain for every player. While active, the tick
 * handler calls advance, which at tick 15 removes entities and starts a background read of
 * original chunk data, then writes it back a few chunks per tick. Once terrain work is done and
 * HOLD ticks have passed, finish discards the mod's saved data, resets every player and lowers the
 * curtain. Between rebirths, changed collects reported chunk changes in a locked set, and online
 * ticks are counted in played.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.curtain;
import com.evtenia.jerry.network.intelligence;
import com.evtenia.jerry.network.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Saved rebirth state: restarts the world behind a curtain and restores its original terrain.*/
@Mod.EventBusSubscriber(modid = "jerry")
public final class rebirth extends SavedData {
    /**
     * Name of this data's saved entry; it is also in KEPT, so forgetStory never discards the
     * rebirth state itself.
     */
    public static final String STORAGE = "jerry_rebirth";

    /** What set the rebirth off.*/
    public enum Cause {
        DEATH,
        CHEATING,
        BETRAYAL,
        DECOY
    }

    /** Saved data that survives a rebirth.*/
    private static final java.util.Set<String> KEPT = java.util.Set.of("jerry_world_mode", STORAGE);

    /**
     * Passed to curtain.show by darken in the position where finish passes 0.
     */
    private static final int DARK = 14;
    /** Minimum ticks a rebirth lasts before the world is handed back.*/
    private static final int HOLD = 54;
    /** Ticks after a black rebirth before the laugh plays.*/
    private static final int LAUGH_AFTER = 100;
    /** Chunks restored per server tick.*/
    private static final int CHUNKS_PER_TICK = 6;
    /** Chunk radius around the story spawn that is always restored.*/
    private static final int SPAWN_RADIUS = 6;
    /** Story spawn point.*/
    private static final BlockPos START = new BlockPos(-19, 65, -641);

    /**
     * Default curtain colour; finish compares veil with it to decide whether the laugh follows,
     * then resets veil to it.
     */
    private static final int BLACK = 0xFF000000;

    /** Overworld chunks changed since the last rebirth.*/
    private final it.unimi.dsi.fastutil.longs.LongOpenHashSet changed = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    /** Strike counts by player UUID.*/
    private final CompoundTag strikes = new CompoundTag();
    /**
     * Counts rebirths started; begin increments it before any work, so callers see the new value
     * as soon as a rebirth is under way.
     */
    private int generation = 0;
    /**
     * True from begin until finish; while set, the tick handler only calls advance and changed
     * ignores chunk updates.
     */
    private boolean active;
    /**
     * Ticks since begin, or since server start when a saved rebirth resumes; it is not saved.
     */
    private int tick;
    /**
     * Curtain colour of the current rebirth, used again when finish lowers the curtain.
     */
    private int veil = BLACK;
    /** Ticks left until the delayed laugh. 0 = none.*/
    private int laughIn;
    private Cause cause = Cause.DEATH;
    /** Server ticks with players online, across every rebirth.*/
    private long played;

    /**
     * Pending background read of original chunk tags keyed by packed chunk position; null when
     * none is running or its result has already been queued.
     */
    private CompletableFuture<Map<Long, CompoundTag>> reading;
    /**
     * Chunks waiting to be written back, drained CHUNKS_PER_TICK at a time by advance.
     */
    private java.util.ArrayDeque<Map.Entry<Long, CompoundTag>> queue;
    /**
     * Sum of pristine.restore results for the current rebirth, reset in readTerrain and logged by
     * finish.
     */
    private int restoredBlocks;
    /**
     * Level whose chunk changes are tracked, set on server start only when world.originalOverworld
     * holds; volatile because changed may run on other threads.
     */
    private static volatile ServerLevel watched;
    private static volatile rebirth watchedData;

    /**
     * Every caller gets the one shared instance from the level data storage, loaded with load or
     * created empty on first use.
     */
    public static rebirth get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(rebirth::load, rebirth::new, STORAGE);
    }

    /**
     * tick, veil, laughIn, reading and queue are not stored, so they start at their field
     * defaults; a pending laugh is lost across a restart.
     */
    static rebirth load(CompoundTag tag) {
        rebirth data = new rebirth();
        for (long key : tag.m_128467_("Changed")) data.changed.add(key);
        data.strikes.m_128391_(tag.m_128469_("Strikes"));
        data.generation = tag.m_128451_("Generation");
        data.active = tag.m_128471_("Active");
        data.played = tag.m_128454_("Played");
        try {
            // A missing or unknown name makes valueOf throw, which leaves the default DEATH in
            // place.
            data.cause = Cause.valueOf(tag.m_128461_("Cause"));
        } catch (IllegalArgumentException ignored) {
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The lock is needed because changed may add keys from another thread while the set is
        // copied.
        synchronized (changed) {
            tag.m_128388_("Changed", changed.toLongArray());
        }
        tag.m_128365_("Strikes", strikes.m_6426_());
        tag.m_128405_("Generation", generation);
        tag.m_128379_("Active", active);
        tag.m_128356_("Played", played);
        tag.m_128359_("Cause", cause.name());
        return tag;
    }

    /** Records a changed chunk of the watched level. May be called off the
     * server thread, hence the lock on the set.*/
    public static void changed(LevelChunk chunk) {
        // Both volatile fields are read once into locals, so a concurrent server stop cannot null
        // them between the check and their use.
        ServerLevel level = watched;
        rebirth data = watchedData;
        if (level == null || data == null || data.active
                || chunk.m_62953_() != level) return;
        // Only recorded between rebirths.
        synchronized (data.changed) {
            // Marks the data for saving only when the packed position is new, so repeated changes
            // to one chunk add no work.
            if (data.changed.add(chunk.m_7697_().m_45588_()))
                data.m_77762_();
        }
    }

    public static boolean active(MinecraftServer server) {
        // A null server counts as no rebirth running.
        return server != null && get(server).active;
    }

    public static int generation(MinecraftServer server) {
        return get(server).generation;
    }

    public static long played(MinecraftServer server) {
        return get(server).played;
    }

    /** Adds one strike for the player and returns the new count.*/
    public static int strike(net.minecraft.server.level.ServerPlayer player) {
        rebirth data = get(player.f_8924_);
        String key = player.m_20148_().toString();
        // A missing key reads as 0, so a player's first strike returns 1.
        int count = data.strikes.m_128451_(key) + 1;
        data.strikes.m_128405_(key, count);
        data.m_77762_();
        return count;
    }

    public static boolean begin(MinecraftServer server, Cause cause) {
        return begin(server, cause, BLACK);
    }

    /** Starts a rebirth behind a curtain of the given colour; false if one is already running.*/
    public static boolean begin(MinecraftServer server, Cause cause, int color) {
        rebirth data = get(server);
        // Refuses a second rebirth so a restore already in progress is not restarted.
        if (data.active) return false;
        data.active = true;
        data.tick = 0;
        data.veil = color;
        data.cause = cause;
        data.generation++;
        // Leftovers from an earlier run are cleared so advance starts its terrain work from
        // scratch at tick 15.
        data.reading = null;
        data.queue = null;
        data.m_77762_();
        // Only players online now are darkened here; players who log in later are handled by
        // joined.
        for (net.minecraft.server.level.ServerPlayer player : server.m_6846_().m_11314_()) darken(player);
        return true;
    }

    private static void darken(net.minecraft.server.level.ServerPlayer player) {
        settle(player);
        curtain.show(player, get(player.f_8924_).veil, DARK, -1, 0, true);
    }

    /** Ends whatever the player is bound to and stops them in place.*/
    private static void settle(net.minecraft.server.level.ServerPlayer player) {
        // recollection.restore runs only for bound players, while ritual and evacuation are called
        // for everyone.
        if (recollection.bound(player)) recollection.restore(player);
        ritual.cancel(player);
        evacuation.releaseAll(player);
        player.m_6915_();
        player.m_8127_();
        player.m_20153_();
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        rebirth data = get(server);
        // Outside the original overworld setup watched stays null, and changed then records
        // nothing.
        watched = world.originalOverworld(server) ? server.m_129880_(world.home(server)) : null;
        watchedData = data;
        // A rebirth saved as active resumes from tick 0, because tick, reading and queue were not
        // saved; the terrain read starts again at tick 15.
        if (data.active) data.tick = 0;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing the static references keeps a later server in the same process from seeing the
        // previous one's level.
        watched = null;
        watchedData = null;
    }

    /** Arrivals during a rebirth see the curtain too.*/
    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player && active(player.f_8924_)) {
            darken(player);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Work happens once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        rebirth data = get(server);
        // While active, only advance runs; neither the laugh countdown nor played moves.
        if (data.active) {
            data.advance(server);
            return;
        }
        // Decrements only when positive and plays the laugh on the tick it reaches 0; with
        // LAUGH_AFTER 100 that is the 100th non-active tick after finish.
        if (data.laughIn > 0 && --data.laughIn == 0) everyone(server, jerry.CACKLE.get());
        // Counts only while someone is online; saved every 200 ticks.
        if (!server.m_6846_().m_11314_().isEmpty()) {
            data.played++;
            if (data.played % 200 == 0) data.m_77762_();
        }
    }

    private void advance(MinecraftServer server) {
        tick++;
        // Tick 15 is the only step where entities are cleared and the read is started; with HOLD
        // 54 the earliest finish is tick 54 even when terrain is ready at tick 16.
        if (tick == 15) {
            clearEntities(server);
            readTerrain(server);
        }
        // Once the background read is done, queue its chunks for restoring.
        if (tick > 15 && queue == null && reading != null && reading.isDone()) {
            Map<Long, CompoundTag> originals;
            try {
                // join rethrows a failed read as a RuntimeException; it is logged and an empty map
                // lets the rebirth carry on with nothing to restore.
                originals = reading.join();
            } catch (RuntimeException failure) {
                org.slf4j.LoggerFactory.getLogger(rebirth.class)
                        .error("Could not read the original terrain", failure);
                originals = Map.of();
            }
            queue = new java.util.ArrayDeque<>(originals.entrySet());
            // Clearing reading while queue is set keeps this block from running again for the same
            // rebirth.
            reading = null;
        }
        if (queue != null && !queue.isEmpty()) {
            ServerLevel home = server.m_129880_(world.home(server));
            // At most CHUNKS_PER_TICK entries per tick: the 169 spawn chunks alone take 29 ticks
            // at 6 per tick.
            for (int i = 0; i < CHUNKS_PER_TICK && !queue.isEmpty() && home != null; i++) {
                Map.Entry<Long, CompoundTag> next = queue.poll();
                try {
                    // A chunk that fails to restore is logged and skipped so the rest of the queue
                    // still drains.
                    restoredBlocks += pristine.restore(home, next.getKey(), next.getValue());
                } catch (RuntimeException failure) {
                    org.slf4j.LoggerFactory.getLogger(rebirth.class)
                            .warn("Could not restore chunk {}", new ChunkPos(next.getKey()), failure);
                }
            }
        }
        // In a non-story game readTerrain starts nothing, so this holds from tick 16 and HOLD
        // alone decides when finish runs.
        boolean terrainDone = tick > 15 && reading == null && (queue == null || queue.isEmpty());
        if (terrainDone && tick >= HOLD) finish(server);
    }

    private static void everyone(MinecraftServer server, SoundEvent sound) {
        for (net.minecraft.server.level.ServerPlayer player : server.m_6846_().m_11314_()) {
            player.m_6330_(sound, net.minecraft.sounds.SoundSource.MASTER, 1.0f, 1.0f);
        }
    }

    /** Whether this is a story game in the original overworld.*/
    private static boolean story(MinecraftServer server) {
        return playstyle.get(server).story() && world.originalOverworld(server);
    }

    /** Removes the mod's own entities everywhere. In a story game the mod's
     * dimensions are wiped entirely, and the home level loses loose items,
     * projectiles, hostiles, wolves and owned or tamed animals.*/
    private void clearEntities(MinecraftServer server) {
        boolean story = story(server);
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> home = world.home(server);
        for (ServerLevel level : server.m_129785_()) {
            // wipe covers the home level and every level in the jerry namespace; because storyLand
            // excludes the home level from the full wipe, the home level loses only leftBehind
            // entities while the other jerry levels lose everything.
            boolean wipe = story && (level.m_46472_().equals(home)
                    || level.m_46472_().m_135782_().m_135827_().equals("jerry"));
            boolean storyLand = story && level.m_46472_().equals(home);
            List<Entity> doomed = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                // Players and entities already removed are never touched.
                if (entity instanceof net.minecraft.world.entity.player.Player || entity.m_213877_()) continue;
                if (ours(entity) || wipe && !storyLand || storyLand && leftBehind(entity)) {
                    // Entities are collected first and removed afterwards so the level's entity
                    // iteration is not changed while it runs.
                    doomed.add(entity);
                }
            }
            for (Entity entity : doomed) {
                entity.m_20153_();
                entity.m_8127_();
                entity.m_146870_();
            }
        }
    }

    private static boolean leftBehind(Entity entity) {
        // Matches loose drops, experience orbs, projectiles, lit TNT, falling blocks, hostiles,
        // every wolf, tamed animals and anything with an owner set.
        return entity instanceof ItemEntity || entity instanceof ExperienceOrb
                || entity instanceof Projectile || entity instanceof PrimedTnt
                || entity instanceof FallingBlockEntity || entity instanceof Enemy
                || entity instanceof Wolf
                || entity instanceof TamableAnimal pet && pet.m_21824_()
                || entity instanceof OwnableEntity owned && owned.m_21805_() != null;
    }

    public static boolean ours(Entity entity) {
        // Goes by the namespace of the entity type's registry key, so every entity type registered
        // under jerry counts.
        return BuiltInRegistries.f_256780_
                .m_7981_(entity.m_6095_()).m_135827_().equals("jerry");
    }

    /** Starts reading the original terrain in the background: every changed
     *  chunk plus the chunks around the story spawn.*/
    private void readTerrain(MinecraftServer server) {
        // Reset even when no read follows, so finish logs only this rebirth's count.
        restoredBlocks = 0;
        // Outside a story game nothing is read and reading stays null, so the terrain phase ends
        // at once.
        if (!story(server)) return;
        java.util.Set<Long> wanted = new java.util.HashSet<>();
        // Keys are copied under the lock so the background task works on its own set.
        synchronized (changed) {
            for (long key : changed) wanted.add(key);
        }
        ChunkPos start = new ChunkPos(START);
        // Adds a square of (2*6+1)^2 = 169 chunks centred on the chunk of START; chunks also in
        // changed collapse in the set.
        for (int x = -SPAWN_RADIUS; x <= SPAWN_RADIUS; x++) {
            for (int z = -SPAWN_RADIUS; z <= SPAWN_RADIUS; z++)
                wanted.add(ChunkPos.m_45589_(start.f_45578_ + x, start.f_45579_ + z));
        }
        // Runs on the common pool; a checked IOException is wrapped so it surfaces through join in
        // advance.
        reading = CompletableFuture.supplyAsync(() -> {
            try {
                return pristine.read(wanted);
            } catch (java.io.IOException failure) {
                throw new java.io.UncheckedIOException(failure);
            }
        });
    }

    private void finish(MinecraftServer server) {
        // Decided before the saved data is discarded, then used for time, weather and player
        // placement below.
        boolean story = story(server);
        forgetStory(server);
        synchronized (changed) {
            // Clearing the set starts a fresh record of changes for the next rebirth.
            changed.clear();
        }
        // From here changed records chunk updates again, so changes made while players are reset
        // below are tracked.
        active = false;
        queue = null;
        reading = null;
        m_77762_();
        playstyle.get(server).replay();
        // The story world starts again at day time 0 with clear weather.
        ServerLevel home = server.m_129880_(world.home(server));
        if (story && home != null) {
            home.m_8615_(0L);
            home.m_8606_(6000, 0, false, false);
        }
        for (net.minecraft.server.level.ServerPlayer player : server.m_6846_().m_11314_()) {
            restart(player, story);
            player.m_6330_(jerry.REBIRTH.get(), net.minecraft.sounds.SoundSource.MASTER, 1.0f, 1.0f);
            // Uses the saved veil colour before it is reset to BLACK below.
            curtain.show(player, veil, 0, 6, 26, false);
        }
        // Only a black curtain is followed by the laugh.
        laughIn = veil == BLACK ? LAUGH_AFTER : 0;
        veil = BLACK;
        org.slf4j.LoggerFactory.getLogger(rebirth.class)
                .info("The world began again ({}, {} blocks restored)", cause, restoredBlocks);
    }

    /** Discards the mod's saved data, cached and on disk, except what is kept.*/
    private static void forgetStory(MinecraftServer server) {
        var dimensions = server.m_129783_().m_8895_();
        var live = ((com.evtenia.jerry.mixin.storage) dimensions).jerry$cache();
        java.nio.file.Path data = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)
                .resolve("data");
        // Names come both from the live cache, reached through the storage mixin, and from .dat
        // files in the world's data folder, so entries not loaded this session are caught too.
        java.util.Set<String> seen = new java.util.HashSet<>(live.keySet());
        try (java.util.stream.Stream<java.nio.file.Path> names = java.nio.file.Files.list(data)) {
            names.map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(".dat"))
                    .forEach(name -> seen.add(name.substring(0, name.length() - 4)));
        } catch (java.io.IOException | RuntimeException ignored) {
        }
        for (String s : seen) {
            // Both capitalisations match; KEPT protects the world mode entry and this data's own
            // entry.
            if ((s.startsWith("jerry") || s.startsWith("Jerry")) && !KEPT.contains(s)) {
                live.remove(s);
                try {
                    // Each matching name loses its cached instance and its file; a failed delete
                    // is logged and the loop goes on.
                    java.nio.file.Files.deleteIfExists(data.resolve(s + ".dat"));
                } catch (java.io.IOException failure) {
                    org.slf4j.LoggerFactory.getLogger(rebirth.class)
                            .warn("Could not discard {}", s, failure);
                }
            }
        }
    }

    /** Resets the player's body, inventory and Jerry state and places them at the start.*/
    private static void restart(net.minecraft.server.level.ServerPlayer player, boolean story) {
        settle(player);
        player.m_150109_().m_6211_();
        player.f_36095_.m_39730_().m_6211_();
        player.f_36096_.m_142503_(net.minecraft.world.item.ItemStack.f_41583_);
        player.m_36327_().m_6211_();
        player.m_21219_();
        player.m_9174_(0);
        player.m_8985_(0);
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0f);
        player.m_20095_();
        player.m_146917_(0);
        player.m_20301_(player.m_6062_());
        player.f_19789_ = 0.0f;
        player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        // Only a player outside survival is switched; survival players get no mode change.
        if (player.f_8941_.m_9290_() != net.minecraft.world.level.GameType.SURVIVAL) {
            player.m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
        }

        // Drop the player's Jerry keys, both top-level and under PlayerPersisted.
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        // Iterates copies of the key sets so removals do not disturb the iteration.
        for (String key : java.util.List.copyOf(data.m_128431_())) {
            if (key.startsWith("Jerry")) data.m_128473_(key);
        }
        // The nested tag is written back afterwards so the edits reach the player data even when
        // it was created fresh for a missing key.
        net.minecraft.nbt.CompoundTag persisted = data.m_128469_("PlayerPersisted");
        for (String key : java.util.List.copyOf(persisted.m_128431_())) {
            if (key.startsWith("Jerry")) persisted.m_128473_(key);
        }
        data.m_128365_("PlayerPersisted", persisted);
        network.forget(player.m_20148_());
        intelligence.restart(player);
        player.m_9158_(net.minecraft.world.level.Level.f_46428_, null, 0f, false, false);
        // Without a story arrival, place the player on the surface at the start or the world spawn.
        if (!story || !world.arrive(player)) {
            net.minecraft.server.level.ServerLevel level = story
                    ? player.f_8924_.m_129880_(world.home(player.f_8924_)) : null;
            if (level == null) level = player.f_8924_.m_129783_();
            // Takes the MOTION_BLOCKING_NO_LEAVES height above START in a story game, otherwise
            // above the level's spawn, then centres the player on the block with pitch 0, keeping
            // the current yaw.
            net.minecraft.core.BlockPos spawn = level.m_5452_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    story ? START : level.m_220360_());
            player.m_8999_(level, spawn.m_123341_() + 0.5, spawn.m_123342_(),
                    spawn.m_123343_() + 0.5, player.m_146908_(), 0.0f);
        }
        // wardrobe.give runs last, after every reset and move.
        wardrobe.give(player);
    }
}
