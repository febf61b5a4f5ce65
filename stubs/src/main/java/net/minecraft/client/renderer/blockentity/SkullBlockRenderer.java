// Stand-in for Minecraft's SkullBlockRenderer: poses a skull model on a block (or centred when there is no wall side) and writes it to the buffer.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.SkullModelBase;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;

public class SkullBlockRenderer {
    // render a skull: on a wall side when given one, else centred on the block
    public static void m_173663_(Direction wall, float yRot, float mouth, PoseStack pose, MultiBufferSource buffers,
                                 int light, SkullModelBase model, RenderType type) {
        pose.m_85836_();
        try {
            if (wall == null) pose.m_252880_(0.5F, 0.0F, 0.5F);
            else pose.m_252880_(0.5F - wall.m_122429_() * 0.25F, 0.25F, 0.5F - wall.m_122431_() * 0.25F);
            pose.m_85841_(-1.0F, -1.0F, 1.0F);
            model.setupAnim(mouth, yRot, 0.0F);
            model.m_7695_(pose, buffers.m_6299_(type), light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            pose.m_85849_();
        }
    }
}
