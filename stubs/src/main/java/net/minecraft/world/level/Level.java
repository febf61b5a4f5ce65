// Stand-in for Minecraft's Level: block states over flat ground, its entities, game and day time, weather and scheduled block ticks, for running the mod without the game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));

    // Top of the flat ground: grass at y 63, dirt below it, stone, and bedrock at the bottom.
    public static final int GROUND_TOP = 63;

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final Set<BlockPos> lightSources = new HashSet<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    protected GameRules gameRules = new GameRules();
    protected Difficulty difficulty = Difficulty.NORMAL;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    private record ScheduledTick(BlockPos pos, Block block, long due) {}

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.f_46443_ = clientSide;
    }

    // ---- identity and settings ----

    public ResourceKey<Level> m_46472_() { return dimension; }

    @Override
    public DimensionType m_6042_() { return dimensionType; }

    @Override
    public boolean m_5776_() { return f_46443_; }

    public MinecraftServer m_7654_() { return null; }

    public GameRules m_46469_() { return gameRules; }

    public Difficulty m_46791_() { return difficulty; }

    public DifficultyInstance m_6436_(BlockPos pos) {
        // Always 0 inhabited time and moon brightness 1; the game takes the chunk's inhabited time
        // and the moon phase, so its local difficulty grows with time spent in an area.
        return new DifficultyInstance(difficulty, dayTime, 0L, 1.0F);
    }

    public WorldBorder m_6857_() { return worldBorder; }

    public DamageSources m_269111_() { return damageSources; }

    public <T> HolderGetter<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) {
        @SuppressWarnings("unchecked")
        ResourceKey<? extends Registry<T>> typed = (ResourceKey<? extends Registry<T>>) key;
        return BuiltInRegistries.get(typed).m_255303_();
    }

    public int m_5736_() { return GROUND_TOP; }

    @Override
    public int m_141928_() { return dimensionType.height(); }

    @Override
    public int m_141937_() { return dimensionType.minY(); }

    // ---- time and weather ----

    @Override
    public long m_46467_() { return gameTime; }

    public long m_46468_() { return dayTime; }

    public void setGameTime(long time) { this.gameTime = time; }

    // Day runs from tick 23000 of one day to 12999 of the next.
    public boolean m_46461_() {
        // Judged by the time of day alone; the game calls it day while sky darkening is below 4,
        // so in a thunderstorm it is not day even at noon.
        if (!dimensionType.f_223549_()) return false;
        long time = Math.floorMod(dayTime, 24000L);
        return time < 13000 || time >= 23000;
    }

    public boolean m_46462_() { return dimensionType.f_223549_() && !m_46461_(); }

    public boolean m_46470_() { return raining; }

    public boolean m_46471_() { return raining && thundering; }

    // ---- the ground ----

    // The state flat ground has at a height.
    public BlockState groundAt(int y) {
        if (y == m_141937_()) return Blocks.f_50752_.m_49966_();
        if (y < GROUND_TOP - 2) return Blocks.f_50069_.m_49966_();
        if (y < GROUND_TOP) return Blocks.f_50493_.m_49966_();
        if (y == GROUND_TOP) return Blocks.f_50440_.m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    // ---- chunks ----

    private final ChunkSource chunkSource = makeChunkSource();

    protected ChunkSource makeChunkSource() { return new ChunkSource(this); }

    public ChunkSource m_7726_() { return chunkSource; }

    // Whether the chunk column has been made; chunks are made on first use and kept.
    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.m_45589_(x, z)); }

    public LevelChunk m_6325_(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(x, z), key -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    @Override
    public ChunkAccess m_46865_(BlockPos pos) { return m_46745_(pos); }

    public Iterable<LevelChunk> loadedChunks() { return List.copyOf(chunks.values()); }

    public boolean m_46805_(BlockPos pos) { return !m_151570_(pos) && chunkLoaded(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    protected boolean chunkLoaded(int x, int z) { return m_7726_().isLoaded(x, z); }

    @Override
    public boolean m_46749_(BlockPos pos) { return chunkLoaded(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    public boolean m_46832_(BlockPos from, BlockPos to) {
        for (int x = Math.min(from.m_123341_(), to.m_123341_()) >> 4; x <= Math.max(from.m_123341_(), to.m_123341_()) >> 4; x++)
            for (int z = Math.min(from.m_123343_(), to.m_123343_()) >> 4; z <= Math.max(from.m_123343_(), to.m_123343_()) >> 4; z++)
                if (!chunkLoaded(x, z)) return false;
        return true;
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Outside the build range this gives plain air; the game gives void air.
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        return m_46745_(pos).m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        if (m_151570_(pos)) return null;
        return m_46745_(pos).m_7702_(pos);
    }

    // Places a state (flag 64: moved by a piston). False when outside the build range or unchanged.
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Only flag 64 is read here; in the game flag 1 notifies neighbours and flag 2 sends the
        // change to clients.
        if (m_151570_(pos)) return false;
        BlockState old = m_46745_(pos).setBlockState(pos, state, (flags & 64) != 0);
        if (old == null) return false;
        BlockPos at = pos.m_7949_();
        if (state.getLightEmission(this, at) > 0) lightSources.add(at);
        else lightSources.remove(at);
        return true;
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean moving) {
        // While a fluid is there the state stays as it is, so a waterlogged block survives; the
        // game replaces it with the fluid's own block, such as water.
        return m_7731_(pos, m_6425_(pos).m_76178_() ? Blocks.f_50016_.m_49966_() : m_8055_(pos), 3 | (moving ? 64 : 0));
    }

    // Breaks a block, dropping what it drops when asked.
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop && this instanceof ServerLevel server) {
            for (ItemStack stack : Block.m_49874_(state, server, pos, m_7702_(pos), breaker, ItemStack.f_41583_)) {
                m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
            }
        }
        // Always air, with no break particles or sound; the game leaves the block's fluid in
        // place, plays the break effect, and pops drops at small random offsets rather than the
        // block centre.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    // Puts a saved state back as the world loads, without the block's placement reactions.
    public void restoreBlock(BlockPos pos, BlockState state) {
        if (m_151570_(pos)) return;
        m_46745_(pos).m_183278_(m_151566_(pos.m_123342_() >> 4))
                .setBlockState(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state);
        if (state.getLightEmission(this, pos) > 0) lightSources.add(pos.m_7949_());
    }

    public void m_46747_(BlockPos pos) {
        if (!m_151570_(pos)) m_46745_(pos).m_8114_(pos);
    }

    // Blocks here do not react to neighbour changes, so there is no one to tell.
    public void m_46672_(BlockPos pos, Block block) {
    }

    // Client and server share the same block states, so nothing is sent.
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    // Hands a block event to the block entity at the position (a chest takes 1 as its viewer count).
    public void m_7696_(BlockPos pos, Block block, int type, int data) {
        // Runs on the block entity at once; the game's Level passes it through the block state's
        // triggerEvent, and its server queues the event until the end of the tick.
        BlockEntity blockEntity = m_8055_(pos).m_60713_(block) ? m_7702_(pos) : null;
        if (blockEntity != null) blockEntity.triggerEvent(type, data);
    }

    public void blockEntityChanged(BlockPos pos) {
    }

    public boolean m_7966_(Player player, BlockPos pos) { return worldBorder.m_61937_(pos); }

    @Override
    public void m_186460_(BlockPos pos, Block block, int delay) {
        // Duplicates are all kept, so a block scheduled twice at one position ticks twice; the
        // game keeps only one pending tick per position and block.
        scheduledTicks.add(new ScheduledTick(pos.m_7949_(), block, gameTime + Math.max(0, delay)));
    }

    // ---- heights, sky and light ----

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = m_6325_(x >> 4, z >> 4);
        for (int index = m_151559_() - 1; index >= 0; index--) {
            LevelChunkSection section = chunk.m_183278_(index);
            if (section.m_188008_()) continue;
            for (int y = 15; y >= 0; y--)
                if (type.counts(section.m_62982_(x & 15, y, z & 15))) return m_141937_() + index * 16 + y + 1;
        }
        return m_141937_();
    }

    // Nothing that stops light lies above the position.
    @Override
    public boolean m_45527_(BlockPos pos) {
        if (pos.m_123342_() >= m_151558_()) return true;
        LevelChunk chunk = m_46745_(pos);
        for (int y = Math.max(pos.m_123342_(), m_141937_()); y < m_151558_(); y++) {
            LevelChunkSection section = chunk.m_183278_(m_151566_(y >> 4));
            if (section.m_188008_()) {
                y |= 15;
                continue;
            }
            BlockPos at = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            if (section.m_62982_(at.m_123341_() & 15, y & 15, at.m_123343_() & 15).m_60739_(this, at) > 0) return false;
        }
        return true;
    }

    // Sky light is full under open sky; block light falls off by one per block from each light source.
    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
        // Sky light here is 15 or 0, and block light falls by taxicab distance straight through
        // anything between; in the game light spreads around obstacles, opaque blocks stop it, and
        // sky light reaches under overhangs.
        if (layer == LightLayer.SKY) return dimensionType.f_223549_() && m_45527_(pos) ? 15 : 0;
        int light = 0;
        for (BlockPos source : lightSources) {
            int level = m_8055_(source).getLightEmission(this, source) - source.m_123333_(pos);
            if (level > light) light = level;
        }
        return light;
    }

    // ---- collisions ----

    // Collision shapes of the blocks a box touches, moved to their positions.
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.m_82749_() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        int x0 = (int) Math.floor(box.f_82288_), y0 = (int) Math.floor(box.f_82289_) - 1, z0 = (int) Math.floor(box.f_82290_);
        int x1 = (int) Math.floor(box.f_82291_), y1 = (int) Math.floor(box.f_82292_), z1 = (int) Math.floor(box.f_82293_);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = m_8055_(pos);
                    if (state.m_60795_()) continue;
                    VoxelShape shape = state.m_60742_(this, pos, context).move(x, y, z);
                    for (AABB part : shape.toAabbs())
                        if (part.m_82381_(box)) {
                            shapes.add(shape);
                            break;
                        }
                }
        return shapes;
    }

    @Override
    public boolean m_45772_(AABB box) { return !m_186434_(null, box).iterator().hasNext(); }

    /**
     * Only block shapes count; the game's noCollision also counts entities with hard collision
     * boxes, such as boats and shulkers, and the world border.
     */
    public boolean m_45756_(Entity entity, AABB box) { return !m_186434_(entity, box).iterator().hasNext(); }

    public boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); }

    @Override
    public boolean m_46855_(AABB box) {
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (!m_6425_(new BlockPos(x, y, z)).m_76178_()) return true;
        return false;
    }

    // ---- entities ----

    // Adds an entity that is not yet in the level; EntityJoinLevelEvent may refuse it.
    public boolean m_7967_(Entity entity) { return addEntity(entity, false); }

    // Adds an entity; loadedFromDisk tells the join listeners it comes back from the saved world.
    public boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity == null || entity.m_213877_() || entities.contains(entity)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk))) return false;
        entities.add(entity);
        return true;
    }

    // Every entity in the level that has not been removed.
    public List<Entity> entityList() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities) if (!entity.m_213877_()) live.add(entity);
        return live;
    }

    public Entity m_6815_(int id) {
        for (Entity entity : entities) if (!entity.m_213877_() && entity.m_19879_() == id) return entity;
        return null;
    }

    public Entity entityByUuid(UUID uuid) {
        for (Entity entity : entities) if (!entity.m_213877_() && entity.m_20148_().equals(uuid)) return entity;
        return null;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entityList())
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity)))
                found.add(type.cast(entity));
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, entity -> true); }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, entity -> entity != except && filter.test(entity));
    }

    public List<? extends Player> m_6907_() { return m_6443_(Player.class, AABB_EVERYWHERE, player -> true); }

    private static final AABB AABB_EVERYWHERE = new AABB(-3.0E7, -1.0E4, -3.0E7, 3.0E7, 1.0E4, 3.0E7);

    public Player m_46003_(UUID uuid) {
        for (Player player : m_6907_()) if (player.m_20148_().equals(uuid)) return player;
        return null;
    }

    // The nearest player within the distance (any distance when negative) that passes the filter.
    public Player m_5788_(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player best = null;
        double bestDistance = -1;
        for (Player player : m_6907_()) {
            if (filter != null && !filter.test(player)) continue;
            double d = player.m_20275_(x, y, z);
            if ((distance < 0 || d < distance * distance) && (best == null || d < bestDistance)) {
                best = player;
                bestDistance = d;
            }
        }
        return best;
    }

    public Player m_45930_(Entity entity, double distance) {
        return m_5788_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, player -> !player.m_5833_());
    }

    // Entity status effects are shown by the client side; the level itself keeps nothing.
    public void m_7605_(Entity entity, byte event) {
    }

    public void m_269196_(Entity entity, DamageSource source) {
    }

    // ---- sounds ----

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSound(except, x, y, z, sound, source, volume, pitch);
    }

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    // Where a sound ends up; the host's output replaces this.
    protected void playedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ---- ticking ----

    // One game tick: time, due block ticks, block entities, entities, then removals.
    public void tick() {
        gameTime++;
        if (gameRules.m_46207_(GameRules.f_46140_) && dimensionType.f_223549_()) dayTime++;
        runScheduledTicks();
        // Each block entity and entity ticks on its own: one that throws does not stop the others.
        List<Throwable> failed = new ArrayList<>();
        // Block entities tick before entities here; the game's server ticks entities first, then
        // block entities.
        for (LevelChunk chunk : loadedChunks())
            for (BlockEntity blockEntity : List.copyOf(chunk.blockEntities().values()))
                if (!blockEntity.m_58901_()) guarded(blockEntity::serverTick, failed);
        for (Entity entity : List.copyOf(entities)) guarded(entity::levelTick, failed);
        removeGone();
        if (!failed.isEmpty() && tickErrorHandler == null) {
            RuntimeException first = failed.get(0) instanceof RuntimeException e ? e : new RuntimeException(failed.get(0));
            throw first;
        }
    }

    // Where a throwing entity or block entity tick goes (null: the first one is rethrown after the tick).
    private java.util.function.Consumer<Throwable> tickErrorHandler;

    public void setTickErrorHandler(java.util.function.Consumer<Throwable> handler) {
        tickErrorHandler = handler;
    }

    private void guarded(Runnable tick, List<Throwable> failed) {
        try {
            tick.run();
        } catch (Throwable thrown) {
            if (tickErrorHandler != null) tickErrorHandler.accept(thrown);
            else failed.add(thrown);
        }
    }

    private void runScheduledTicks() {
        if (!(this instanceof ServerLevel server)) return;
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick tick = it.next();
            if (tick.due() <= gameTime) {
                due.add(tick);
                it.remove();
            }
        }
        for (ScheduledTick tick : due) {
            BlockState state = m_8055_(tick.pos());
            if (state.m_60713_(tick.block())) tick.block().m_213897_(state, server, tick.pos(), f_46441_);
        }
    }

    // Takes removed entities out of the list and tells the bus they left.
    protected void removeGone() {
        for (Iterator<Entity> it = entities.iterator(); it.hasNext(); ) {
            Entity entity = it.next();
            if (entity.m_213877_()) {
                it.remove();
                MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
            }
        }
    }

    // Takes an entity out at once (used when it moves to another level).
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]"; }
}
