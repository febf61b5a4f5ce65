/*
 * Switches the companion between upright and crawling so it can get through places where only the
 * low box fits. free restricts this to the monster form outside scenes, rides and rituals. tick
 * tests the current position and the next few path nodes with needsLow, and clear checks a
 * monster-sized box of either height for collisions. A KeepLowUntil value in persistent data holds
 * the crawl for 30 ticks after the last low need, and standing up also requires full headroom.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class locomotion {

    private locomotion() {}

    static boolean free(companion dog) {
        // A ritual tick from 1 to 199 blocks pose changes; while being ridden, only a passenger
        // that is a captive with scene pose 8 is allowed.
        return dog.monster() && dog.scenePose() == 0
                && dog.cellarTick() < 0 && !dog.m_20159_()
                && (!dog.m_20160_() || carryingCaptive(dog))
                && (dog.ritualTick() == 0 || dog.ritualTick() >= 200);
    }

    static boolean carryingCaptive(companion dog) {
        return dog.m_146895_() instanceof companion captive
                && captive.scenePose() == climax.CAPTIVE;
    }

    static void tick(companion dog) {
        if (!free(dog)) return;
        boolean low = needsLow(dog, dog.m_20182_());
        Path path = dog.m_21573_().m_26570_();
        if (path != null && !path.m_77392_()) {
            // Up to three path nodes from the current index are checked, and only nodes within 1.5
            // blocks (2.25 squared) count.
            for (int i = path.m_77399_(); i < Math.min(path.m_77398_(), path.m_77399_() + 3); i++) {
                Vec3 next = Vec3.m_82539_(path.m_77375_(i).m_77288_());
                if (dog.m_20182_().m_82557_(next) <= 2.25 && needsLow(dog, next)) low = true;
            }
        }
        long now = dog.m_9236_().m_46467_();
        CompoundTag memory = dog.getPersistentData();
        if (low) {
            memory.m_128356_("KeepLowUntil", now + 30L);
            dog.crawling(true);
        } else if (dog.crawling() && now >= memory.m_128454_("KeepLowUntil")
                && clear(dog, dog.m_20182_(), false)) {
            dog.crawling(false);
        }
    }

    static boolean needsLow(companion dog, Vec3 feet) {
        return !clear(dog, feet, false) && clear(dog, feet, true);
    }

    static boolean clear(companion dog, Vec3 feet, boolean low) {
        EntityDimensions size = companion.monsterDimensions(low);
        double radius = size.f_20377_ / 2.0;
        // The box starts 0.001 above the feet so the floor under them does not count as a
        // collision.
        AABB box = new AABB(feet.f_82479_ - radius, feet.f_82480_ + 0.001,
                feet.f_82481_ - radius, feet.f_82479_ + radius,
                feet.f_82480_ + size.f_20378_, feet.f_82481_ + radius);
        return !dog.m_9236_().m_186434_(dog, box).iterator().hasNext();
    }
}
