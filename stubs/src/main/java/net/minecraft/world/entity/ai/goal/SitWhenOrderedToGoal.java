// Stand-in for Minecraft's SitWhenOrderedToGoal: a tamed mob ordered to sit stops and sits until the order is lifted, for running the mod without the game.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.TamableAnimal;

public class SitWhenOrderedToGoal extends Goal {
    private final TamableAnimal mob;

    public SitWhenOrderedToGoal(TamableAnimal mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.JUMP, Goal.Flag.MOVE));
    }

    // Only a tamed mob on the ground, out of water, takes the order.
    @Override
    public boolean m_8036_() {
        return mob.m_21824_() && mob.m_21827_() && !mob.m_20072_() && mob.m_20096_();
    }

    @Override
    public boolean m_8045_() {
        return mob.m_21827_();
    }

    @Override
    public void m_8056_() {
        mob.m_21573_().m_26573_();
        mob.m_21837_(true);
    }

    @Override
    public void m_8041_() {
        mob.m_21837_(false);
    }
}
