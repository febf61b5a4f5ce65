// Stand-in for Minecraft's ServerLevel: a server-side level with its server, seed, saved data, chunk tickets and entities by UUID, for running the mod without the game.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Chunk tickets, weather, sounds and particles are kept simple here: nothing is sent to clients,
 * and players are found by scanning the level's entity list.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage;
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private BlockPos spawnPos = new BlockPos(0, GROUND_TOP + 1, 0);
    private float spawnAngle;

    // dataFolder holds this level's saved data files (null keeps them in memory only).
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, WorldOptions options, Path dataFolder) {
        super(dimension, type, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder == null ? null : dataFolder.toFile());
        this.seed = options.seed();
    }

    @Override
    protected ChunkSource makeChunkSource() { return new ServerChunkCache(this); }

    @Override
    public ServerChunkCache m_7726_() { return (ServerChunkCache) super.m_7726_(); }

    @Override
    public MinecraftServer m_7654_() { return server; }

    public long getSeed() { return seed; }

    public DimensionDataStorage m_8895_() { return dataStorage; }

    public StructureTemplateManager m_215082_() { return structureManager; }

    public BlockPos m_220360_() { return spawnPos; }

    public void m_8733_(BlockPos pos, float angle) {
        this.spawnPos = pos.m_7949_();
        this.spawnAngle = angle;
    }

    public void m_8615_(long time) { this.dayTime = time; }

    // Clear, rain and thunder: a clear time above zero stops the weather, otherwise the flags set it.
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        // Neither time is stored as a duration, unlike the game, which keeps both as timers for
        // the weather.
        this.raining = clearTime <= 0 && raining;
        this.thundering = clearTime <= 0 && thundering;
    }

    public Entity m_8791_(UUID uuid) { return entityByUuid(uuid); }

    public Iterable<Entity> m_8583_() { return entityList(); }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entityList()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    // Particles are drawing; the answer is how many players would have been sent them.
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        // Counts every player in the level whatever the distance, unlike the game, which counts
        // only players near enough to be sent the particles.
        return m_6907_().size();
    }

    public boolean m_143340_(BlockPos pos) { return m_46805_(pos); }

    public boolean m_143319_(long chunk) { return chunkLoaded(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk)); }

    @Override
    protected void playedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        for (ServerPlayer player : m_6907_())
            if (player != except && player.m_20275_(x, y, z) <= 16.0 * 16.0 * Math.max(1.0F, volume))
                System.out.println("[sound] " + sound.m_11660_() + " at " + Math.round(x) + " " + Math.round(y) + " " + Math.round(z));
    }

    @Override
    public void tick() {
        m_7726_().tick();
        super.tick();
    }
}
