/*
 * Runs a short scene in which the companion runs off to hide, preferably inside a nearby chest and
 * otherwise in a walled or roofed spot, and later comes back out. All progress lives in the
 * caller's memory tag: the scene tag under KEY holds the stage and counters, and "HideChest" holds
 * the chosen chest. Callers start it with begin, then call tick once per game tick; controls and
 * finish end it early. Once finish marks a scene DONE, the tag stays in memory, so begin ignores
 * this memory until KEY is removed.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

final class hideaway {
	static final String KEY = "Hiding";
	// Stages of a hiding scene, stored under "Stage".
	private static final int APPROACH = 1;
	private static final int HIDING = 2;
	private static final int LEAVING = 3;
	private static final int RESTING = 4;
	private static final int DONE = 5;

	private hideaway() {
	}

	/**
	 * Returns at once if any scene tag exists, including a finished one. Otherwise it first undoes
	 * leftovers of an earlier hide: it moves a dog still in pose 2 onto the first side of its
	 * chest that passes safe, and it closes the stored chest's lid. The new scene starts as
	 * RESTING. With no chest and no cover found, it stays RESTING with WATCH, so the dog simply
	 * waits in place until the quiet limit in tick ends it.
	 */
	static void begin(ServerLevel level, CompoundTag memory, companion dog) {
		if (memory.m_128441_(KEY)) {
			return;
		}
		if (dog.scenePose() == 2) {
			// Step the dog out of a chest it is still sitting in.
			for (Direction side : Direction.Plane.HORIZONTAL) {
				if (memory.m_128441_("HideChest")) {
					BlockPos chest = BlockPos.m_122022_(memory.m_128454_("HideChest"));
					if (dog.m_20183_().equals(chest)) {
						BlockPos exit = chest.m_121945_(side);
						if (safe(level, dog, exit)) {
							dog.m_146884_(Vec3.m_82539_(exit));
							break;
						}
					}
				}
			}
			dog.scenePose(0);
			dog.m_20242_(false);
			dog.f_19794_ = false;
		}
		if (memory.m_128441_("HideChest")) {
			lid(level, BlockPos.m_122022_(memory.m_128454_("HideChest")), 0);
		}
		memory.m_128473_("HideChest");
		dog.hidingAt(null);
		dog.hidingReveal(0.0f);
		CompoundTag scene = new CompoundTag();
		scene.m_128405_("PreviousFace", dog.expression());
		scene.m_128356_("Revision", dog.actionRevision);
		scene.m_128405_("EntityTick", dog.f_19797_);
		scene.m_128405_("Stage", RESTING);
		memory.m_128365_(KEY, scene);
		// Staying, working, riding or leashed dogs get a scene that is already DONE, so finished
		// reports true right away.
		if (dog.activity() == activity.STAY || dog.working() || dog.m_20159_() || dog.m_21523_()) {
			scene.m_128405_("Stage", DONE);
			return;
		}
		dog.expression(5);
		BlockPos chest = findChest(level, dog);
		if (chest != null) {
			memory.m_128356_("HideChest", chest.m_121878_());
			scene.m_128356_("Destination", front(level, chest).m_121878_());
		} else {
			BlockPos cover = findCover(level, dog);
			if (cover != null) {
				scene.m_128356_("Destination", cover.m_121878_());
			}
		}
		if (scene.m_128441_("Destination")) {
			scene.m_128405_("Stage", APPROACH);
			// Starts at the maximum so the first distance sample always counts as progress and
			// resets "Still" to 0.
			scene.m_128347_("Distance", Double.MAX_VALUE);
			dog.activity(activity.FOLLOW, 0);
		} else {
			dog.activity(activity.WATCH, 0);
		}
	}

	static boolean active(CompoundTag memory) {
		int stage = memory.m_128469_(KEY).m_128451_("Stage");
		return stage > 0 && stage < DONE;
	}

	static boolean finished(CompoundTag memory) {
		return memory.m_128469_(KEY).m_128451_("Stage") == DONE;
	}

	/**
	 * A change of actionRevision means some other action replaced the scene's one, so it ends
	 * without stopping navigation or forcing FOLLOW (appear false). A mount, leash, target or work
	 * ends it the same way.
	 */
	static boolean controls(ServerLevel level, CompoundTag memory, companion dog) {
		if (!active(memory)) {
			return false;
		}
		CompoundTag scene = memory.m_128469_(KEY);
		// The entity tick counter restarted (e.g. after reload), so the stored revision is stale.
		if (dog.f_19797_ < scene.m_128451_("EntityTick")) {
			scene.m_128356_("Revision", dog.actionRevision);
		}
		scene.m_128405_("EntityTick", dog.f_19797_);
		if (dog.actionRevision != scene.m_128454_("Revision") || dog.m_20159_() || dog.m_21523_()
				|| dog.m_5448_() != null || dog.working()) {
			finish(level, memory, dog, false);
			return false;
		}
		return true;
	}

	static void tick(ServerLevel level, CompoundTag memory, companion dog) {
		if (!controls(level, memory, dog)) {
			return;
		}
		CompoundTag scene = memory.m_128469_(KEY);
		int age = scene.m_128451_("Age") + 1;
		scene.m_128405_("Age", age);
		boolean rest = memory.m_128471_("WaitOut");
		// A scene running past 500 ticks always ends while approaching; in later stages it ends
		// only if "WaitOut" is not set.
		if (age > 500 && (!rest || scene.m_128451_("Stage") == APPROACH)) {
			finish(level, memory, dog, true);
			return;
		}
		if (memory.m_128441_("HideChest") && !usable(level, BlockPos.m_122022_(memory.m_128454_("HideChest")))) {
			finish(level, memory, dog, true);
			return;
		}
		if (scene.m_128451_("Stage") == APPROACH) {
			BlockPos destination = BlockPos.m_122022_(scene.m_128454_("Destination"));
			if (!safe(level, dog, destination)) {
				finish(level, memory, dog, true);
				return;
			}
			double distance = dog.m_20182_().m_82557_(Vec3.m_82539_(destination));
			// Both sides are squared, so arrival means within 0.5 blocks of the destination
			// centre.
			if (distance <= 0.25) {
				dog.m_21573_().m_26573_();
				dog.activity(activity.WATCH, 0);
				scene.m_128405_("Stage", memory.m_128441_("HideChest") ? HIDING : RESTING);
				scene.m_128405_("Quiet", 0);
			} else {
				// Progress means the squared distance fell by more than 0.02. For example, 80
				// ticks in a row without that, or age above 300, abandons the approach.
				int still = distance < scene.m_128459_("Distance") - 0.02 ? 0 : scene.m_128451_("Still") + 1;
				scene.m_128347_("Distance", distance);
				scene.m_128405_("Still", still);
				if (still >= 80 || age > 300) {
					finish(level, memory, dog, true);
					return;
				}
				// Re-plans on ages 1, 11, 21 and so on, or whenever navigation has finished.
				// Planning also waits until the dog is on the ground or in water.
				if (age % 10 != 1 && !dog.m_21573_().m_26571_()) {
					return;
				}
				if (!dog.m_20096_() && !dog.m_20069_()) {
					return;
				}
				Path path = dog.m_21573_().m_7864_(destination, 0);
				if (path == null || !path.m_77403_() || !dog.m_21573_().m_26536_(path, 1.05)) {
					finish(level, memory, dog, true);
				}
				return;
			}
		}
		int quiet = scene.m_128451_("Quiet") + 1;
		scene.m_128405_("Quiet", quiet);
		if (scene.m_128451_("Stage") == RESTING) {
			if (!rest && quiet >= (memory.m_128471_("Comforted") ? 40 : 160)) {
				finish(level, memory, dog, true);
			}
			return;
		}
		// Only HIDING and LEAVING reach here, because RESTING returned above. Both keep the dog
		// posed inside the chest and turned along the chest's direction property every tick.
		BlockPos chest = BlockPos.m_122022_(memory.m_128454_("HideChest"));
		float yaw = level.m_8055_(chest).m_61143_(ChestBlock.f_51478_).m_122435_();
		dog.m_146922_(yaw);
		dog.m_5616_(yaw);
		dog.m_5618_(yaw);
		dog.scenePose(2);
		dog.hidingAt(chest);
		dog.expression(5);
		// 12.25 is a squared distance, so a living non-spectator player must be within 3.5 blocks
		// of the chest centre and able to see the dog. Any viewer of the chest, or "Comforted",
		// also counts as found.
		boolean discovered = memory.m_128471_("Comforted") || viewers(level, chest) > 0
				|| level.m_6907_().stream().anyMatch(player -> player.m_6084_() && !player.m_5833_()
						&& player.m_20238_(Vec3.m_82512_(chest)) < 12.25
						&& player.m_142582_(dog));
		dog.hidingReveal(Mth.m_14121_(dog.hidingReveal(), discovered ? 1.0f : 0.0f, 0.08f));
		if (scene.m_128451_("Stage") == HIDING) {
			// The rescue value climbs with quiet up to 25, then jumps to 60.
			dog.rescueTick(quiet <= 25 ? quiet : 60);
			lid(level, chest, 0);
			// Without "WaitOut", the dog leaves after 160 quiet ticks, or after 45 once comforted.
			if (rest || quiet < 160
					&& (!memory.m_128471_("Comforted") || quiet < 45)) {
				return;
			}
			scene.m_128405_("Stage", LEAVING);
			scene.m_128405_("Quiet", 0);
			return;
		}
		// While leaving, the value runs from 91 up to a cap of 120, and after 30 ticks the scene
		// ends.
		dog.rescueTick(Math.min(120, 90 + quiet));
		if (quiet >= 30) {
			finish(level, memory, dog, true);
		}
	}

	static void cancel(ServerLevel level, CompoundTag memory, companion dog) {
		// Also cleans up a dog left in pose 2 when no scene is active; dog may be null, and then
		// only the memory and lid are reset.
		if (active(memory) || dog != null && dog.scenePose() == 2) {
			finish(level, memory, dog, true);
		}
	}

	private static void finish(ServerLevel level, CompoundTag memory, companion dog, boolean appear) {
		CompoundTag scene = memory.m_128469_(KEY);
		if (memory.m_128441_("HideChest")) {
			lid(level, BlockPos.m_122022_(memory.m_128454_("HideChest")), 0);
		}
		memory.m_128473_("HideChest");
		scene.m_128405_("Stage", DONE);
		// Stores the scene tag back, so a freshly created empty tag also ends up in memory marked
		// DONE.
		memory.m_128365_(KEY, scene);
		if (dog == null) {
			return;
		}
		if (appear) {
			dog.m_21573_().m_26573_();
		}
		if (dog.scenePose() == 2) {
			dog.scenePose(0);
		}
		dog.hidingAt(null);
		dog.hidingReveal(0.0f);
		dog.rescueTick(0);
		// Restores the earlier face only when the current face is one this scene sets, so a face
		// changed by other code is kept.
		if (dog.expression() == 6 || dog.expression() == 5) {
			dog.expression(scene.m_128451_("PreviousFace"));
		}
		if (appear && (dog.activity() == activity.WATCH || dog.activity() == activity.FOLLOW)) {
			dog.activity(activity.FOLLOW, 0);
		}
	}

	private static BlockPos findChest(ServerLevel level, companion dog) {
		BlockPos center = dog.m_20183_();
		ArrayList<BlockPos> chests = new ArrayList<>();
		// The box reaches 12 blocks sideways, 4 down and 6 up, and the squared limit of 180 trims
		// it to roughly 13.4 blocks. A chest counts only if its front square passes safe. The
		// nearest 24 are then tried in order, and the first with a complete path wins.
		for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-12, -4, -12), center.m_7918_(12, 6, 12))) {
			if (pos.m_123331_(center) <= 180.0 && usable(level, pos)
					&& safe(level, dog, front(level, pos))) {
				chests.add(pos.m_7949_());
			}
		}
		chests.sort(Comparator.comparingDouble(pos -> pos.m_203193_(dog.m_20182_())));
		for (BlockPos pos : chests.stream().limit(24).toList()) {
			Path path = dog.m_21573_().m_7864_(front(level, pos), 0);
			if (path != null && path.m_77403_()) {
				return pos;
			}
		}
		return null;
	}

	private static BlockPos findCover(ServerLevel level, companion dog) {
		BlockPos center = dog.m_20183_();
		ArrayList<BlockPos> spots = new ArrayList<>();
		for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-8, -3, -8), center.m_7918_(8, 4, 8))) {
			// Keeps spots with a squared distance from 4 to 80, that is from 2 to about 8.9
			// blocks, so the dog does not just stay where it is.
			if (pos.m_123331_(center) < 4.0 || pos.m_123331_(center) > 80.0 || !safe(level, dog, pos)) {
				continue;
			}
			int blocked = 0;
			for (Direction side : Direction.Plane.HORIZONTAL) {
				if (!level.m_8055_(pos.m_121945_(side)).m_60812_(level, pos.m_121945_(side)).m_83281_()) {
					blocked++;
				}
			}
			// A spot counts as cover if walled on two sides or roofed over.
			if (blocked >= 2 || !level.m_8055_(pos.m_6630_(2)).m_60812_(level, pos.m_6630_(2)).m_83281_()) {
				spots.add(pos.m_7949_());
			}
		}
		spots.sort(Comparator.comparingDouble(pos -> pos.m_203193_(dog.m_20182_())));
		for (BlockPos pos : spots.stream().limit(24).toList()) {
			Path path = dog.m_21573_().m_7864_(pos, 0);
			if (path != null && path.m_77403_()) {
				return pos;
			}
		}
		return null;
	}

	private static BlockPos front(ServerLevel level, BlockPos chest) {
		return chest.m_121945_(level.m_8055_(chest).m_61143_(ChestBlock.f_51478_));
	}

	static boolean usable(ServerLevel level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		if (!drySpace(level, pos) || !state.m_60713_(Blocks.f_50087_)) {
			return false;
		}
		// For a double chest, the neighbour must be a chest facing the same way with the opposite
		// half type, or the pair is rejected.
		if (state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) {
			return true;
		}
		BlockPos other = pos.m_121945_(ChestBlock.m_51584_(state));
		BlockState otherState = level.m_8055_(other);
		return drySpace(level, other) && otherState.m_60713_(Blocks.f_50087_)
				&& otherState.m_61143_(ChestBlock.f_51478_) == state.m_61143_(ChestBlock.f_51478_)
				&& otherState.m_61143_(ChestBlock.f_51479_)
						== state.m_61143_(ChestBlock.f_51479_).m_61486_();
	}

	static int viewers(ServerLevel level, BlockPos chest) {
		return level.m_46805_(chest) ? ChestBlockEntity.m_59086_(level, chest) : 0;
	}

	/**
	 * Sends chest block event 1 with a count of max(viewers, taken). Passing 0 therefore lowers
	 * the lid only as far as the real viewer count allows, and the other half of a double chest
	 * gets the same event.
	 */
	static void lid(ServerLevel level, BlockPos chest, int taken) {
		if (!level.m_46805_(chest) || !level.m_8055_(chest).m_60713_(Blocks.f_50087_)) {
			return;
		}
		level.m_7696_(chest, Blocks.f_50087_, 1, Math.max(viewers(level, chest), taken));
		BlockState state = level.m_8055_(chest);
		if (state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) {
			return;
		}
		BlockPos otherPos = chest.m_121945_(ChestBlock.m_51584_(state));
		if (level.m_46805_(otherPos) && level.m_8055_(otherPos).m_60713_(Blocks.f_50087_)) {
			level.m_7696_(otherPos, Blocks.f_50087_, 1, Math.max(viewers(level, otherPos), taken));
		}
	}

	private static boolean safe(ServerLevel level, companion dog, BlockPos pos) {
		// Moves the dog's bounding box so its position sits at the bottom centre of pos, then
		// requires that the moved box collides with nothing.
		return drySpace(level, pos) && level.m_45756_(dog,
				dog.m_20191_().m_82383_(Vec3.m_82539_(pos).m_82546_(dog.m_20182_())));
	}

	private static boolean drySpace(ServerLevel level, BlockPos pos) {
		// Needs a loaded position inside the build height and the world border. There must be no
		// fluid at pos or at the blocks above and below it, the block above must be replaceable,
		// and the block below must have a sturdy top face.
		if (!level.m_46805_(pos) || level.m_151570_(pos) || level.m_151570_(pos.m_7494_())
				|| !level.m_6857_().m_61937_(pos) || !level.m_6425_(pos).m_76178_()
				|| !level.m_6425_(pos.m_7494_()).m_76178_() || !level.m_6425_(pos.m_7495_()).m_76178_()
				|| !level.m_8055_(pos.m_7494_()).m_247087_()
				|| !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
			return false;
		}
		BlockState below = level.m_8055_(pos.m_7495_());
		// Rejects five specific floor block types even when they are sturdy.
		return !below.m_60713_(Blocks.f_50450_) && !below.m_60713_(Blocks.f_50683_)
				&& !below.m_60713_(Blocks.f_50684_) && !below.m_60713_(Blocks.f_50128_)
				&& !below.m_60713_(Blocks.f_152499_);
	}
}
