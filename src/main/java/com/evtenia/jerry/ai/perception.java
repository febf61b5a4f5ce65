/*
 * Runs a short cat-watching behaviour for the companion dog, keeping all of its state in the
 * CatAwareness sub-tag of the encounter. Each tick either aborts through cancel, which clears the
 * cat and schedules the next search, or, with no current cat, searches every tenth tick once the
 * Next age is reached. While watching, the dog looks at a point 4 blocks out along the Pitch and
 * Yaw saved when the watch began, and its attention alternates between cat and owner. A change in
 * the dog's actionRevision ends the watch, so any newer action overrides it.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.phys.Vec3;

/**
 * Awareness of nearby cats.
 *
 * <p>The dog notices one nearby cat, watches it for a while and now and then glances back at its
 * owner.</p>
 */
final class perception {
	static final String KEY = "CatAwareness";

	private perception() {}

	static boolean tick(final ServerLevel level, final ServerPlayer owner, final companion dog,
			final CompoundTag encounter, final int age) {
		// Any of these conditions ends a running watch at once and blocks a new one.
		if (eligibility.ordinaryCompany(age)
				|| encounter.m_128441_("Departure")
				|| encounter.m_128403_("Visitor")
				|| stash.active(encounter)
				|| dog.monster() || dog.scenePose() != 0 || dog.funnyTick() > 0
				|| dog.m_20159_() || dog.m_20160_() || dog.m_20069_() || dog.m_21523_()
				|| dog.m_5448_() != null || dog.f_20916_ > 0
				|| dog.activity() == activity.SLEEP || owner.m_20280_(dog) > 144.0) {
			cancel(dog, encounter, age);
			return false;
		}
		final CompoundTag watch = encounter.m_128469_(KEY);
		if (!watch.m_128403_("Cat")) {
			// A missing Next reads as 0, so the first search can start right away; afterwards it
			// waits for the age set by cancel.
			if (age < watch.m_128451_("Next") || age % 10 != 0) {
				return false;
			}
			// Of the qualifying cats in the box grown by 8, 4 and 8 around the dog, the nearest
			// one is chosen.
			final LivingEntity cat = level.m_6443_(
					LivingEntity.class, dog.m_20191_().m_82377_(8.0, 4.0, 8.0),
					subject -> visibleCat(dog, subject)).stream()
					.min(Comparator.comparingDouble(dog::m_20280_)).orElse(null);
			if (cat == null) {
				return false;
			}
			watch.m_128362_("Cat", cat.m_20148_());
			watch.m_128405_("Ticks", 0);
			// Duration is 160 plus a random 0 to 80, so 160 to 240 ticks.
			watch.m_128405_("Duration", 160 + dog.m_217043_().m_188503_(81));
			final Vec3 toward = cat.m_20182_().m_82546_(dog.m_20182_());
			// If the cat is already in view, the current facing is kept; otherwise the bearing
			// atan2(-dx, dz) in degrees is used, so a cat straight along +z gives yaw 0.
			watch.m_128350_("Yaw", inView(dog, cat) ? dog.m_6080_()
					: (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_)));
			watch.m_128350_("Pitch", dog.m_146909_());
			watch.m_128356_("Revision", dog.actionRevision);
			encounter.m_128365_(KEY, watch);
		}
		final Entity target = level.m_8791_(watch.m_128342_("Cat"));
		// Cat gone, no longer visible, or the dog given a newer action: the watch ends.
		if (!(target instanceof LivingEntity cat) || !visibleCat(dog, cat)
				|| dog.actionRevision != watch.m_128454_("Revision")) {
			cancel(dog, encounter, age);
			return false;
		}
		final int tick = watch.m_128451_("Ticks");
		if (tick >= watch.m_128451_("Duration")) {
			cancel(dog, encounter, age);
			return false;
		}
		watch.m_128405_("Ticks", tick + 1);
		dog.m_21573_().m_26573_();
		dog.activity(activity.WATCH, 0);
		dog.expression(1);
		final Vec3 ahead = dog.m_146892_().m_82549_(Vec3.m_82498_(
				watch.m_128457_("Pitch"), watch.m_128457_("Yaw")).m_82490_(4.0));
		dog.m_21563_().m_24950_(ahead.f_82479_, ahead.f_82480_, ahead.f_82481_,
				8.0f, 6.0f);
		// True for the first 20 ticks and for ticks 60 to 79 of every 80, e.g. tick 65 since 65 %
		// 80 = 65 >= 60; the owner only gets attention if also near, seen and in view.
		final boolean glanceBack = tick < 20 || tick % 80 >= 60;
		dog.attention(glanceBack && owner.m_20280_(dog) <= 64.0 && dog.m_142582_(owner)
				&& inView(dog, owner) ? owner.m_19879_() : cat.m_19879_());
		return true;
	}

	/** Ends the current watch, schedules the next one and returns the dog to following. */
	static void cancel(final companion dog, final CompoundTag encounter, final int age) {
		// Does nothing without a current cat, so repeated calls do not push Next further out.
		final CompoundTag watch = encounter.m_128469_(KEY);
		if (!watch.m_128403_("Cat")) {
			return;
		}
		watch.m_128473_("Cat");
		// The next search lies 1200 to 1800 ticks ahead.
		watch.m_128405_("Next", age + 1_200 + dog.m_217043_().m_188503_(601));
		dog.attention(-1);
		// Switches back to following only if the dog is still watching and has no scene pose.
		if (dog.scenePose() == 0 && dog.activity() == activity.WATCH) {
			dog.activity(activity.FOLLOW, 0);
		}
	}

	/** True while the dog is watching a cat or a cat performer. */
	static boolean watching(final companion dog) {
		return dog.activity() == activity.WATCH
				&& dog.attention() instanceof LivingEntity subject
				&& (subject instanceof Cat || subject instanceof performer cat && cat.kind() == performer.CAT);
	}

	/**
	 * Counts plain cats and performers of kind 0, which must also pass the three state checks, the
	 * range limit of 64 and the sight check.
	 */
	private static boolean visibleCat(final companion dog, final LivingEntity cat) {
		return (cat instanceof Cat
					|| cat instanceof performer companion && companion.kind() == performer.CAT)
				&& cat.m_6084_() && !cat.m_5833_() && !cat.m_20145_()
				&& dog.m_20280_(cat) <= 64.0 && dog.m_142582_(cat);
	}

	/**
	 * The bearing difference is wrapped before the test, so the field is 95 degrees either side of
	 * the dog's facing.
	 */
	private static boolean inView(final companion dog, final LivingEntity subject) {
		final Vec3 offset = subject.m_20182_().m_82546_(dog.m_20182_());
		final float yaw = (float) Math.toDegrees(Math.atan2(-offset.f_82479_, offset.f_82481_));
		return Math.abs(Mth.m_14177_(yaw - dog.m_6080_())) < 95.0f;
	}
}
