/*
 * Runs a scripted visit in which the cat performer walks up to the companion, greets it, holds it
 * through a timed inspection with voiced lines, then releases it and leaves. The caller drives it
 * one tick at a time through tick, and all progress lives in the visit's CompoundTag. Progress is
 * kept as tick stamps (CatArrived, CatStarted, CatReleased, CatLeft) compared against the caller's
 * age, so the phase is worked out again on every call. Every abort goes through end, which
 * discards the cat and either marks the visit inspected or calls defer, so that readyToRetry and
 * retryStarted can start it again later.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.network.cuesheet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class appraisal {
  /**
   * Maximum ticks after CatArrived before the visit is ended; the limit stops applying once
   * CatLeft is set, so the farewell can finish.
   */
  static final int LIMIT = 2000;
  private static final int APPROACH_LIMIT = 480;
  /**
   * Inspection tick at which the release begins: at least 1220 and at least 20 ticks past the last
   * dialogue tick, so an inspectionEnd of 1300 gives 1320.
   */
  private static final int RELEASE_AT = Math.max(1220, dialogue.inspectionEnd() + 20);
  /**
   * Holds the companion's actionRevision from the start of the visit; a different value later
   * means another action has taken over the companion.
   */
  private static final String REVISION = "CatInspectionRevision";
  private static final String RETRY = "CatRetryTicks";

  private appraisal() {
  }

  static boolean retrying(CompoundTag data) {
    return data.m_128441_(RETRY);
  }

  /**
   * Clears every progress key so the next attempt starts fresh, and starts a 400-tick countdown
   * that readyToRetry spends down.
   */
  static void defer(CompoundTag data) {
    for (String key : new String[] {"Inspected", "CatArrived", "CatStarted", "CatReleased", "CatLeft", "CatGreeting", "CatDeparture", "CatYaw", "CatMeeting", "CatDogMeeting", REVISION}) {
      data.m_128473_(key);
    }
    data.m_128405_(RETRY, 400);
  }

  static boolean freeForRetry(companion fake) {
    return fake.m_6084_() && fake.scenePose() == 0 && !fake.monster() && !fake.working() && !fake.m_20159_() && !fake.m_20160_() && !fake.m_21523_() && !fake.m_21827_() && fake.actionTicks <= 0 && (fake.activity() == activity.IDLE || fake.activity() == activity.FOLLOW) && fake.m_5448_() == null && fake.f_20916_ == 0 && !fake.m_6060_() && !fake.m_20072_() && !fake.m_20077_();
  }

  /**
   * The countdown only drops on ticks when the companion is free, so 400 free ticks must pass;
   * after that a retry fires on the next tickCount that is a multiple of 100.
   */
  static boolean readyToRetry(companion fake, CompoundTag data) {
    if (!freeForRetry(fake)) {
      return false;
    }
    int delay = data.m_128451_(RETRY);
    if (delay > 0) {
      data.m_128405_(RETRY, delay - 1);
      return false;
    }
    return fake.f_19797_ % 100 == 0;
  }

  /**
   * Removing the key ends the retry state, and Age 18200 is the minimum that arrival.inspectionDue
   * accepts.
   */
  static void retryStarted(CompoundTag data) {
    if (!retrying(data)) {
      return;
    }
    data.m_128473_(RETRY);
    data.m_128405_("Age", 18200);
  }

  static boolean tick(ServerLevel level, ServerPlayer owner, companion fake, performer cat, CompoundTag data, int age) {
    if (!data.m_128441_(REVISION)) {
      data.m_128356_(REVISION, fake.actionRevision);
    }
    // Ends the visit if another action bumped the revision or the companion took a pose other than
    // 0, 8 or 9.
    if (fake.actionRevision != data.m_128454_(REVISION) || (fake.scenePose() != 0 && fake.scenePose() != climax.CAPTIVE && fake.scenePose() != inspection.RELEASING)) {
      return end(fake, cat, data);
    }
    if (!fake.isImpostor() || age - data.m_128451_("CatArrived") > LIMIT && !data.m_128441_("CatLeft") || cat.m_20069_() || fake.m_20069_() || fake.monster()) {
      return end(fake, cat, data);
    }
    if (!data.m_128441_("CatStarted")) {
      // The cat has 480 ticks from arrival to start the hold, and cannot start it while the
      // companion rides or carries anything.
      if (age - data.m_128451_("CatArrived") > APPROACH_LIMIT || fake.m_20159_() || fake.m_20160_()) {
        return end(fake, cat, data);
      }
      cat.m_21563_().m_24960_(fake, 12.0f, 8.0f);
      fake.m_21563_().m_24960_(cat, 12.0f, 8.0f);
      // Re-plans the approach every 10 ticks, but not while a greeting is running, so the pair
      // stays put.
      if (!data.m_128469_("CatGreeting").m_128471_("Active") && age % 10 == 0) {
        approach(level, fake, cat, data);
      }
      fake.activity(fake.m_21573_().m_26571_() ? activity.IDLE : activity.FOLLOW, 0);
      // The distance is squared, so the cat must be within about 2.65 blocks, see the companion
      // and stand where the hold has room; otherwise the greeting pauses and the visit waits.
      if (cat.m_20280_(fake) > 7.0 || !cat.m_142582_(fake) || !intrusion.inspectionSpace(level, cat.m_20182_()) || !clearHold(level, cat)) {
        intrusion.pauseGreeting(cat, data);
        return true;
      }
      if (intrusion.greet(cat, fake, data)) {
        return true;
      }
      // Once greet is done, fewer than 50 contact ticks counts as a failed greeting and ends the
      // visit.
      if (data.m_128469_("CatGreeting").m_128451_("Contact") < intrusion.GREETING_CONTACT) {
        return end(fake, cat, data);
      }
      cat.m_21573_().m_26573_();
      Vec3 toDog = fake.m_20182_().m_82546_(cat.m_20182_());
      // Yaw 0 faces +z: a companion one block along +x gives atan2(-1, 0), which is -90 degrees.
      float yaw = (float) Math.toDegrees(Math.atan2(-toDog.f_82479_, toDog.f_82481_));
      cat.m_146922_(yaw);
      cat.f_20885_ = yaw;
      cat.f_20883_ = yaw;
      cat.kind(performer.MUTANT_CAT);
      cat.performance("inspect", 0);
      data.m_128405_("CatStarted", age);
      data.m_128350_("CatYaw", yaw);
      inspection.hold(cat, fake);
      // If the hold did not mount the companion on the cat, the inspection cannot run.
      if (fake.m_20202_() != cat) {
        return end(fake, cat, data);
      }
    }
    int t = age - data.m_128451_("CatStarted");
    // Pushing CatStarted forward one tick per call cancels the rise in age, so t stays the same
    // until the joke ends.
    if (t < RELEASE_AT && joke.active(cat)) {
      // While a joke plays the inspection timeline stands still
      data.m_128405_("CatStarted", data.m_128451_("CatStarted") + 1);
      if (fake.m_20202_() != cat || fake.scenePose() != climax.CAPTIVE) {
        return end(fake, cat, data);
      }
      cat.m_21573_().m_26573_();
      cat.performance("inspect", t);
      inspection.hold(cat, fake);
      fake.expression(7);
      return true;
    }
    String paused = joke.takeInterrupted(cat);
    // After an interrupted joke, the timeline jumps to the tick that resumeTick picks, and
    // CatStarted is rebased so that age minus CatStarted equals it.
    if (!paused.isEmpty() && t < RELEASE_AT) {
      int resumed = joke.resumeTick(paused, t);
      data.m_128405_("CatStarted", age - resumed);
      t = resumed;
    }
    if (t < RELEASE_AT) {
      if (fake.m_20202_() != cat || fake.scenePose() != climax.CAPTIVE) {
        return end(fake, cat, data);
      }
      cat.m_21573_().m_26573_();
      // Zeroes the horizontal velocity but keeps the vertical part.
      cat.m_20256_(cat.m_20184_().m_82542_(0.0, 1.0, 0.0));
      float yaw = data.m_128457_("CatYaw");
      // During t 620 to 859 and 1040 to 1199 the cat looks at the owner.
      if (t >= 620 && t < 860 || t >= 1040 && t < 1200) {
        cat.m_21563_().m_24960_(owner, 10.0f, 8.0f);
      } else {
        // Look straight ahead along the yaw stored at the start
        double angle = Math.toRadians(yaw);
        cat.m_21563_().m_24950_(cat.m_20185_() - Math.sin(angle) * 4.0, cat.m_20188_(), cat.m_20189_() + Math.cos(angle) * 4.0, 10.0f, 8.0f);
      }
      cat.performance("inspect", t);
      cat.inspectionFocus(owner);
      inspection.hold(cat, fake);
      fake.expression(7);
      for (dialogue.Line line : dialogue.INSPECTION) {
        // Each line fires only on the tick equal to its own tick, and lines named deadline are
        // never voiced; the voice cue goes only to living players within 24 blocks who can see the
        // cat.
        if (line.tick() == t && !line.sound().equals("deadline")) {
          cat.startSpeech(line.sound());
          for (ServerPlayer player : level.m_6907_()) {
            if (player.m_6084_() && player.m_20280_(cat) < 24.0 * 24.0 && player.m_142582_(cat)) {
              cuesheet.voice(player, line.sound());
            }
          }
        }
      }
    } else {
      if (!data.m_128441_("CatReleased")) {
        inspection.beginRelease(cat, fake);
        data.m_128405_("CatReleased", age);
      }
      int leaving = age - data.m_128451_("CatReleased");
      // The release animation runs for at least 30 ticks, and for longer while
      // inspection.releasing reports true.
      if (inspection.releasing(fake) || leaving < 30) {
        cat.m_21573_().m_26573_();
        cat.performance("release", leaving);
      } else {
        // Stamped once, so the 2000-tick limit stops applying and the cat goes back to idle.
        if (!data.m_128441_("CatLeft")) {
          data.m_128405_("CatLeft", age);
          cat.kind(performer.CAT);
          cat.clip("idle");
        }
        // An upright action only halts navigation, and other poses or actions are left alone;
        // otherwise the companion follows the owner, re-pathing every 20 ticks and only when more
        // than 3 blocks away.
        if (fake.activity() == activity.UPRIGHT && fake.actionTicks > 0) {
          fake.m_21573_().m_26573_();
        } else if (fake.scenePose() != 0 || fake.actionTicks > 0) {
        } else {
          fake.activity(activity.FOLLOW, 0);
          if (age % 20 == 0 && fake.m_20280_(owner) > 3.0 * 3.0) {
            fake.m_21573_().m_5624_(owner, 0.9);
          }
        }
        if (!data.m_128441_("CatDeparture")) {
          data.m_128365_("CatDeparture", new CompoundTag());
        }
        // The departure state lives in its own sub-tag, and the visit ends when farewell.tick
        // reports it done.
        if (farewell.tick(level, cat, owner, data.m_128469_("CatDeparture"))) {
          return end(fake, cat, data);
        }
      }
    }
    // While the cat is kind 1, nearby non-spectator players who can see it get a light cue every 5
    // ticks.
    if (cat.kind() == performer.MUTANT_CAT && age % 5 == 0) {
      for (ServerPlayer player : level.m_6907_()) {
        if (player.m_6084_() && !player.m_5833_() && player.m_20280_(cat) < 24.0 * 24.0 && player.m_142582_(cat)) {
          cuesheet.catLight(player, 1, 30, 0.0f);
        }
      }
    }
    return true;
  }

  private static boolean clearHold(ServerLevel level, performer cat) {
    return clearHold(level, cat.m_20182_());
  }

  // The space above the feet must be loaded, free of collisions and free of liquid
  private static boolean clearHold(ServerLevel level, Vec3 feet) {
    // The box reaches 3 blocks out on each side and 4.65 blocks up, starting 0.05 above the feet
    // so the floor block does not count as a collision.
    AABB box = new AABB(feet.f_82479_ - 3.0, feet.f_82480_ + 0.05, feet.f_82481_ - 3.0, feet.f_82479_ + 3.0, feet.f_82480_ + 4.7, feet.f_82481_ + 3.0);
    return level.m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)) && level.m_45772_(box) && !level.m_46855_(box);
  }

  private static void approach(ServerLevel level, companion fake, performer cat, CompoundTag data) {
    // A meeting spot saved by an earlier call is reused while it still has room; otherwise it is
    // dropped and a new search runs.
    if (data.m_128441_("CatMeeting")) {
      BlockPos cp = BlockPos.m_122022_(data.m_128454_("CatMeeting"));
      BlockPos jp = BlockPos.m_122022_(data.m_128454_("CatDogMeeting"));
      if (intrusion.inspectionSpace(level, Vec3.m_82539_(cp)) && clearHold(level, Vec3.m_82539_(cp))) {
        cat.m_21573_().m_26519_(cp.m_123341_() + 0.5, cp.m_123342_(), cp.m_123343_() + 0.5, 0.85);
        fake.m_21573_().m_26519_(jp.m_123341_() + 0.5, jp.m_123342_(), jp.m_123343_() + 0.5, 0.8);
        return;
      }
      data.m_128473_("CatMeeting");
      data.m_128473_("CatDogMeeting");
    }
    cat.m_21573_().m_26573_();
    fake.m_21573_().m_26573_();
    Path direct = null;
    double best = Double.MAX_VALUE;
    // First search: cells in the companion's layer whose bottom centre is 0.9 to 1.5 blocks from
    // it (0.81 to 2.25 squared); paths are built only for cells nearer to the cat than the best so
    // far, and ties keep the first one found.
    for (BlockPos pos : BlockPos.m_121940_(fake.m_20183_().m_7918_(-2, 0, -2), fake.m_20183_().m_7918_(2, 0, 2))) {
      Vec3 center = Vec3.m_82539_(pos);
      double distance = center.m_82557_(fake.m_20182_());
      if (distance < 0.81 || distance > 2.25 || !intrusion.inspectionSpace(level, center) || !clearHold(level, center)) {
        continue;
      }
      double cost = cat.m_20238_(center);
      if (cost >= best) {
        continue;
      }
      Path path = cat.m_21573_().m_7864_(pos.m_7949_(), 0);
      if (path != null && path.m_77403_()) {
        direct = path;
        best = cost;
      }
    }
    if (direct != null) {
      cat.m_21573_().m_26536_(direct, 0.85);
      return;
    }
    // No spot next to the companion: pick a meeting spot for both, weighting the companion's walk more
    Path leash = null;
    Path follow = null;
    BlockPos goal = null;
    BlockPos jump = null;
    best = Double.MAX_VALUE;
    // Searches 13 by 3 by 13 blocks around the companion; with the cat 5 blocks away and the
    // companion 2 blocks away, the cost is 25 + 4 × 4 = 41.
    for (BlockPos source : BlockPos.m_121940_(fake.m_20183_().m_7918_(-6, -1, -6), fake.m_20183_().m_7918_(6, 1, 6))) {
      BlockPos pos = source.m_7949_();
      Vec3 center = Vec3.m_82539_(pos);
      if (!intrusion.inspectionSpace(level, center) || !clearHold(level, center)) {
        continue;
      }
      for (Direction side : Direction.Plane.HORIZONTAL) {
        BlockPos sidePos = pos.m_121945_(side);
        Vec3 sideBase = Vec3.m_82539_(sidePos);
        double cost = cat.m_20238_(center) + fake.m_20238_(sideBase) * 4.0;
        if (cost >= best || !intrusion.inspectionSpace(level, sideBase)) {
          continue;
        }
        Path catPath = cat.m_21573_().m_7864_(pos, 0);
        Path jerryPath = fake.m_21573_().m_7864_(sidePos, 0);
        if (catPath != null && catPath.m_77403_() && jerryPath != null && jerryPath.m_77403_()) {
          leash = catPath;
          follow = jerryPath;
          goal = pos;
          jump = sidePos;
          best = cost;
        }
      }
    }
    if (leash != null) {
      // The chosen pair is saved so later calls head for the same spots.
      data.m_128356_("CatMeeting", goal.m_121878_());
      data.m_128356_("CatDogMeeting", jump.m_121878_());
      cat.m_21573_().m_26536_(leash, 0.85);
      fake.m_21573_().m_26536_(follow, 0.8);
    }
  }

  private static boolean end(companion fake, performer cat, CompoundTag data) {
    // Whether this visit still owns the companion is read before inspection.release runs, and only
    // then, with the companion otherwise idle, is it set back to following.
    boolean currentAction = fake.actionRevision == data.m_128454_(REVISION) && (fake.scenePose() == 0 || fake.scenePose() == climax.CAPTIVE || fake.scenePose() == inspection.RELEASING);
    inspection.release(fake);
    if (currentAction && fake.scenePose() == 0 && fake.actionTicks <= 0 && !fake.m_20159_() && !fake.monster()) {
      fake.activity(activity.FOLLOW, 0);
    }
    cat.m_146870_();
    data.m_128473_("Visitor");
    data.m_128473_("CatMeeting");
    data.m_128473_("CatDogMeeting");
    data.m_128473_(REVISION);
    // A sequence visit ended before the release is rescheduled, and any other end marks the visit
    // done; the method always returns false so the caller treats the visit as over.
    if (data.m_128471_("SequenceVisit") && !data.m_128441_("CatReleased")) {
      defer(data);
    } else {
      data.m_128379_("Inspected", true);
    }
    return false;
  }
}
