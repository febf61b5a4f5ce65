/*
 * Renders the remnant as a frozen pose of the cat_withdraw choreography. The pose stack is
 * transformed relative to the entity's yaw, and the mesh is drawn at its last frame tick with the
 * entity's texture and the incoming light. The stack is then restored and the call is handed to
 * the superclass render.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evtenia.jerry.entity.remnant;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

// Draws a remnant as the last frame of the cat_withdraw choreography.
public final class remnants extends EntityRenderer<remnant> {

public remnants(EntityRendererProvider.Context context) {
	super(context);
	this.f_114477_ = 1.1f;
}

@Override
public ResourceLocation m_5478_(remnant entity) {
	return assets.texture("entity/mutant_cat");
}

@Override
public void m_7392_(remnant entity, float yaw, float tickProgress, PoseStack pose, MultiBufferSource buffers, int light) {
	pose.m_85836_();
	pose.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));
	pose.m_85837_(0, 0.83, 0);
	pose.m_252781_(Axis.f_252403_.m_252977_(90));
	pose.m_85841_(1.2f, 1.2f, 1.2f);
	// Moves the model's bones under the entity's origin.
	pose.m_85837_(0.0269, -1.7365, 0.2594);
	// lastFrameTick() holds the mesh at its end pose, so tickProgress never animates it.
	var mesh = choreography.get("cat_withdraw");
	mesh.renderOnce(pose, buffers.m_6299_(RenderType.m_110458_(m_5478_(entity))),
		mesh.lastFrameTick(), light);
	pose.m_85849_();
	super.m_7392_(entity, yaw, tickProgress, pose, buffers, light);
}

}
