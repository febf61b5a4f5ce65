/*
 * Finds the lowest transformed vertex of a bone tree, posed from an identity stack, and shifts the
 * given bone vertically so that point lands just above y = 0. Head and tail subtrees are ignored
 * unless the rolled variant is used.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenia.jerry.internal.animation.cache.object.GeoBone;
import com.evtenia.jerry.internal.animation.util.RenderUtils;

import org.joml.Vector3f;

/**
 * Vertical grounding of a posed model: the root is moved so that the lowest
 * transformed vertex sits just above the ground.
 */
final class grounding {
	private grounding() {}

	/** Grounds on every bone except head and tail. */
	static void plant(GeoBone self) {
		plant(self, false);
	}

	/** Grounds on every bone, head and tail included. */
	static void plantRolled(GeoBone self) {
		plant(self, true);
	}

	private static void plant(GeoBone self, boolean rolled) {
		var lowest = bottom(self, new PoseStack(), rolled);
		// No vertices found: change nothing.
		if (!Float.isFinite(lowest))
			return;
		// Bone positions are in sixteenths of a block.
		var clearance = 0.01f;
		// lowest is in blocks. For example, lowest = -.2 gives (-.2 + .01) * 16 = -3.04, which
		// raises posY by 3.04.
		self.setPosY(self.getPosY() - (lowest + clearance) * 16f);
	}

	private static float bottom(GeoBone bone, PoseStack pose, boolean rolled) {
		if (!rolled && (bone.getName().equals("head") || bone.getName().equals("tail")))
			return Float.POSITIVE_INFINITY;
		pose.m_85836_();
		RenderUtils.prepMatrixForBone(pose, bone);
		var lowest = Float.POSITIVE_INFINITY;
		var world = new Vector3f();
		for (var cube : bone.getCubes())
		{
			pose.m_85836_();
			RenderUtils.translateToPivotPoint(pose, cube);
			RenderUtils.rotateMatrixAroundCube(pose, cube);
			RenderUtils.translateAwayFromPivotPoint(pose, cube);
			// Skip missing quads.
			for (var quad : cube.quads())
			{
				if (quad == null)
					continue;
				for (var vertex : quad.vertices())
				{
					pose.m_85850_().m_252922_().transformPosition(vertex.position(), world);
					lowest = Math.min(lowest, world.y);
				}
			}
			pose.m_85849_();
		}
		for (var child : bone.getChildBones())
			lowest = Math.min(lowest, bottom(child, pose, rolled));
		pose.m_85849_();
		return lowest;
	}
}
