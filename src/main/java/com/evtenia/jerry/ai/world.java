/*
 * Decides where the story takes place on each server and prepares the save for it. Before the
 * server starts, prepareNewWorld checks markers and existing region files, and for a fresh save
 * install unpacks bundled region files into the save's own region directory. Whether the overworld
 * holds that terrain is cached per server in ORIGINAL, which home, original, ready and
 * setStartingPoint read; a save marked only in the legacy story dimension keeps using that
 * dimension. arrive later moves each player once to a landing spot near a fixed column and records
 * that.
 */
package com.evtenia.jerry.ai;

import com.mojang.logging.LogUtils;
import com.evtenia.jerry.jerry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry")
public final class world {
    public static final long SEED = 1447934686274919790L;
    /** New Jerry saves use the overworld and install the terrain there. */
    public static final ResourceKey<Level> DIMENSION = Level.f_46428_;
    /** Older saves keep the story in this separate dimension. */
    public static final ResourceKey<Level> LEGACY_DIMENSION = ResourceKey.m_135785_(
        Registries.f_256858_, jerry.id("story"));
    /**
     * Weak keys let a stopped server's entry be dropped, and the synchronized wrapper guards
     * concurrent access; values put by prepareNewWorld are never overwritten by the lazy lookup,
     * because computeIfAbsent only fills missing keys.
     */
    private static final Map<MinecraftServer, Boolean> ORIGINAL =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static final String MARKER = "opening-installed";

    private world() {}

    /** Absolute root directory of the loaded save. */
    static Path directory(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
    }

    /**
     * A marker counts either inside the region subdirectory or directly in the given directory.
     */
    private static boolean marker(Path dimension) {
        return Files.isRegularFile(dimension.resolve("region").resolve(MARKER))
            || Files.isRegularFile(dimension.resolve(MARKER));
    }

    /** Whether this save's overworld holds the installed opening terrain; cached per server. */
    public static boolean originalOverworld(MinecraftServer server) {
        // Computed from the save root's markers on first use and never rechecked for that server.
        return ORIGINAL.computeIfAbsent(server, ignored -> marker(directory(ignored)));
    }

    public static ResourceKey<Level> home(MinecraftServer server) {
        if (originalOverworld(server)) return DIMENSION;
        // The legacy dimension is used only when its own directory carries a marker; a save with
        // neither marker plays in the overworld.
        return marker(directory(server).resolve("dimensions/jerry/story"))
            ? LEGACY_DIMENSION : DIMENSION;
    }

    public static boolean original(ServerLevel level) {
        // The overworld counts only when it holds the installed terrain, while the legacy
        // dimension always counts.
        return level.m_46472_().equals(LEGACY_DIMENSION)
            || level.m_46472_().equals(DIMENSION) && originalOverworld(level.m_7654_());
    }

    @SubscribeEvent
    public static void prepareNewWorld(ServerAboutToStartEvent event) {
        var server = event.getServer();
        Path save = directory(server);
        // Checks run in order: an overworld marker, a legacy marker, then any existing .mca file;
        // each of these leaves the save untouched, and only a save with none of them gets the
        // terrain installed.
        if (marker(save)) { ORIGINAL.put(server, true); return; }
        if (marker(save.resolve("dimensions/jerry/story"))) { ORIGINAL.put(server, false); return; }
        try {
            Path vanilla = save.resolve("region");
            if (Files.isDirectory(vanilla)) {
                try (var entries = Files.list(vanilla)) {
                    if (entries.anyMatch(path -> path.getFileName().toString().endsWith(".mca"))) {
                        ORIGINAL.put(server, false); return;
                    }
                }
            }
            install(server);
            ORIGINAL.put(server, true);
        } catch (IOException error) {
            // A failed install stops the server start rather than letting it load without the
            // terrain.
            throw new IllegalStateException("Could not prepare Jerry's starting terrain", error);
        }
    }

    @SubscribeEvent
    public static void setStartingPoint(ServerStartedEvent event) {
        if (!originalOverworld(event.getServer())) return;
        var overworld = event.getServer().m_129783_();
        // The jerry-spawn-set file makes this run once per save, so a spawn point changed later is
        // kept.
        if (Files.isRegularFile(directory(event.getServer()).resolve("jerry-spawn-set"))) return;
        // The spawn column is fixed at x -19, z -641; its height comes from the
        // MOTION_BLOCKING_NO_LEAVES heightmap.
        BlockPos spawn = overworld.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            new BlockPos(-19, 0, -641));
        overworld.m_8733_(spawn, 50.0F);
        try { Files.writeString(directory(event.getServer()).resolve("jerry-spawn-set"), "1\n"); }
        catch (IOException error) {
            // A failed marker write is only logged, so the spawn is set again on the next start.
            LogUtils.getLogger().warn("Could not save the starting point marker", error);
        }
    }

    /** Restore the single opening terrain into this save's own region directory, once. */
    public static void install(MinecraftServer server) throws IOException {
        Path save = directory(server);
        Path target = save.resolve("region");
        if (Files.isRegularFile(target.resolve(MARKER)) || Files.isRegularFile(save.resolve(MARKER)))
            return;
        // Installation is refused once m_129783_ returns a level.
        if (server.m_129783_() != null)
            throw new IOException("Terrain must be installed before the world is loaded.");
        // An existing but empty region directory is deleted so the staged directory can be moved
        // into its place; a non-empty one is never overwritten.
        if (Files.isDirectory(target)) {
            try (var existing = Files.list(target)) {
                if (existing.findAny().isPresent())
                    throw new IOException("Story terrain already exists; it has been preserved.");
            }
            Files.delete(target);
        }
        // Stage the regions and the marker together, then move them into place as one directory.
        Path stage = save.resolve("opening-staging");
        Files.createDirectories(stage);
        try (InputStream raw = world.class.getResourceAsStream("/data/jerry/worlds/opening.zip")) {
            if (raw == null) throw new IOException("The original opening world is missing.");
            int count = 0;
            try (ZipInputStream zip = new ZipInputStream(raw)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Each entry must be named region/r.X.Z.mca with integer X and Z; any other
                    // entry aborts the whole install.
                    if (!entry.getName().matches("region/r\\.-?\\d+\\.-?\\d+\\.mca"))
                        throw new IOException("Unexpected world entry");
                    // Only the file name is kept, and the parent check rejects any name that
                    // resolves outside the staging directory.
                    Path copied = stage.resolve(Path.of(entry.getName()).getFileName()).normalize();
                    if (!copied.getParent().equals(stage)) throw new IOException("Invalid world path");
                    Files.copy(zip, copied, StandardCopyOption.REPLACE_EXISTING);
                    count++;
                }
            }
            // Exactly 16 region files are required, and the marker is written into the stage only
            // after that check, so the region directory gains the marker and the regions in one
            // move.
            if (count != 16) throw new IOException("The opening world is incomplete.");
            Files.writeString(stage.resolve(MARKER), "opening-1\n");
            // Retry the atomic move a limited number of times while access is denied.
            for (int attempt = 1; ; attempt++) {
                // Up to 20 attempts with a 250 ms sleep between them, about 4.75 seconds of
                // waiting in all, before the AccessDeniedException is rethrown; an interrupt stops
                // retrying at once and keeps the interrupt flag set.
                try { Files.move(stage, target, StandardCopyOption.ATOMIC_MOVE); break; }
                catch (AccessDeniedException locked) {
                    if (attempt == 20) throw locked;
                    try { Thread.sleep(250L); } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt(); throw locked;
                    }
                }
            }
        }
    }

    public static boolean playable(ServerLevel level) {
        // Unlike original, this accepts the overworld whether or not it holds the installed
        // terrain.
        return level.m_46472_().equals(Level.f_46428_) || level.m_46472_().equals(LEGACY_DIMENSION);
    }

    public static boolean ready(MinecraftServer server) {
        // The home level must be loaded and one of the two markers must exist.
        return server.m_129880_(home(server)) != null
            && (originalOverworld(server)
                || marker(directory(server).resolve("dimensions/jerry/story")));
    }

    public static boolean arrive(ServerPlayer player) {
        var memory = player.getPersistentData().m_128469_("PlayerPersisted");
        // The flag lives in the PlayerPersisted compound, so a player already placed is reported
        // as arrived without being moved again.
        if (memory.m_128471_("JerryStoryArrival")) return true;
        ServerLevel destination = player.f_8924_.m_129880_(home(player.f_8924_));
        if (destination != null && ready(player.f_8924_)
            && playstyle.get(player.f_8924_).preparePlaces(player.f_8924_)) {
            BlockPos landing = null;
            // Tries up to 13 columns from x -19 to x -7 along z -641. It keeps the first whose
            // landing block and the one above both pass m_60795_, and whose block below passes the
            // fluid check and is sturdy on its upper face. If none fits, nothing is recorded and
            // arrival can be tried again later.
            for (int offset = 0; offset <= 12 && landing == null; offset++) {
                BlockPos ground = destination.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(-19 + offset, 0, -641));
                if (destination.m_8055_(ground).m_60795_()
                    && destination.m_8055_(ground.m_7494_()).m_60795_()
                    && destination.m_6425_(ground.m_7495_()).m_76178_()
                    && destination.m_8055_(ground.m_7495_())
                        .m_60783_(destination, ground.m_7495_(), Direction.UP)) landing = ground;
            }
            if (landing == null) return false;
            // The arrival is recorded only after the player has been moved and the respawn point set.
            player.m_8999_(destination, landing.m_123341_() + 0.5, landing.m_123342_(),
                landing.m_123343_() + 0.5, 50.0F, 0.0F);
            player.m_9158_(home(player.f_8924_), landing, 50.0F, true, false);
            memory.m_128379_("JerryStoryArrival", true);
            player.getPersistentData().m_128365_("PlayerPersisted", memory);
            return true;
        }
        return false;
    }
}
