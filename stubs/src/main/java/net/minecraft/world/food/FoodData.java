// Stand-in for Minecraft's FoodData: a player's food level and saturation, for running the mod without the game.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

/**
 * Just stores food level and saturation, with none of Minecraft's exhaustion, healing or starving.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int m_38702_() {
        return foodLevel;
    }

    public boolean m_38721_() {
        return foodLevel < 20;
    }

    public void m_38705_(int food) {
        foodLevel = food;
    }

    public void m_38717_(float saturation) {
        saturationLevel = saturation;
    }

    public void m_38715_(CompoundTag tag) {
        if (tag.m_128441_("foodLevel")) {
            foodLevel = tag.m_128451_("foodLevel");
            saturationLevel = tag.m_128457_("foodSaturationLevel");
        }
    }

    public void m_38719_(CompoundTag tag) {
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128350_("foodSaturationLevel", saturationLevel);
    }
}
