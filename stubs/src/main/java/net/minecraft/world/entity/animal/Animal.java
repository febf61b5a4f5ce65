// Stand-in for Minecraft's Animal: a breedable mob that eats its food, for running the mod without the game.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public boolean m_6898_(ItemStack stack) {
        return stack.m_150930_(Items.f_42405_);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (inLove > 0) {
            inLove--;
        }
    }
}
