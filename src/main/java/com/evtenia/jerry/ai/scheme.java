/*
 * Runs a scripted scene for an impostor companion, with all of its state kept in a plan compound
 * under KEY inside the encounter tag. offer starts the scene or extends it, and tick is called
 * repeatedly to move it on. Each tick is routed to the presentation, resource scouting, aftercare,
 * idle warnings or a return notice, depending on flags and counters in the plan. Text is shown by
 * spawning one performer entity at a time, and the plan stores that entity's UUID so write can
 * replace it and removeWriting, recover and cancelPlan can discard it. begin must run before
 * present, because present and cancelPlan compare against the Revision, Health and Face values
 * that begin records.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The cat plan: the impostor presents its scheme, guides resource gathering and
 * chalks warnings and return notices while the owner idles nearby.
 */
final class scheme {
	static final String KEY = "CatPlan";

	/**
	 * Persistent-data key stamped on every spawned writing with the encounter's Token, so
	 * removeWriting and recover can tell whether a writing belongs to this encounter.
	 */
	private static final String WRITING = "JerryCatPlan";
	/**
	 * Written strictly in order: the plan's Warning value is the index of the next entry, so after
	 * both are written it equals the array length and no more are attempted.
	 */
	private static final String[] WARNINGS =
	{"IT WILL KILL US ALL", "HE WILL FIND YOU|LIKE I FOUND YOU"};
	/**
	 * Quiet ticks needed since the previous warning before WARNINGS[i] appears: the first after
	 * 120 counted quiet ticks, the second 550 quiet ticks after the first succeeds.
	 */
	private static final int[] WARNING_DELAYS = {120, 550};

	private scheme() {
	}

	/**
	 * Reads the plan without attaching it, so asking about an encounter with no plan adds nothing
	 * to the tag.
	 */
	static boolean acting(final CompoundTag e) {
		CompoundTag plan = e.m_128469_(KEY);
		return plan.m_128471_("Presenting") || scouting.active(plan)
			|| aftercare.active(e) || aftercare.pending(e);
	}

	static boolean offer(
		final ServerLevel level,
		final ServerPlayer owner,
		final companion fake,
		final CompoundTag e
	) {
		// Because && binds tighter than ||, the last four terms form a single condition: the offer
		// is refused only when the plan is not presenting, not scouting, not under aftercare
		// control and the companion is not relaxed.
		if (!eligible(owner, fake, e) || owner.m_20280_(fake) > 9.0
			|| !material(owner.m_21205_()) || occupied(e)
			|| !e.m_128469_(KEY).m_128471_("Presenting")
			&& !scouting.active(e.m_128469_(KEY)) && !aftercare.controls(
				fake,
				e
			) && !relaxed(fake)) {
			return false;
		}
		CompoundTag plan = plan(e);
		aftercare.skip(fake, e);
		// The first accepted offer starts the presentation, while a repeat offer after it has
		// ended keeps guiding going for 100 more game ticks.
		if (!plan.m_128471_("Accepted")) {
			begin(fake, plan);
		} else if (!plan.m_128471_("Presenting")) {
			plan.m_128356_("GuideUntil", level.m_46467_() + 100L);
		}
		return true;
	}

	static boolean tick(
		final ServerLevel level,
		final ServerPlayer owner,
		final companion fake,
		final CompoundTag e
	) {
		if (!eligible(owner, fake, e) || occupied(e)) {
			cancel(level, fake, e);
			return false;
		}
		CompoundTag plan = plan(e);
		// The presentation stops if the companion's actionRevision has changed since begin or its
		// health has fallen below the value recorded then.
		if (plan.m_128471_("Presenting")) {
			if (fake.actionRevision != plan.m_128454_("Revision")
				|| fake.m_21223_() < plan.m_128457_("Health")) {
				cancel(level, fake, e);
				return false;
			}
			return present(level, owner, fake, e, plan);
		}
		if (scouting.active(plan)) {
			inventory(owner, plan);
			return scouting.tick(level, owner, fake, plan);
		}
		boolean reacting = aftercare.active(e);
		if (!reacting && !relaxed(fake)) {
			return false;
		}
		// Before acceptance, holding the item within the 16.0 distance range counts up to 40. The
		// HeldSample check adds 0 on a second call in the same game tick, so 40 distinct game
		// ticks are needed, and any tick without the item resets the count to 0.
		if (!plan.m_128471_("Accepted")) {
			// Counts at most one tick per game tick while the item is held up close.
			int held =
				owner.m_20280_(fake) <= 16.0
						&& owner.m_21205_().m_150930_(Items.f_42527_)
					? plan.m_128451_("HeldTicks") + (plan.m_128441_("HeldSample")
							&& plan.m_128454_("HeldSample") == level.m_46467_()
						? 0
						: 1)
					: 0;
			plan.m_128405_("HeldTicks", held);
			plan.m_128356_("HeldSample", level.m_46467_());
			if (held >= 40) {
				aftercare.skip(fake, e);
				begin(fake, plan);
				return present(level, owner, fake, e, plan);
			}
			if (aftercare.tick(level, owner, fake, e)) {
				return true;
			}
			if (!relaxed(fake)) {
				return reacting;
			}
			// Quiet counts once per game tick while the companion is relaxed, and warn uses that
			// count to time its warnings.
			if (plan.m_128441_("QuietSample")
				&& plan.m_128454_("QuietSample") == level.m_46467_()) {
				return false;
			}
			int quiet = plan.m_128451_("Quiet") + 1;
			plan.m_128405_("Quiet", quiet);
			plan.m_128356_("QuietSample", level.m_46467_());
			warn(level, fake, e, plan, quiet);
			return false;
		}
		returnNotice(level, fake, e, plan);
		ItemStack held = owner.m_21205_();
		// After acceptance, scouting runs only while the owner holds an item from either tag or
		// before GuideUntil, which offer sets.
		boolean gathering = held.m_204117_(ItemTags.f_271207_)
			|| held.m_204117_(ItemTags.f_271360_)
			|| level.m_46467_() < plan.m_128454_("GuideUntil");
		if (!gathering) {
			return false;
		}
		inventory(owner, plan);
		return scouting.tick(level, owner, fake, plan);
	}

	/** Returns the plan compound, attaching it to the encounter. */
	private static CompoundTag plan(final CompoundTag e) {
		CompoundTag plan = e.m_128469_(KEY);
		e.m_128365_(KEY, plan);
		return plan;
	}

	private static void warn(
		final ServerLevel level,
		final companion fake,
		final CompoundTag e,
		final CompoundTag plan,
		final int quiet
	) {
		// When no Warning count is stored, the current writing is checked against the warnings, so
		// a warning already on display is recorded as written rather than written again.
		if (!plan.m_128441_("Warning") && plan.m_128403_("Writing")
			&& level
			.m_8791_(plan.m_128342_(
				"Writing"
			)) instanceof performer writing) {
			for (int i = 0; i < WARNINGS.length; i++) {
				if (WARNINGS[i].equals(writing.words())) {
					plan.m_128405_("Warning", i + 1);
					plan.m_128405_("WarningQuiet", quiet);
					break;
				}
			}
		}
		int next = Math.max(0, plan.m_128451_("Warning"));
		if (next >= WARNINGS.length || quiet - plan.m_128451_(
			"WarningQuiet"
		) < WARNING_DELAYS[next] || quiet < plan.m_128451_("WarningRetry")) {
			return;
		}
		if (write(level, fake, e, plan, WARNINGS[next], false, 400)) {
			plan.m_128405_("Warning", next + 1);
			plan.m_128405_("WarningQuiet", quiet);
			plan.m_128473_("WarningRetry");
		} else {
			// A failed write waits 20 more quiet ticks before trying again.
			plan.m_128405_("WarningRetry", quiet + 20);
		}
	}

	/**
	 * Clears navigation and voice response so the companion stands still for the presentation.
	 */
	private static void begin(final companion fake, final CompoundTag plan) {
		plan.m_128379_("Accepted", true);
		plan.m_128379_("Presenting", true);
		plan.m_128362_("Dog", fake.m_20148_());
		plan.m_128356_("Revision", fake.actionRevision);
		plan.m_128350_("Health", fake.m_21223_());
		plan.m_128405_("Face", fake.expression());
		plan.m_128405_("PlanTicks", 0);
		fake.m_21573_().m_26573_();
		fake.voiceResponsive(false);
	}

	private static void returnNotice(
		final ServerLevel level,
		final companion fake,
		final CompoundTag e,
		final CompoundTag plan
	) {
		if (!plotting.finished(plan) || !e.m_128441_("NextVisitDay")) {
			return;
		}
		long time = level.m_7654_().m_129783_().m_46468_();
		// Example: 3 days left shows "ANOTHER NIGHT" and 1 shows "TOMORROW NIGHT". At 0 or fewer,
		// a time of 5000 modulo 24000 is below 12000 and gives "TONIGHT", while 15000 gives
		// "TONIGHT'S THE NIGHT".
		long days = e.m_128454_("NextVisitDay") - chronology.day(time);
		String words = days > 1
			? "WE WAIT UNTIL|ANOTHER NIGHT"
			: days == 1 ? "WE WAIT UNTIL|TOMORROW NIGHT"
				: Math.floorMod(
					time,
					24_000L
				) < 12_000 ? "WE WAIT UNTIL|TONIGHT" : "TONIGHT'S THE NIGHT";
		// A notice is written only when its text differs from the last one that succeeded, and
		// after a failure it waits 20 game ticks before retrying.
		if (words.equals(plan.m_128461_(
			"ReturnNotice"
		)) || level.m_46467_() < plan.m_128454_("NoticeRetry")) {
			return;
		}
		if (write(level, fake, e, plan, words, true, 1200)) {
			plan.m_128359_("ReturnNotice", words);
			plan.m_128473_("NoticeRetry");
		} else {
			plan.m_128356_("NoticeRetry", level.m_46467_() + 20);
		}
	}

	private static boolean present(
		final ServerLevel level,
		final ServerPlayer owner,
		final companion fake,
		final CompoundTag e,
		final CompoundTag plan
	) {
		int tick = plotting.tick(plan, true);
		String words = plotting.message(tick);
		if (!words.isEmpty()) {
			// The first message, at tick 0, is black and lasts 180 ticks, and later messages are
			// red and last 480.
			write(
				level,
				fake,
				e,
				plan,
				words,
				tick > 0,
				tick == 0 ? 180 : 480
			);
			fake.cue(2, 30);
		}
		fake.expression(tick < 60 ? 3 : 1);
		fake.attention(owner.m_19879_());
		// Between ticks 180 and 340 stash may take over movement. From 340 on, stash is cancelled
		// on every tick, and otherwise the companion stands and watches the owner.
		boolean chest =
			tick >= 180 && tick < 340 && stash.tick(level, fake, plan);
		if (tick >= 340) {
			stash.cancel(level, fake, plan);
		}
		if (!chest) {
			fake.m_21573_().m_26573_();
			fake.activity(activity.WATCH, 2);
			fake.m_21563_().m_24960_(owner, 15, 10);
		}
		if (!plotting.finished(plan)) {
			return true;
		}
		// Once plotting reports the presentation finished, the plan leaves presenting mode and the
		// companion's face and follow activity are restored.
		plan.m_128379_("Presenting", false);
		restoreFace(fake, plan);
		fake.activity(activity.FOLLOW, 0);
		return false;
	}

	private static boolean eligible(
		final ServerPlayer owner,
		final companion fake,
		final CompoundTag e
	) {
		// Requires a cat-waiting encounter with no visitor or departure, Actor and Owner UUIDs
		// that match these entities, the same level, and a distance value no greater than 144.0.
		// The companion must also be idle, with no target and none of the vehicle, leash or liquid
		// states the later checks exclude.
		return e.m_128403_("Token") && "cat".equals(e.m_128461_("WaitingFor"))
			&& !e.m_128403_("Visitor") && !e.m_128441_("Departure")
			&& e.m_128403_("Actor") && e.m_128342_("Actor")
			.equals(fake.m_20148_()) && e.m_128403_("Owner")
			&& e
			.m_128342_("Owner")
			.equals(owner.m_20148_())
			&& fake.m_6084_() && fake.isImpostor() && !fake.monster()
			&& fake.m_9236_() == owner.m_9236_()
			&& owner.m_6084_() && !owner.m_5803_() && !owner.m_5833_()
			&& owner.m_20280_(fake) <= 144.0
			&& owner.m_142582_(fake) && fake.m_5448_() == null
			&& fake.f_20916_ == 0 && !fake.m_20159_() && !fake.m_20160_()
			&& !fake.m_21523_() && !fake.m_20072_() && !fake.m_20077_()
			&& !fake.m_6060_();
	}

	private static boolean occupied(final CompoundTag e) {
		// While any of these other scenes is active, tick cancels the plan and offer refuses.
		return playtime.active(e) || ledge.active(
			e
		) || fishing.active(e);
	}

	private static boolean relaxed(final companion fake) {
		return fake.m_20096_() && fake.scenePose() == 0
			&& fake.actionTicks <= 2
			&& (fake.activity() == activity.FOLLOW || fake.activity()
			== activity.IDLE || fake.activity() == activity.WATCH)
			&& fake.m_21573_().m_26571_();
	}

	private static boolean material(final ItemStack item) {
		return item
			.m_150930_(Items.f_42527_) || item.m_150930_(Items.f_42416_) || item.m_150930_(Items.f_42025_)
			|| item
			.m_150930_(Items.f_42401_) || item.m_150930_(Items.f_42451_) || item
			.m_150930_(
				Items.f_42447_
			) || item.m_204117_(ItemTags.f_13182_);
	}

	/**
	 * Wood sums the stack counts of every tagged stack in the main inventory. Iron is set to 12
	 * whenever the owner has 16 or more of one item, otherwise it is the count of the other, so 20
	 * of the first gives 12.
	 */
	private static void inventory(
		final ServerPlayer owner,
		final CompoundTag plan
	) {
		int wood = 0;
		for (ItemStack item : owner.m_150109_().f_35974_) {
			if (item.m_204117_(ItemTags.f_13182_)) {
				wood += item.m_41613_();
			}
		}
		plan.m_128405_("Wood", wood);
		plan.m_128405_(
			"Iron",
			owner.m_150109_().m_18947_(Items.f_42025_) >= 16
				? 12
				: owner.m_150109_().m_18947_(Items.f_42416_)
		);
		plan.m_128405_("Redstone", owner.m_150109_().m_18947_(Items.f_42451_));
	}

	/**
	 * On any failure, whether no placement, no entity or a refused spawn, the previous writing
	 * stays and the method returns false. Only after the spawn succeeds is the old writing removed
	 * and the new UUID stored.
	 */
	private static boolean write(
		final ServerLevel level,
		final companion fake,
		final CompoundTag e,
		final CompoundTag plan,
		final String words,
		final boolean red,
		final int duration
	) {
		scrawls.Placement spot =
			scrawls.find(level, fake.m_20183_(), words);
		if (spot == null) {
			return false;
		}
		performer writing =
			jerry.STORY_ACTOR.get().m_20615_(level);
		if (writing == null) {
			return false;
		}
		writing.kind(performer.WRITING);
		writing.words(words);
		writing.clip(red ? "red" : "black");
		writing.m_7678_(spot.x(), spot.y(), spot.z(), spot.yaw(), 0);
		writing.m_20242_(true);
		writing.f_19794_ = true;
		writing.getPersistentData().m_128362_(WRITING, e.m_128342_("Token"));
		// Expires is an absolute game time, the current time plus duration.
		writing.getPersistentData().m_128356_("Expires", level.m_46467_() + duration);
		if (!level.m_7967_(writing)) {
			return false;
		}
		removeWriting(level, e, plan);
		plan.m_128362_("Writing", writing.m_20148_());
		return true;
	}

	private static void removeWriting(
		final ServerLevel level,
		final CompoundTag e,
		final CompoundTag plan
	) {
		// An entity is discarded only if it is a kind-3 performer stamped with this encounter's
		// Token. The Writing UUID is cleared either way.
		if (plan.m_128403_("Writing") && level
			.m_8791_(plan.m_128342_(
				"Writing"
			)) instanceof performer writing && writing
			.kind() == performer.WRITING && writing
			.getPersistentData()
			.m_128403_(
				WRITING
			) && e
			.m_128403_(
				"Token"
			) && writing
			.getPersistentData()
			.m_128342_(WRITING)
			.equals(e.m_128342_("Token"))) {
			writing.m_146870_();
		}
		plan.m_128473_("Writing");
	}

	/**
	 * Writings without the stamp are ignored. A stamped writing survives only if the Token, the
	 * plan's Writing UUID and the encounter's Dimension string all match it.
	 */
	static void recover(final performer writing, final CompoundTag e) {
		if (!writing.getPersistentData().m_128403_(WRITING)) {
			return;
		}
		CompoundTag plan = e.m_128469_(KEY);
		if (!e.m_128403_("Token") || !writing
			.getPersistentData()
			.m_128342_(WRITING)
			.equals(e.m_128342_("Token")) || !plan.m_128403_(
				"Writing"
			) || !plan
			.m_128342_("Writing")
			.equals(writing.m_20148_()) || !writing
			.m_9236_()
			.m_46472_()
			.m_135782_()
			.toString()
			.equals(e.m_128461_(
				"Dimension"
			))) {
			writing.m_146870_();
		}
	}

	static void cancel(
		final ServerLevel level,
		final companion fake,
		final CompoundTag e
	) {
		aftercare.cancel(fake, e);
		cancelPlan(level, fake, e);
	}

	static void pauseForMissing(
		final ServerLevel level,
		final ServerPlayer owner,
		final companion fake,
		final CompoundTag e
	) {
		// Aftercare is paused instead of cancelled when the owner fails the m_5803_ check and
		// either fake is null or the companion is still eligible, on the ground and not below the
		// AfterInspection health. The plan is cancelled in both cases.
		if (!owner.m_5803_() && (fake == null
			|| eligible(owner, fake, e) && fake.m_20096_()
			&& !(fake.m_21223_() < e.m_128469_(
				"AfterInspection"
			).m_128457_("Health")))) {
			aftercare.pauseForMissing(fake, e);
		} else {
			aftercare.cancel(fake, e);
		}
		cancelPlan(level, fake, e);
	}

	private static void cancelPlan(
		final ServerLevel level,
		final companion fake,
		final CompoundTag e
	) {
		if (!e.m_128441_(KEY)) {
			return;
		}
		CompoundTag plan = e.m_128469_(KEY);
		boolean presenting = plan.m_128471_("Presenting");
		if (plan.m_128441_("PlanningChest")) {
			stash.cancel(level, fake, plan);
		}
		if (plan.m_128441_("ResourceGuide")) {
			scouting.cancel(fake, plan);
		}
		// Face and activity are restored only for the same companion with an unchanged revision,
		// so a companion that has since begun another action keeps its new state.
		if (fake != null && presenting && plan.m_128403_("Dog")
			&& plan
			.m_128342_("Dog")
			.equals(fake.m_20148_()) && fake.actionRevision == plan.m_128454_(
				"Revision"
			)) {
			restoreFace(fake, plan);
			if (fake.activity() == activity.WATCH) {
				fake.m_21573_().m_26573_();
				fake.activity(activity.FOLLOW, 0);
			}
		}
		// Accepted is kept, so after cancelling, a later offer only extends guiding and does not
		// present again.
		plan.m_128379_("Presenting", false);
		plan.m_128405_("HeldTicks", 0);
		plan.m_128473_("GuideUntil");
		removeWriting(level, e, plan);
	}

	private static void restoreFace(
		final companion fake,
		final CompoundTag plan
	) {
		// Only expressions 3 and 1, the ones present sets, are replaced by the face recorded at
		// begin.
		if (fake.expression() == 3 || fake.expression() == 1) {
			fake.expression(plan.m_128451_("Face"));
		}
	}
}
