// Stand-in for Minecraft's WeighedSoundEvents: one sound event as the resource packs define it, with its variants' total weight.
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
    private final ResourceLocation location;
    private final int weight;

    public WeighedSoundEvents(ResourceLocation location, int weight) {
        this.location = location;
        this.weight = weight;
    }

    // getWeight: 0 when no variant is defined
    public int m_7789_() {
        return weight;
    }
}
