/*
 * Answers two questions about a sleeping companion, on both sides (only synced state and the
 * blocks around it are read). needsBed: the dog is asleep in its normal pose but is not the
 * ordinary phase-1 dog, which may sleep anywhere, so its sleep belongs in a bed (a rest after
 * digging is its own exception). supported: the dog's body rests on something, not riding, not in
 * water or lava, and, when it needs a bed, on a bed. Callers watch or walk instead of sleeping
 * while a dog needs a bed but is not supported.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BedBlock;

/** Where a companion may sleep. */
public final class slumber {
    /** How far below the feet something solid still counts as carrying the body. */
    private static final double REACH = 0.12;

    private slumber() {}

    public static boolean needsBed(companion dog) {
        return dog.activity() == activity.SLEEP && dog.scenePose() == 0 && !dog.ordinaryFace()
                && !excavation.active(dog);
    }

    /**
     * The bed may be the block the dog stands in (a mattress is lower than a full block) or the one
     * below its feet.
     */
    public static boolean supported(companion dog) {
        if (dog.m_20159_() || dog.m_20072_() || dog.m_20077_()) return false;
        boolean resting = dog.m_20096_()
                || !dog.m_9236_().m_45756_(dog, dog.m_20191_().m_82386_(0.0, -REACH, 0.0));
        return resting && (!needsBed(dog) || onBed(dog));
    }

    private static boolean onBed(companion dog) {
        BlockPos feet = dog.m_20183_();
        return dog.m_9236_().m_8055_(feet).m_60734_() instanceof BedBlock
                || dog.m_9236_().m_8055_(feet.m_7495_()).m_60734_() instanceof BedBlock;
    }
}
