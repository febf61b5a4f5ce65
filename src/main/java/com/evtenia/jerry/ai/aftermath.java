/*
 * Runs an occasional idle behaviour for a companion that reports isImpostor while it is near a
 * player, keeping its progress in a per-player saved tag. tick is called repeatedly. The first
 * call seeds the state, then a random rest counts down, then a new action is picked by rotating
 * through four kinds by visit count. Each started action is stored in the saved state and also, as
 * a copy sharing the same Token, in the companion's persistent data. advance re-validates and
 * steers the action every tick. cancel and recover compare the two tokens so that finish restores
 * the companion's earlier activity and expression only when the record belongs to that companion.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Wolf;

public final class aftermath {
  public static final String KEY = "AftermathBehavior";
  /**
   * MIN_REST and MAX_REST bound the inclusive range of idle ticks that rest draws between actions.
   */
  static final int MIN_REST = 1800;
  static final int MAX_REST = 4200;

  private aftermath() {}

  /**
   * Returns true only while an action is running and advance keeps it going; false means
   * unavailable, seeding, resting, nothing started, or cancelled.
   */
  public static boolean tick(ServerLevel level, ServerPlayer player, companion real, companion fake, CompoundTag saved) {
    if (!available(level, player, fake)) { cancel(level, fake, saved); return false; }
    CompoundTag state = saved.m_128469_(KEY);
    // The first call only records which companion and player own the state, plus an initial rest,
    // and then writes the state back under KEY so later calls find it; no action runs on this
    // tick.
    if (state.m_128456_()) { state.m_128362_("Dog", fake.m_20148_()); state.m_128362_("Owner", player.m_20148_()); state.m_128405_("Rest", rest(fake)); saved.m_128365_(KEY, state); return false; }
    // State bound to a different companion, or lacking Owner, is left untouched and nothing runs.
    if (!state.m_128403_("Dog") || !state.m_128342_("Dog").equals(fake.m_20148_()) || !state.m_128403_("Owner")) return false;
    // If the player changed, any running action is cancelled before Owner is rebound, so an action
    // never carries over to another player.
    if (!state.m_128342_("Owner").equals(player.m_20148_())) { cancel(level, fake, saved); state.m_128362_("Owner", player.m_20148_()); }
    fake.voiceResponsive(false);
    CompoundTag action = state.m_128469_("Action");
    if (!action.m_128456_()) return advance(level, player, fake, saved, action);
    // New actions start only from FOLLOW or IDLE and only with no pending actionTicks.
    if (fake.actionTicks > 0 || fake.activity() != activity.FOLLOW && fake.activity() != activity.IDLE) return false;
    int remaining = state.m_128451_("Rest");
    if (remaining > 0) { state.m_128405_("Rest", remaining - 1); return false; }
    int visit = state.m_128451_("Visits");
    // Visits and Rest advance before any attempt, so a failed start still costs a full rest and
    // moves the rotation on. Visits wraps to 0 at Integer.MAX_VALUE instead of overflowing. Visits
    // 0, 1, 2 and 3 pick watch, chest, the bed/shore/stare chain and afterimages, and visit 4
    // returns to watch.
    state.m_128405_("Visits", visit == Integer.MAX_VALUE ? 0 : visit + 1); state.m_128405_("Rest", rest(fake));
    action = snapshot(level, fake);
    boolean started = switch (Math.floorMod(visit, 4)) {
      case 0 -> watch(level, fake, real, action);
      case 1 -> chest(level, fake, action);
      // The first of shared bed, shore rest and stare that accepts wins.
      case 2 -> nestling.begin(level, player, real, fake, action) || respite.begin(level, player, real, fake, action) || stare(level, player, fake, action);
      default -> afterimages.begin(level, player, saved, action);
    };
    if (!started) return false;
    // The copy in persistent data acts as the companion's receipt; its Token is what cancel and
    // recover match against.
    state.m_128365_("Action", action); fake.getPersistentData().m_128365_(KEY, action.m_6426_());
    return advance(level, player, fake, saved, action);
  }

  /**
   * Every condition must hold on every tick, or the running action is cancelled. The companion
   * must be owned by this player, or be a liberation rescue actor with the player a participant.
   * It must also be within 144 by the distance check, idle of other scenes except nestling's, and
   * free of puppies and refuge.
   */
  private static boolean available(ServerLevel level, ServerPlayer player, companion fake) {
    return config.STORY.get() && player != null && player.m_9236_() == level && player.m_6084_() && !player.m_5833_() && !player.m_5803_()
        && fake != null && fake.m_9236_() == level && fake.m_6084_() && fake.isImpostor()
        && (player.m_20148_().equals(fake.m_21805_()) || liberation.get(level.m_7654_()).isRescueActor(fake) && liberation.get(level.m_7654_()).isParticipant(player))
        && fake.m_20280_(player) <= 144 && !fake.monster() && (fake.scenePose() == 0 || nestling.controls(fake))
        && fake.funnyTick() == 0 && !fake.m_20159_() && !fake.m_20160_() && !fake.m_21523_() && !fake.m_20072_() && fake.m_5448_() == null
        && fake.f_20916_ == 0 && !puppies.active(fake) && !refuge.active(fake);
  }

  /**
   * The random Token identifies this action instance. Revision lets advance and finish notice that
   * something else has since changed the companion's action. Health lets advance stop once the
   * companion has lost health. Activity, Ticks and PreviousFace are what finish restores.
   */
  private static CompoundTag snapshot(ServerLevel level, companion fake) {
    CompoundTag action = new CompoundTag();
    action.m_128362_("Token", UUID.randomUUID()); action.m_128359_("Dimension", level.m_46472_().m_135782_().toString()); action.m_128356_("Revision", fake.actionRevision);
    action.m_128405_("Activity", fake.activity().ordinal()); action.m_128405_("Ticks", fake.actionTicks); action.m_128405_("PreviousFace", fake.expression()); action.m_128350_("Health", fake.m_21223_());
    return action;
  }

  /**
   * Prefers fixation's subject when it is a cat, wolf or companion, and otherwise the nearest such
   * visible animal in the inflated box. Duration is 80 plus a random value with bound 41.
   */
  private static boolean watch(ServerLevel level, companion fake, companion real, CompoundTag action) {
    LivingEntity subject = fixation.subject(fake, real);
    if (!animal(subject)) subject = level.m_6443_(LivingEntity.class, fake.m_20191_().m_82400_(10), candidate -> candidate != fake && animal(candidate)
        && candidate.m_6084_() && fake.m_142582_(candidate)).stream().min(java.util.Comparator.comparingDouble(fake::m_20280_)).orElse(null);
    if (subject == null || !subject.m_6084_() || fake.m_20280_(subject) > 144 || !fake.m_142582_(subject)) return false;
    action.m_128359_("Mode", "watch"); action.m_128362_("Target", subject.m_20148_()); action.m_128405_("Duration", 80 + fake.m_217043_().m_188503_(41)); action.m_128405_("Face", 1);
    return true;
  }

  private static boolean animal(LivingEntity subject) { return subject instanceof Cat || subject instanceof Wolf || subject instanceof companion; }

  /**
   * Refused while any player is close enough for approached; stash fills in its own data in the
   * action.
   */
  private static boolean chest(ServerLevel level, companion fake, CompoundTag action) {
    if (approached(level, fake) || !stash.begin(level, fake, action)) return false;
    action.m_128359_("Mode", "chest"); action.m_128405_("Duration", 160); action.m_128405_("Face", 1);
    return true;
  }

  /**
   * Needs the player close (at most 64) and in sight, the companion on the ground, and the box
   * raised by one block passing the level check.
   */
  private static boolean stare(ServerLevel level, ServerPlayer player, companion fake, CompoundTag action) {
    if (fake.m_20280_(player) > 64 || !fake.m_142582_(player) || !fake.m_20096_() || !level.m_45756_(fake, fake.m_20191_().m_82363_(0, 1, 0))) return false;
    action.m_128359_("Mode", "stare"); action.m_128362_("Target", player.m_20148_()); action.m_128405_("Duration", 60); action.m_128405_("Face", 5);
    return true;
  }

  /**
   * Age starts absent, so it counts as 0, and it is checked before it is incremented. With
   * Duration 60, sixty calls return true and the sixty-first cancels.
   */
  private static boolean advance(ServerLevel level, ServerPlayer player, companion fake, CompoundTag saved, CompoundTag action) {
    if (!action.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString()) || action.m_128454_("Revision") != fake.actionRevision
        || fake.m_21223_() < action.m_128457_("Health") || action.m_128451_("Age") >= action.m_128451_("Duration")) { cancel(level, fake, saved); return false; }
    int age = action.m_128451_("Age") + 1; action.m_128405_("Age", age);
    // For bed and shore modes the sub-behaviour's tick decides everything, and the receipt copy is
    // refreshed so it matches the saved action.
    if (action.m_128461_("Mode").equals("shared_bed")) { if (!nestling.tick(level, player, fake, action)) { cancel(level, fake, saved); return false; } fake.getPersistentData().m_128365_(KEY, action.m_6426_()); return true; }
    if (action.m_128461_("Mode").equals("shore_rest")) { if (!respite.tick(level, player, fake, action)) { cancel(level, fake, saved); return false; } fake.getPersistentData().m_128365_(KEY, action.m_6426_()); return true; }
    // Glimpse returns false even while it continues, so callers do not treat the companion as
    // busy. Only a failed afterimages tick cancels it, and its receipt is not refreshed here.
    if (action.m_128461_("Mode").equals("glimpse")) { if (!afterimages.tick(level, player, action)) cancel(level, fake, saved); return false; }
    if (action.m_128461_("Mode").equals("chest")) {
      // The chest search stops as soon as a player comes close or stash reports failure.
      if (approached(level, fake) || !stash.tick(level, fake, action)) { cancel(level, fake, saved); return false; }
      fake.expression(action.m_128451_("Face")); fake.getPersistentData().m_128365_(KEY, action.m_6426_()); return true;
    }
    LivingEntity target = action.m_128403_("Target") && level.m_8791_(action.m_128342_("Target")) instanceof LivingEntity living ? living : null;
    // Falls back to the player object when the stored Target is that player's UUID and the lookup
    // found nothing.
    if (target == null && action.m_128403_("Target") && action.m_128342_("Target").equals(player.m_20148_())) target = player;
    if (target == null || !target.m_6084_() || target.m_5833_() || fake.m_20280_(target) > 144 || !fake.m_142582_(target)
        || action.m_128461_("Mode").equals("stare") && !level.m_45756_(fake, fake.m_20191_().m_82363_(0, 1, 0))) { cancel(level, fake, saved); return false; }
    // Stops navigation and sets WATCH, or UPRIGHT for stare, again on every tick, so the pose
    // holds against other goals.
    fake.m_21573_().m_26573_(); fake.activity(action.m_128461_("Mode").equals("stare") ? activity.UPRIGHT : activity.WATCH, 0); fake.expression(action.m_128451_("Face"));
    fake.attention(target.m_19879_()); fake.m_21563_().m_24960_(target, 18, 12);
    return true;
  }

  /**
   * Nothing happens without an Action. The Action is always removed when present. The companion
   * itself is restored only when it is the recorded Dog and its receipt Token matches. Otherwise
   * finish gets null and only mode-level cleanup runs.
   */
  public static void cancel(ServerLevel level, companion fake, CompoundTag saved) {
    CompoundTag state = saved.m_128469_(KEY); CompoundTag action = state.m_128469_("Action"); if (action.m_128456_()) return;
    boolean same = fake != null && state.m_128403_("Dog") && state.m_128342_("Dog").equals(fake.m_20148_());
    CompoundTag receipt = same ? fake.getPersistentData().m_128469_(KEY) : new CompoundTag();
    boolean owned = same && action.m_128403_("Token") && receipt.m_128403_("Token") && action.m_128342_("Token").equals(receipt.m_128342_("Token"));
    finish(level, owned ? fake : null, action);
    if (owned) fake.getPersistentData().m_128473_(KEY);
    state.m_128473_("Action");
  }

  /**
   * Cleans up a receipt left on a companion, for example after a reload, unless liberation reports
   * that it owns that Token.
   */
  public static void recover(companion fake) {
    if (!(fake.m_9236_() instanceof ServerLevel level)) return;
    CompoundTag receipt = fake.getPersistentData().m_128469_(KEY);
    if (receipt.m_128456_()) return;
    if (receipt.m_128403_("Token") && liberation.get(level.m_7654_()).ownsAftermath(fake, receipt.m_128342_("Token"))) return;
    finish(level, fake, receipt); fake.getPersistentData().m_128473_(KEY);
  }

  /**
   * Bed, shore and glimpse modes hand cleanup over entirely. For the rest, restoring needs an
   * unchanged revision, so a newer action set elsewhere is not overwritten.
   */
  private static void finish(ServerLevel level, companion fake, CompoundTag action) {
    if (action.m_128461_("Mode").equals("shared_bed")) { nestling.finish(level, fake, action); return; }
    if (action.m_128461_("Mode").equals("shore_rest")) { respite.finish(level, fake, action); return; }
    if (action.m_128461_("Mode").equals("glimpse")) { afterimages.finish(level, action); return; }
    boolean same = fake != null && action.m_128454_("Revision") == fake.actionRevision;
    if (action.m_128461_("Mode").equals("chest")) {
      // The stash is undone in the dimension where it was recorded, looked up through the server,
      // even if the companion has moved since.
      ResourceLocation id = ResourceLocation.m_135820_(action.m_128461_("Dimension")); ServerLevel source = id == null ? null : level.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
      if (source != null) stash.cancel(source, null, action); if (same) fake.getPersistentData().m_128473_("PlanningChestControl");
    }
    // The companion is restored only for the same revision and only with no scene pose.
    if (!same || fake.scenePose() != 0) return;
    if (fake.activity() == activity.WATCH || fake.activity() == activity.UPRIGHT || fake.activity() == activity.CHEST || fake.activity() == activity.FOLLOW) {
      fake.m_21573_().m_26573_();
      int previous = action.m_128451_("Activity");
      // A stored ordinal outside the enum falls back to FOLLOW.
      fake.activity(previous >= 0 && previous < activity.values().length ? activity.values()[previous] : activity.FOLLOW, action.m_128451_("Ticks"));
    }
    // The face reverts only if it still shows the action's Face, so a face set later elsewhere
    // survives. Attention is always cleared to -1.
    if (fake.expression() == action.m_128451_("Face")) fake.expression(action.m_128451_("PreviousFace")); fake.attention(-1);
  }

  private static boolean approached(ServerLevel level, companion fake) {
    // True when any living non-spectator player is within 9 by the distance check and can see the
    // companion.
    return level.m_6907_().stream().anyMatch(player -> player.m_6084_() && !player.m_5833_() && player.m_20280_(fake) < 9 && player.m_142582_(fake));
  }

  /**
   * With 1800 and 4200 the bound is 2401, giving 1800 to 4200 inclusive.
   */
  private static int rest(companion fake) { return MIN_REST + fake.m_217043_().m_188503_(MAX_REST - MIN_REST + 1); }
}
