/*
 * Runs a shore rest: begin checks that the scene is calm and finds visible water within four
 * blocks, then stores the mode, face, duration, water and rest spot in the action tag and hands it
 * to company.begin. tick re-checks those conditions on each call and returns false to end the
 * rest; otherwise it holds the companion still, sets its face and gaze, and calls company.tick.
 * finish calls company.finish, then restores the prior activity and face only if nothing else has
 * taken over the companion.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A timed shore rest in which the companion stands still beside nearby visible water. */
final class respite {
	static final String MODE = "shore_rest";
	static final int DURATION = 120;
	static final int WATCHFUL_AT = 80;

	private respite() {}

	static boolean begin(ServerLevel level, ServerPlayer player, companion real,
			companion fake, CompoundTag action) {
		if (!safe(level, player, fake)) return false;
		var water = water(level, fake);
		if (water == null) return false;
		action.m_128359_("Mode", MODE);
		action.m_128405_("Face", 7);
		action.m_128405_("Duration", DURATION);
		action.m_128356_("Water", water.m_121878_());
		action.m_128347_("RestX", fake.m_20185_());
		action.m_128347_("RestY", fake.m_20186_());
		action.m_128347_("RestZ", fake.m_20189_());
		company.begin(level, player, real, fake, action);
		return true;
	}

	static boolean tick(ServerLevel level, ServerPlayer player, companion fake,
			CompoundTag action) {
		var water = BlockPos.m_122022_(action.m_128454_("Water"));
		// Ends the rest when the gate fails, when the stored water is no longer visible, or when
		// the companion has drifted past 0.36 from its rest spot. Once Age exceeds 1, it also ends
		// if another action has changed its activity, action ticks or face.
		if (!safe(level, player, fake) || !visibleWater(level, fake, water)
				|| fake.m_20238_(new Vec3(
					action.m_128459_("RestX"), action.m_128459_("RestY"), action.m_128459_("RestZ")))
					> 0.36 || action.m_128451_("Age") > 1
					&& (fake.activity() != activity.UPRIGHT || fake.actionTicks != 0
						|| fake.expression() != action.m_128451_("Face")))
			return false;
		fake.m_21573_().m_26573_();
		fake.activity(activity.UPRIGHT, 0);
		fake.shoreRestTick(action.m_128451_("Age"));
		// Face is 7 until Age 80, then 17; finish compares this stored Face before restoring
		// PreviousFace.
		action.m_128405_("Face", action.m_128451_("Age") >= WATCHFUL_AT ? 17 : 7);
		fake.expression(action.m_128451_("Face"));
		company.tick(level, player, fake, action);
		// Looks out over the water first, then turns to the player.
		if (action.m_128451_("Age") < 28) {
			fake.attention(-1);
			var pos = Vec3.m_82512_(water);
			fake.m_21563_().m_24950_(pos.f_82479_, fake.m_20188_(), pos.f_82481_, 12.0F, 8.0F);
		} else {
			fake.attention(player.m_19879_());
			fake.m_21563_().m_24960_(player, 18.0F, 12.0F);
		}
		return true;
	}

	static void finish(ServerLevel level, companion fake, CompoundTag action) {
		company.finish(level, action);
		if (fake == null) return;
		fake.shoreRestTick(-1);
		// A newer action revision or a scene pose means another action owns the companion, so its
		// state is left alone.
		if (fake.actionRevision != action.m_128454_("Revision")
				|| fake.scenePose() != 0) return;
		if (fake.activity() == activity.UPRIGHT && fake.actionTicks == 0) {
			fake.m_21573_().m_26573_();
			var previous = action.m_128451_("Activity");
			// A stored activity index outside the enum falls back to FOLLOW.
			fake.activity(previous >= 0 && previous < activity.values().length
					? activity.values()[previous] : activity.FOLLOW, action.m_128451_("Ticks"));
			fake.attention(-1);
		}
		if (fake.expression() == action.m_128451_("Face"))
			fake.expression(action.m_128451_("PreviousFace"));
	}

	private static boolean safe(ServerLevel level, ServerPlayer player, companion fake) {
		// begin and tick share this gate, so any condition here that turns false mid-rest ends the
		// rest on the next tick.
		return level.m_46461_() && level.m_45527_(fake.m_20183_())
				&& fake.m_20096_() && !fake.m_20072_()
				&& !fake.m_20077_() && !fake.m_6060_()
				&& player.f_20916_ == 0 && !player.m_6060_()
				&& !player.m_20072_() && !player.m_20077_() && !player.m_20159_()
				&& fake.m_20280_(player) <= 64
				&& fake.m_142582_(player)
				&& level.m_8055_(fake.m_20183_().m_7495_()).m_60783_(
					level, fake.m_20183_().m_7495_(), Direction.UP)
				&& !level.m_186434_(fake,
					fake.m_20191_().m_82377_(0.3, 0, 0.3).m_82363_(0, 1, 0)).iterator().hasNext();
	}

	private static BlockPos water(ServerLevel level, companion fake) {
		var origin = fake.m_20183_();
		for (var radius = 1; radius <= 4; radius++)
			for (var dx = -radius; dx <= radius; dx++)
				for (var dz = -radius; dz <= radius; dz++) {
					// Only the ring at this radius is kept, so nearer rings are searched first;
					// radius 2 checks the 16 border cells, each at three heights.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
					for (var dy = 0; dy >= -2; dy--) {
						var candidate = origin.m_7918_(dx, dy, dz);
						if (visibleWater(level, fake, candidate))
							return candidate.m_7949_();
					}
				}
		return null;
	}

	private static boolean visibleWater(ServerLevel level, companion fake, BlockPos water) {
		return level.m_46805_(water) && level.m_6425_(water).m_205070_(FluidTags.f_13131_)
				&& level.m_45547_(new ClipContext(fake.m_146892_(),
					Vec3.m_82512_(water).m_82520_(0, .51, 0),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, fake)).m_6662_()
					== HitResult.Type.MISS;
	}
}
