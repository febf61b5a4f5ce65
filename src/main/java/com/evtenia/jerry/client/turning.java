/*
 * Writes a root bone's Z rotation into a snapshot as its initial value plus the change wrapped
 * into [-π, π], then always clears the bone's state changes.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.internal.animation.core.animatable.model.CoreGeoBone;
import com.evtenia.jerry.internal.animation.core.state.BoneSnapshot;

final class turning {
	private static final float TURN = (float) (Math.PI * 2.0);

	private turning() {
	}

	static void remember(CoreGeoBone root, BoneSnapshot snapshot) {
		if (snapshot != null) {
			float initial = root.getInitialSnapshot().getRotZ();
			// Example: initial 0 and rotZ 4 give 4 - 2π, about -2.28.
			float offset = (root.getRotZ() - initial) % TURN;
			if (offset > Math.PI) {
				offset -= TURN;
			} else if (offset < -Math.PI) {
				offset += TURN;
			}
			snapshot.updateRotation(snapshot.getRotX(), snapshot.getRotY(), initial + offset);
			snapshot.startRotAnim();
		}
		root.resetStateChanges();
	}
}
