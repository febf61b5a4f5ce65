// Stand-in for Minecraft's FoodProperties: the hunger, saturation and effects eating an item gives, for running the mod without the game.
package net.minecraft.world.food;

import java.util.ArrayList;
import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.world.effect.MobEffectInstance;

/**
 * Unlike Minecraft's, its Builder cannot mark food as always edible or fast, or add effects, so
 * those stay false and the effect list stays empty; nutrition and saturation also have no getters.
 */
public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean meat;
    private final boolean canAlwaysEat;
    private final boolean fastFood;
    private final List<Pair<MobEffectInstance, Float>> effects;

    FoodProperties(Builder builder) {
        this.nutrition = builder.nutrition;
        this.saturationModifier = builder.saturationModifier;
        this.meat = builder.meat;
        this.canAlwaysEat = builder.canAlwaysEat;
        this.fastFood = builder.fastFood;
        this.effects = List.copyOf(builder.effects);
    }

    public boolean m_38746_() {
        return meat;
    }

    public boolean m_38747_() {
        return canAlwaysEat;
    }

    public boolean m_38748_() {
        return fastFood;
    }

    // Each effect with the chance (0 to 1) that eating gives it.
    public List<Pair<MobEffectInstance, Float>> m_38749_() {
        return effects;
    }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean meat;
        private boolean canAlwaysEat;
        private boolean fastFood;
        private final List<Pair<MobEffectInstance, Float>> effects = new ArrayList<>();

        public Builder m_38760_(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder m_38758_(float saturation) {
            this.saturationModifier = saturation;
            return this;
        }

        public Builder m_38757_() {
            meat = true;
            return this;
        }

        public FoodProperties m_38767_() {
            return new FoodProperties(this);
        }
    }
}
