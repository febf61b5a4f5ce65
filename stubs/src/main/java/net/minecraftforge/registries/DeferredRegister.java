// Stand-in for Forge's DeferredRegister: queues named entry suppliers for one registry and creates them, in
// queue order, when that registry's RegisterEvent fires on the mod bus.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    // The registry keys of every DeferredRegister made, so GameData fires their events too.
    static final Set<ResourceKey<? extends Registry<?>>> KEYS = ConcurrentHashMap.newKeySet();

    private final ResourceKey<Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean fired;

    private DeferredRegister(ResourceKey<Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
        KEYS.add(registryKey);
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    // Queues name (in this register's namespace); a name queued twice is refused.
    @SuppressWarnings("unchecked")
    public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (fired) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        ResourceLocation id = new ResourceLocation(modid, name);
        RegistryObject<I> handle = new RegistryObject<>(id, registryKey);
        for (RegistryObject<T> queued : entries.keySet())
            if (queued.getId().equals(id)) throw new IllegalArgumentException("Duplicate registration " + name);
        entries.put((RegistryObject<T>) handle, supplier);
        return handle;
    }

    // Listens on the mod bus for this registry's RegisterEvent.
    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        attached = true;
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    private synchronized void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().m_135782_().equals(registryKey.m_135782_())) return;
        fired = true;
        // Each value is created and its handle filled before the next supplier runs, so later
        // suppliers may read earlier handles.
        // An entry whose supplier throws stays absent; the others are still created, then the first
        // failure is rethrown for the bus to report.
        RuntimeException failure = null;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            try {
                T value = event.register(registryKey, e.getKey().getId(), e.getValue());
                e.getKey().updateReference(value);
            } catch (RuntimeException | ExceptionInInitializerError ex) {
                RuntimeException wrapped = new IllegalStateException("Failed to create " + e.getKey().getId(), ex);
                if (failure == null) failure = wrapped;
                else failure.addSuppressed(wrapped);
            }
        }
        if (failure != null) throw failure;
    }
}
