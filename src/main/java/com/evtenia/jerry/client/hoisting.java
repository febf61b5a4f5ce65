/*
 * Computes where a carried companion is drawn for one frame. A player carrier is tried first, then
 * a companion mount, and each case uses its own seat offset and yaw rules. translation is the seat
 * minus the dog's own interpolated position, so adding it to that position lands on the seat.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.ai.carrying;
import com.evtenia.jerry.ai.evacuation;
import com.evtenia.jerry.entity.companion;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Where a carried dog is drawn: its seat position, the translation from its own interpolated
 *  position to that seat, and its yaw. */
public record hoisting(Vec3 position, Vec3 translation, float yaw) {
	/** The carried transform for this frame, or null if the dog is not being carried. */
	public static hoisting forEntity(companion dog, float partial) {
		// A carrier is used only if it is also holding this dog; otherwise the mount case is
		// tried.
		var player = evacuation.carrier(dog);
		if (player != null && evacuation.holding(player, dog))
		{
			// Carried by a player: seat follows the player's interpolated body yaw.
			var bodyYaw = net.minecraft.util.Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
			var seat = new Vec3(player.f_19790_, player.f_19791_, player.f_19792_)
					.m_165921_(player.m_20182_(), partial).m_82549_(evacuation.passengerOffset(bodyYaw));
			return new hoisting(seat, seat.m_82546_(new Vec3(dog.f_19790_, dog.f_19791_, dog.f_19792_)
					.m_165921_(dog.m_20182_(), partial)), evacuation.passengerYaw(bodyYaw));
		}
		// Carried by another companion it is riding.
		if (dog.m_20202_() instanceof companion mount && carrying.holding(mount, dog))
			return sample(new Vec3(mount.f_19790_, mount.f_19791_, mount.f_19792_), mount.m_20182_(),
					mount.f_20884_, mount.f_20883_,
					new Vec3(dog.f_19790_, dog.f_19791_, dog.f_19792_), dog.m_20182_(), partial);
		return null;
	}

	/** Interpolates carrier and dog for the partial tick and places the dog on the carrier's seat. */
	static hoisting sample(Vec3 carrierOld, Vec3 carrierNow, float oldYaw, float newYaw,
			Vec3 dogOld, Vec3 dogNow, float partial) {
		// Carrier and dog are interpolated with the same partial value, so the translation holds
		// no lag between them.
		var yaw = Mth.m_14189_(partial, oldYaw, newYaw);
		var seat = carrierOld.m_165921_(carrierNow, partial).m_82549_(carrying.passengerOffset(yaw));
		return new hoisting(seat, seat.m_82546_(dogOld.m_165921_(dogNow, partial)), carrying.passengerYaw(yaw));
	}
}
