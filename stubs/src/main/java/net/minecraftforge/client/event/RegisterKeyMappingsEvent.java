// Stand-in for Forge's RegisterKeyMappingsEvent: adds key mappings to the client options.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping mapping) {
        if (!options.keyMappings.contains(mapping)) options.keyMappings.add(mapping);
    }
}
