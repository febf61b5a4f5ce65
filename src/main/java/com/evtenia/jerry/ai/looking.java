/*
 * A look control for the companion that also records which entity it is attending to. Looking at
 * an entity sets the attention id and a 30-tick timer, and looking at a position clears both. Each
 * tick, attention is dropped when the subject fails the liveness, spectator or footprint
 * visibility checks, or when the timer runs out.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.control.LookControl;

/**
 * Records the entity being looked at, and forgets it after 30 ticks, when it is no longer
 * visible, or when a plain position is looked at instead.
 */
public final class looking extends LookControl {

    private final companion dog;
    private int attentionTicks;

    public looking(companion dog) {
        super(dog);
        this.dog = dog;
    }

    @Override
    public void m_24960_(Entity subject, float yaw, float pitch) {
        super.m_24960_(subject, yaw, pitch);
        dog.attention(subject.m_19879_());
        attentionTicks = 30;
    }

    @Override
    public void m_24950_(double x, double y, double z, float yaw, float pitch) {
        super.m_24950_(x, y, z, yaw, pitch);
        dog.attention(-1);
        attentionTicks = 0;
    }

    @Override
    public void m_8128_() {
        super.m_8128_();
        Entity subject = dog.attention();
        if (subject != null && (!subject.m_6084_() || subject.m_5833_()
                || !footprint.visible(dog, subject))) {
            dog.attention(-1);
            attentionTicks = 0;
            return;
        }
        // Each new look at an entity resets the timer to 30, so attention lapses only 30 ticks
        // after the last such call.
        if (attentionTicks > 0 && --attentionTicks == 0) dog.attention(-1);
    }
}
