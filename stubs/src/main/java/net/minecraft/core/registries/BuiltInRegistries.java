// Stand-in for Minecraft's BuiltInRegistries: the game's registries as real maps keyed by ResourceLocation, for running the mod without the game.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    // every registry by its name, so registries made later by key (Forge's) are found too
    private static final Map<ResourceLocation, MappedRegistry<?>> ALL = new ConcurrentHashMap<>();

    // BLOCK
    public static final MappedRegistry<Block> f_256975_ = make("block");
    // ITEM
    public static final MappedRegistry<Item> f_257033_ = make("item");
    // ENTITY_TYPE
    public static final MappedRegistry<EntityType<?>> f_256780_ = make("entity_type");
    // SOUND_EVENT
    public static final MappedRegistry<SoundEvent> f_256894_ = make("sound_event");
    // MOB_EFFECT
    public static final MappedRegistry<MobEffect> f_256974_ = make("mob_effect");
    // BLOCK_ENTITY_TYPE
    public static final MappedRegistry<BlockEntityType<?>> f_257049_ = make("block_entity_type");
    // PARTICLE_TYPE
    public static final MappedRegistry<ParticleType<?>> f_257034_ = make("particle_type");
    // FLUID
    public static final MappedRegistry<Fluid> f_257020_ = make("fluid");

    private BuiltInRegistries() {
    }

    private static <T> MappedRegistry<T> make(String name) {
        return get(ResourceKey.<T>m_135788_(new ResourceLocation(name)));
    }

    // the registry named by key, created empty when unknown
    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> get(ResourceKey<? extends Registry<T>> key) {
        return (MappedRegistry<T>) ALL.computeIfAbsent(key.m_135782_(), name -> new MappedRegistry<>(key));
    }
}
