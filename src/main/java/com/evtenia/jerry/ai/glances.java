/*
 * Picks what a companion looks at. It returns a nearby wolf only while the companion is hugging or
 * warning, and only when every guard passes. Any failed check returns the caller's fallback
 * unchanged.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Wolf;

/** Gaze target selection for nearby companion wolves. */
public final class glances {
    private glances() {}

    /**
     * Picks a nearby tamed wolf with the same owner as the gaze target during a hug
     * or a warning while following; otherwise returns the fallback.
     */
    public static Entity select(companion dog, Entity fallback) {
        if (!dog.m_6084_() || dog.isImpostor() || dog.monster() || dog.scenePose() != 0 ||
                dog.funnyTick() != 0 || dog.m_21805_() == null) return fallback;
        int targetId = -1;
        // A hug target is used only during the first 200 ticks of the puppy interaction.
        if (dog.activity() == activity.HUG && dog.puppyInteractionTick() >= 0 &&
                dog.puppyInteractionTick() < 200) targetId = dog.puppyInteractionTarget();
        else if (dog.activity() == activity.FOLLOW) targetId = dog.warningTarget();
        if (targetId < 0) return fallback;
        Entity candidate = dog.m_9236_().m_6815_(targetId);
        // The candidate must be a Wolf that passes each listed check, shares the owner from
        // m_21805_, and has an m_20280_ value of at most 4.
        if (!(candidate instanceof Wolf sibling) || !sibling.m_6084_() || sibling.m_5833_() ||
                sibling.m_9236_() != dog.m_9236_() || !sibling.m_21824_() ||
                !dog.m_21805_().equals(sibling.m_21805_()) || dog.m_20280_(sibling) > 4) return fallback;
        return sibling;
    }
}
