/*
 * Tracks a two-block doorway above a companion's cellar, sealing it with a stored block state,
 * reopening it, and moving a linked remains entity, with all progress kept in a compound tag in
 * the companion's persistent data under KEY. recordOriginal or record writes that tag, and tick
 * reads it back through memory(), which drops it unless it matches the companion's current cellar
 * center and dimension and holds exactly two cells. Stages run OPEN, then SEALED, then REOPENED,
 * and REOPENED is final. Once the whispers finish in story mode, a separate branch toggles the
 * seal through FinishedSealed instead. Blocks change only through replaceMatching, so a cell a
 * player has altered is never overwritten.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class haunting {

	static final String KEY = "CellarEntrance";
	/**
	 * These values are stored under "Stage". A missing int reads as 0, so a freshly recorded
	 * memory starts OPEN.
	 */
	static final int OPEN = 0, SEALED = 1, REOPENED = 2;
	private haunting() {
	}

	/**
	 * Stores the current states one and two blocks below CELLAR_ENTRY as each cell's open form,
	 * and marks the tag Original with Layout 3. Body fields are written only when body, resting
	 * place and owner are all present; otherwise body() later finds no "Body" UUID and nothing is
	 * moved.
	 */
	static void recordOriginal(companion dog, remains body, Vec3 restingPlace) {
		ServerLevel level = (ServerLevel) dog.m_9236_();
		ListTag cells = new ListTag();
		for (int y = 1; y <= 2; y++) {
			BlockPos pos = places.CELLAR_ENTRY.m_6625_(y);
			CompoundTag cell = new CompoundTag();
			cell.m_128356_("Pos", pos.m_121878_());
			cell.m_128365_("Open", NbtUtils.m_129202_(level.m_8055_(pos)));
			cell.m_128365_("Seal", NbtUtils.m_129202_(Blocks.f_50069_.m_49966_()));
			cells.add(cell);
		}
		CompoundTag memory = new CompoundTag();
		memory.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
		memory.m_128356_("Center", places.CELLAR.m_121878_());
		memory.m_128356_("Entrance", places.CELLAR_ENTRY.m_121878_());
		memory.m_128365_("Cells", cells);
		memory.m_128405_("Layout", 3);
		memory.m_128379_("Original", true);
		if (body != null && restingPlace != null && body.owner() != null) {
			memory.m_128362_("Body", body.m_20148_());
			memory.m_128362_("BodyOwner", body.owner());
			putPosition(memory, "Resting", restingPlace);
			putPosition(memory, "CellarBody", body.m_20182_());
		}
		dog.getPersistentData().m_128365_(KEY, memory);
	}

	/**
	 * The entrance sits at center offset (0, 8, 4). For example, center (10, 64, 10) gives
	 * entrance (10, 72, 14) and cells at y 71 and 70. If either generated cell is missing, is not
	 * the expected block, or differs from the world, the method returns before writing, so any
	 * earlier memory stays in place. The body is linked only when the resting place lies outside
	 * the house bounds grown by one block.
	 */
	static void record(companion dog, BlockPos center, Map<BlockPos, BlockState> generated, remains body, Vec3 restingPlace) {
		ServerLevel level = (ServerLevel) dog.m_9236_();
		BlockPos entrance = center.m_7918_(0, 8, 4);
		ListTag cells = new ListTag();
		for (int y = 1; y <= 2; y++) {
			BlockPos pos = entrance.m_6625_(y);
			BlockState open = generated.get(pos);
			if (open == null || !open.m_60713_(Blocks.f_50155_) || !level.m_8055_(pos).equals(open))
				return;
			CompoundTag cell = new CompoundTag();
			cell.m_128356_("Pos", pos.m_121878_());
			cell.m_128365_("Open", NbtUtils.m_129202_(open));
			cell.m_128365_("Seal", NbtUtils.m_129202_(Blocks.f_50069_.m_49966_()));
			cells.add(cell);
		}
		CompoundTag memory = new CompoundTag();
		memory.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
		memory.m_128356_("Center", center.m_121878_());
		memory.m_128356_("Entrance", entrance.m_121878_());
		memory.m_128365_("Cells", cells);
		memory.m_128405_("Layout", 2);
		if (body != null && restingPlace != null && body.owner() != null && dog.hasHouse()
				&& !dog.house.bounds().m_82400_(1.0).m_82390_(restingPlace)) {
			memory.m_128362_("Body", body.m_20148_());
			memory.m_128362_("BodyOwner", body.owner());
			putPosition(memory, "Resting", restingPlace);
			putPosition(memory, "CellarBody", body.m_20182_());
		}
		dog.getPersistentData().m_128365_(KEY, memory);
	}

	/**
	 * The flag is set only while OPEN, and the OPEN-stage seal waits for it.
	 */
	public static void firstApparitionFinished(companion dog) {
		CompoundTag memory = memory(dog);
		if (memory != null && memory.m_128451_("Stage") == OPEN)
			memory.m_128379_("FirstApparitionFinished", true);
	}

	public static void tick(companion dog, LivingEntity nearby) {
		CompoundTag memory = memory(dog);
		if (memory == null) return;
		ServerLevel level = (ServerLevel) dog.m_9236_();
		List<Player> visitors = visitors(level, nearby);
		BlockPos entrance = BlockPos.m_122022_(memory.m_128454_("Entrance"));
		// Cell reads and writes below need both cell chunks loaded, so the tick stops here
		// otherwise.
		if (!loaded(level, memory)) return;
		if (memory.m_128471_("Original") && memory.m_128471_("ReturnAccess")) return;
		// In this branch someone inside the room, or the companion's own box touching it, reopens
		// a finished seal. The seal returns only when the doorway is unmodified and still open, no
		// visitor is within 8 blocks, and no living entity stands in either cell.
		if (whispers.finished(dog) && playstyle.get(level.m_7654_()).story()) {
			if (occupied(level, memory, visitors) || room(memory).m_82381_(dog.m_20191_())) {
				if (memory.m_128471_("FinishedSealed")) {
					replaceMatching(level, memory, "Seal", "Open");
					memory.m_128473_("FinishedSealed");
				}
			} else if (!memory.m_128471_("PlayerModified") && !memory.m_128471_("FinishedSealed")
					&& !nearEntrance(visitors, entrance, 8) && config.LAIR.get() && level.m_46469_().m_46207_(GameRules.f_46132_)
					&& matches(level, memory, "Open")
					&& memory.m_128437_("Cells", 10).stream().allMatch(it -> level.m_6249_(null,
							new AABB(BlockPos.m_122022_(((CompoundTag) it).m_128454_("Pos"))).m_82400_(0.05),
							entity -> entity.m_6084_() && !entity.m_5833_()).isEmpty())) {
				replaceMatching(level, memory, "Open", "Seal");
				memory.m_128379_("FinishedSealed", true);
			}
			return;
		}
		// This check runs every 100 ticks. It upgrades only layouts below 2, and an original
		// memory records 3, so only a generated cellar recorded without a layout is ever upgraded,
		// and only while the area is loaded and empty.
		if (memory.m_128451_("Layout") < 2 && dog.f_19797_ % 100 == 0 && config.STORY.get() && config.LAIR.get()
				&& level.m_46469_().m_46207_(GameRules.f_46132_)
				&& level.m_46832_(dog.cellar.m_7918_(-5, 0, -5), dog.cellar.m_7918_(5, 5, 5))
				&& !occupied(level, memory, visitors)) {
			cellar.upgrade(level, dog.cellar);
			memory.m_128405_("Layout", 2);
		}
		// Once a player has changed the doorway, the stage is pinned at REOPENED on every tick.
		if (memory.m_128471_("PlayerModified")) {
			memory.m_128405_("Stage", REOPENED);
			return;
		}
		if (memory.m_128451_("Stage") == REOPENED) return;
		if (memory.m_128451_("Stage") == OPEN) {
			// The first seal requires story and lair settings, the game rule, a finished first
			// apparition, a non-monster companion with a house, the nearby entity within the house
			// bounds plus two blocks, an empty room and no visitor within 8 blocks.
			if (!config.STORY.get() || !config.LAIR.get() || !level.m_46469_().m_46207_(GameRules.f_46132_)
					|| !memory.m_128471_("FirstApparitionFinished") || dog.monster() || !dog.hasHouse()
					|| nearby == null || !dog.house.bounds().m_82400_(2.0).m_82390_(nearby.m_20182_())
					|| occupied(level, memory, visitors) || nearEntrance(visitors, entrance, 8))
				return;
			// Cells that no longer hold their open states mean the doorway was edited, which ends
			// the cycle for good.
			if (!matches(level, memory, "Open")) {
				memory.m_128379_("PlayerModified", true);
				memory.m_128405_("Stage", REOPENED);
				return;
			}
			// Any living non-spectator entity inside a cell postpones sealing, so nothing is
			// walled in.
			for (Tag tag : memory.m_128437_("Cells", 10)) {
				BlockPos pos = BlockPos.m_122022_(((CompoundTag) tag).m_128454_("Pos"));
				if (!level.m_6249_(null, new AABB(pos).m_82400_(0.05),
						entity -> entity.m_6084_() && !entity.m_5833_()).isEmpty())
					return;
			}
			replaceMatching(level, memory, "Open", "Seal");
			memory.m_128405_("Stage", SEALED);
			returnBodyToRestingPlace(level, memory, visitors);
			return;
		}
		// From here the stage is SEALED. A visitor inside, or a seal block that has changed,
		// reopens the doorway openly.
		if (occupied(level, memory, visitors) || !matches(level, memory, "Seal")) {
			reopen(level, memory, visitors, false);
			return;
		}
		// A player within 8 blocks (64 squared) whose sight line stops on a cell marks the
		// obstruction as seen. The flag stays set.
		for (Player player : visitors)
			if (player.m_20238_(Vec3.m_82512_(entrance)) < 64
					&& seesObstruction(level, memory, player))
				memory.m_128379_("ObstructionSeen", true);
		returnBodyToRestingPlace(level, memory, visitors);
		// A reopen after the obstruction was seen waits until no visitor is within 20 blocks, so
		// the change happens out of sight.
		if (memory.m_128471_("ObstructionSeen") && !nearEntrance(visitors, entrance, 20))
			reopen(level, memory, visitors, true);
	}

	/**
	 * Returns null on a client level or without a cellar. A missing compound reads as empty, so
	 * the Center check also covers an absent memory. The tag returned is the one held in
	 * persistent data, so callers' writes persist.
	 */
	private static CompoundTag memory(companion dog) {
		if (!(dog.m_9236_() instanceof ServerLevel) || dog.cellar == null) return null;
		var memory = dog.getPersistentData().m_128469_(KEY);
		if (!memory.m_128441_("Center") || memory.m_128454_("Center") != dog.cellar.m_121878_()
				|| !memory.m_128461_("Dimension").equals(dog.m_9236_().m_46472_().m_135782_().toString())
				|| memory.m_128437_("Cells", 10).size() != 2) return null;
		return memory;
	}

	/**
	 * Returns the entrance only after the companion has seen the cellar and the first apparition
	 * finished.
	 */
	static BlockPos discoveredEntrance(companion dog) {
		var memory = memory(dog);
		return memory == null || !dog.seenCellar || !memory.m_128471_("FirstApparitionFinished")
				|| !memory.m_128441_("Entrance") ? null : BlockPos.m_122022_(memory.m_128454_("Entrance"));
	}

	/**
	 * Collects every living non-spectator player in the level, plus the given entity if it is such
	 * a player not already listed.
	 */
	private static List<Player> visitors(ServerLevel level, LivingEntity companion) {
		List<Player> result = new ArrayList<>();
		for (Player player : level.m_6907_())
			if (player.m_6084_() && !player.m_5833_())
				result.add(player);
		if (companion instanceof Player player && player.m_9236_() == level && player.m_6084_()
				&& !player.m_5833_() && !result.contains(player))
			result.add(player);
		return result;
	}

	/**
	 * Compares squared distances, so a radius of 8 tests against 64.
	 */
	private static boolean nearEntrance(List<Player> visitors, BlockPos entrance, double radius) {
		Vec3 at = Vec3.m_82512_(entrance);
		return visitors.stream().anyMatch(player -> player.m_20238_(at) < radius * radius);
	}

	/**
	 * A generated room spans center −5 to +6 horizontally and 0 to +8 vertically, which is an
	 * 11-block square.
	 */
	private static AABB room(CompoundTag memory) {
		if (memory.m_128471_("Original")) return new AABB(45, 59, -571, 93, 69, -548);
		BlockPos center = BlockPos.m_122022_(memory.m_128454_("Center"));
		return new AABB(center.m_7918_(-5, 0, -5), center.m_7918_(6, 8, 6));
	}

	/**
	 * The room counts as occupied when a visitor's box touches it or any living non-spectator
	 * entity is inside. A companion whose cellar equals this Center is excluded, so the owner
	 * never blocks itself.
	 */
	private static boolean occupied(ServerLevel level, CompoundTag memory, List<Player> visitors) {
		AABB room = room(memory);
		if (visitors.stream().anyMatch(player -> room.m_82381_(player.m_20191_())))
			return true;
		return !level.m_6443_(LivingEntity.class, room,
				entity -> entity.m_6084_() && !entity.m_5833_()
						&& (!(entity instanceof companion dog) || dog.cellar == null
								|| dog.cellar.m_121878_() != memory.m_128454_("Center"))
				).isEmpty();
	}

	private static boolean loaded(ServerLevel level, CompoundTag memory) {
		for (Tag tag : memory.m_128437_("Cells", 10))
			if (!level.m_46805_(BlockPos.m_122022_(((CompoundTag) tag).m_128454_("Pos"))))
				return false;
		return true;
	}

	/**
	 * A block entity at a cell counts as a mismatch even when the state compares equal.
	 */
	private static boolean matches(ServerLevel level, CompoundTag memory, String expected) {
		for (Tag tag : memory.m_128437_("Cells", 10)) {
			CompoundTag cell = (CompoundTag) tag;
			BlockPos pos = BlockPos.m_122022_(cell.m_128454_("Pos"));
			if (level.m_7702_(pos) != null
					|| !level.m_8055_(pos).equals(state(level, cell, expected)))
				return false;
		}
		return true;
	}

	/**
	 * Decodes the saved state against the level's block registry.
	 */
	private static BlockState state(ServerLevel level, CompoundTag cell, String key) {
		return NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), cell.m_128469_(key));
	}

	/**
	 * Each cell is replaced only if it still holds the expected state, so a cell a player changed
	 * is left alone. Flag 3 updates neighbours and notifies clients.
	 */
	private static void replaceMatching(ServerLevel level, CompoundTag memory, String expected, String replacement) {
		for (Tag tag : memory.m_128437_("Cells", 10)) {
			CompoundTag cell = (CompoundTag) tag;
			BlockPos pos = BlockPos.m_122022_(cell.m_128454_("Pos"));
			if (level.m_7702_(pos) == null
					&& level.m_8055_(pos).equals(state(level, cell, expected)))
				level.m_7731_(pos, state(level, cell, replacement), 3);
		}
	}

	/**
	 * Casts a collider ray from the player's eyes to the centre of the lower cell. The obstruction
	 * counts as seen only when the first block hit is one of the two cells.
	 */
	private static boolean seesObstruction(ServerLevel level, CompoundTag memory, Player player) {
		Vec3 target = Vec3.m_82512_(BlockPos.m_122022_(memory.m_128454_("Entrance")).m_7495_());
		BlockHitResult hit = level.m_45547_(new ClipContext(player.m_146892_(), target,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		for (Tag tag : memory.m_128437_("Cells", 10))
			if (hit.m_82425_().m_121878_() == ((CompoundTag) tag).m_128454_("Pos"))
				return true;
		return false;
	}

	/**
	 * A hidden reopen after the body was returned moves it back into the cellar, but only if it
	 * still lies within one block of its resting spot and the move goes unseen. The doorway
	 * reopens either way.
	 */
	private static void reopen(ServerLevel level, CompoundTag memory, List<Player> visitors, boolean hiddenVisit) {
		if (hiddenVisit && memory.m_128471_("BodyReturned")) {
			remains body = body(level, memory);
			Vec3 resting = position(memory, "Resting");
			Vec3 destination = position(memory, "CellarBody");
			if (body != null && body.m_20182_().m_82557_(resting) < 1
					&& safeMove(level, body, destination, visitors)) {
				move(level, body, destination);
				memory.m_128379_("BodyReturnedToCellar", true);
			}
		}
		replaceMatching(level, memory, "Seal", "Open");
		memory.m_128405_("Stage", REOPENED);
	}

	/**
	 * The body moves at most once, and only while it is still inside the room. A failed safeMove
	 * is retried on later ticks.
	 */
	private static void returnBodyToRestingPlace(ServerLevel level, CompoundTag memory, List<Player> visitors) {
		if (memory.m_128471_("BodyReturned")) return;
		remains body = body(level, memory);
		Vec3 target = position(memory, "Resting");
		if (body == null || !room(memory).m_82390_(body.m_20182_())) return;
		if (safeMove(level, body, target, visitors)) {
			move(level, body, target);
			memory.m_128379_("BodyReturned", true);
		}
	}

	/**
	 * The body is found by UUID and used only if it is alive, has mark 0, is not riding anything,
	 * and still has the recorded owner.
	 */
	private static remains body(ServerLevel level, CompoundTag memory) {
		if (!memory.m_128403_("Body") || !memory.m_128403_("BodyOwner")) return null;
		var entity = level.m_8791_(memory.m_128342_("Body"));
		return entity instanceof remains body && body.m_6084_() && body.mark() == 0
				&& !body.m_20159_() && memory.m_128342_("BodyOwner").equals(body.owner()) ? body : null;
	}

	/**
	 * The target block must be loaded, within build height and the world border, above a block
	 * with a sturdy top face, and free of fluid. The body's box, shifted to the target, must also
	 * be free of collisions.
	 */
	private static boolean safeMove(ServerLevel level, remains body, Vec3 target, List<Player> visitors) {
		BlockPos pos = BlockPos.m_274446_(target);
		if (!level.m_46805_(pos) || level.m_151570_(pos)
				|| !level.m_6857_().m_61937_(pos) || !level.m_8055_(pos.m_7495_())
				.m_60783_(level, pos.m_7495_(), Direction.UP)
				|| !level.m_6425_(pos).m_76178_()) return false;
		if (!level.m_45756_(body, body.m_20191_().m_82383_(target.m_82546_(body.m_20182_()))))
			return false;
		// A move must not be seen by any nearby visitor, neither where the body is nor where it appears.
		Vec3 bodyCenter = body.m_20182_().m_82520_(0, 0.25, 0);
		Vec3 destinationCenter = target.m_82520_(0, 0.25, 0);
		for (Player player : visitors)
			if (watches(level, player, bodyCenter) || watches(level, player, destinationCenter))
				return false;
		return true;
	}

	/**
	 * A player watches a point within 12 blocks (144 squared) when a collider ray from their eyes
	 * reaches it without hitting a block.
	 */
	private static boolean watches(ServerLevel level, Player player, Vec3 target) {
		return player.m_20238_(target) < 144
				&& level.m_45547_(new ClipContext(player.m_146892_(), target,
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_()
						== HitResult.Type.MISS;
	}

	/**
	 * Velocity is zeroed so the body stays where it was placed, and the moved body is then passed
	 * to casualties' remember.
	 */
	private static void move(ServerLevel level, remains body, Vec3 position) {
		body.m_146884_(position);
		body.m_20256_(Vec3.f_82478_);
		casualties.get(level.m_7654_()).remember(body);
	}

	private static void putPosition(CompoundTag memory, String key, Vec3 position) {
		CompoundTag point = new CompoundTag();
		point.m_128347_("X", position.f_82479_);
		point.m_128347_("Y", position.f_82480_);
		point.m_128347_("Z", position.f_82481_);
		memory.m_128365_(key, point);
	}

	/**
	 * A missing key reads as an empty compound, giving (0, 0, 0).
	 */
	private static Vec3 position(CompoundTag memory, String key) {
		var point = memory.m_128469_(key);
		return new Vec3(point.m_128459_("X"), point.m_128459_("Y"), point.m_128459_("Z"));
	}

}
