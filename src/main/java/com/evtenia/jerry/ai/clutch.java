/*
 * Runs a staged grab in which the performer walks to a stand point beside a resting companion and
 * plays the grip clip. At tick 20 it mounts the companion, carries it along a 61-sample palm path,
 * and puts it back at tick 100. Progress lives in a per-visit tag under KEY: ids, revision, yaw,
 * ground position, and the Started, Captured, Struck, Age and Done flags. A copy holding the prior
 * pose and activity goes onto the companion's persistent data, so release and recover can restore
 * it. tick is called repeatedly and returns true while the sequence continues; strike, cancel and
 * recover end or shorten it, and box sweeps vet every position first.
 */
package com.evtenia.jerry.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.internal.ProtectedResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Server-side gated grip that lifts the companion along the performer's sampled palm path. */
public final class clutch {
	public static final String KEY = "PicklesDomainGrip";
	public static final String CLIP = "domain_grip";
	/**
	 * Tick milestones: the companion is mounted at 20, put back at 100, and the sequence ends at
	 * 120; path checks sample every two ticks between CONTACT and RELEASE.
	 */
	public static final int CONTACT = 2 * 10;
	public static final int RELEASE = 10 * 10;
	public static final int END = 12 * 10;
	private static final Vec3 REST_COLLAR = new Vec3(0.25, 0.26, -0.374);
	private static final Vec3 HANG_COLLAR = inspection.NECK_SURFACE.m_82520_(0.0, 0.95, 0.0);
	/**
	 * Filled during class initialisation, so a missing or malformed sample resource throws
	 * IllegalStateException and the class fails to load.
	 */
	private static final Vec3[] PALMS = readPalms();

	private clutch() {
	}

	/**
	 * Weight that rises from 0 at tick 20 to 1 at tick 44, holds, then falls from tick 76 to 0 at
	 * tick 100; for example, tick 32 gives smooth(0.5) × 1 = 0.5.
	 */
	public static float lift(float tick) {
		return smooth((tick - CONTACT) / 24F) * (1F - smooth((tick - 76F) / 24F));
	}

	/**
	 * Clamped smoothstep 3x² − 2x³: inputs at or below 0 give 0, inputs at or above 1 give 1, and
	 * 0.25 gives 0.15625.
	 */
	private static float smooth(float value) {
		float x = Math.max(0F, Math.min(1F, value));
		return x * x * (3F - 2F * x);
	}

	public static Vec3 collar(float tick) {
		return REST_COLLAR.m_165921_(HANG_COLLAR, lift(tick));
	}

	/**
	 * Tick 7 gives frame 3.5, halfway between samples 3 and 4; the frame is clamped to 60, so
	 * every tick from 120 onward returns the last sample.
	 */
	public static Vec3 palm(float tick) {
		// Palm samples are recorded at 10 fps, i.e. one sample every two ticks.
		float frame = Math.max(0F, Math.min(PALMS.length - 1, tick * 0.5F));
		int first = (int) frame;
		return PALMS[first].m_165921_(PALMS[Math.min(first + 1, PALMS.length - 1)], frame - first);
	}

	/**
	 * Palm minus collar is the companion's offset in the clip's frame, turned by (180 − yaw)
	 * degrees; adding it to the actor's position gives where the companion should sit at that
	 * tick.
	 */
	public static Vec3 passengerOffset(float yaw, float tick) {
		return palm(tick).m_82546_(collar(tick)).m_82524_((float) Math.toRadians(180F - yaw));
	}

	/**
	 * True only while the companion's own grip tag names this actor, it is riding that actor, its
	 * pose is still 8, its actionRevision is unchanged and the actor still plays CLIP; any
	 * revision bump ends the hold.
	 */
	public static boolean holding(performer actor, companion dog) {
		CompoundTag own = dog.getPersistentData().m_128469_(KEY);
		return dog.isImpostor() && own.m_128403_("Actor") && own.m_128342_("Actor").equals(actor.m_20148_())
				&& dog.m_20202_() == actor && dog.scenePose() == climax.CAPTIVE && dog.actionRevision == own.m_128454_("Revision")
				&& actor.clip().equals(CLIP);
	}

	/**
	 * Runs at most once per visit, because the flag is set before the checks and a failed check is
	 * not retried. It puts an idle, unmounted companion into REST with expression 11, which is the
	 * state tick later requires.
	 */
	static void rest(companion dog, CompoundTag visit) {
		if (visit.m_128471_("DomainRestored")) {
			return;
		}

		visit.m_128379_("DomainRestored", true);
		if (dog.scenePose() == 0 && !dog.monster() && !dog.m_20159_() && !dog.m_20160_() && dog.actionTicks == 0
				&& !dog.working() && !dog.m_21523_() && !dog.m_21827_() && (dog.activity() == activity.SLEEP
						|| dog.activity() == activity.REST || dog.activity() == activity.IDLE)) {
			dog.activity(activity.REST, 0);
			dog.expression(11);
			dog.m_21573_().m_26573_();
		}
	}

	/**
	 * The first call with no Token validates the setup and records a snapshot. Later calls walk
	 * the actor to its stand point, then advance Age one step per call; false means finished,
	 * cancelled or not started.
	 */
	static boolean tick(ServerLevel level, ServerPlayer player, performer actor, companion dog, CompoundTag visit) {
		faceShrine(actor, dog, visit);

		CompoundTag state = visit.m_128469_(KEY);
		if (state.m_128471_("Done")) {
			return false;
		}

		if (!state.m_128403_("Token")) {
			// Squared distance, so the limit is 12 blocks; the clip whitelist keeps a grab from
			// starting over other performances.
			if (actor == null || player.m_20280_(dog) > 12D * 12D || !player.m_142582_(dog) || !eligible(actor, dog)
					|| dog.activity() != activity.REST
					|| !Set.of("idle", "threat", "listen", "walk").contains(actor.clip())) {
				return false;
			}

			state.m_128362_("Token", UUID.randomUUID());
			state.m_128362_("Actor", actor.m_20148_());
			state.m_128362_("Dog", dog.m_20148_());
			state.m_128356_("Revision", dog.actionRevision);
			state.m_128350_("Yaw", dog.f_20883_);
			state.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
			state.m_128347_("X", dog.m_20185_());
			state.m_128347_("Y", dog.m_20186_());
			state.m_128347_("Z", dog.m_20189_());
			visit.m_128365_(KEY, state);
		}

		// Before capture the companion must still be unmounted and resting in pose 0 or 14; after
		// capture holding must pass.
		boolean own = actor != null && samePair(state, actor, dog) && eligible(actor, dog)
				&& dog.actionRevision == state.m_128454_("Revision") && (state.m_128471_("Captured")
						? holding(actor, dog)
						: (dog.scenePose() == 0 || dog.scenePose() == fatigue.COLLAPSED) && dog.activity() == activity.REST
								&& !dog.m_20159_());
		// Because && binds tighter than ||, the player's distance and line-of-sight only cancel
		// the grab while nothing is captured.
		if (!own || !state.m_128471_("Captured") && (player.m_20280_(dog) > 12D * 12D || !player.m_142582_(dog))) {
			cancel(dog, actor, visit);
			return false;
		}
		float yaw = state.m_128457_("Yaw");
		Vec3 ground = ground(state);

		if (!state.m_128471_("Started")) {
			// Approach counts walking ticks. It gives up after 320 ticks, after the actor leaves
			// walk past the first tick, once the companion drifts more than 0.4 blocks from its
			// recorded ground, or if the target cannot be stood on.
			int approach = state.m_128451_("Approach") + 1;
			state.m_128405_("Approach", approach);
			// The target keeps the ground height and subtracts the tick-20 horizontal offset, so
			// the palm meets the companion exactly at contact.
			Vec3 offset = passengerOffset(yaw, CONTACT);
			Vec3 target = new Vec3(ground.f_82479_ - offset.f_82479_, ground.f_82480_,
					ground.f_82481_ - offset.f_82481_);
			double distance = actor.m_20182_().m_82546_(target).m_165925_();
			boolean sameFloor = Math.abs(actor.m_20186_() - target.f_82480_) < 0.08D;
			if (approach > 160 * 2 || approach > 1 && !actor.clip().equals("walk")
					|| dog.m_20182_().m_82557_(ground) > 0.16D || !standing(level, actor, target)) {
				cancel(dog, actor, visit);
				return false;
			}

			// Counts as arrived within 0.05 blocks horizontally (0.0025 squared) and 0.08
			// vertically.
			if (distance > 0.0025D || !sameFloor) {
				actor.clip("walk");
				// Approaches under 3 blocks on the same floor are steered directly, slowing below
				// 0.3 blocks; otherwise the actor repaths on approach 1, 11, 21 and so on, or
				// whenever navigation reports done.
				if (sameFloor && distance < 9D && walkable(level, actor, target)) {
					actor.m_21573_().m_26573_();
					actor.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_,
							distance < 0.3D ? 0.45D : 0.9D);
				} else if (approach % 10 == 1 || actor.m_21573_().m_26571_()) {
					actor.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 1.4D);
				}
				return true;
			}

			// On arrival yaw is locked, and the whole carry path is verified once before the clip
			// starts at age 0.
			stop(actor);
			actor.m_146922_(yaw);
			actor.f_20885_ = yaw;
			actor.f_20883_ = yaw;
			if (!trajectory(level, actor, dog, yaw)) {
				cancel(dog, actor, visit);
				return false;
			}

			state.m_128379_("Started", true);
			actor.performance(CLIP, 0);
		}

		if (!actor.clip().equals(CLIP)) {
			cancel(dog, actor, visit);
			return false;
		}

		// The clip is re-sent each tick with the current Age, keeping the animation in step with
		// the server-side position checks.
		int age = state.m_128451_("Age");
		stop(actor);
		actor.m_146922_(yaw);
		actor.f_20885_ = yaw;
		actor.f_20883_ = yaw;
		actor.performance(CLIP, age);
		// Hold the raised pose until the player strikes.
		if (state.m_128471_("Captured") && !state.m_128471_("Struck") && age >= 48) {
			actor.performance(CLIP, 48);
			return true;
		}

		// At contact the companion must be within 0.1 blocks of the palm point, the path must
		// still be clear, and dog.m_7998_(actor, true) must succeed.
		if (age == CONTACT) {
			Vec3 contact = actor.m_20182_().m_82549_(passengerOffset(yaw, age));
			if (dog.m_20182_().m_82557_(contact) > 0.01D || !trajectory(level, actor, dog, yaw) || !dog.m_7998_(actor, true)) {
				cancel(dog, actor, visit);
				return false;
			}

			// The companion's own copy adds the pre-grab pose and activity; release restores them,
			// and recover matches its Token against the visit.
			CompoundTag ownTag = state.m_6426_();
			ownTag.m_128405_("Pose", dog.scenePose());
			ownTag.m_128405_("Activity", dog.activity().ordinal());
			dog.getPersistentData().m_128365_(KEY, ownTag);
			dog.m_21573_().m_26573_();
			dog.scenePose(climax.CAPTIVE);
			dog.activity(activity.IDLE, 0);
			dog.f_19789_ = 0F;
			state.m_128379_("Captured", true);
			threats.grabbed(actor, visit);
		}

		// Every carried tick sweeps the companion's box toward the next tick's palm position, so
		// blocks that appear mid-carry abort the grab.
		if (age >= CONTACT && age < RELEASE) {
			Vec3 next = actor.m_20182_().m_82549_(passengerOffset(yaw, age + 1));
			if (!corridor(level, dog, dog.m_20191_().m_82369_(next.m_82546_(dog.m_20182_())).m_82406_(0.001D))) {
				cancel(dog, actor, visit);
				return false;
			}
		}

		// Clearing Captured brings back the pre-capture checks; release restored pose and REST, so
		// ticks 101 to 119 keep passing them.
		if (age == RELEASE) {
			release(dog);
			state.m_128379_("Captured", false);
		}

		// cancel sets Done, so every later tick call returns false immediately.
		if (age >= END) {
			state.m_128379_("Completed", true);
			cancel(dog, actor, visit);
			return false;
		}

		state.m_128405_("Age", age + 1);
		return true;
	}

	/**
	 * Accepted once per grab, only while holding, on the same level, within 6 blocks (36 squared)
	 * and in sight; raising Age to at least 76 skips the age-48 hold and starts lowering.
	 */
	static boolean strike(ServerPlayer player, performer actor, companion dog, CompoundTag visit) {
		CompoundTag state = visit.m_128469_(KEY);
		if (!holding(actor, dog) || !state.m_128471_("Captured") || state.m_128471_("Struck")
				|| player.m_9236_() != actor.m_9236_() || player.m_20280_(actor) > 36D || !player.m_142582_(actor)) {
			return false;
		}

		state.m_128379_("Struck", true);
		state.m_128405_("Age", Math.max(76, state.m_128451_("Age")));
		return true;
	}

	/**
	 * Runs once per visit: if the companion rests within 0.5 blocks of domain.CAPTIVE in
	 * domain.DIMENSION, it is turned to yaw 180. An unstarted grab snapshot with a different yaw
	 * is re-aimed at 180 from the current position and its Done flag cleared. A Done grab is
	 * revived only if it had begun approaching and the companion is more than 0.2 blocks from its
	 * recorded ground.
	 */
	private static void faceShrine(performer actor, companion dog, CompoundTag visit) {
		if (visit.m_128471_("ShrineFacing") || actor == null) {
			return;
		}

		visit.m_128379_("ShrineFacing", true);
		CompoundTag state = visit.m_128469_(KEY);
		if (!dog.m_9236_().m_46472_().equals(domain.DIMENSION)
				|| dog.m_20182_().m_82557_(Vec3.m_82539_(domain.CAPTIVE)) > 0.25D || !eligible(actor, dog)
				|| (dog.scenePose() != 0 && dog.scenePose() != fatigue.COLLAPSED) || dog.m_20159_()
				|| dog.activity() != activity.REST
				|| !Set.of("idle", "threat", "walk").contains(actor.clip())) {
			return;
		}

		if (state.m_128403_("Token")) {
			if (!samePair(state, actor, dog) || state.m_128454_("Revision") != dog.actionRevision
					|| state.m_128471_("Started") || state.m_128471_("Captured") || state.m_128451_("Age") > 0
					|| Math.abs(Mth.m_14177_(state.m_128457_("Yaw") - 180F)) < 1F || state.m_128471_("Done")
							&& (state.m_128451_("Approach") == 0 || dog.m_20182_().m_82557_(ground(state)) <= 0.04D)) {
				return;
			}

			stop(actor);
			actor.clip("idle");
			state.m_128350_("Yaw", 180F);
			state.m_128347_("X", dog.m_20185_());
			state.m_128347_("Y", dog.m_20186_());
			state.m_128347_("Z", dog.m_20189_());
			state.m_128405_("Approach", 0);
			state.m_128473_("Done");
		}

		dog.m_146922_(180F);
		dog.f_20885_ = 180F;
		dog.f_20883_ = 180F;
	}

	/**
	 * Tries the body yaw plus 0, 45, …, 315 degrees and returns the first whose stand point has
	 * support and whose carry path is clear; the result is not wrapped, and the body yaw is the
	 * fallback.
	 */
	public static float roomyYaw(ServerLevel level, performer actor, companion dog) {
		float base = dog.f_20883_;
		for (int turn = 0; turn < 8; turn++) {
			float yaw = base + turn * 45;
			Vec3 offset = passengerOffset(yaw, CONTACT);
			Vec3 target = new Vec3(dog.m_20185_() - offset.f_82479_, dog.m_20186_(), dog.m_20189_() - offset.f_82481_);
			if (standing(level, actor, target) && trajectoryFrom(level, actor, dog, target, yaw)) {
				return yaw;
			}
		}

		return base;
	}

	/**
	 * Mirrors trajectory but from a hypothetical stand point: 41 samples (ticks 20, 22, …, 100),
	 * each sweeping the companion's box from the previous point to the next, inflated by 0.001.
	 */
	private static boolean trajectoryFrom(ServerLevel level, performer actor, companion dog, Vec3 stand, float yaw) {
		Vec3 previous = dog.m_20182_();
		for (int tick = CONTACT; tick <= RELEASE; tick += 2) {
			Vec3 next = stand.m_82549_(passengerOffset(yaw, tick));
			AABB sweep = dog.m_20191_().m_82383_(previous.m_82546_(dog.m_20182_())).m_82369_(next.m_82546_(previous));
			if (!corridor(level, dog, sweep.m_82406_(0.001D))) {
				return false;
			}

			previous = next;
		}

		return true;
	}

	/**
	 * The actor may carry a passenger only if it is this companion, so the check keeps passing
	 * while the grab is held.
	 */
	private static boolean eligible(performer actor, companion dog) {
		return actor.m_6084_() && actor.kind() == performer.PICKLES && !actor.m_21523_() && !actor.m_20159_() && actor.m_5448_() == null
				&& actor.m_9236_() == dog.m_9236_() && dog.m_6084_() && dog.isImpostor() && !dog.monster()
				&& !dog.m_21523_() && !dog.m_20160_() && dog.actionTicks == 0 && !dog.working()
				&& !dog.m_21827_() && dog.m_5448_() == null && dog.ritualTick() == 0 && !dog.m_20072_()
				&& (!actor.m_20160_() || actor.m_146895_() == dog);
	}

	private static boolean samePair(CompoundTag state, performer actor, companion dog) {
		return state.m_128403_("Actor") && state.m_128342_("Actor").equals(actor.m_20148_())
				&& state.m_128403_("Dog") && state.m_128342_("Dog").equals(dog.m_20148_())
				&& state.m_128461_("Dimension").equals(dog.m_9236_().m_46472_().m_135782_().toString());
	}

	private static Vec3 ground(CompoundTag state) {
		return new Vec3(state.m_128459_("X"), state.m_128459_("Y"), state.m_128459_("Z"));
	}

	/**
	 * The actor's box moved to the point must be clear. A slab from 0.05 below to 0.001 above the
	 * feet, inset 0.05 on each side, must be loaded, must pass the check corridor also negates,
	 * and must meet at least one non-empty collision shape.
	 */
	private static boolean standing(ServerLevel level, performer actor, Vec3 at) {
		AABB box = actor.m_20191_().m_82383_(at.m_82546_(actor.m_20182_())).m_82406_(0.001);
		if (!corridor(level, actor, box)) {
			return false;
		}

		// Thin slab just below the feet must touch solid collision.
		AABB feet = new AABB(box.f_82288_ + 0.05, at.f_82480_ - 0.05, box.f_82290_ + 0.05, box.f_82291_ - 0.05,
				at.f_82480_ + 0.001, box.f_82293_ - 0.05);
		if (!level.m_46832_(BlockPos.m_274561_(feet.f_82288_, feet.f_82289_, feet.f_82290_),
				BlockPos.m_274561_(feet.f_82291_, feet.f_82292_, feet.f_82293_)) || level.m_46855_(feet)) {
			return false;
		}

		for (VoxelShape support : level.m_186434_(actor, feet)) {
			if (!support.m_83281_()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * After a clear swept box, support is checked at steps of at most 0.25 blocks; a 1.1-block
	 * move uses ceil(4.4) = 5 steps of 0.22.
	 */
	private static boolean walkable(ServerLevel level, performer actor, Vec3 target) {
		Vec3 delta = target.m_82546_(actor.m_20182_());
		if (!corridor(level, actor, actor.m_20191_().m_82369_(delta).m_82406_(0.001D))) {
			return false;
		}

		int steps = Math.max(1, (int) Math.ceil(delta.m_165924_() / 0.25D));
		for (int step = 1; step <= steps; step++) {
			if (!standing(level, actor, actor.m_20182_().m_82549_(delta.m_82490_((double) step / steps)))) {
				return false;
			}
		}

		return true;
	}

	private static boolean trajectory(ServerLevel level, performer actor, companion dog, float yaw) {
		Vec3 previous = dog.m_20182_();
		for (int tick = CONTACT; tick <= RELEASE; tick += 2) {
			Vec3 next = actor.m_20182_().m_82549_(passengerOffset(yaw, tick));
			AABB sweep = dog.m_20191_().m_82383_(previous.m_82546_(dog.m_20182_())).m_82369_(next.m_82546_(previous));
			if (!corridor(level, dog, sweep.m_82406_(0.001D))) {
				return false;
			}

			previous = next;
		}

		return true;
	}

	/**
	 * All four must hold: the box's block range is loaded, m_61935_ accepts it, no collision
	 * blocks the entity, and m_46855_ reports false.
	 */
	private static boolean corridor(ServerLevel level, Entity entity, AABB box) {
		return level.m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
				BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)) && level.m_6857_().m_61935_(box)
				&& level.m_45756_(entity, box) && !level.m_46855_(box);
	}

	/**
	 * Clears navigation and aims the move control at the current position with speed 0, so no
	 * leftover target keeps pulling the actor.
	 */
	private static void stop(performer actor) {
		actor.m_21573_().m_26573_();
		actor.m_21566_().m_6849_(actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 0D);
	}

	/**
	 * Does nothing before a Token exists; otherwise it marks Done and releases the companion. It
	 * idles the actor only if that actor is the recorded one, still in the grip clip (or walking
	 * before Started), in the same dimension, not riding and without a target.
	 */
	static void cancel(companion dog, performer actor, CompoundTag visit) {
		CompoundTag state = visit.m_128469_(KEY);
		if (!state.m_128403_("Token")) {
			return;
		}

		state.m_128379_("Done", true);
		if (dog != null) {
			release(dog);
		}

		if (actor != null && state.m_128403_("Actor") && state.m_128342_("Actor").equals(actor.m_20148_())
				&& (actor.clip().equals(CLIP) || !state.m_128471_("Started") && actor.clip().equals("walk"))
				&& state.m_128461_("Dimension").equals(actor.m_9236_().m_46472_().m_135782_().toString())
				&& !actor.m_20159_() && !actor.m_21523_() && actor.m_5448_() == null) {
			stop(actor);
			actor.clip("idle");
		}
	}

	/**
	 * Releases the companion's own grip tag when the visit no longer backs it: wrong phase, token
	 * mismatch, Done set, different ids, a changed revision, pose not 8, riding someone else or
	 * another dimension.
	 */
	static void recover(companion dog, CompoundTag visit) {
		CompoundTag own = dog.getPersistentData().m_128469_(KEY);
		if (!own.m_128403_("Token")) {
			return;
		}

		CompoundTag state = visit.m_128469_(KEY);
		if (!visit.m_128461_("Phase").equals("domain") || !state.m_128403_("Token")
				|| !state.m_128342_("Token").equals(own.m_128342_("Token")) || state.m_128471_("Done")
				|| !state.m_128403_("Dog") || !state.m_128342_("Dog").equals(dog.m_20148_())
				|| !state.m_128403_("Actor") || !own.m_128403_("Actor")
				|| !state.m_128342_("Actor").equals(own.m_128342_("Actor"))
				|| dog.actionRevision != own.m_128454_("Revision") || dog.scenePose() != climax.CAPTIVE
				|| dog.m_20159_() && !dog.m_20202_().m_20148_().equals(own.m_128342_("Actor"))
				|| !own.m_128461_("Dimension").equals(dog.m_9236_().m_46472_().m_135782_().toString())) {
			release(dog);
		}
	}

	/**
	 * Dismounts only from the recorded actor, and restores pose and REST only if pose 8 and the
	 * revision survived. It moves the companion back up to 4 blocks to its recorded ground if the
	 * way is clear; the tag is always removed.
	 */
	private static void release(companion dog) {
		CompoundTag own = dog.getPersistentData().m_128469_(KEY);
		if (!own.m_128403_("Token")) {
			return;
		}

		boolean mount = dog.m_20202_() != null && own.m_128403_("Actor")
				&& own.m_128342_("Actor").equals(dog.m_20202_().m_20148_());
		boolean pose = dog.scenePose() == climax.CAPTIVE && dog.actionRevision == own.m_128454_("Revision");
		if (mount) {
			dog.m_8127_();
		}

		if (pose && !dog.m_20159_()) {
			dog.scenePose(own.m_128451_("Pose"));
			dog.activity(activity.REST, 0);
			if (dog.m_9236_() instanceof ServerLevel level
					&& own.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())) {
				Vec3 delta = ground(own).m_82546_(dog.m_20182_());
				if (delta.m_82556_() < 4D * 4D
						&& corridor(level, dog, dog.m_20191_().m_82369_(delta).m_82406_(0.001D))) {
					dog.m_6478_(MoverType.SELF, delta);
				}
			}

			dog.f_19789_ = 0F;
		}

		dog.getPersistentData().m_128473_(KEY);
	}

	/**
	 * Requires fps 10 and exactly 61 rows of x, y, z: at two ticks per sample these span ticks 0
	 * to 120, matching END.
	 */
	private static Vec3[] readPalms() {
		try (InputStream stream = ProtectedResources.resource(
				"/assets/jerry/meshes/pickles_domain_grip.grip.json")) {
			if (stream == null) {
				throw new IllegalStateException("Missing domain palm samples");
			}

			JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
					.getAsJsonObject();
			JsonArray rows = json.getAsJsonArray("samples");
			if (json.get("fps").getAsInt() != 10 || rows.size() != 61) {
				throw new IllegalStateException("Invalid domain grip timing");
			}

			Vec3[] result = new Vec3[rows.size()];
			for (int i = 0; i < result.length; i++) {
				JsonArray row = rows.get(i).getAsJsonArray();
				result[i] = new Vec3(row.get(0).getAsDouble(), row.get(1).getAsDouble(), row.get(2).getAsDouble());
			}

			return result;
		} catch (IOException error) {
			throw new IllegalStateException("Cannot read domain palm", error);
		}
	}
}
