/*
 * Works out where and how a companion is drawn while it rummages in a chest. place() reads the
 * chest block state on every call; nothing is cached. translation(), yaw() and head() each build
 * on place() and on rummaging's inside() fraction for the current scene frame, so their effects
 * fade in and out together. When place() is null they fall back to no shift, the tracked yaw and a
 * zero head turn.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.ai.nodding;
import com.evtenia.jerry.ai.rummaging;
import com.evtenia.jerry.entity.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;

// Where rummaging happens, and the pose it happens in.
final class rifling {

// The spot the companion is drawn at while rummaging, the yaw it faces there,
// and whether the chest is a double chest.
record Place(Vec3 origin, float yaw, boolean wide) {}

private rifling() {}

// Read from the chest block the companion is rummaging in; null when there is
// none, it is not loaded, or it is not a plain chest.
static Place place(companion pup) {
	var chest = pup.rummagingAt();
	// Chests in unloaded areas are not read, so they give no place.
	if (chest == null || !pup.m_9236_().m_46805_(chest)) return null;
	var state = pup.m_9236_().m_8055_(chest);
	if (!state.m_60713_(Blocks.f_50087_)) return null;

	var facing = state.m_61143_(ChestBlock.f_51478_);
	var origin = Vec3.m_82539_(chest);
	float yaw = facing.m_122435_();
	boolean wide = state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE;
	// A pair needs the partner half to be a chest as well, with a non-single type and the same
	// facing. Only then does origin move half a block toward it.
	if (wide) {
		var right = ChestBlock.m_51584_(state);
		var partner = chest.m_121945_(right);
		var other = pup.m_9236_().m_8055_(partner);
		if (!(other.m_60713_(Blocks.f_50087_)
				&& other.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE
				&& other.m_61143_(ChestBlock.f_51478_) == facing
			)) return null; // the client has not the partner yet, or it never was a pair
		origin = origin.m_82520_(right.m_122429_() * 0.5, 0, right.m_122431_() * 0.5); // the pair's center
		yaw = facing.m_122435_();
	}
	// Yaw 0 gives forward (0,0,1) and yaw 90 gives (-1,0,0). The inset below runs against forward:
	// 0.38 for a single chest, 0.08 for a pair.
	var forward = new Vec3(-Math.sin(Math.toRadians(yaw)), 0, Math.cos(Math.toRadians(yaw)));
	// Just inset from the chest, and slightly shifted in height.
	return new Place(origin.m_82549_(forward.m_82490_(wide ? -0.08 : -0.38)).m_82520_(0, wide ? -0.12 : 0.06, 0), yaw, wide);
}

// The shift from the companion's rendered position toward the place, eased by
// rummaging's inside() and lifted by its hop.
static Vec3 translation(companion pup, float partial) {
	var place = place(pup);
	if (place == null) return Vec3.f_82478_;
	var motion = rummaging.at(pup.scenePoseFrame(partial));
	var drawn = new Vec3(
		Mth.m_14139_(partial, pup.f_19854_, pup.m_20185_()),
		Mth.m_14139_(partial, pup.f_19855_, pup.m_20186_()),
		Mth.m_14139_(partial, pup.f_19856_, pup.m_20189_())
	);
	// At inside()=0 the companion stays where it is drawn; at 1 it moves all the way to the place
	// origin. hop is added whatever inside() is.
	return place.origin().m_82546_(drawn).m_82490_(motion.inside()).m_82520_(0, motion.hop(), 0);
}

// Its own facing, blended toward the chest's as rummaging goes in.
static float yaw(companion pup, float partial, float tracked) {
	var place = place(pup);
	return place == null ? tracked : Mth.m_14189_(rummaging.at(pup.scenePoseFrame(partial)).inside(), tracked, place.yaw());
}

// Where the eyes are, moved along with the body's shift.
static Vec3 eyePosition(companion pup, float partial) {
	// Goes through translation(), so it reads the chest block again; the eyes sit 0.65 above the
	// shifted position.
	return pup.m_20318_(partial).m_82549_(translation(pup, partial)).m_82520_(0, 0.65, 0);
}

// The head turns toward the entity it pays attention to, faded in and out
// with rummaging.
static nodding head(companion pup, float partial) {
	var place = place(pup);
	var chest = pup.attention();
	if (place == null || chest == null) return new nodding(0, 0, 0);
	var toward = chest.m_20299_(partial).m_82546_(eyePosition(pup, partial));
	float yaw = yaw(pup, partial, Mth.m_14189_(partial, pup.f_20884_, pup.f_20883_));
	// In the body's frame: a direction's yaw is atan2(z, x) - 90 degrees.
	float ahead = (float) Math.toDegrees(Math.atan2(toward.f_82481_, toward.f_82479_)) - 90 - yaw;
	// Negated, so a target above the eyes gives a negative pitch.
	float pitch = -(float) Math.toDegrees(Math.atan2(toward.f_82480_, Math.sqrt(toward.f_82479_ * toward.f_82479_ + toward.f_82481_ * toward.f_82481_)));
	// With settled=0.5, a turn of 50 clamps to 35 and is halved to 17.5. At 0 the head faces
	// straight ahead.
	float settled = rummaging.at(pup.scenePoseFrame(partial)).inside();
	// Wrapped, then clamped to a narrow range.
	return new nodding(
		Mth.m_14036_(pitch, -24, 15) * settled,
		Mth.m_14036_(Mth.m_14177_(ahead), -35, 35) * settled, 0
	);
}

}
