/*
 * Lays out the pieces of a cage as block states with positions and sizes, handing each to a Piece
 * callback so layout stays separate from drawing. Bars from footprint appear only while the cage
 * is not closed, lifted and squashed according to phase and age. Four posts and a grid of top
 * beams are always emitted.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.ai.footprint;
import com.evtenia.jerry.entity.gibbet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class framework {
    interface Piece {
        void accept(BlockState state, double x, double y, double z,
                float sizeX, float sizeY, float sizeZ);
    }

    static void pieces(gibbet cage, float partial, Piece consumer) {
        float age = cage.age() + partial;
        // Phase 1 derives lift from age/12 through Mth.m_14207_, phase 2 holds it at 0, and phase
        // 3 scales age/24 bounded to 0..1 by 4. height shrinks bars to 0.5 at lift 4, so a bar at
        // y 2 lands at 2×0.5+4 = 5.
        float lift = switch (cage.phase()) {
            case 1 -> 4.0F * (1.0F - Mth.m_14207_(Mth.m_14036_(age / 12.0F, 0, 1)));
            case 2 -> 0.0F;
            case 3 -> 4.0F * Mth.m_14036_(age / 24.0F, 0, 1);
            default -> 4.0F;
        };
        float height = 1.0F - 0.5F * lift / 4.0F;
        if (!cage.closed()) {
            for (BlockPos bar : footprint.bars(BlockPos.f_121853_)) {
                consumer.accept(footprint.barState(BlockPos.f_121853_, bar, true),
                        bar.m_123341_() - 0.5,
                        bar.m_123342_() * height + lift,
                        bar.m_123343_() - 0.5,
                        1.0F, height, 1.0F);
            }
        }
        BlockState wood = Blocks.f_50705_.m_49966_();
        for (double x : new double[]{-2.7, 2.5}) {
            for (double z : new double[]{-2.7, 2.5}) {
                consumer.accept(wood, x, 0.0, z, 0.2F, 6.0F, 0.2F);
            }
        }
        for (int side : new int[]{-2, 0, 2}) {
            consumer.accept(wood, -2.5, 5.875, side - 0.1, 5.0F, 0.125F, 0.2F);
        }
        for (int side : new int[]{-2, 2}) {
            double start = -2.5;
            // Side beams fill the gaps between the 0.2-wide crossbeams: from -2.5 they run 0.4 to
            // -2.1, then 1.8 from -1.9 to -0.1 and 1.8 from 0.1 to 1.9, and the final call adds
            // 0.4 from 2.1 to 2.5.
            for (int cross : new int[]{-2, 0, 2}) {
                double end = cross - 0.1;
                consumer.accept(wood, side - 0.1, 5.875, start, 0.2F, 0.125F, (float) (end - start));
                start = cross + 0.1;
            }
            consumer.accept(wood, side - 0.1, 5.875, start, 0.2F, 0.125F, (float) (2.5 - start));
        }
    }

    private framework() {
    }
}
