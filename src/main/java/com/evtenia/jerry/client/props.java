/*
 * Draws a stack of blocks topped by a lit candle and two small bright boxes, all through the block
 * renderer under a pose shifted and scaled for each piece. Callers pass the light for the spot and
 * a scale that sets how many blocks the stack has.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;

final class props {
    private props() {
    }

    static void candle(PoseStack pose, MultiBufferSource buffers, int light,
                       float scale) {
        // Rounds the scale to a whole number of stacked blocks, with at least one. A scale of 2.6
        // gives 3 blocks, and 0.3 still gives 1.
        int posts = Math.max(1, Math.round(scale));
        for (int y = 0; y < posts; y++) {
            block(pose, buffers, light, Blocks.f_50661_.m_49966_(),
                    -0.5D, y, -0.5D, 1D, 1D, 1D);
        }
        // Raises the first packed light component to at least 10 so the candle never renders
        // darker than that. The second component is kept as given.
        int burning = LightTexture.m_109885_(
                Math.max(10, LightTexture.m_109883_(light)), LightTexture.m_109894_(light));
        // The candle block sits directly on the stack at height posts, using Blocks.f_152523_ with
        // CandleBlock.f_152790_ set to 2 and f_152791_ set to true.
        block(pose, buffers, burning,
                Blocks.f_152523_.m_49966_().m_61124_(
                        CandleBlock.f_152790_, 2).m_61124_(CandleBlock.f_152791_, true),
                -0.5D, posts, -0.5D, 1D, 1D, 1D);
        // Two boxes 0.08 wide and 0.16 tall at x ±0.12, 0.4 above the candle's base. They use
        // fixed full packed light instead of the passed light.
        for (double x : new double[]{-0.12D, 0.12D}) {
            block(pose, buffers, 0x00F000F0, Blocks.f_50083_
                            .m_49966_(),
                    x - 0.04D, posts + 0.4D, -0.04D, 0.08D, 0.16D, 0.08D);
        }
    }

    private static void block(PoseStack pose, MultiBufferSource buffers,
                              int light, BlockState state, double x, double y,
                              double z, double width, double height,
                              double depth) {
        // Moves to the box corner and then scales, so a unit block model fills width × height ×
        // depth. Pushing and popping keeps each piece's transform from leaking into the next.
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        pose.m_85841_((float) width, (float) height, (float) depth);
        Minecraft.m_91087_().m_91289_().m_110912_(state,
                pose, buffers, light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}
