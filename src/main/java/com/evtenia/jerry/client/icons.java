/*
 * Draws floating 3D icons in the world: an alert or question mark, and a speaker whose wave parts
 * animate separately. Both entry points sample symbols at an age, place the icon with transform
 * and pass glyphs.Face lists to draw through one buffer. Every pose push has its pop in a finally
 * block, so a failure mid-draw leaves the caller's pose stack balanced.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

final class icons {
    private icons() {
    }

    static void reaction(PoseStack pose, MultiBufferSource buffers, boolean alert, float age) {
        symbols motion = symbols.sample(age);
        // A near-zero scale hides the icon, so nothing is pushed or drawn.
        if (motion.scale() < 0.001F) return;
        pose.m_85836_();
        try {
            transform(pose, motion);
            draw(pose, buffer(buffers), alert ? glyphs.ALERT : glyphs.QUESTION, 0xCC211D);
        } finally {
            pose.m_85849_();
        }
    }

    static void speaker(PoseStack pose, MultiBufferSource buffers, float age) {
        symbols motion = symbols.sample(age);
        if (motion.scale() < 0.001F) return;
        pose.m_85836_();
        try {
            transform(pose, motion);
            VertexConsumer out = buffer(buffers);
            for (waveform.Part part : waveform.PARTS) {
                float wave = part.scale(age);
                if (wave < 0.001F) continue;
                pose.m_85836_();
                try {
                    float[] pivot = part.pivot();
                    // Moving to the pivot, scaling, then moving back makes each wave part grow
                    // about its own pivot rather than the icon origin.
                    pose.m_252880_(pivot[0], pivot[1], pivot[2]);
                    pose.m_85841_(wave, wave, wave);
                    pose.m_252880_(-pivot[0], -pivot[1], -pivot[2]);
                    draw(pose, out, part.faces(), 0x202020);
                } finally {
                    pose.m_85849_();
                }
            }
        } finally {
            pose.m_85849_();
        }
    }

    private static void transform(PoseStack pose, symbols motion) {
        // Vertices end up scaled first, then rolled about Z, turned about Y and lifted by height.
        pose.m_252880_(0.0F, motion.height(), 0.0F);
        pose.m_252781_(Axis.f_252436_.m_252977_(motion.yaw()));
        pose.m_252781_(Axis.f_252403_.m_252977_(motion.roll()));
        pose.m_85841_(motion.scale(), motion.scale(), motion.scale());
    }

    private static VertexConsumer buffer(MultiBufferSource buffers) {
        return buffers.m_6299_(RenderType.m_110446_(assets.texture("effect/ritual_white")));
    }

    private static void draw(PoseStack pose, VertexConsumer out, List<glyphs.Face> faces, int color) {
        // Each 0xRRGGBB channel is multiplied by the face shade and capped at 255: 0xCC211D with
        // shade 1.3 gives 255, 42, 37.
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        for (glyphs.Face face : faces) {
            float[] points = face.positions();
            for (int i = 0; i < points.length; i += 3) {
                // Positions are read as x, y, z triples, one vertex each; all vertices share one
                // texture point and a fixed light, and normals pass through the pose normal
                // matrix.
                out.m_252986_(pose.m_85850_().m_252922_(), points[i], points[i + 1], points[i + 2])
                        .m_6122_(Math.min(255, (int) (red * face.shade())), Math.min(255, (int) (green * face.shade())),
                                Math.min(255, (int) (blue * face.shade())), 255)
                        .m_7421_(0.5F, 0.5F).m_86008_(OverlayTexture.f_118083_).m_85969_(15_728_880)
                        .m_252939_(pose.m_85850_().m_252943_(), face.nx(), face.ny(), face.nz()).m_5752_();
            }
        }
    }
}
