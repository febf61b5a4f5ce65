/*
 * Ocelot-shaped model for performer entities. It reuses OcelotModel's own mesh on a 64 by 32
 * texture, clamps head turn and tilt before the normal pose update, and lets renderFace draw one
 * extra textured quad that follows the head part.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evtenia.jerry.entity.performer;

import net.minecraft.client.model.OcelotModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

public final class watcher extends OcelotModel<performer> {
    public watcher() {
        super(LayerDefinition.m_171565_(OcelotModel.m_170768_(CubeDeformation.f_171458_), 64, 32).m_171564_());
    }

    @Override
    public void m_6973_(performer cat, float swing, float amount, float age, float yaw, float pitch) {
        // Limit how far the head can turn and tilt.
        super.m_6973_(cat,swing,amount,age,Mth.m_14036_(yaw,-45,45),Mth.m_14036_(pitch,-25,30));
    }

    public void renderFace(PoseStack pose, VertexConsumer out, int light) {
        // Pushed so the head transform applied next stays local to the quad; popped after the four
        // vertices.
        pose.m_85836_();
        f_103135_.m_104299_(pose);
        // Textured face quad drawn in head space, just in front of the head.
        faceVertex(pose,out,-2.5f,-2,1/16f,5/32f,light);
        // The corners run around the rectangle from x -2.5 to 2.5 and y -2 to 2 pixels, mapped to
        // u 4/64 to 11/64 and v 5/32 to 10/32.
        faceVertex(pose,out,-2.5f,2,1/16f,10/32f,light);
        faceVertex(pose,out,2.5f,2,11/64f,10/32f,light);
        faceVertex(pose,out,2.5f,-2,11/64f,5/32f,light);
        pose.m_85849_();
    }
    private static void faceVertex(PoseStack pose,VertexConsumer out,float x,float y,float u,float v,int light){
        // Pixel units are divided by 16 into block units, and z of -3.015 pixels keeps the quad
        // just in front of the head, facing the -z normal. White full-alpha color leaves the
        // texture unchanged.
        out.m_252986_(pose.m_85850_().m_252922_(),x/16,y/16,-3.015f/16).m_6122_(255,255,255,255).m_7421_(u,v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_85850_().m_252943_(),0,0,-1).m_5752_();
    }
}
