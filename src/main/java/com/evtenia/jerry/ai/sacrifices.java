/*
 * Collects up to six remains for an altar scene over several ticks, keeping its progress in the
 * scene tag. prepare registers every loaded remains, then writes at most 32 candidate ids and
 * positions to PetCandidates and clears Pets. gather runs on later ticks: it seats matching
 * remains in a ring, and for candidates not yet loaded it adds chunk tickets and records when they
 * were requested. moveToRescue later reseats the chosen remains. releaseTickets empties
 * PetCandidates and drops the tickets of requested candidates.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** Gathers an owner's remains for the altar ceremony, keeping their chunks loaded while it waits. */
public final class sacrifices {
	private sacrifices() {}

	public static void prepare(ServerLevel level, UUID owner, CompoundTag scene) {
		// Every currently loaded remains is passed to remember before forOwner reads the owner's
		// entries.
		casualties registry = casualties.get(level.m_7654_());
		for (Entity entity : level.m_8583_()) {
			if (entity instanceof remains memento) registry.remember(memento);
		}
		// The shared companion's remains come first, then the owner's registered remains.
		LinkedHashMap<UUID, casualties.Location> family = new LinkedHashMap<>();
		casualties.Location companion = sharedPet(level, owner, scene);
		if (companion != null) family.put(companion.id(), companion);
		for (casualties.Location known : registry.forOwner(owner, level)) family.putIfAbsent(known.id(), known);
		ListTag candidates = new ListTag();
		// Only the first 32 in insertion order are kept, so the shared companion's entry is never
		// cut when present.
		for (casualties.Location known : family.values().stream().limit(32).toList()) {
			CompoundTag candidate = new CompoundTag();
			candidate.m_128362_("Id", known.id());
			candidate.m_128356_("Pos", known.pos().m_121878_());
			candidates.add(candidate);
		}
		scene.m_128365_("PetCandidates", candidates);
		// Pets starts empty, so gather's limit of six counts from zero.
		scene.m_128365_("Pets", new ListTag());
	}

	/**
	 * Candidates are removed in place once their entity is found or times out; the index moves
	 * only past entries still waiting.
	 */
	public static void gather(ServerLevel level, UUID owner, CompoundTag scene, altar.Room room, int tick) {
		ListTag candidates = scene.m_128437_("PetCandidates", 10);
		ListTag chosen = scene.m_128437_("Pets", 10);
		// Six chosen or tick 200 ends gathering and releases all remaining tickets; later calls
		// find an empty candidate list.
		if (chosen.size() >= 6 || tick >= 200) {
			releaseTickets(level, scene);
			return;
		}

		int checked = 0;
		casualties.Location companion = sharedPet(level, owner, scene);
		// No increment in the header, because removing an entry shifts the next one into the same
		// index.
		for (int index = 0; index < candidates.size() && chosen.size() < 6; ) {
			CompoundTag reference = candidates.m_128728_(index);
			Entity entity = level.m_8791_(reference.m_128342_("Id"));
			if (entity != null) {
				// A loaded entity that fails any of these checks is still dropped from the
				// candidates, without being seated.
				if (entity instanceof remains memento && memento.mark() == 0
						&& belongsToFamily(owner, memento, companion) && !memento.m_20159_() && !memento.m_213877_()) {
					// Arrange the chosen remains in a ring around the altar centre.
					double angle = chosen.size() * Math.PI / 3.0;
					memento.m_6021_(room.center().m_123341_() - 0.5 + Math.sin(angle) * 2.4,
							room.center().m_123342_() + 1.02, room.center().m_123343_() - 0.5 + Math.cos(angle) * 2.4);
					memento.m_20256_(Vec3.f_82478_);
					memento.m_146922_((float) (-angle * 180.0 / Math.PI));
					casualties.get(level.m_7654_()).remember(memento);
					CompoundTag selected = new CompoundTag();
					selected.m_128362_("Id", memento.m_20148_());
					chosen.add(selected);
				}
				release(level, reference);
				// Removed without advancing, so the following candidate is examined next.
				candidates.remove(index);
				continue;
			} else if (reference.m_128441_("Requested") && tick - reference.m_128451_("Requested") >= 160) {
				// Give up on candidates whose entity never appeared after the chunk was requested.
				release(level, reference);
				candidates.remove(index);
				continue;
			}
			// A call visits at most six candidates that are still waiting; found or expired ones
			// do not count.
			if (++checked > 6) break;
			BlockPos position = BlockPos.m_122022_(reference.m_128454_("Pos"));
			// Keep the chunk ticket alive while waiting for the entity to load.
			level.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(position), 2, position);
			if (!reference.m_128441_("Requested")) {
				// Requested holds the first request tick; a candidate first requested at tick 10
				// and still absent is dropped from tick 170 on.
				reference.m_128405_("Requested", tick);
				level.m_46865_(position);
			}
			index++;
		}
		// Reaching six in this call releases the remaining tickets at once instead of on the next
		// call.
		if (chosen.size() >= 6) releaseTickets(level, scene);
	}

	/**
	 * Seats chosen remains that still pass the family checks in two facing columns 2 blocks apart,
	 * each row 2 blocks further toward negative z; index 3 goes to x+2, z−2, yaw 270. Skipped
	 * entries do not advance index, so they leave no gap.
	 */
	public static void moveToRescue(ServerLevel level, UUID owner, CompoundTag scene, altar.Room room) {
		int index = 0;
		casualties.Location companion = sharedPet(level, owner, scene);
		for (Tag value : scene.m_128437_("Pets", 10)) {
			CompoundTag selected = (CompoundTag) value;
			if (!(level.m_8791_(selected.m_128342_("Id")) instanceof remains memento)
					|| memento.mark() != 0 || !belongsToFamily(owner, memento, companion)
					|| memento.m_20159_()) continue;
			memento.m_6021_(room.rescue().m_123341_() + index % 2 * 2,
					room.rescue().m_123342_(), room.rescue().m_123343_() - index / 2 * 2);
			memento.m_20256_(Vec3.f_82478_);
			// The two columns of seats face each other.
			memento.m_146922_(index % 2 == 0 ? 90f : 270f);
			casualties.get(level.m_7654_()).remember(memento);
			++index;
		}
	}

	/**
	 * Returns the recorded body location only when the config flag is on and the scene's Dog is a
	 * live, non-impostor companion whose owner id equals owner; otherwise null.
	 */
	private static casualties.Location sharedPet(ServerLevel level, UUID owner, CompoundTag scene) {
		if (!config.SHARED_COMPANION.get() || !scene.m_128403_("Dog")) return null;
		return level.m_8791_(scene.m_128342_("Dog")) instanceof companion dog
				&& dog.m_6084_() && !dog.isImpostor() && owner != null
				&& owner.equals(dog.m_21805_()) ? discovery.recordedBody(dog) : null;
	}

	/**
	 * A null owner never matches.
	 */
	private static boolean belongsToFamily(UUID owner, remains body, casualties.Location companion) {
		// The shared companion's remains count only while their owner matches the recorded one.
		return owner != null && (owner.equals(body.owner())
				|| companion != null && companion.id().equals(body.m_20148_()) && companion.owner().equals(body.owner()));
	}

	/**
	 * Afterwards the list is empty, so a second call releases nothing.
	 */
	public static void releaseTickets(ServerLevel level, CompoundTag scene) {
		for (Tag value : scene.m_128437_("PetCandidates", 10)) release(level, (CompoundTag) value);
		scene.m_128365_("PetCandidates", new ListTag());
	}

	private static void release(ServerLevel level, CompoundTag reference) {
		// gather sets Requested on every candidate it gives a ticket, so entries without it have
		// nothing to release.
		if (!reference.m_128441_("Requested")) return;
		BlockPos position = BlockPos.m_122022_(reference.m_128454_("Pos"));
		level.m_7726_().m_8438_(TicketType.f_9447_, new ChunkPos(position), 2, position);
	}
}
