/*
 * Lets a player pick up the collapsed impostor during the rescue and walk with it, keeping it
 * beside them rather than mounted. request checks the player, the dog and the rescue state, then
 * writes paired records under KEY. The dog's record holds the player, token and dimension, plus
 * the pose, activity, ground and physics flags to restore; the player's record holds only the dog
 * and token. tick runs per player and either re-places the dog or releases it once the records,
 * the rescue or the pose stop matching, and recover re-links a reloaded dog to its player. release
 * restores the saved state, drops both records and sets the dog on safe ground when one is found.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side carrying of a collapsed rescue companion by a player. NBT on both
 * sides stores the owner, token and the state to restore on release.
 */
public final class evacuation {

  public static final String KEY = "JerryPlayerCarry";

  private evacuation() {
  }

  /** Player-local seat offset, rotated with the body yaw. */
  public static Vec3 passengerOffset(float yaw) {
    // The fixed offset is rotated by the negated yaw in radians, so at yaw 0 the seat sits exactly
    // 0.35, 0.8, 0.55 from the player, and it turns with the body.
    return new Vec3(0.35D, 0.8D, 0.55D).m_82524_(
        (float) Math.toRadians(-yaw));
  }

  public static float passengerYaw(float bodyYaw) {
    // The dog faces a quarter turn away from the player's body, so a body yaw of 30 gives 120.
    return bodyYaw + 90.0F;
  }

  /**
   * Pose 13 is the carried pose set by request, and the dog's carrier id must equal this player's
   * entity id.
   */
  public static boolean holding(Player player, companion dog) {
    return player != null && dog != null && player.m_6084_() && dog.m_6084_()
        && dog.isImpostor() && dog.m_9236_() == player.m_9236_()
        && dog.playerCarrierId() == player.m_19879_()
        && dog.scenePose() == 13;
  }

  /** Resolves the live player carrying the dog, if any. */
  public static Player carrier(companion dog) {
    // A negative id means no carrier; release sets it to -1.
    if (dog.playerCarrierId() < 0) {
      return null;
    }
    return dog.m_9236_().m_6815_(dog.playerCarrierId()) instanceof Player player
        ? player : null;
  }

  /** Whether the dog is in the carried pose with a carrier id or a stored carry record. */
  public static boolean carried(companion dog) {
    // A stored record with a Player entry also counts, so a dog in pose 13 without a carrier id is
    // still treated as carried.
    return dog != null && dog.scenePose() == 13
        && (dog.playerCarrierId() >= 0
        || dog.getPersistentData().m_128469_(KEY).m_128403_("Player"));
  }

  /**
   * True only while the rescue is in a phase fatigue accepts, with this dog as its actor, and the
   * carry record still matches: same rescue token, dog id, dimension and action revision. Any new
   * action revision since pickup therefore invalidates the carry.
   */
  private static boolean owns(companion dog) {
    if (!(dog.m_9236_() instanceof ServerLevel level)) {
      return false;
    }
    liberation rescue = liberation.get(level.m_7654_());
    CompoundTag own = dog.getPersistentData().m_128469_(KEY);
    CompoundTag visit = dog.getPersistentData().m_128469_("JerryPicklesRescue");
    return rescue.isRescueActor(dog) && fatigue.phase(rescue.phase())
        && own.m_128403_("Token") && visit.m_128403_("Token")
        && own.m_128342_("Token").equals(visit.m_128342_("Token"))
        && own.m_128403_("Dog") && own.m_128342_("Dog").equals(dog.m_20148_())
        && own.m_128461_("Dimension").equals(
            level.m_46472_().m_135782_().toString())
        && own.m_128454_("Revision") == dog.actionRevision;
  }

  public static boolean request(ServerPlayer player, companion dog) {
    // Every early check must pass, including no KEY record on either side, a collapsed dog and a
    // distance value of at most 9.0; any failure returns before either entity is changed.
    if (player == null || dog == null || !player.m_6084_() || player.m_5833_()
        || player.m_9236_() != dog.m_9236_() || player.m_20159_()
        || !player.m_20197_().isEmpty()
        || player.getPersistentData().m_128441_(KEY)
        || dog.getPersistentData().m_128441_(KEY) || dog.m_20159_()
        || !fatigue.collapsed(dog)
        || player.m_20280_(dog) > 9.0D || !player.m_142582_(dog)
        || !player.m_21205_().m_41619_()) {
      return false;
    }
    liberation rescue = liberation.get(player.f_8924_);
    // The dog must also be the active rescue's actor in a phase fatigue accepts, the same test
    // owns repeats on every tick.
    if (!rescue.isRescueActor(dog) || !fatigue.phase(rescue.phase())) {
      return false;
    }
    // The receipt's token is the rescue token on the dog, so owns can compare the two later, and
    // Revision lets release tell whether the dog's action changed while it was carried.
    CompoundTag receipt = new CompoundTag();
    receipt.m_128362_("Token", dog.getPersistentData().m_128469_(
        "JerryPicklesRescue").m_128342_("Token"));
    receipt.m_128362_("Dog", dog.m_20148_());
    receipt.m_128362_("Player", player.m_20148_());
    receipt.m_128359_("Dimension", player.m_9236_().m_46472_()
        .m_135782_().toString());
    receipt.m_128405_("Pose", dog.scenePose());
    receipt.m_128405_("Activity", dog.activity().ordinal());
    receipt.m_128405_("Ticks", dog.actionTicks);
    receipt.m_128356_("Revision", dog.actionRevision);
    // The block position is packed into one long here and unpacked again in release.
    receipt.m_128356_("Ground", dog.m_20183_().m_121878_());
    receipt.m_128379_("NoGravity", dog.m_20068_());
    receipt.m_128379_("NoPhysics", dog.f_19794_);
    dog.getPersistentData().m_128365_(KEY, receipt);
    // The player side gets just enough to pair with the dog: matchingPlayer compares this dog id
    // and token against the dog's record.
    CompoundTag carried = new CompoundTag();
    carried.m_128362_("Dog", dog.m_20148_());
    carried.m_128362_("Token", receipt.m_128342_("Token"));
    player.getPersistentData().m_128365_(KEY, carried);
    dog.playerCarrierId(player.m_19879_());
    dog.scenePose(13);
    // Idle activity, no gravity and no physics keep the dog from moving on its own, while position
    // places it each tick.
    dog.activity(activity.IDLE, 0);
    dog.m_20242_(true);
    dog.f_19794_ = true;
    dog.m_21573_().m_26573_();
    position(player, dog);
    return true;
  }

  private static void position(Player player, companion dog) {
    Vec3 seat = passengerOffset(player.f_20883_);
    // The dog is placed beside the player rather than mounted on them.
    dog.m_146884_(player.m_20182_().m_82549_(seat));
    dog.m_146922_(passengerYaw(player.f_20883_));
    dog.f_20883_ = dog.f_20885_ = dog.m_146908_();
    dog.m_146926_(0.0F);
    // Motion is zeroed on every placement so the dog carries no velocity from one tick to the
    // next.
    dog.m_20256_(Vec3.f_82478_);
    dog.f_19789_ = 0.0F;
  }

  /** Keeps a carried dog in place and releases it once the carry is no longer valid. */
  public static void tick(ServerPlayer player) {
    CompoundTag carried = player.getPersistentData().m_128469_(KEY);
    if (!carried.m_128403_("Dog")) {
      return;
    }
    // The dog is looked up only in the player's current level; if it is not there, nothing is
    // released and both records stay.
    Entity entity = player.m_284548_().m_8791_(carried.m_128342_("Dog"));
    if (!(entity instanceof companion dog)) {
      return;
    }
    // The carrier id is set again before the checks, so a dog whose id was lost still passes
    // holding when the records pair up.
    dog.playerCarrierId(player.m_19879_());
    if (!matchingPlayer(player, dog) || !holding(player, dog)
        || !owns(dog) || player.m_5833_()) {
      release(dog);
      return;
    }
    // Sneaking puts the dog down only when safe ground is found; otherwise it stays carried and is
    // placed as usual.
    if (player.m_6144_() && release(dog, true)) {
      return;
    }
    position(player, dog);
    dog.m_21573_().m_26573_();
  }

  private static boolean matchingPlayer(Player player, companion dog) {
    CompoundTag held = player.getPersistentData().m_128469_(KEY);
    CompoundTag own = dog.getPersistentData().m_128469_(KEY);
    return own.m_128403_("Player") && own.m_128342_("Player").equals(
        player.m_20148_()) && held.m_128403_("Dog")
        && held.m_128342_("Dog").equals(dog.m_20148_())
        && held.m_128403_("Token") && own.m_128403_("Token")
        && held.m_128342_("Token").equals(own.m_128342_("Token"));
  }

  /**
   * Searches every level first and then the server's player list by id; returns null when neither
   * finds the player.
   */
  private static ServerPlayer findPlayer(companion dog, CompoundTag own) {
    if (!(dog.m_9236_() instanceof ServerLevel level) || !own.m_128403_("Player")) {
      return null;
    }
    UUID id = own.m_128342_("Player");
    for (ServerLevel world : level.m_7654_().m_129785_()) {
      if (world.m_46003_(id) instanceof ServerPlayer player) {
        return player;
      }
    }
    return level.m_7654_().m_6846_().m_11259_(id);
  }

  public static void recover(companion dog) {
    // Runs only for a dog with a carry record, and releases it unless the recorded player is
    // alive, in the dog's level, paired with it and owns still holds.
    if (!(dog.m_9236_() instanceof ServerLevel) || !dog.getPersistentData().m_128441_(KEY)) {
      return;
    }
    CompoundTag own = dog.getPersistentData().m_128469_(KEY);
    ServerPlayer player = findPlayer(dog, own);
    if (player == null || !player.m_6084_() || player.m_5833_()
        || player.m_9236_() != dog.m_9236_() || !matchingPlayer(player, dog)
        || !owns(dog)) {
      release(dog);
      return;
    }
    // A dog found riding the player is dismounted, since carrying keeps it beside the player
    // rather than mounted.
    if (dog.m_20202_() == player) {
      dog.m_8127_();
    }
    dog.playerCarrierId(player.m_19879_());
    // Without pose 13 the record no longer describes a carry, so the dog is released rather than
    // re-linked.
    if (dog.scenePose() != 13) {
      release(dog);
      return;
    }
    dog.m_20242_(true);
    dog.f_19794_ = true;
    position(player, dog);
  }

  public static void releaseAll(ServerPlayer player) {
    CompoundTag own = player.getPersistentData().m_128469_(KEY);
    if (own.m_128403_("Dog")) {
      for (ServerLevel level : player.f_8924_.m_129785_()) {
        if (level.m_8791_(own.m_128342_("Dog")) instanceof companion dog
            && matchingPlayer(player, dog)) {
          release(dog);
        }
      }
    }
    // Passengers are copied before the loop because release may dismount them while it runs.
    for (Entity passenger : List.copyOf(player.m_20197_())) {
      if (passenger instanceof companion dog
          && dog.getPersistentData().m_128441_(KEY)) {
        release(dog);
      }
    }
    // The player's record is removed even when no dog was found.
    player.getPersistentData().m_128473_(KEY);
  }

  public static void release(companion dog) {
    release(dog, false);
  }

  /** @return whether the dog was released from its carry */
  public static boolean release(companion dog, boolean requireSafeGround) {
    if (dog == null || !(dog.m_9236_() instanceof ServerLevel level)
        || !dog.getPersistentData().m_128441_(KEY)) {
      return false;
    }
    // A copy is read so the saved values stay available after the key is removed below.
    CompoundTag own = dog.getPersistentData().m_128469_(KEY).m_6426_();
    Entity vehicle = dog.m_20202_();
    boolean ourMount = vehicle instanceof Player
        && own.m_128403_("Player") && vehicle.m_20148_().equals(own.m_128342_("Player"));
    ServerPlayer player = findPlayer(dog, own);
    BlockPos landing = liberation.safeFeet(level, dog.m_20183_(), dog);
    BlockPos remembered = BlockPos.m_122022_(own.m_128454_("Ground"));
    // Fall back to the ground remembered at pickup, if it is nearby in the same dimension.
    if (landing == null && own.m_128461_("Dimension").equals(
        level.m_46472_().m_135782_().toString())
        && remembered.m_123331_(dog.m_20183_()) < 144.0D) {
      landing = liberation.safeFeet(level, remembered, dog);
    }
    // With requireSafeGround set and no landing found, the method returns false before changing
    // anything, which is how a sneak can fail to drop the dog.
    if (requireSafeGround && landing == null) {
      return false;
    }
    // The player's record is cleared only if it pairs with this dog, so a record for another dog
    // is left alone.
    if (player != null && matchingPlayer(player, dog)) {
      player.getPersistentData().m_128473_(KEY);
    }
    dog.getPersistentData().m_128473_(KEY);
    // Only dismount when the vehicle is the recorded carrier.
    if (ourMount) {
      dog.m_8127_();
    }
    dog.playerCarrierId(-1);
    // Restore the physics flags saved at pickup.
    dog.m_20242_(own.m_128471_("NoGravity"));
    dog.f_19794_ = own.m_128471_("NoPhysics");
    if (dog.scenePose() == 13) {
      // Restore the saved pose, and the saved activity if the action revision is unchanged.
      dog.scenePose(own.m_128451_("Pose"));
      int previous = own.m_128451_("Activity");
      // The saved ordinal is range-checked, so a value outside activity's constants is ignored.
      if (dog.actionRevision == own.m_128454_("Revision")
          && previous >= 0 && previous < activity.values().length) {
        dog.activity(activity.values()[previous], own.m_128451_("Ticks"));
      }
    }
    // Only a dog that rides nothing is moved; with no landing found it stays where it is.
    if (!dog.m_20159_()) {
      if (landing != null) {
        dog.m_146884_(Vec3.m_82539_(landing));
      }
      dog.m_20256_(Vec3.f_82478_);
      dog.f_19789_ = 0.0F;
    }
    return true;
  }
}
