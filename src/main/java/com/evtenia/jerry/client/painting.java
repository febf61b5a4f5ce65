/*
 * Draws a flat textured picture in front of each mural.Tile, turned to match the block's FACING,
 * and records every tile it draws in a shared weak map. The static lamps and ritualLamps queries
 * read that map, so a tile only counts as a light position after it has been rendered at least
 * once. lamps also deletes tiles that are removed or belong to another level.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evtenia.jerry.ai.places;
import com.evtenia.jerry.block.mural;
import com.evtenia.jerry.jerry;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class painting implements BlockEntityRenderer<mural.Tile> {
    /**
     * Holds every tile passed to the render method, with its last render time as the value. Weak
     * keys let a tile that nothing else references drop out without explicit removal.
     */
    private static final Map<mural.Tile, Long> visible = new WeakHashMap<>();

    public painting(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(mural.Tile tile, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Recorded before drawing, so the position queries below see this tile from its first
        // rendered frame.
        visible.put(tile, System.nanoTime());
        pose.m_85836_();
        // Moving to the block center first makes the FACING rotation turn the quad about the
        // middle of the block, not about its corner.
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-tile.m_58900_().m_61143_(
                mural.FACING).m_122435_()));
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110458_(jerry.id(
                "textures/painting/unrealized.png")));
        float half = 2.5F;
        // These are half extents: 2.5 across and 2.5 × 931/1689 ≈ 1.378 up, so the quad is 5
        // blocks wide and about 2.76 blocks tall.
        float height = half * 931F / 1689F;
        // Raises the first packed light component to at least 10 and keeps the second, so the
        // picture stays readable in the dark. A component of 3 becomes 10, while 14 stays 14.
        int gilded = LightTexture.m_109885_(
                Math.max(10, LightTexture.m_109883_(light)), LightTexture.m_109894_(light));
        // Each row is x sign, y sign, u, v. v runs opposite to y, so the top edge (y = 1) samples
        // v = 0.
        float[][] corners = {{-1F, -1F, 0F, 1F}, {1F, -1F, 1F, 1F},
                {1F, 1F, 1F, 0F}, {-1F, 1F, 0F, 0F}};
        for (float[] corner : corners) {
            // A z of 0.505 puts the quad 0.005 past the half block from the center, just off the
            // face instead of flush with it.
            buffer.m_252986_(pose.m_85850_().m_252922_(), corner[0] * half,
                            corner[1] * height, 0.505F)
                    .m_6122_(255, 208, 208, 255)
                    .m_7421_(corner[2], corner[3])
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(gilded)
                    .m_252939_(pose.m_85850_().m_252943_(), 0F, 0F, 1F)
                    .m_5752_();
        }
        pose.m_85849_();
    }

    /**
     * For each recorded tile in this level, returns a point 1.3 blocks out from the block center
     * along its horizontal facing step, at the center's height.
     */
    static List<Vec3> lamps(ClientLevel level) {
        // Pruning happens only here. Entries for removed tiles or tiles in another level are
        // deleted from the shared map that render fills.
        visible.entrySet().removeIf(entry -> entry.getKey().m_58901_()
                || entry.getKey().m_58904_() != level);
        return visible.keySet().stream().map(tile -> {
            Direction facing = tile.m_58900_().m_61143_(mural.FACING);
            return Vec3.m_82512_(tile.m_58899_()).m_82520_(
                    facing.m_122429_() * 1.3D, 0D, facing.m_122431_() * 1.3D);
        }).toList();
    }

    /**
     * Unlike lamps, this only filters and never prunes. A tile counts when it faces EAST and the
     * block at origin (pos + (8, -3, 1)) plus (0, 2, -3) is Blocks.f_152523_. The result is origin
     * shifted by detailing.POSITION minus places.CELLAR. For example, a tile at (0, 64, 0) gives
     * origin (8, 61, 1) and checks the block at (8, 63, -2).
     */
    static List<Vec3> ritualLamps(ClientLevel level) {
        return visible.keySet().stream()
                .filter(tile -> !tile.m_58901_()
                        && tile.m_58904_() == level
                        && tile.m_58900_().m_61143_(mural.FACING) == Direction.EAST)
                .map(tile -> tile.m_58899_().m_7918_(8, -3, 1))
                .filter(origin -> level.m_8055_(
                        origin.m_7918_(0, 2, -3)).m_60713_(Blocks.f_152523_))
                .map(origin -> Vec3.m_82528_(origin)
                        .m_82549_(detailing.POSITION.m_82546_(Vec3.m_82528_(places.CELLAR))))
                .toList();
    }
}
