/*
 * Item renderer that draws the sculpture model in place of a flat item, building the model on
 * first draw and reusing it.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Item renderer that draws the sculpture model for the effigy item. */
public final class effigy extends BlockEntityWithoutLevelRenderer {

    private sculpture model;

    public effigy() {super(Minecraft.m_91087_().m_167982_(),Minecraft.m_91087_().m_167973_());}

    @Override
    public void m_108829_(ItemStack item,ItemDisplayContext context,PoseStack pose,MultiBufferSource buffers,int light,int overlay) {
        if(model==null)model=new sculpture(Minecraft.m_91087_().m_167973_());
        pose.m_85836_();
        // Moves to the block's horizontal center with a small lift, then scales the model to three
        // quarters of its size; the pose is pushed and popped so the caller's transform is not
        // affected.
        pose.m_85837_(.5,.13,.5);
        pose.m_85841_(.75f,.75f,.75f);
        model.render(pose,buffers,light);
        pose.m_85849_();
    }
}
