// Stand-in for Minecraft's FluidState: the fluid at a position and how much of it, for running the mod without the game.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private static final FluidState EMPTY = new FluidState(Fluid.EMPTY, 0);

    private final Fluid fluid;
    private final int amount;

    private FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public static FluidState empty() { return EMPTY; }

    // Water of 1 to 8 levels (8 is a source).
    public static FluidState water(int amount) { return new FluidState(Fluid.WATER, Math.max(1, Math.min(8, amount))); }

    public int amount() { return amount; }

    public boolean m_76178_() { return fluid == Fluid.EMPTY; }

    public boolean m_205070_(TagKey<Fluid> tag) { return tag.contains(fluid); }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof FluidState state && state.fluid == fluid && state.amount == amount;
    }

    @Override
    public int hashCode() { return fluid.hashCode() * 31 + amount; }
}
