/*
 * Renders a hanging-cage entity entirely from block and item models on the block atlas.
 * framework.pieces supplies each piece's block state, offset and scale, and each piece is drawn
 * under its own pushed pose. A row of five tripwire block states is laid just above the entity
 * origin from x = -2 to 2. When the cage is baited, an item is drawn near its centre.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evtenia.jerry.entity.gibbet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TripWireBlock;

public final class gallows extends EntityRenderer<gibbet> {
    public gallows(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0f;
    }

    @Override
    public ResourceLocation m_5478_(gibbet cage) {
        return TextureAtlas.f_118259_;
    }

    @Override
    public void m_7392_(gibbet cage, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        BlockRenderDispatcher blocks = Minecraft.m_91087_().m_91289_();
        // Each piece is wrapped in push and pop so its translate and scale do not carry into the
        // next piece or the wire row.
        framework.pieces(cage, partial, (state, x, y, z, sx, sy, sz) -> {
            pose.m_85836_();
            pose.m_85837_(x, y, z);
            pose.m_85841_(sx, sy, sz);
            blocks.m_110912_(state, pose, buffers, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        });
        for (int x = -2; x <= 2; x++) {
            pose.m_85836_();
            // Shifting by -0.5 on x and z centres each block on its unit column; for example, x =
            // -2 covers -2.5 to -1.5. Each block is lifted 0.015.
            pose.m_85837_(x - 0.5, 0.015, -0.5);
            blocks.m_110912_(Blocks.f_50267_.m_49966_()
                            .m_61124_(TripWireBlock.f_57594_, true)
                            .m_61124_(TripWireBlock.f_57596_, true), pose, buffers,
                    light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
        // The bait is lifted 0.08, rotated 90 degrees about Axis.f_252529_ and scaled to 0.7. All
        // of this happens inside its own pushed pose, so none of it affects later rendering.
        if (cage.baited()) {
            pose.m_85836_();
            pose.m_85837_(0, 0.08, 0);
            pose.m_252781_(Axis.f_252529_.m_252977_(90f));
            pose.m_85841_(0.7f, 0.7f, 0.7f);
            Minecraft.m_91087_().m_91291_().m_269128_(new ItemStack(Items.f_42527_),
                    ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_, pose,
                    buffers, cage.m_9236_(), cage.m_19879_());
            pose.m_85849_();
        }
    }
}
