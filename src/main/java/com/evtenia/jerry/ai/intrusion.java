/*
 * Movement and placement helpers that bring the cat and the dog together: a timed greeting where
 * they face each other, a visible spot near the player for the cat to appear, and steering both to
 * a space roomy enough for an inspection. greet keeps its progress in a "CatGreeting" compound
 * inside the caller's coordinator tag, so the same tag must be passed every tick and pauseGreeting
 * called when the greeting is not being driven. prepareArrival likewise keeps its reserved spot
 * and retry time under "CatArrivalApproach". Distances are squared, e.g. 144 is twelve blocks and
 * 576 is twenty-four.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class intrusion {
   static final String GREETING = "CatGreeting";
   static final int GREETING_LIMIT = 160;
   static final int GREETING_CONTACT = 50;

   private intrusion() {
   }

   /**
    * Returns true while the greeting is still running and false once it is done or abandoned; once
    * Done is set, every later call returns false at once.
    */
   static boolean greet(performer cat, companion dog, CompoundTag coordinator) {
      CompoundTag greeting = coordinator.m_128469_("CatGreeting");
      // getCompound hands back a fresh empty tag when none exists, so putting it back makes the
      // counters written below persist in the coordinator.
      coordinator.m_128365_("CatGreeting", greeting);
      if (greeting.m_128471_("Done")) {
         return false;
      } else {
         int elapsed = greeting.m_128451_("Elapsed") + 1;
         greeting.m_128405_("Elapsed", elapsed);
         greeting.m_128379_("Active", true);
         // Any failed condition (past 160 ticks, cat kind not 0, either dead, dog riding or a
         // monster, or more than 12 blocks apart) ends the greeting for good.
         if (elapsed <= GREETING_LIMIT && cat.kind() == performer.CAT && cat.m_6084_() && dog.m_6084_() && !dog.m_20159_() && !dog.monster() && !(cat.m_20280_(dog) > 144.0)) {
            dog.m_21573_().m_26573_();
            dog.activity(activity.IDLE, 0);
            cat.m_21563_().m_24960_(dog, 12.0F, 10.0F);
            dog.m_21563_().m_24960_(cat, 12.0F, 10.0F);
            double gap = cat.m_20280_(dog);
            // Grounded means both stand on dry, sturdy floor, their heights differ by under 0.55
            // and the cat can see the dog.
            boolean grounded = dryFloor(cat) && dryFloor(dog) && Math.abs(cat.m_20186_() - dog.m_20186_()) < 0.55 && cat.m_142582_(dog);
            // Squared gap 0.64 to 2.56 means 0.8 to 1.6 blocks apart.
            if (grounded && gap >= 0.64 && gap <= 2.56) {
               // Close enough: both stand still and face each other while contact builds up.
               cat.m_21573_().m_26573_();
               face(cat, dog.m_20182_());
               face(dog, cat.m_20182_());
               int contact = greeting.m_128451_("Contact") + 1;
               greeting.m_128405_("Contact", contact);
               // The warning fires once at the 30th contact tick; 50 contact ticks, about two and
               // a half seconds, complete the greeting.
               if (contact == 30) {
                  cat.warnAsCat();
               }

               if (contact >= GREETING_CONTACT) {
                  return finishGreeting(cat, greeting);
               }
            } else {
               // Leaving range resets the count, so the 50 contact ticks must be consecutive.
               greeting.m_128405_("Contact", 0);
               if (!grounded || gap < 0.64) {
                  cat.m_21573_().m_26573_();
               }

               // Re-paths only when elapsed is 1, 11, 21 and so on, and walks only if grounded,
               // farther than 1.6 blocks and the path actually reaches the dog.
               if (elapsed % 10 == 1) {
                  cat.m_21573_().m_26573_();
                  if (grounded && gap > 2.56) {
                     Path path = cat.m_21573_().m_6570_(dog, 0);
                     if (path != null && path.m_77403_()) {
                        cat.m_21573_().m_26536_(path, 0.65);
                     }
                  }
               }
            }

            return true;
         } else {
            return finishGreeting(cat, greeting);
         }
      }
   }

   /**
    * Acts only while Active and may take a null cat; Elapsed is kept, so paused time still counts
    * toward the 160-tick limit once the greeting resumes.
    */
   static void pauseGreeting(performer cat, CompoundTag coordinator) {
      CompoundTag greeting = coordinator.m_128469_("CatGreeting");
      if (greeting.m_128471_("Active")) {
         if (cat != null) {
            cat.m_21573_().m_26573_();
         }

         greeting.m_128379_("Active", false);
         greeting.m_128405_("Contact", 0);
      }
   }

   /**
    * Always returns false so callers can return it directly as greet's result.
    */
   private static boolean finishGreeting(performer cat, CompoundTag greeting) {
      cat.m_21573_().m_26573_();
      greeting.m_128379_("Active", false);
      greeting.m_128379_("Done", true);
      return false;
   }

   private static boolean dryFloor(Entity actor) {
      BlockPos feet = actor.m_20183_();
      // True when the feet block is loaded, holds no fluid and the block below has a sturdy top
      // face.
      return actor.m_9236_().m_46805_(feet) && actor.m_9236_().m_6425_(feet).m_76178_() && actor.m_9236_().m_8055_(feet.m_7495_()).m_60783_(actor.m_9236_(), feet.m_7495_(), Direction.UP);
   }

   private static void face(Mob actor, Vec3 target) {
      // Yaw follows atan2(-dx, dz): a target straight along +z gives 0 and one along +x gives -90;
      // each call turns at most 12 degrees and the body rotation follows the head.
      float yaw = (float)Math.toDegrees(Math.atan2(-(target.f_82479_ - actor.m_20185_()), target.f_82481_ - actor.m_20189_()));
      actor.m_146922_(Mth.m_14148_(actor.m_146908_(), yaw, 12.0F));
      actor.f_20883_ = actor.m_146908_();
   }

   // Picks a free, visible standing spot around the player, preferring spots ahead of them at about five blocks.
   static BlockPos entrance(ServerLevel level, ServerPlayer player) {
      Vec3 forward = player.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
      BlockPos best = null;
      double score = -Double.MAX_VALUE;

      // Scans radii 3 to 8 in 16 slices of 22.5 degrees and five heights, level first, for up to
      // 480 candidates.
      for(int radius = 3; radius <= 8; ++radius) {
         for(int slice = 0; slice < 16; ++slice) {
            for(int height : new int[]{0, 1, -1, 2, -2}) {
               double angle = slice * Math.PI / 8.0;
               BlockPos pos = player.m_20183_().m_7918_((int)Math.round(Math.sin(angle) * radius), height, (int)Math.round(Math.cos(angle) * radius));
               Vec3 feet = Vec3.m_82539_(pos);
               // A candidate must be loaded, inside the world border, on a sturdy floor, free of
               // fluid, with a 1.3-wide by 0.8-tall box clear, and a clear line from the player's
               // eyes to half a block above the feet.
               if (level.m_46805_(pos) && level.m_6857_().m_61937_(pos) && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP) && level.m_6425_(pos).m_76178_() && level.m_45772_(new AABB(feet.f_82479_ - 0.65, feet.f_82480_, feet.f_82481_ - 0.65, feet.f_82479_ + 0.65, feet.f_82480_ + 0.8, feet.f_82481_ + 0.65)) && level.m_45547_(new ClipContext(player.m_146892_(), feet.m_82520_(0.0, 0.5, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS) {
                  // The dot product rewards spots ahead of the player: directly ahead at radius 5
                  // and height 0 scores 8, while directly behind at radius 8 and height 2 scores
                  // -8-3-4 = -15.
                  double candidate = forward.m_82526_(feet.m_82546_(player.m_20182_()).m_82541_()) * 8.0 - Math.abs(radius - 5) - Math.abs(height) * 2;
                  // Spots with 4.3 blocks of clear headroom get a bonus of 3.
                  if (level.m_45772_(new AABB(feet.f_82479_ - 0.65, feet.f_82480_, feet.f_82481_ - 0.65, feet.f_82479_ + 0.65, feet.f_82480_ + 4.3, feet.f_82481_ + 0.65))) {
                     candidate += 3.0;
                  }

                  // The comparison is strict, so on a tie the first spot found (smaller radius,
                  // earlier slice) wins; null comes back if no spot passes.
                  if (candidate > score) {
                     score = candidate;
                     best = pos;
                  }
               }
            }
         }
      }

      return best;
   }

   /**
    * time is the caller's counter; the cat stops within 3 blocks of the dog and otherwise re-paths
    * toward it every 20 ticks.
    */
   static void approach(performer cat, companion dog, ServerPlayer player, int time) {
      if (cat.m_20280_(dog) <= 9.0) {
         cat.m_21573_().m_26573_();
      }

      if (cat.m_20280_(dog) > 9.0 && time % 20 == 0) {
         cat.m_21573_().m_5624_(dog, 0.9);
      }

      // From time 100 on, a cat more than 12 blocks from the player or out of the player's sight
      // is moved to an entrance spot, but only if no player within 64 blocks can see the cat.
      if (time >= 100 && (cat.m_20280_(player) > 144.0 || !player.m_142582_(cat))) {
         BlockPos destination = entrance(player.m_284548_(), player);
         // Only teleport while no nearby player can see it happen.
         if (destination != null && player.m_284548_().m_6907_().stream().noneMatch((viewer) -> viewer.m_20280_(cat) < 4096.0 && viewer.m_142582_(cat))) {
            cat.m_6021_(destination.m_123341_() + 0.5, destination.m_123342_(), destination.m_123343_() + 0.5);
            cat.m_21573_().m_26573_();
         }
      }
   }

   static boolean inspectionSpace(ServerLevel level, Vec3 feet) {
      BlockPos pos = BlockPos.m_274446_(feet);
      // Needs a loaded, in-border, fluid-free spot on a sturdy floor with a 2.1-wide, 4.7-tall box
      // clear from just above the feet.
      return level.m_46805_(pos) && level.m_6857_().m_61937_(pos) && level.m_6425_(pos).m_76178_() && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP) && level.m_45772_(new AABB(feet.f_82479_ - 1.05, feet.f_82480_ + 0.02, feet.f_82481_ - 1.05, feet.f_82479_ + 1.05, feet.f_82480_ + 4.7, feet.f_82481_ + 1.05));
   }

   /**
    * Returns true when the dog already stands in an inspection space or is walking to one, and
    * false while nothing is found or a retry is pending.
    */
   static boolean prepareArrival(ServerLevel level, companion dog, ServerPlayer player, CompoundTag coordinator) {
      CompoundTag approach = coordinator.m_128469_("CatArrivalApproach");
      coordinator.m_128365_("CatArrivalApproach", approach);
      if (inspectionSpace(level, dog.m_20182_())) {
         dog.m_21573_().m_26573_();
         dog.activity(activity.IDLE, 0);
         approach.m_128473_("Spot");
         return true;
      } else {
         long now = level.m_46467_();
         if (approach.m_128441_("Spot")) {
            BlockPos reserved = BlockPos.m_122022_(approach.m_128454_("Spot"));
            // The reservation is dropped when the spot stops qualifying or lies more than 24
            // blocks from the player.
            if (!inspectionSpace(level, Vec3.m_82539_(reserved)) || player.m_20238_(Vec3.m_82539_(reserved)) > 576.0) {
               approach.m_128473_("Spot");
               dog.m_21573_().m_26573_();
            } else {
               dog.activity(activity.FOLLOW, 0);
               // While the dog is still walking, keep reporting progress without re-pathing.
               if (!dog.m_21573_().m_26571_()) {
                  return true;
               }

               if (now < approach.m_128454_("RetryAt")) {
                  return true;
               }

               Path reservedPath = dog.m_21573_().m_7864_(reserved, 0);
               if (reservedPath != null && reservedPath.m_77403_()) {
                  dog.m_21573_().m_26536_(reservedPath, 0.9);
                  approach.m_128356_("RetryAt", now + 40L);
                  return true;
               }

               // An unreachable reservation is dropped and the code falls through to a fresh
               // search, which can run this same tick because RetryAt has already passed.
               approach.m_128473_("Spot");
            }
         }

         if (now < approach.m_128454_("RetryAt")) {
            return false;
         } else {
            // A full search runs at most once every 40 ticks.
            approach.m_128356_("RetryAt", now + 40L);
            ArrayList<BlockPos> spots = new ArrayList();

            // Ranges 2 to 16 in steps of 2, 16 slices and five heights; a spot must be within 24
            // blocks of the player, have sky above it and pass inspectionSpace.
            for(int range = 2; range <= 16; range += 2) {
               for(int slice = 0; slice < 16; ++slice) {
                  for(int height : new int[]{0, 1, -1, 2, -2}) {
                     double angle = slice * Math.PI / 8.0;
                     BlockPos pos = dog.m_20183_().m_7918_((int)Math.round(Math.sin(angle) * range), height, (int)Math.round(Math.cos(angle) * range));
                     if (player.m_20238_(Vec3.m_82539_(pos)) <= 576.0 && level.m_45527_(pos.m_7494_()) && inspectionSpace(level, Vec3.m_82539_(pos))) {
                        spots.add(pos);
                     }
                  }
               }
            }

            // Sorted by the dog's squared distance plus a quarter of the player's: a spot 4 blocks
            // from the dog and 8 from the player scores 16 + 16 = 32.
            spots.sort(Comparator.comparingDouble((spot) -> dog.m_20238_(Vec3.m_82539_(spot)) + player.m_20238_(Vec3.m_82539_(spot)) * 0.25));
            dog.m_21573_().m_26573_();

            // distinct removes the duplicates that rounding produces at small ranges, and at most
            // 24 paths are tried, nearest first.
            for(BlockPos spot : spots.stream().distinct().limit(24L).toList()) {
               Path path = dog.m_21573_().m_7864_(spot, 0);
               if (path != null && path.m_77403_()) {
                  approach.m_128356_("Spot", spot.m_121878_());
                  dog.activity(activity.FOLLOW, 0);
                  dog.m_21573_().m_26536_(path, 0.9);
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * Returns true only when the cat already stands in an inspection space within 4 blocks of the
    * dog and in its sight; otherwise the search around the player runs only on every 20th cat
    * tick.
    */
   static boolean prepareInspection(performer cat, companion dog, ServerPlayer player) {
      ServerLevel level = player.m_284548_();
      if (inspectionSpace(level, cat.m_20182_()) && dog.m_20280_(cat) <= 16.0 && dog.m_142582_(cat)) {
         cat.m_21573_().m_26573_();
         return true;
      } else if (cat.f_19797_ % 20 != 0) {
         return false;
      } else {
         cat.m_21573_().m_26573_();
         dog.m_21573_().m_26573_();

         Path catPath = null;
         Path dogPath = null;
         double bestScore = Double.MAX_VALUE;

         for(int range = 2; range <= 12; range += 2) {
            for(int slice = 0; slice < 12; ++slice) {
               for(int height : new int[]{0, 1, -1, 2, -2}) {
                  double angle = slice * Math.PI / 6.0;
                  BlockPos candidate = player.m_20183_().m_7918_((int)Math.round(Math.sin(angle) * range), height, (int)Math.round(Math.cos(angle) * range));
                  Vec3 targetSpot = Vec3.m_82539_(candidate);
                  // Cat squared distance plus a quarter of the dog's; candidates that cannot beat
                  // the best skip the costlier space and path checks.
                  double score = cat.m_20238_(targetSpot) + dog.m_20238_(targetSpot) * 0.25;
                  if (!(score >= bestScore) && inspectionSpace(level, targetSpot)) {
                     Path catRoute = cat.m_21573_().m_7864_(candidate, 0);
                     Path animal = dog.m_21573_().m_7864_(candidate, 0);
                     if (catRoute != null && catRoute.m_77403_() && animal != null && animal.m_77403_()) {
                        catPath = catRoute;
                        dogPath = animal;
                        bestScore = score;
                     }
                  }
               }
            }
         }

         // Both are set moving toward the chosen spot, yet false is still returned, so the caller
         // keeps calling until the first check passes.
         if (catPath != null) {
            cat.m_21573_().m_26536_(catPath, 0.8);
            dog.activity(activity.FOLLOW, 0);
            dog.m_21573_().m_26536_(dogPath, 0.85);
         }

         return false;
      }
   }
}
