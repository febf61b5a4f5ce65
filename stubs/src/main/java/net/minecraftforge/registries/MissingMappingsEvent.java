// Stand-in for Forge's MissingMappingsEvent: saved ids a registry no longer knows, which listeners may remap to
// current entries.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> registryKey, Collection<? extends Mapping<?>> missed) {
        this.registryKey = registryKey;
        this.mappings = List.copyOf(missed);
    }

    // The missing ids of registry key within namespace; empty when this event is for another registry.
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> key, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        if (!registryKey.m_135782_().equals(key.m_135782_())) return out;
        for (Mapping<?> m : mappings)
            if (m.getKey().m_135827_().equals(namespace)) out.add((Mapping<T>) m);
        return out;
    }

    public enum Action { DEFAULT, IGNORE, WARN, FAIL, REMAP }

    public static class Mapping<T> {
        private final ResourceLocation key;
        private Action action = Action.DEFAULT;
        private T target;

        public Mapping(ResourceLocation key) {
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        // Points the old id at target.
        public void remap(T target) {
            if (target == null) throw new NullPointerException("Remap target can not be null");
            this.target = target;
            action = Action.REMAP;
        }

        public Action getAction() {
            return action;
        }

        public T getTarget() {
            return target;
        }
    }
}
