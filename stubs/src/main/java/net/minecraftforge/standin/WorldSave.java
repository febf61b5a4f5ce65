// Stand-in launcher: the game's world storage, plainly: each level's time, changed blocks and entities, each player and the registry names in use, written as text NBT (SNBT) on save and stop and read back on start.
package net.minecraftforge.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

final class WorldSave {
    // The registries whose entries a save names (registries.snbt), as Forge keeps each registry's names with the world.
    private static final List<ResourceKey<? extends Registry<?>>> NAMED = List.of(ForgeRegistries.Keys.ENTITY_TYPES,
            ForgeRegistries.Keys.ITEMS, ForgeRegistries.Keys.SOUND_EVENTS);

    private WorldSave() {
    }

    // A level's folder in the save: the world folder for the overworld, dimensions/<ns>/<path> for the others.
    static Path levelDir(Path worldDir, ResourceKey<Level> key) {
        if (key.equals(Level.f_46428_)) return worldDir;
        ResourceLocation id = key.m_135782_();
        return worldDir.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_());
    }

    // /save-all and stop: the registry names, every player in the list, then every level with its saved data.
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void saveAll(MinecraftServer server) {
        Path worldDir = server.m_129843_(LevelResource.f_78182_);
        CompoundTag names = new CompoundTag();
        for (ResourceKey key : NAMED) {
            MappedRegistry<Object> registry = BuiltInRegistries.get(key);
            ListTag list = new ListTag();
            for (Object entry : registry) list.add(StringTag.m_129297_(registry.m_7981_(entry).toString()));
            names.m_128365_(key.m_135782_().toString(), list);
        }
        write(names, worldDir.resolve("registries.snbt"));
        for (ServerPlayer player : server.m_6846_().m_11314_()) savePlayer(player, worldDir);
        for (ServerLevel level : server.m_129785_()) {
            saveLevel(level, levelDir(worldDir, level.m_46472_()));
            level.m_8895_().m_78151_();
        }
    }

    // Writes blocks.snbt (time and every block that differs from the flat ground, with its block entity) and entities.snbt.
    static void saveLevel(ServerLevel level, Path dir) {
        CompoundTag blocks = new CompoundTag();
        blocks.m_128356_("Time", level.m_46467_());
        blocks.m_128356_("DayTime", level.m_46468_());
        ListTag changed = new ListTag();
        for (LevelChunk chunk : level.loadedChunks()) {
            int x0 = chunk.m_7697_().f_45578_ << 4, z0 = chunk.m_7697_().f_45579_ << 4;
            for (int y = level.m_141937_(); y < level.m_151558_(); y++) {
                BlockState ground = level.groundAt(y);
                for (int z = z0; z < z0 + 16; z++)
                    for (int x = x0; x < x0 + 16; x++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        BlockState state = chunk.m_8055_(pos);
                        if (state == ground) continue;
                        CompoundTag block = new CompoundTag();
                        block.m_128356_("Pos", pos.m_121878_());
                        block.m_128365_("State", NbtUtils.m_129202_(state));
                        BlockEntity blockEntity = chunk.m_5928_().contains(pos) ? chunk.m_7702_(pos) : null;
                        if (blockEntity != null) block.m_128365_("BlockEntity", blockEntity.m_187480_());
                        changed.add(block);
                    }
            }
        }
        blocks.m_128365_("Blocks", changed);
        ListTag entities = new ListTag();
        for (Entity entity : level.entityList()) {
            CompoundTag tag = new CompoundTag();
            if (!(entity instanceof Player) && entity.m_20223_(tag)) entities.add(tag);
        }
        CompoundTag saved = new CompoundTag();
        saved.m_128365_("Entities", entities);
        write(blocks, dir.resolve("blocks.snbt"));
        write(saved, dir.resolve("entities.snbt"));
    }

    /**
     * Forge's part as the world opens, before anything in it is read: the saved names that a registry no longer
     * holds are posted in a MissingMappingsEvent per registry on the game bus; each one remapped there reads as
     * its new entry in this world, the others stay missing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void loadNames(Path worldDir) {
        CompoundTag names = read(worldDir.resolve("registries.snbt"));
        for (ResourceKey key : NAMED) {
            MappedRegistry<Object> registry = BuiltInRegistries.get(key);
            registry.aliases(Map.of());
            List<MissingMappingsEvent.Mapping<Object>> missing = new ArrayList<>();
            for (Tag name : names == null ? new ListTag() : names.m_128437_(key.m_135782_().toString(), Tag.TAG_STRING)) {
                ResourceLocation id = new ResourceLocation(name.m_7916_());
                if (registry.m_7745_(id) == null) missing.add(new MissingMappingsEvent.Mapping<>(id));
            }
            if (missing.isEmpty()) continue;
            Session.post(new MissingMappingsEvent(key, missing));
            Map<ResourceLocation, Object> remapped = new HashMap<>();
            for (MissingMappingsEvent.Mapping<Object> mapping : missing)
                if (mapping.getAction() == MissingMappingsEvent.Action.REMAP) remapped.put(mapping.getKey(), mapping.getTarget());
            registry.aliases(remapped);
        }
    }

    // On start: the level's time, then its blocks, then its entities, each joining with loadedFromDisk true.
    static void loadLevel(ServerLevel level, Path dir) {
        CompoundTag blocks = read(dir.resolve("blocks.snbt"));
        if (blocks != null) {
            level.setGameTime(blocks.m_128454_("Time"));
            level.m_8615_(blocks.m_128454_("DayTime"));
            ListTag changed = blocks.m_128437_("Blocks", Tag.TAG_COMPOUND);
            for (int i = 0; i < changed.size(); i++) {
                CompoundTag block = changed.m_128728_(i);
                BlockPos pos = BlockPos.m_122022_(block.m_128454_("Pos"));
                BlockState state = NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), block.m_128469_("State"));
                level.restoreBlock(pos, state);
                if (state.m_60734_() instanceof EntityBlock entityBlock) {
                    BlockEntity made = entityBlock.m_142194_(pos, state);
                    if (made == null) continue;
                    made.m_142466_(block.m_128469_("BlockEntity"));
                    level.m_46745_(pos).addBlockEntity(made);
                }
            }
        }
        CompoundTag saved = read(dir.resolve("entities.snbt"));
        if (saved == null) return;
        ListTag entities = saved.m_128437_("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++)
            Out.guarded(entityLoader(level, entities.m_128728_(i)));
    }

    private static Runnable entityLoader(ServerLevel level, CompoundTag tag) {
        return () -> EntityType.m_20645_(tag, level, entity -> level.addEntity(entity, true) ? entity : null);
    }

    // As the game closes its levels: every entity left is unloaded to its chunk and leaves the level.
    static void unload(ServerLevel level) {
        for (Entity entity : List.copyOf(level.entityList())) {
            entity.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            level.removeEntity(entity);
        }
    }

    // playerdata/<uuid>.snbt: the player's own save (position, inventory, persistent data...), its level and game mode.
    static void savePlayer(ServerPlayer player, Path worldDir) {
        CompoundTag tag = player.m_20240_(new CompoundTag());
        tag.m_128359_("Dimension", player.m_284548_().m_46472_().m_135782_().toString());
        tag.m_128359_("playerGameType", player.f_8941_.m_9290_().name());
        write(tag, worldDir.resolve("playerdata").resolve(player.m_20148_() + ".snbt"));
    }

    // The saved player of this id, or null for a first login.
    static CompoundTag playerTag(Path worldDir, UUID id) {
        return read(worldDir.resolve("playerdata").resolve(id + ".snbt"));
    }

    // The level a saved player logs back into (the overworld when its dimension is gone).
    static ServerLevel playerLevel(MinecraftServer server, CompoundTag tag) {
        ServerLevel level = tag == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(tag.m_128461_("Dimension"))));
        return level == null ? server.m_129783_() : level;
    }

    static void loadPlayer(ServerPlayer player, CompoundTag tag) {
        player.m_20258_(tag);
        for (GameType mode : GameType.values())
            if (mode.name().equals(tag.m_128461_("playerGameType"))) player.f_8941_.m_143473_(mode);
    }

    private static void write(CompoundTag tag, Path file) {
        try {
            Files.createDirectories(file.getParent());
            Path temporary = file.resolveSibling(file.getFileName() + "_new");
            Files.writeString(temporary, tag + "\n");
            Files.move(temporary, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static CompoundTag read(Path file) {
        if (!Files.isRegularFile(file)) return null;
        try {
            return Snbt.read(Files.readString(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
