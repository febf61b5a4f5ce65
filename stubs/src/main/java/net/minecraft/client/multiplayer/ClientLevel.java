// Stand-in for Minecraft's ClientLevel: the client's level. Client and server share one process, so made over a server level it shows that level's blocks, time and entities (the local player standing in for its server player), plus entities added only here; made alone it is a level of its own.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelDataManager;

public class ClientLevel extends Level {
    private final Level source;
    private final ClientPacketListener connection;
    private final ModelDataManager modelDataManager = new ModelDataManager();

    // A client view of the given (server) level.
    public ClientLevel(Level source) {
        super(source.m_46472_(), source.m_6042_(), true);
        this.source = source;
        this.connection = null;
    }

    // A client level of its own, filled by whoever tracks entities for it.
    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, true);
        this.source = null;
        this.connection = connection;
    }

    // The level this view shows, or null for a level of its own.
    public Level source() {
        return source;
    }

    public ClientPacketListener connection() {
        return connection;
    }

    public ModelDataManager getModelDataManager() {
        return modelDataManager;
    }

    // --- entities: the server level's (the local player in place of its server player), then those added here ---

    private Entity view(Entity entity) {
        Minecraft game = Minecraft.m_91087_();
        LocalPlayer local = game == null ? null : game.f_91074_;
        if (local != null && entity instanceof Player && entity != local && entity.m_20148_().equals(local.m_20148_())
                && local.m_9236_() == this) return local;
        return entity;
    }

    @Override
    public List<Entity> entityList() {
        if (source == null) return super.entityList();
        Set<Entity> all = new LinkedHashSet<>();
        for (Entity entity : source.entityList()) all.add(view(entity));
        all.addAll(super.entityList());
        return new ArrayList<>(all);
    }

    // entitiesForRendering
    public Iterable<Entity> m_104735_() {
        return entityList();
    }

    @Override
    public Entity m_6815_(int id) {
        Entity found = source == null ? null : source.m_6815_(id);
        return found != null ? view(found) : super.m_6815_(id);
    }

    @Override
    public Entity entityByUuid(UUID uuid) {
        Entity found = source == null ? null : source.entityByUuid(uuid);
        return found != null ? view(found) : super.entityByUuid(uuid);
    }

    // addParticle
    public void m_7106_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft game = Minecraft.m_91087_();
        if (game != null) game.f_91061_.m_107370_(options, x, y, z, dx, dy, dz);
    }

    // A sound played here is heard when the local player made it (the server plays it for everyone else).
    @Override
    protected void playedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource category,
                               float volume, float pitch) {
        Minecraft game = Minecraft.m_91087_();
        if (game != null && except != null && except == game.f_91074_) {
            game.m_91106_().m_120367_(new SimpleSoundInstance(sound, category, volume, pitch, RandomSource.m_216327_(), x, y, z));
        }
    }

    // playLocalSound: heard on this client only
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch,
                        boolean distanceDelay) {
        Minecraft game = Minecraft.m_91087_();
        if (game != null) {
            game.m_91106_().m_120367_(new SimpleSoundInstance(sound, category, volume, pitch, RandomSource.m_216327_(), x, y, z));
        }
    }

    // getSkyDarken: 0 under the noon sun, 11 at midnight; rain and thunder darken by up to 3 more.
    public int m_7445_() {
        if (!m_6042_().f_223549_()) return 0;
        double sun = Math.sin(2.0 * Math.PI * Math.floorMod(m_46468_(), 24000L) / 24000.0);
        double light = Math.max(0.0, Math.min(1.0, 0.5 + sun));
        int darken = (int) Math.round((1.0 - light) * 11.0);
        if (m_46470_()) darken += m_46471_() ? 3 : 2;
        return Math.min(11, darken);
    }

    // --- blocks, light, time and rules: the server level's, when made over one ---

    @Override
    public LevelChunk m_6325_(int x, int z) {
        return source == null ? super.m_6325_(x, z) : source.m_6325_(x, z);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return source == null ? super.hasChunk(x, z) : source.hasChunk(x, z);
    }

    @Override
    public Iterable<LevelChunk> loadedChunks() {
        return source == null ? super.loadedChunks() : source.loadedChunks();
    }

    @Override
    protected boolean chunkLoaded(int x, int z) {
        return source == null ? super.chunkLoaded(x, z) : source.m_46749_(new BlockPos(x << 4, 0, z << 4));
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return source == null ? super.m_8055_(pos) : source.m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return source == null ? super.m_6425_(pos) : source.m_6425_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return source == null ? super.m_7702_(pos) : source.m_7702_(pos);
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return source == null ? super.m_7731_(pos, state, flags) : source.m_7731_(pos, state, flags);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return source == null ? super.m_6924_(type, x, z) : source.m_6924_(type, x, z);
    }

    @Override
    public boolean m_45527_(BlockPos pos) {
        return source == null ? super.m_45527_(pos) : source.m_45527_(pos);
    }

    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
        return source == null ? super.m_45517_(layer, pos) : source.m_45517_(layer, pos);
    }

    @Override
    public long m_46467_() {
        return source == null ? super.m_46467_() : source.m_46467_();
    }

    @Override
    public long m_46468_() {
        return source == null ? super.m_46468_() : source.m_46468_();
    }

    @Override
    public boolean m_46461_() {
        return source == null ? super.m_46461_() : source.m_46461_();
    }

    @Override
    public boolean m_46470_() {
        return source == null ? super.m_46470_() : source.m_46470_();
    }

    @Override
    public boolean m_46471_() {
        return source == null ? super.m_46471_() : source.m_46471_();
    }

    @Override
    public GameRules m_46469_() {
        return source == null ? super.m_46469_() : source.m_46469_();
    }

    @Override
    public WorldBorder m_6857_() {
        return source == null ? super.m_6857_() : source.m_6857_();
    }
}
