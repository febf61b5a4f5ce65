// Stand-in for Minecraft's Fluid: a kind of fluid (none, water, lava), registered by id, for running the mod without the game.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

public class Fluid {
    public static final Fluid EMPTY = register("empty", new Fluid());
    public static final Fluid WATER = register("water", new Fluid());
    public static final Fluid LAVA = register("lava", new Fluid());

    static {
        FluidTags.f_13131_.add(WATER);
    }

    private static Fluid register(String name, Fluid fluid) {
        return BuiltInRegistries.f_257020_.register(new ResourceLocation("minecraft", name), fluid);
    }

    @Override
    public String toString() { return "Fluid{" + BuiltInRegistries.f_257020_.m_7981_(this) + "}"; }
}
