/*
 * Places up to two stain entities for a qualifying body: mark 9 hangs under the solid block
 * beneath the body, and mark 10 lies on the first floor found up to seven blocks lower. Each stain
 * keeps an anchor tag with its block position and state, the body UUID, the dimension and a drip
 * deadline. tick discards a stain once its block no longer matches, and until the deadline emits
 * drip particles from ceiling stains. The body gets a receipt so leave only spawns once per body.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.jerry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Persistent ceiling anchor plus cosmetic fluid and inert residue below it. */
public final class dripping {
    private static final String RECEIPT = "CeilingBlood";
    private static final String SURFACE = "BloodSurface";

    private dripping() {}

    /**
     * Returns the ceiling stain, or null when the body fails these checks or already has a
     * receipt.
     */
    static remains leave(ServerLevel level, remains body) {
        if (body.m_9236_() != level || body.mark() != 0 || body.owner() == null || body.m_213877_() ||
                body.m_20159_() || body.getPersistentData().m_128403_(RECEIPT)) return null;
        BlockPos ceiling = body.m_20183_().m_7495_();
        if (!surface(level, ceiling, true)) return null;
        remains stain = add(level, body, ceiling, true);
        if (stain == null) return null;
        // The receipt is written only after the ceiling stain spawns. A missing floor stain
        // doesn't matter.
        body.getPersistentData().m_128362_(RECEIPT, stain.m_20148_());
        // Depth 1 is the open space that surface already checked, so scanning starts at 2. For a
        // ceiling at y 64 this tests y 62 down to 57. It stops at an unloaded block, fluid above
        // the candidate, the first floor, or any block with a collision shape.
        for (int depth = 2; depth <= 7; depth++) {
            BlockPos below = ceiling.m_6625_(depth);
            if (!level.m_46805_(below) || !level.m_6425_(below.m_7494_()).m_76178_()) break;
            if (surface(level, below, false)) { add(level, body, below, false); break; }
            if (!level.m_8055_(below).m_60812_(level, below).m_83281_()) break;
        }
        return stain;
    }
    /**
     * Ceiling stains sit at the block's bottom y and floor stains at y+1. Returns null if creation
     * or spawning fails.
     */
    private static remains add(ServerLevel level, remains body, BlockPos support, boolean ceiling) {
        remains stain = jerry.REMAINS.get().m_20615_(level); if (stain == null) return null;
        stain.mark(ceiling ? remains.CEILING_BLOOD_MARK : remains.DRIPPED_BLOOD_MARK); stain.owner(body.owner()); stain.m_20242_(true);
        stain.m_6034_(support.m_123341_() + 0.5, support.m_123342_() + (ceiling ? 0 : 1), support.m_123343_() + 0.5);
        CompoundTag anchor = new CompoundTag(); anchor.m_128356_("Block", support.m_121878_());
        anchor.m_128365_("State", NbtUtils.m_129202_(level.m_8055_(support))); anchor.m_128362_("Body", body.m_20148_());
        anchor.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        // Drips last 1200 ticks from placement.
        anchor.m_128356_("DripsUntil", level.m_46467_() + 1200L);
        stain.getPersistentData().m_128365_(SURFACE, anchor); return level.m_7967_(stain) ? stain : null;
    }
    /**
     * The block must pass both shape tests and lie inside the border. The open side, below for a
     * ceiling and above for a floor, must have an empty collision shape and no fluid.
     */
    private static boolean surface(ServerLevel level, BlockPos pos, boolean ceiling) {
        BlockPos space = ceiling ? pos.m_7495_() : pos.m_7494_();
        if (!level.m_46805_(pos) || !level.m_46805_(space) || !level.m_6857_().m_61937_(pos)) return false;
        BlockState state = level.m_8055_(pos); return state.m_60804_(level, pos) && state.m_60838_(level, pos) &&
            level.m_8055_(space).m_60812_(level, space).m_83281_() && level.m_6425_(space).m_76178_();
    }
    /**
     * Unloaded support leaves the stain in place. A changed block state or lost surface discards
     * it, and ceiling stains drip every 20 ticks of age until the deadline.
     */
    public static void tick(remains stain) {
        if (!(stain.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag anchor = stain.getPersistentData().m_128469_(SURFACE);
        if (!anchor.m_128441_("Block") || !anchor.m_128441_("State") ||
                !anchor.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())) { stain.m_146870_(); return; }
        BlockPos support = BlockPos.m_122022_(anchor.m_128454_("Block")); if (!level.m_46805_(support)) return;
        boolean ceiling = stain.mark() == remains.CEILING_BLOOD_MARK;
        if (!surface(level, support, ceiling) || !NbtUtils.m_129202_(level.m_8055_(support)).equals(anchor.m_128469_("State"))) {
            stain.m_146870_(); return;
        }
        if (ceiling && stain.f_19797_ % 20 == 0 && level.m_46467_() < anchor.m_128454_("DripsUntil"))
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50452_.m_49966_()),
                stain.m_20185_(), stain.m_20186_() - 0.035, stain.m_20189_(), 1, 0.08, 0.0, 0.08, 0.0);
    }
}
