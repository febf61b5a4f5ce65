/*
 * Renders a hound from the wolf model's parts according to its style(). Style 3 draws a pile of 21
 * posed wolves, style 2 stands one upright, and every other style draws one lying wolf; each style
 * also gets its own skin. The parts are fields reused by every draw, so each draw resets them and
 * then sets only the rotations it needs. The static tuning values are non-final and shared by
 * every instance.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evtenia.jerry.entity.hound;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

// A hound drawn with the vanilla wolf model's parts: lying, standing upright
// (style 2), or as a pile of bodies (style 3).
public final class sentinel extends EntityRenderer<hound> {

/**
 * UPRIGHT_ANGLE is in degrees; LIMB_SIGN multiplies the angle given to the limbs and head.
 */
static float UPRIGHT_ANGLE = 82f, UPRIGHT_PIVOT = 0.44f, UPRIGHT_LIFT = 0.38f, LIMB_SIGN = 1f;
static float UPRIGHT_CENTER = 0.95f;

private final ModelPart root;
private final ModelPart head, body, mane, tail;
private final ModelPart hindRight, hindLeft, frontRight, frontLeft;

public sentinel(EntityRendererProvider.Context context) {
	super(context);
	this.f_114477_ = 0.45f;
	root = context.m_174023_(ModelLayers.f_171221_);
	head = root.m_171324_("head");
	body = root.m_171324_("body");
	mane = root.m_171324_("upper_body");
	tail = root.m_171324_("tail");
	hindRight = root.m_171324_("right_hind_leg");
	hindLeft = root.m_171324_("left_hind_leg");
	frontRight = root.m_171324_("right_front_leg");
	frontLeft = root.m_171324_("left_front_leg");
}

/**
 * For style 3 the visibility test grows the entity's box by 5 on every side, and the distance
 * check still applies.
 */
@Override
public boolean m_5523_(hound entity, Frustum frustum, double camX, double camY, double camZ) {
	// The pile reaches well past the wolf's own box.
	if (entity.style() == 3)
		return entity.m_6000_(camX, camY, camZ)
			&& frustum.m_113029_(entity.m_20191_().m_82400_(5.0));
	return super.m_5523_(entity, frustum, camX, camY, camZ);
}

// Three rings of wolves lying around the entity, each one posed a little
// differently.
private void pile(hound entity, PoseStack pose, MultiBufferSource buffers, int light) {
	// Parts keep their rotations from the previous draw, so they are reset before posing.
	for (var part : new ModelPart[] { root, head, body, mane, tail, hindRight, hindLeft, frontRight, frontLeft })
		part.m_233569_();
	mane.f_104203_ = 1.5707964f;
	body.f_104203_ = 1.5707964f;
	var out = buffers.m_6299_(RenderType.m_110458_(m_5478_(entity)));
	for (int layer = 0; layer < 3; layer++) {
		// 10, 7 and 4 wolves per ring, 21 in all.
		int count = 10 - layer * 3;
		for (int row = 0; row < count; row++) {
			pose.m_85836_();
			float angle = row * 6.2831855f / count + layer * 0.67f;
			// In the outer ring, rows 0, 1 and 2 sit at radius 1.08, 1.18 and 1.28. Each step in
			// that cycle of three also sits 0.025 higher.
			float radius = 1.18f - layer * 0.28f + (row % 3 - 1) * 0.1f;
			pose.m_85837_(Mth.m_14089_(angle) * radius, 0.23 + layer * 0.29 + row % 3 * 0.025,
				Mth.m_14031_(angle) * radius);
			// Even rows turn 0.37 rad past the ring angle and tilt 88 degrees. Odd rows turn 0.49
			// back and tilt -95, so neighbors lie opposite ways.
			pose.m_252781_(Axis.f_252436_.m_252961_(angle + (row % 2 == 0 ? 0.37f : -0.49f)));
			pose.m_252781_(Axis.f_252403_.m_252977_(row % 2 == 0 ? 88f : -95f));
			tail.f_104203_ = 0.65f + row % 3 * 0.18f;
			head.f_104203_ = (row % 3 - 1) * 0.12f;
			head.f_104204_ = row % 2 == 0 ? 0.16f : -0.2f;
			frontLeft.f_104203_ = -0.14f - row % 3 * 0.09f;
			frontRight.f_104203_ = 0.12f + row % 2 * 0.11f;
			hindLeft.f_104203_ = 0.19f + row % 3 * 0.08f;
			hindRight.f_104203_ = -0.15f;
			pose.m_85841_(-1, -1, 1);
			pose.m_85837_(0, -0.65, 0);
			// All wolves share one buffer and the single light value sampled in render().
			root.m_104301_(pose, out, light, OverlayTexture.f_118083_);
			pose.m_85849_();
		}
	}
}

@Override
public ResourceLocation m_5478_(hound entity) {
	// One skin per style.
	return entity.style() == 3 ? skins.get(skins.Skin.DEAD) :
		entity.style() == 2 ? skins.get(skins.Skin.FACELESS_BLOODY) :
		entity.style() == 1 ? skins.get(skins.Skin.FACELESS_DARK) :
		skins.get(skins.Skin.FACELESS);
}

@Override
public void m_7392_(hound entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
	// Light is sampled once, 0.7 above the entity's position, for the whole pile.
	if (entity.style() == 3) { // a pile of bodies instead of a single wolf
		pile(entity, pose, buffers, atmosphere.lightAt(entity.m_9236_(),
			entity.m_20182_().m_82520_(0, 0.7, 0), light));
		return;
	}
	boolean mutation = entity.style() == 2;
	for (var part : new ModelPart[] {
		root, head, body, mane, tail, hindRight, hindLeft, frontRight, frontLeft
	}) part.m_233569_();
	body.f_104203_ = 1.5707964f;
	mane.f_104203_ = 1.5707964f;
	tail.f_104203_ = mutation ? 0.25f : 1.15f;
	pose.m_85836_();
	// Uses the entity's own rotation, not the yaw argument.
	pose.m_252781_(Axis.f_252436_.m_252977_(180 - entity.m_146908_()));
	if (mutation) { // stood upright: tilted about a pivot, limbs and head turned back by the same angle
		// Translate, rotate, translate back: the body tilts about a point shifted by (0, 0.38,
		// -0.51) with the defaults. It is then moved 0.44 back along z in the tilted frame.
		pose.m_252880_(0, UPRIGHT_LIFT, UPRIGHT_PIVOT - UPRIGHT_CENTER);
		pose.m_252781_(Axis.f_252529_.m_252977_(UPRIGHT_ANGLE));
		pose.m_252880_(0, 0, -UPRIGHT_PIVOT);
		// With the defaults this is 82 * 0.01745 ≈ 1.431 rad; the front legs get small extra
		// offsets.
		float lift = UPRIGHT_ANGLE * 0.017453292f * LIMB_SIGN;
		hindLeft.f_104203_ = lift;
		hindRight.f_104203_ = lift;
		frontRight.f_104203_ = lift + 0.06f;
		frontLeft.f_104203_ = lift + 0.02f;
		head.f_104203_ = lift;
	}
	// The same flip and offset serve the lying and the upright wolf; the pile uses -0.65 instead.
	pose.m_85841_(-1, -1, 1);
	pose.m_85837_(0, -1.501, 0);
	VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(m_5478_(entity)));
	root.m_104301_(pose, out, light, OverlayTexture.f_118083_);
	pose.m_85849_();
	// Runs after the pose is restored, so the superclass sees the stack as it was passed in.
	super.m_7392_(entity, yaw, partial, pose, buffers, light);
}

}
