// Stand-in for Minecraft's SoundEvent: a named sound with its hearing range, for running the mod without the game.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;
    private final boolean fixedRange;

    private SoundEvent(ResourceLocation location, float range, boolean fixedRange) {
        this.location = location;
        this.range = range;
        this.fixedRange = fixedRange;
    }

    // createVariableRangeEvent: range grows with volume
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location, 16.0F, false);
    }

    // getLocation
    public ResourceLocation m_11660_() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
