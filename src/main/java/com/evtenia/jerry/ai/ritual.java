/*
 * Runs a timed scene in which a tamed companion carries its owner into an altar room, holds them
 * there, then opens the room for a chase. All scene state is a compound tag in the player's
 * persistent data. begin, beginNormal and beginCommand check their conditions and call beginInRoom
 * to write that tag, and joinPlayers then copies it to other players as guests. Each tick call
 * advances the leader's Tick by one, while guests mirror the leader's count. cancel tears down a
 * leader and all its guests, and the exit records written along the way let recoverEscape and
 * recoverAfterLogin repair state after the scene ends or the player logs out inside the room.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.broadcast;
import com.evtenia.jerry.network.intelligence;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class ritual {

	/**
	 * The scene compound is stored under this key, and active() tests only whether the key is
	 * present, so every exit path must remove it.
	 */
	private static final String KEY = "JerryRitual";
	/**
	 * Milestones in the leader's Tick: at TRANSFER/2 = 20 the player is mounted on the dog,
	 * TRANSFER = 40 moves everyone into the room, WAKE = 60 strengthens the vision effect, OPEN =
	 * 200 opens the room, and END = 6000 (five minutes at 20 ticks per second) forces
	 * cancellation.
	 */
	public static final int TRANSFER = 40,WAKE = 60,OPEN = 200,RELEASE = 200,END = 6000;

	private ritual() {
	}

	public static boolean active(ServerPlayer player) {
		return player.getPersistentData().m_128441_(KEY);
	}

	/**
	 * True while Tick is below OPEN, the whole time the player is held at the origin or the seat.
	 */
	public static boolean captive(ServerPlayer player) {
		return active(player) && player.getPersistentData().m_128469_(KEY).m_128451_("Tick") < OPEN;
	}

	/**
	 * A narrower window than captive: only Tick below 60, covering the capture ride and the first
	 * 20 ticks at the seat.
	 */
	public static boolean bound(ServerPlayer player) {
		return active(player) && player.getPersistentData().m_128469_(KEY).m_128451_("Tick") < WAKE;
	}

	/**
	 * The other scene managers are asked first, then every player in the dog's level is scanned
	 * for an active scene naming this dog. Always false on a non-server level.
	 */
	public static boolean owns(companion dog) {
		if (!(dog.m_9236_() instanceof ServerLevel level)) return false;
		if (catacombs.get(level.m_7654_()).owns(dog)) return true;
		if (descent.get(level.m_7654_()).owns(dog)) return true;
		return level.m_6907_().stream().anyMatch(player -> active(player) && containsDog(player.getPersistentData().m_128469_(KEY), dog));
	}

	/**
	 * The dog matches either as the captured companion or as the scene's pursuer.
	 */
	private static boolean containsDog(CompoundTag scene, companion dog) {
		return scene.m_128403_("Dog") && scene.m_128342_("Dog").equals(dog.m_20148_())
				|| scene.m_128403_("Pursuer") && scene.m_128342_("Pursuer").equals(dog.m_20148_());
	}

	/**
	 * Impostors never count, and a player's scene counts only when its Rescued flag is set.
	 */
	public static boolean rescuedCompanion(companion dog) {
		if (dog.isImpostor() || !(dog.m_9236_() instanceof ServerLevel level)) return false;
		if (descent.get(level.m_7654_()).rescued(dog)) return true;
		return level.m_6907_().stream().filter(ritual::active).map(p -> p.getPersistentData().m_128469_(KEY))
				.anyMatch(scene -> scene.m_128471_("Rescued") && containsDog(scene, dog));
	}

	/**
	 * Every guard returns before anything is written, so the room is built only once all pass. The
	 * dog must be a monster at phase 6 or above, owned by this player and without an earlier
	 * completed ritual. The player must be alive, not in creative or spectator mode, and have no
	 * scene.
	 */
	public static boolean begin(companion dog, ServerPlayer player) {
		if (catacombs.get(player.f_8924_).manages(dog)) return false;
		if (epilogue.finished(player.f_8924_)) return false;
		if (playstyle.get(player.f_8924_).normal()) return false;
		if (config.ROAMING_HORROR.get()) return false;
		if (!config.STORY.get() || !config.LAIR.get() || !config.RITUAL.get() || !dog.monster()
				|| dog.phase() < 6 || !dog.belongsToPlayer(player) || player.m_7500_() || player.m_5833_() || !player.m_6084_()
				|| active(player) || dog.getPersistentData().m_128471_("RitualCompleted")) return false;

		// A null room means altar.create could not place one; nothing has been changed yet.
		altar.Room room = altar.create(player.m_284548_(), dog);
		if (room == null) return false;
		// Guests are gathered only after the leader's tag exists, because joinPlayers copies it.
		if (!beginInRoom(dog, player, room)) return false;
		joinPlayers(dog, player);
		return true;
	}

	/**
	 * The caller supplies the room here, and only the normal playstyle, a monster form and the two
	 * settings are required.
	 */
	public static boolean beginNormal(companion dog, ServerPlayer player, altar.Room room) {
		if (!playstyle.get(player.f_8924_).normal() || !dog.monster() || !config.RITUAL.get() || !config.LAIR.get())
				return false;
		if (!beginInRoom(dog, player, room)) return false;
		joinPlayers(dog, player);
		return true;
	}

	/**
	 * Returns a reason as text instead of a boolean; the empty string means the scene started.
	 */
	public static String beginCommand(companion dog, ServerPlayer player) {
		if (intrigue.get(player.f_8924_).active()) return "Finish the current encounter before starting another ritual.";
		if (!config.STORY.get() || !config.LAIR.get() || !config.RITUAL.get())
				return "The ritual is turned off in this world's settings.";
		if (!player.m_6084_() || player.m_5833_()) return "Join the world as a living player first.";
		if (!dog.belongsToPlayer(player)) return "Tame Jerry before starting this scene.";
		if (active(player) || owns(dog)) return "Jerry's ritual has already started.";
		altar.Room room = altar.createForCommand(player.m_284548_(), dog);
		if (room == null) return "The ritual needs more room inside the world border. Move away from the edge and try again.";
		// These run before beginInRoom, so they still take effect when it then fails.
		intelligence.cancel(player);
		dog.reveal(player);
		if (!beginInRoom(dog, player, room)) return "The scene couldn't start. Move closer to Jerry and try again.";
		// This flag keeps the scene alive in creative mode, which tick otherwise treats as a
		// reason to cancel.
		player.getPersistentData().m_128469_(KEY).m_128379_("CommandScene", true);
		joinPlayers(dog, player);
		return "";
	}

	public static boolean beginInRoom(companion dog, ServerPlayer player, altar.Room room) {
		// interruption.apply runs before the guards, so it takes effect even when this method
		// returns false.
		interruption.get(player.f_8924_).apply(dog);
		if (active(player) || owns(dog) || !dog.belongsToPlayer(player)) return false;
		places.openCellar(player.m_284548_());
		// Completion markers from an earlier scene are dropped so they are not read as this
		// scene's outcome.
		dog.getPersistentData().m_128473_("RitualExitPending");
		dog.getPersistentData().m_128473_("RitualCompleted");
		dog.monster(true);
		CompoundTag tag = new CompoundTag();
		tag.m_128379_("NormalCycle", playstyle.get(player.f_8924_).normal());
		tag.m_128362_("Dog", dog.m_20148_());
		if (dog.m_21805_() != null) tag.m_128362_("DogOwner", dog.m_21805_());
		tag.m_128405_("CapturePhase", dog.phase());
		tag.m_128362_("Leader", player.m_20148_());
		tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
		tag.m_128356_("Center", room.center().m_121878_());
		tag.m_128356_("Exit", room.exit().m_121878_());
		tag.m_128347_("OriginX", player.m_20185_());
		tag.m_128347_("OriginY", player.m_20186_());
		tag.m_128347_("OriginZ", player.m_20189_());
		// DogPos follows the dog's chunk ticket and later moves into the room. GrabPos keeps the
		// capture spot, which cancel uses to put the dog back in the normal cycle.
		tag.m_128356_("DogPos", dog.m_20183_().m_121878_());
		tag.m_128356_("GrabPos", dog.m_20183_().m_121878_());
		tag.m_128405_("Tick", 0);
		// prepare sees the tag before it is stored, so anything it adds is also copied to guests.
		sacrifices.prepare(player.m_284548_(), dog.m_21805_(), tag);
		player.getPersistentData().m_128365_(KEY, tag);
		player.m_8127_();
		player.m_6145_(true, true);
		dog.m_21573_().m_26573_();
		dog.m_6710_(null);
		dog.activity(activity.ATTACK, 20);
		dog.crawling(false);
		dog.ritualTick(1);
		dog.m_5496_(jerry.SLAM.get(), 1F, 0.7F);
		// The vision lasts exactly WAKE ticks, when tick replaces it with a stronger level.
		player.m_7292_(new MobEffectInstance(jerry.RITUAL_VISION.get(), WAKE, 0, false, false, false));
		return true;
	}

	/**
	 * Tick is stored only after the dog is found and the readiness checks pass, so a missing dog
	 * or an unready spot holds the scene at its current step.
	 */
	public static void tick(ServerPlayer player) {
		if (!active(player)) return;
		CompoundTag tag = player.getPersistentData().m_128469_(KEY);
		// The scene ends if no dog is recorded, or the player is dead, spectating, or in creative
		// mode without a command start. It also ends if story mode is off outside the normal
		// cycle, if the ritual is off, or if the player is in another dimension than the scene.
		if (!tag.m_128403_("Dog") || !player.m_6084_() || player.m_7500_() && !tag.m_128471_("CommandScene") || player.m_5833_()
				|| !config.STORY.get() && !tag.m_128471_("NormalCycle") || !config.RITUAL.get()
				|| !tag.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())) {
			cancel(player);
			return;
		}
		// A Leader UUID other than this player's marks a guest copy made by joinPlayers.
		if (tag.m_128403_("Leader") && !tag.m_128342_("Leader").equals(player.m_20148_())) {
			tickGuest(player, tag);
			return;
		}

		int tick = tag.m_128451_("Tick") + 1;
		altar.Room room = room(tag);
		ServerLevel level = player.m_284548_();
		BlockPos dogPos = BlockPos.m_122022_(tag.m_128454_("DogPos"));
		// Chunk tickets are renewed every 20 ticks, e.g. at Tick 1, 21 and 41. Tick does not
		// advance while the dog is missing, so the missing counter drives renewal then.
		if (tick % 20 == 1 || tag.m_128451_("MissingDogTicks") % 20 == 1) {
			level.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(room.center()), 2, room.center());
			level.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(dogPos), 2, dogPos);
		}
		Entity entity = level.m_8791_(tag.m_128342_("Dog"));
		// A dog that is not loaded is tolerated for 40 calls and the 41st consecutive miss
		// cancels; the counter is cleared once the dog is found.
		if (!(entity instanceof companion dog)) {
			int missing = tag.m_128451_("MissingDogTicks") + 1;
			tag.m_128405_("MissingDogTicks", missing);
			if (missing > 40) cancel(player);
			return;
		}
		if (!dog.m_6084_()) {
			cancel(player);
			return;
		}
		tag.m_128473_("MissingDogTicks");
		// Returning here leaves Tick at 39 or 199, so the milestone is retried on each call until
		// deliverance reports the spot ready.
		if (tick == TRANSFER && !deliverance.ready(level, room.center().m_7918_(0, 1, -2))) return;
		if (tick == OPEN && !deliverance.ready(level, room.rescue().m_122020_(2))) return;
		tag.m_128405_("Tick", tick);
		// Unless rescued, the dog is pinned for the first 20 ticks and from TRANSFER to OPEN. From
		// 20 to 39 it is free to walk while carrying the player.
		if (!tag.m_128471_("Rescued") && (tick < TRANSFER / 2 || tick >= TRANSFER && tick < OPEN)) {
			dog.m_21573_().m_26573_();
			dog.m_20256_(Vec3.f_82478_);
		}
		dog.m_6710_(null);
		if (tick % 5 == 0 && !tag.m_128471_("MazeBegun") && !tag.m_128471_("Pursuit")) dog.ritualTick(tick);
		// Gathering runs on ticks 1, 11, 21 … 191 and once more at 200. It uses the recorded owner
		// UUID, or the leader's UUID when there is none.
		if (tick <= OPEN && (tick % 10 == 1 || tick == OPEN))
				sacrifices.gather(level, tag.m_128403_("DogOwner") ? tag.m_128342_("DogOwner") : player.m_20148_(), tag, room, tick);
		if (tick < OPEN) dog.chaseTicks = 1_000;
		if (tick < OPEN) dog.m_21563_().m_24960_(player, 10F, 10F);
		if (tick == TRANSFER / 2) player.m_7998_(dog, true);
		// Between ticks 20 and 39 the player is remounted if they get off. Every 10 ticks the dog
		// is steered toward the exit column at its own current height, speed 0.65.
		if (tick >= TRANSFER / 2 && tick < TRANSFER) {
			if (!player.m_20159_()) player.m_7998_(dog, true);
			if (tick % 10 == 0) dog.m_21573_().m_26519_(room.exit().m_123341_() + 0.5, dog.m_20186_(),
					room.exit().m_123343_() + 0.5, 0.65);
		}
		// Before tick 20 the player is frozen and pulled back to the recorded origin every fifth
		// tick, keeping their rotation.
		if (tick < TRANSFER / 2) {
			player.m_20256_(Vec3.f_82478_);
			if (tick % 5 == 0) player.f_8906_.m_9774_(tag.m_128459_("OriginX"), tag.m_128459_("OriginY"),
					tag.m_128459_("OriginZ"), player.m_146908_(), player.m_146909_());
		}
		if (tick == TRANSFER) {
			// The dog's passenger list is sent to the client so it stops showing the rider. The
			// player then moves to the seat only if their bounding box fits there, and a blocked
			// seat cancels.
			player.m_8127_();
			player.f_8906_.m_9829_(new ClientboundSetPassengersPacket(dog));
			Vec3 seat = Vec3.m_82539_(room.seat());
			if (!level.m_45756_(player, player.m_20191_().m_82383_(seat.m_82546_(player.m_20182_())))) {
				cancel(player);
				return;
			}
			player.m_8999_(level, seat.f_82479_, seat.f_82480_, seat.f_82481_, 140F, 6F);
			// The ticket and the dog move to center offset (0, 1, -2). The dog stands at that
			// block's middle: z = center - 2 + 0.5 = center - 1.5.
			BlockPos destination = room.center().m_7918_(0, 1, -2);
			destination(level, tag, destination);
			dog.m_6021_(room.center().m_123341_() + 0.5, room.center().m_123342_() + 1,
					room.center().m_123343_() - 1.5);
			dog.activity(activity.UPRIGHT, 0);
		}
		if (tick >= TRANSFER && tick < OPEN) {
			player.m_20256_(Vec3.f_82478_);
			// Before WAKE the player is snapped to the seat every fifth tick; after WAKE, only
			// when they leave the room.
			if (tick < WAKE && tick % 5 == 0 || !room.contains(player.m_20183_()))
					player.f_8906_.m_9774_(room.seat().m_123341_() + 0.5, room.seat().m_123342_(),
							room.seat().m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
		}
		// Resetting fall distance on every call keeps the teleports and the ride from building up
		// fall damage.
		player.f_19789_ = 0F;
		// Amplifier 1 for OPEN - WAKE = 140 ticks, so the effect ends on the tick the room opens.
		if (tick == WAKE) player.m_7292_(new MobEffectInstance(jerry.RITUAL_VISION.get(), OPEN - WAKE, 1,
				false, false, false));
		if (tick == OPEN) {
			altar.open(level, room);
			level.m_5594_(null, room.gate(), SoundEvents.f_12056_, SoundSource.HOSTILE, 1F, 0.65F);
		}
		if (tick == 70)
		{
			// The dog's random source picks one of two clips, and its name is kept in the scene.
			broadcast.Clip clip = dog.m_217043_().m_188499_()
					? broadcast.Clip.NO_MORE : broadcast.Clip.BELIEF;
			tag.m_128359_("RitualVoice", clip.name());
			broadcast.play(level.m_7654_(), clip);
		}
		if (tick >= WAKE && tick < OPEN && tick % 10 == 0) {
			// The angle grows 0.035 radians per tick after WAKE, e.g. 1.4 at tick 100. The radius
			// is 1.1 during cadence's climax and 2.7 otherwise. Bursts fall on ticks 60, 70 … 190.
			double t = (tick - WAKE) * 0.035D;
			double radius = cadence.climax(tick) ? 1.1D : 2.7D;
			level.m_8767_(ParticleTypes.f_123784_, room.center().m_123341_() + 0.5 + Math.sin(t) * radius,
					room.center().m_123342_() + 1.1, room.center().m_123343_() + 0.5 + Math.cos(t) * radius,
					3, 0.1, 0.1, 0.1, 0.01);
		}
		// Release: mark the ritual done and keep the room so an escape can be recovered later.
		if (tick == OPEN) {
			dog.getPersistentData().m_128379_("RitualCompleted", true);
			CompoundTag roomTag = new CompoundTag();
			roomTag.m_128359_("Dimension", tag.m_128461_("Dimension"));
			roomTag.m_128356_("Center", room.center().m_121878_());
			roomTag.m_128356_("Exit", room.exit().m_121878_());
			// The marker stores only the dimension, center and exit, so recoverEscape can rebuild
			// the room from the dog alone.
			dog.getPersistentData().m_128365_("RitualExitPending", roomTag);
			altar.open(level, room);
			altar.openExit(level, room);
			player.m_21195_(jerry.RITUAL_VISION.get());
			level.m_5594_(null, room.gate(), SoundEvents.f_12056_, SoundSource.HOSTILE, 1F, 0.65F);
			dog.activity(activity.ATTACK, 30);
		}
		// In the normal cycle the captured dog itself stalks. Story mode hands stalking to the
		// pursuer from deliverance, when there is one, and runs deliverance every call.
		if (tick >= OPEN && room.hasMaze(level)) {
			if (tag.m_128471_("NormalCycle")) {
				stalking.tick(dog, player, tag, room, tick);
			} else {
				companion pursuer = deliverance.pursuer(player, dog, tag, room);
				if (pursuer != null) stalking.tick(pursuer, player, tag, room, tick);
				deliverance.tick(player, dog, tag, room, tick);
			}
		}
		// The scene ends when this player has left and no other player sharing it is still inside,
		// or unconditionally at END.
		boolean left = hasExited(room, player);
		boolean anyonePlaying = level.m_6907_().stream().anyMatch(
				other -> other != player && sharesScene(other, player) && !hasExited(room, other));
		if (tick >= OPEN && left && !anyonePlaying) {
			// Only story mode records the escape; in both modes the marker is dropped because the
			// exit has now been handled.
			if (!tag.m_128471_("NormalCycle")) intrigue.escaped(dog, room.center(), room.exit());
			dog.getPersistentData().m_128473_("RitualExitPending");
		}
		if (tick >= OPEN && (left && !anyonePlaying || tick >= END)) cancel(player);
	}

	public static boolean sharesScene(ServerPlayer member, ServerPlayer leader) {
		if (descent.get(leader.f_8924_).shares(member, leader)) return true;
		if (!active(member)) return false;
		CompoundTag tag = member.getPersistentData().m_128469_(KEY);
		// Otherwise the member must hold an active copy whose Leader is this leader.
		return tag.m_128403_("Leader") && tag.m_128342_("Leader").equals(leader.m_20148_());
	}

	private static boolean hasExited(altar.Room room, ServerPlayer player) {
		// A player has exited when outside the room, or when at or above the exit's height within
		// 4 blocks of its center (squared distance under 16).
		return !room.contains(player.m_20183_()) || player.m_20186_() >= room.exit().m_123342_()
				&& player.m_20238_(Vec3.m_82512_(room.exit())) < 16D;
	}

	/**
	 * True only once the scene reaches OPEN. For a guest whose leader is in the same level, the
	 * leader's tag is read so the leader's Tick decides.
	 */
	public static boolean participant(companion dog, Player player) {
		if (player instanceof ServerPlayer sp && descent.get(sp.f_8924_).participant(dog, sp)) return true;
		if (!(player instanceof ServerPlayer sp) || !active(sp)) return false;

		CompoundTag scene = sp.getPersistentData().m_128469_(KEY);
		if (scene.m_128403_("Leader") && sp.m_284548_().m_46003_(scene.m_128342_("Leader")) instanceof ServerPlayer leader)
				scene = leader.getPersistentData().m_128469_(KEY);
		return containsDog(scene, dog) && scene.m_128451_("Tick") >= OPEN;
	}

	/**
	 * Each other eligible player in the leader's level gets a copy with its own seat, numbered
	 * from 1, and its own origin. In the normal cycle only players the dog also belongs to, within
	 * 48 blocks (squared distance 2304), are taken.
	 */
	public static void joinPlayers(companion dog, ServerPlayer leader) {
		if (!active(leader)) return;
		int seat = 1;
		for (ServerPlayer other : leader.m_284548_().m_6907_()) {
			if (other == leader || active(other) || !other.m_6084_() || other.m_7500_() || other.m_5833_()) continue;
			if (leader.getPersistentData().m_128469_(KEY).m_128471_("NormalCycle")
					&& (!dog.belongsToPlayer(other) || other.m_20280_(leader) > 48D * 48D)) continue;
			// The copy keeps the leader's UUID, which is what routes these players to tickGuest.
			CompoundTag tag = leader.getPersistentData().m_128469_(KEY).m_6426_();
			tag.m_128405_("Seat", seat++);
			tag.m_128347_("OriginX", other.m_20185_());
			tag.m_128347_("OriginY", other.m_20186_());
			tag.m_128347_("OriginZ", other.m_20189_());
			other.getPersistentData().m_128365_(KEY, tag);
			other.m_8127_();
			other.m_6145_(true, true);
			other.m_7292_(new MobEffectInstance(jerry.RITUAL_VISION.get(), WAKE, 0, false, false, false));
		}
	}

	/**
	 * A guest follows the leader's Tick instead of counting its own. LastHandled makes each leader
	 * tick run once, so a stalled leader stalls its guests, and losing the leader drops the guest.
	 */
	private static void tickGuest(ServerPlayer guest, CompoundTag tag) {
		Player sourcePlayer = guest.m_284548_().m_46003_(tag.m_128342_("Leader"));
		if (!(sourcePlayer instanceof ServerPlayer leader) || !active(leader) || !sourcePlayer.m_6084_()) {
			clearGuest(guest);
			return;
		}
		CompoundTag source = sourcePlayer.getPersistentData().m_128469_(KEY);
		int tick = source.m_128451_("Tick");
		if (tick == tag.m_128451_("LastHandled")) return;
		tag.m_128405_("LastHandled", tick);
		tag.m_128405_("Tick", tick);
		altar.Room room = room(tag);
		if (tick < TRANSFER) {
			guest.m_20256_(Vec3.f_82478_);
			if (tick % 5 == 0) {
				double x = tag.m_128459_("OriginX");
				double y = tag.m_128459_("OriginY");
				double z = tag.m_128459_("OriginZ");
				// From tick 20 the guest is pulled to the leader, who is riding the dog, instead
				// of back to its own origin.
				if (tick >= TRANSFER / 2) {
					x = sourcePlayer.m_20185_(); y = sourcePlayer.m_20186_(); z = sourcePlayer.m_20189_();
				}
				guest.f_8906_.m_9774_(x, y, z, guest.m_146908_(), guest.m_146909_());
			}
		}
		// Placed makes placement happen once; as for the leader, a seat that does not fit the
		// guest's box ends their part.
		if (tick >= TRANSFER && !tag.m_128471_("Placed")) {
			Vec3 seat = Vec3.m_82539_(room.seat(tag.m_128451_("Seat")));
			if (!guest.m_284548_().m_45756_(guest, guest.m_20191_().m_82383_(seat.m_82546_(guest.m_20182_())))) {
				clearGuest(guest);
				return;
			}
			guest.m_8999_(guest.m_284548_(), seat.f_82479_, seat.f_82480_, seat.f_82481_, 140F, 6F);
			tag.m_128379_("Placed", true);
		}
		if (tick >= TRANSFER && tick < OPEN && (tick < WAKE && tick % 5 == 0 || !room.contains(guest.m_20183_()))) {
			BlockPos seat = room.seat(tag.m_128451_("Seat"));
			guest.f_8906_.m_9774_(seat.m_123341_() + 0.5, seat.m_123342_(), seat.m_123343_() + 0.5,
					guest.m_146908_(), guest.m_146909_());
		}
		// A guest that first sees a tick past WAKE still gets the stronger vision, lasting only
		// until OPEN.
		if (tick >= WAKE && tick < OPEN && !tag.m_128471_("Awake")) {
			tag.m_128379_("Awake", true);
			guest.m_7292_(new MobEffectInstance(jerry.RITUAL_VISION.get(), OPEN - tick, 1, false, false, false));
		}
		if (tick >= OPEN) guest.m_21195_(jerry.RITUAL_VISION.get());
		guest.f_19789_ = 0F;
		if (tick >= OPEN && hasExited(room, guest)) clearGuest(guest);
	}

	private static void clearGuest(ServerPlayer guest) {
		// Only this guest's state is removed; the leader's scene carries on.
		rememberExit(guest);
		if (guest.m_20202_() instanceof companion) guest.m_8127_();
		guest.getPersistentData().m_128473_(KEY);
		guest.m_21195_(jerry.RITUAL_VISION.get());
	}

	/**
	 * For a leader, the interruption is recorded as early when the player died or the room had not
	 * yet opened. Guests naming this leader are cleared, then the room is reopened and tickets are
	 * released. The dog is repositioned before the tag is removed.
	 */
	public static void cancel(ServerPlayer player) {
		if (!active(player)) {
			player.m_21195_(jerry.RITUAL_VISION.get());
			return;
		}
		CompoundTag tag = player.getPersistentData().m_128469_(KEY);
		rememberExit(player);
		if (tag.m_128403_("Leader") && !tag.m_128342_("Leader").equals(player.m_20148_())) {
			clearGuest(player);
			return;
		}
		interruption cancellation = interruption.get(player.f_8924_);
		cancellation.remember(tag, !player.m_6084_() || tag.m_128451_("Tick") < OPEN);
		for (ServerPlayer guest : player.m_284548_().m_6907_()) {
			if (guest == player || !active(guest)) continue;
			CompoundTag guestTag = guest.getPersistentData().m_128469_(KEY);
			if (guestTag.m_128403_("Leader") && guestTag.m_128342_("Leader").equals(player.m_20148_())) clearGuest(guest);
		}
		// The level comes from the stored dimension name, so cleanup works after the player has
		// changed dimension. If it is not found, only the player's own state is cleared.
		ServerLevel level = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
				new ResourceLocation(tag.m_128461_("Dimension"))));
		if (level != null) {
			altar.Room room = room(tag);
			deliverance.clear(level, tag, room);
			sacrifices.releaseTickets(level, tag);
			altar.open(level, room);
			altar.openExit(level, room);
			if (tag.m_128403_("Dog") && level.m_8791_(tag.m_128342_("Dog")) instanceof companion dog) {
				cancellation.apply(dog);
				// Story mode returns the dog to a living owner who is outside the room in that
				// level. The normal cycle puts the dog back at GrabPos when the player got out but
				// the dog is still inside.
				if (!tag.m_128471_("NormalCycle") && player.m_6084_() && player.m_9236_() == level
						&& !room.contains(player.m_20183_())) {
					dog.returnToOwner(player);
				} else if (tag.m_128471_("NormalCycle") && tag.m_128441_("GrabPos") && player.m_6084_()
						&& player.m_9236_() == level && hasExited(room, player) && room.contains(dog.m_20183_())) {
					BlockPos ground = BlockPos.m_122022_(tag.m_128454_("GrabPos"));
					level.m_46865_(ground);
					dog.m_21573_().m_26573_();
					dog.m_6021_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5);
				}
			}
			// These pair with the tickets added in tick; by now DogPos points into the room if
			// destination moved it.
			level.m_7726_().m_8438_(TicketType.f_9447_, new ChunkPos(room.center()), 2, room.center());
			BlockPos dogPos = BlockPos.m_122022_(tag.m_128454_("DogPos"));
			level.m_7726_().m_8438_(TicketType.f_9447_, new ChunkPos(dogPos), 2, dogPos);
		}
		if (player.m_20202_() instanceof companion) player.m_8127_();
		player.getPersistentData().m_128473_(KEY);
		player.m_21195_(jerry.RITUAL_VISION.get());
	}

	private static altar.Room room(CompoundTag tag) {
		// Any tag holding Center and Exit works here, including the exit records.
		return new altar.Room(BlockPos.m_122022_(tag.m_128454_("Center")), BlockPos.m_122022_(tag.m_128454_("Exit")));
	}

	static void destination(ServerLevel level, CompoundTag tag, BlockPos destination) {
		// The old ticket is released before DogPos is overwritten, and the destination chunk is
		// loaded right away.
		BlockPos previous = BlockPos.m_122022_(tag.m_128454_("DogPos"));
		level.m_7726_().m_8438_(TicketType.f_9447_, new ChunkPos(previous), 2, previous);
		tag.m_128356_("DogPos", destination.m_121878_());
		level.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(destination), 2, destination);
		level.m_46865_(destination);
	}

	/**
	 * The tag is the scene tag, not a player. In the normal cycle the dog returns to a watching
	 * pose in its usual form with completion cleared. In story mode it becomes a tame follower and
	 * regains its capture phase unless it escaped; completion is cleared only when ClearCompletion
	 * is set.
	 */
	static void finishCancellation(companion dog, CompoundTag player) {
		if (player.m_128471_("NormalCycle")) {
			dog.getPersistentData().m_128473_("RitualCompleted");
			dog.getPersistentData().m_128473_("RitualExitPending");
			dog.ritualTick(0);
			dog.chaseTicks = 0;
			dog.m_6710_(null);
			dog.m_21573_().m_26573_();
			dog.m_20256_(Vec3.f_82478_);
			dog.crawling(false);
			dog.scenePose(0);
			dog.activity(activity.WATCH, 0);
			routine.restoreForm(dog);
			return;
		}
		if (!dog.getPersistentData().m_128471_("EscapedRitual") && player.m_128441_("CapturePhase"))
				dog.phase(player.m_128451_("CapturePhase"));
		if (player.m_128471_("ClearCompletion")) {
			dog.getPersistentData().m_128473_("RitualExitPending");
			dog.getPersistentData().m_128473_("RitualCompleted");
		}
		dog.monster(false);
		dog.ritualTick(0);
		dog.chaseTicks = 0;
		dog.m_6710_(null);
		dog.m_21573_().m_26573_();
		dog.m_20256_(Vec3.f_82478_);
		dog.expression(6);
		dog.activity(activity.FOLLOW, 0);
	}

	/**
	 * True when an escape is or becomes recorded. The room comes from RitualExitPending, or from
	 * RitualRoom after completion; a completed ritual with neither records an escape at the
	 * origin.
	 */
	public static boolean recoverEscape(companion dog, ServerPlayer player) {
		interruption.get(player.f_8924_).apply(dog);
		if (playstyle.get(player.f_8924_).normal()) return false;
		if (dog.isImpostor() || dog.monster() || owns(dog) || !dog.belongsToPlayer(player)) return false;
		CompoundTag tag = dog.getPersistentData();
		if (tag.m_128471_("EscapedRitual")) return true;

		CompoundTag room = tag.m_128469_("RitualExitPending");
		if (!room.m_128441_("Center") && tag.m_128471_("RitualCompleted"))
				room = tag.m_128469_("RitualRoom");
		if (!room.m_128441_("Center") && tag.m_128471_("RitualCompleted")
				&& !tag.m_128441_("RitualRoom")) {
			intrigue.escaped(dog, BlockPos.f_121853_, BlockPos.f_121853_);
			tag.m_128473_("RitualExitPending");
			return true;
		}

		if (!room.m_128441_("Center") || !room.m_128441_("Exit")
				|| !room.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())) return false;
		altar.Room escape = room(room);
		// The escape is refused while any living player who is not spectating stands inside the
		// room.
		if (player.m_284548_().m_6907_().stream().anyMatch(
				other -> other.m_6084_() && !other.m_5833_() && escape.contains(other.m_20183_()))) return false;

		intrigue.escaped(dog, escape.center(), escape.exit());
		tag.m_128473_("RitualExitPending");
		return true;
	}

	private static void rememberExit(ServerPlayer player) {
		// An exit record is written only while the player stands inside the room, the case that
		// recoverAfterLogin repairs.
		CompoundTag tag = player.getPersistentData().m_128469_(KEY);
		if (!tag.m_128441_("Center") || !room(tag).contains(player.m_20183_())) return;

		CompoundTag exit = new CompoundTag();
		exit.m_128356_("Center", tag.m_128454_("Center"));
		exit.m_128356_("Exit", tag.m_128454_("Exit"));
		exit.m_128359_("Dimension", tag.m_128461_("Dimension"));
		player.getPersistentData().m_128365_("JerrySceneExit", exit);
	}

	public static void recoverAfterLogin(ServerPlayer player) {
		CompoundTag exit = player.getPersistentData().m_128469_("JerrySceneExit");
		// A player back inside the recorded room in the same dimension is lifted to the exit
		// column at the higher of one above the exit and the surface there, looking level. The
		// record is always removed afterwards.
		if (exit.m_128441_("Center") && exit.m_128461_("Dimension")
				.equals(player.m_9236_().m_46472_().m_135782_().toString()) && room(exit).contains(player.m_20183_())) {
			BlockPos ground = BlockPos.m_122022_(exit.m_128454_("Exit"));
			ServerLevel level = player.m_284548_();
			level.m_46865_(ground);
			int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ground.m_123341_(), ground.m_123343_());
			player.m_8999_(level, ground.m_123341_() + 0.5, Math.max(ground.m_123342_() + 1, y),
					ground.m_123343_() + 0.5, player.m_146908_(), 0F);
		}
		player.getPersistentData().m_128473_("JerrySceneExit");
	}
}
