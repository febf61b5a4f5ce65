/*
 * Runs a night hunt in which the companion stalks and attacks a tamed wolf with the same owner.
 * State lives in the NightHunt compound of the pet's data: Victim, Ticks, NextHit, Night,
 * NextSearch and Body. tick returns true only while a hunt is driving the pet. cancel clears the
 * victim and resets the pet. A kill leaves a remains body, recorded in casualties and ringed by
 * bloodstains.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.entity.tom;
import com.evtenia.jerry.jerry;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;

final class hunt {
	static final String KEY = "NightHunt";
	private static final int RANGE = 24, STALK_TICKS = 80, LIMIT = 1200;

	private hunt() {
	}

	static boolean tick(ServerLevel level, companion pet, CompoundTag tag, long night) {
		CompoundTag hunt = tag.m_128469_(KEY);
		Player owner = pet.m_21805_() == null ? null : level.m_46003_(pet.m_21805_());
		// Any break in these conditions ends the hunt: day, owner absent or dead or over 48 blocks
		// away, or the pet riding, ridden, leashed or sitting.
		if (!nighttime(level) || owner == null || !owner.m_6084_() || owner.m_5833_()
				|| owner.m_20280_(pet) > 48.0 * 48.0 || pet.m_21525_() || pet.m_20159_()
				|| pet.m_20160_() || pet.m_21523_() || pet.m_21827_()) {
			cancel(pet, tag);
			return false;
		}
		// A victim kept from an earlier night value is dropped.
		if (hunt.m_128403_("Victim") && hunt.m_128454_("Night") != night)
			cancel(pet, tag);
		if (!hunt.m_128403_("Victim")) {
			// At most one hunt per night, and searches run at most every 200 ticks.
			if (hunt.m_128441_("Night") && hunt.m_128454_("Night") == night
					|| level.m_46467_() < hunt.m_128454_("NextSearch"))
				return false;
			hunt.m_128356_("NextSearch", level.m_46467_() + 200L);
			tag.m_128365_(KEY, hunt);
			// Only the six nearest eligible wolves get a path test, which bounds pathfinding cost.
			Wolf victim = level.m_6443_(Wolf.class, pet.m_20191_().m_82377_(RANGE, 8, RANGE),
					wolf -> eligible(pet, wolf)).stream().sorted(Comparator.comparingDouble(pet::m_20280_))
					.limit(6).filter(wolf -> reachable(pet, wolf)).findFirst().orElse(null);
			if (victim == null)
				return false;
			// Starting a hunt cancels stash and perception work.
			stash.cancel(level, pet, tag);
			perception.cancel(pet, tag, tag.m_128451_("Age") + 18000);
			tag.m_128473_("PoseUntil");
			hunt.m_128356_("Night", night);
			hunt.m_128362_("Victim", victim.m_20148_());
			hunt.m_128405_("Ticks", 0);
			hunt.m_128405_("NextHit", STALK_TICKS);
		}
		Entity target = level.m_8791_(hunt.m_128342_("Victim"));
		int ticks = hunt.m_128451_("Ticks") + 1;
		if (!(target instanceof Wolf wolf) || !eligible(pet, wolf) || ticks > LIMIT) {
			cancel(pet, tag);
			return false;
		}
		hunt.m_128405_("Ticks", ticks);
		pet.m_6710_(wolf);
		// For the first 80 ticks the pet follows slowly at 0.65; after that it attacks
		// aggressively at 1.2.
		pet.m_6858_(ticks > STALK_TICKS);
		pet.activity(ticks > STALK_TICKS ? activity.ATTACK : activity.FOLLOW, 0);
		pet.expression(1);
		pet.m_21563_().m_24960_(wolf, 20.0F, 15.0F);
		// The pet repaths on the first tick, every 20 ticks, or when its path is done; an
		// unreachable wolf ends the hunt.
		if (ticks == 1 || ticks % 20 == 0 || pet.m_21573_().m_26571_()) {
			Path path = pet.m_21573_().m_6570_(wolf, 0);
			if (path == null || !path.m_77403_()) {
				cancel(pet, tag);
				return false;
			}
			pet.m_21573_().m_26536_(path, ticks > STALK_TICKS ? 1.2 : 0.65);
		}
		// A hit needs 1.5 blocks (2.25 squared), line of sight and a 25-tick gap; the first comes
		// at tick 80 at the earliest, the next at 105.
		if (ticks >= hunt.m_128451_("NextHit") && pet.m_20280_(wolf) < 2.25 && pet.m_142582_(wolf)) {
			boolean hit = pet.m_7327_(wolf);
			hunt.m_128405_("NextHit", ticks + 25);
			if (!wolf.m_6084_()) {
				// Remains appear only when this pet's hit succeeded on the tick the wolf died.
				if (hit)
					leaveRemains(level, wolf, hunt);
				cancel(pet, tag);
			}
		}
		return true;
	}

	static void cancel(companion pet, CompoundTag tag) {
		CompoundTag hunt = tag.m_128469_(KEY);
		if (!hunt.m_128403_("Victim"))
			return;
		hunt.m_128473_("Victim");
		hunt.m_128473_("Ticks");
		hunt.m_128473_("NextHit");
		pet.m_6710_(null);
		pet.m_21573_().m_26573_();
		pet.m_6858_(false);
		pet.activity(activity.WATCH, 0);
	}

	private static boolean nighttime(ServerLevel level) {
		// floorMod keeps the day time in 0 to 23999; night here is 13000 to 22999, together with
		// the dimension checks.
		long time = Math.floorMod(level.m_46468_(), 24000);
		return level.m_6042_().f_223549_() && !level.m_6042_().f_63856_()
				&& level.m_46462_() && time >= 13000 && time < 23000;
	}

	private static boolean eligible(companion pet, Wolf wolf) {
		return wolf.m_6084_() && !wolf.m_20147_() && !(wolf instanceof tom)
				&& wolf.m_21824_() && pet.m_21805_() != null
				&& pet.m_21805_().equals(wolf.m_21805_()) && !wolf.m_20159_()
				&& pet.m_20280_(wolf) <= RANGE * RANGE;
	}

	private static boolean reachable(companion pet, Wolf wolf) {
		Path path = pet.m_21573_().m_6570_(wolf, 0);
		return path != null && path.m_77403_();
	}

	private static void leaveRemains(ServerLevel level, Wolf wolf, CompoundTag hunt) {
		// The id comes from the wolf's UUID, so one wolf always maps to one body, and the checks
		// below stop a second body even after the first was destroyed.
		UUID id = UUID.nameUUIDFromBytes(("jerry:normal-remains:" + wolf.m_20148_())
				.getBytes(StandardCharsets.UTF_8));
		casualties registry = casualties.get(level.m_7654_());
		if (level.m_8791_(id) != null || registry.location(id) != null || registry.wasDestroyed(id))
			return;
		remains body = new remains(jerry.REMAINS.get(), level);
		body.m_20084_(id);
		body.m_146884_(wolf.m_20182_());
		body.m_146922_(wolf.m_146908_());
		body.owner(wolf.m_21805_());
		body.collar(wolf.m_30428_());
		body.cub(wolf.m_6162_());
		body.m_6593_(wolf.m_7770_());
		body.getPersistentData().m_128362_("OriginalWolf", wolf.m_20148_());
		// The registry, Body id and bloodstains are set only if the body actually spawned.
		if (level.m_7967_(body)) {
			registry.remember(body);
			hunt.m_128362_("Body", id);
			bloodstains.aroundBody(level, body.m_20182_(), id.getLeastSignificantBits());
		}
	}

}
