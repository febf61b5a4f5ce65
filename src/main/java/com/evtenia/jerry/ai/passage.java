/*
 * Manages the wolves that stand along a passage in the domain dimension during a visit, with all
 * state kept in the visit compound tag. tick spawns one wolf per fixed post whenever a participant
 * is near. It records each wolf's id under Passage/Wolves as WolfN, where N is the post index, and
 * marks the wolf with the visit's Token so that owns can match it later. Recorded walls are
 * restored as soon as they appear, and once the phase is no longer live, cancel restores the walls
 * and discards every recorded wolf.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.hound;
import com.evtenia.jerry.jerry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Passage wolves of a domain visit: spawns them at fixed posts, tags them with the visit token,
 * restores recorded walls and removes everything again when the visit ends.
 */
public final class passage {
	/**
	 * Name of the sub-tag of the visit that holds the Walls, Wolves, Away and Seen entries.
	 */
	static final String KEY = "Passage";

	/**
	 * A post's index in WOLVES is the N in its WolfN key, so reordering or inserting posts
	 * reassigns already stored wolves to different posts.
	 */
	private record Post(BlockPos pos, int style, float yaw) {
	}

	// Spawn posts for the passage wolves: position, style and facing yaw.
	private static final List<Post> WOLVES = List.of(
			post(25, -696, 0, 0.0f),
			post(27, -704, 1, 10.0f),
			post(28, -713, 0, -8.0f),
			post(28, -722, 2, 0.0f),
			post(29, -724, 2, 8.0f),
			post(28, -726, 2, -8.0f),
			post(30, -726, 2, 4.0f),
			post(28, -728, 2, -12.0f),
			post(30, -728, 2, 8.0f),
			post(27, -730, 2, 0.0f),
			post(29, -730, 2, -6.0f),
			post(24, -731, 2, -10.0f));

	private passage() {
	}

	/**
	 * All posts share the source height -55 and go through domain.fromSource, so the table only
	 * lists x and z in that source frame.
	 */
	private static Post post(final int x, final int z, final int style, final float yaw) {
		return new Post(domain.fromSource(x, -55, z), style, yaw);
	}

	/**
	 * Number of posts, which also bounds the slots Wolf0 to Wolf(count-1) that owns and tick look
	 * at.
	 */
	static int count() {
		return WOLVES.size();
	}

	/**
	 * A visit is live only with a Token entry and a Phase of domain, escape or landing; any other
	 * phase, including a missing one, counts as over, and tick turns that into cleanup.
	 */
	static boolean visiting(final CompoundTag visit) {
		if (!visit.m_128403_("Token")) {
			return false;
		}
		return switch (visit.m_128461_("Phase")) {
			case "domain", "escape", "landing" -> true;
			default -> false;
		};
	}

	/**
	 * Accepts only wolves in the domain dimension during a live visit whose id equals one of the
	 * WolfN slots; keys beyond the current post count are never checked.
	 */
	static boolean owns(final CompoundTag visit, final hound wolf) {
		if (!visiting(visit) || !wolf.m_9236_().m_46472_().equals(domain.DIMENSION)) {
			return false;
		}
		final CompoundTag wolves = visit.m_128469_(KEY).m_128469_("Wolves");
		for (int i = 0; i < WOLVES.size(); i++) {
			if (wolves.m_128403_("Wolf" + i)
					&& wolves.m_128342_("Wolf" + i).equals(wolf.m_20148_())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Restores walls immediately and repopulates the column if a participant is near. Returns true
	 * when visit state changed, including abandonment cleanup whenever the phase is no longer live.
	 */
	static boolean tick(final MinecraftServer server, final CompoundTag visit,
			final List<ServerPlayer> participants) {
		// Without the domain level nothing can be restored or spawned, so the visit is left alone
		// and reported as unchanged.
		final ServerLevel level = server.m_129880_(domain.DIMENSION);
		if (level == null) {
			return false;
		}
		// Once the phase ends, the same call cleans up instead of spawning.
		if (!visiting(visit)) {
			return cancel(server, visit);
		}
		// Participants count only when they are in the domain level and pass both per-player
		// checks.
		final List<ServerPlayer> people = participants.stream()
				.filter(p -> p.m_9236_() == level && p.m_6084_() && !p.m_5833_()).toList();
		final CompoundTag passageTag = visit.m_128469_(KEY);
		boolean changed = false;
		// restore removes Walls, Away and Seen after running, so each recorded set of walls is
		// restored exactly once.
		if (passageTag.m_128441_("Walls")) {
			restore(level, passageTag);
			changed = true;
		}
		// Repopulate only when a participant is within 40 blocks of a post.
		if (people.stream().anyMatch(p -> WOLVES.stream().anyMatch(
				post -> p.m_20183_().m_123331_(post.pos()) < 40.0 * 40.0))) {
			// A slot is skipped when its post fails either level check or its recorded wolf is
			// still found, so each pass only fills empty or vanished slots.
			final CompoundTag wolves = passageTag.m_128469_("Wolves");
			for (int i = 0; i < WOLVES.size(); i++) {
				final String name = "Wolf" + i;
				final Post post = WOLVES.get(i);
				if (!level.m_46749_(post.pos())
						|| !level.m_143319_(new ChunkPos(post.pos()).m_45588_())
						|| (wolves.m_128403_(name) && level.m_8791_(wolves.m_128342_(name)) != null)) {
					continue;
				}
				// Entity creation can fail; the slot stays open for a later tick.
				final hound wolf = jerry.PASSAGE_WOLF.get().m_20615_(level);
				if (wolf == null) {
					continue;
				}
				// A replacement takes the id recorded for this slot, so owns and cancel keep
				// finding it under the same key.
				if (wolves.m_128403_(name)) {
					wolf.m_20084_(wolves.m_128342_(name));
				}
				// With no standing spot near the post the slot stays empty until a later tick.
				final BlockPos feet = liberation.safeFeet(level, post.pos(), wolf);
				if (feet == null) {
					continue;
				}
				wolf.style(post.style());
				// Small per-index jitter of up to 0.16 blocks: i=1 gives x 0, z +0.08; i=2 gives x
				// +0.16, z -0.08.
				final Vec3 at = Vec3.m_82539_(feet).m_82520_((i * 7 % 5 - 2) * 0.08, 0.0, (i * 3 % 5 - 2) * 0.08);
				wolf.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, post.yaw(), 0.0f);
				wolf.f_20883_ = wolf.f_20885_ = post.yaw();
				// The wolf carries the visit's Token under JerryPicklesRescue in its persistent
				// data, tying it to this visit.
				final CompoundTag own = new CompoundTag();
				own.m_128362_("Token", visit.m_128342_("Token"));
				wolf.getPersistentData().m_128365_("JerryPicklesRescue", own);
				// The slot is written before the add attempt and removed again if the level
				// rejects the wolf; changed is set either way.
				wolves.m_128362_(name, wolf.m_20148_());
				passageTag.m_128365_("Wolves", wolves);
				visit.m_128365_(KEY, passageTag);
				if (!level.m_7967_(wolf)) {
					wolves.m_128473_(name);
				}
				changed = true;
			}
		}
		if (changed) {
			visit.m_128365_(KEY, passageTag);
		}
		return changed;
	}

	/**
	 * Only these five block types count as original wall material; any other Before state is never
	 * written back.
	 */
	private static boolean stone(final BlockState state) {
		return state.m_60713_(Blocks.f_50652_) || state.m_60713_(Blocks.f_152594_)
				|| state.m_60713_(Blocks.f_152551_) || state.m_60713_(Blocks.f_152550_)
				|| state.m_60713_(Blocks.f_152496_);
	}

	/**
	 * Each Walls entry holds a packed Pos and a Before state; entries outside both domain.contains
	 * and domain.legacy are skipped, but the whole list is dropped afterwards either way.
	 */
	private static void restore(final ServerLevel level, final CompoundTag passageTag) {
		for (final Tag entry : passageTag.m_128437_("Walls", 10)) {
			final CompoundTag wall = (CompoundTag) entry;
			final BlockPos pos = BlockPos.m_122022_(wall.m_128454_("Pos"));
			if (!domain.contains(pos) && !domain.legacy(pos)) {
				continue;
			}
			level.m_46745_(pos);
			final BlockState before = NbtUtils.m_247651_(
					level.m_246945_(Registries.f_256747_), wall.m_128469_("Before"));
			// On recovery the glazed wall is not necessarily still present. Restore only original
			// cells while preserving any independent player edit made after the event.
			if (stone(before) && level.m_8055_(pos).m_60713_(jerry.NIGHTMARE.get())) {
				level.m_7731_(pos, before, 3);
			}
		}
		passageTag.m_128473_("Walls");
		passageTag.m_128473_("Away");
		passageTag.m_128473_("Seen");
	}

	/**
	 * Restores pending walls and discards every wolf still found under any key of Wolves, not only
	 * WolfN; the Wolves entries themselves stay. Reports a change if walls were pending or a wolf
	 * was removed.
	 */
	static boolean cancel(final MinecraftServer server, final CompoundTag visit) {
		if (!visit.m_128441_(KEY)) {
			return false;
		}
		final ServerLevel level = server.m_129880_(domain.DIMENSION);
		if (level == null) {
			return false;
		}
		final CompoundTag passageTag = visit.m_128469_(KEY);
		boolean changed = passageTag.m_128441_("Walls");
		restore(level, passageTag);
		final CompoundTag wolves = passageTag.m_128469_("Wolves");
		for (final String name : wolves.m_128431_()) {
			// Keys without an id entry are ignored.
			if (!wolves.m_128403_(name)) {
				continue;
			}
			if (level.m_8791_(wolves.m_128342_(name)) instanceof hound wolf) {
				wolf.m_146870_();
				changed = true;
			}
		}
		return changed;
	}
}
