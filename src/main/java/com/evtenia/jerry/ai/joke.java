/*
 * Runs a one-time joke the cat performs when a player pokes it during its inspection clip: it cuts
 * off its current speech, turns to the player, speaks the joke line and then settles. poked starts
 * it by writing state under "JerryCatJoke" in the cat's persistent data; active, tick and facing
 * read that state each tick. takeInterrupted hands back the cut-off clip once the joke is over,
 * and resumeTick maps that clip to where its inspection line starts. Timing uses level game time:
 * TURN ticks, then the line's duration, then SETTLE ticks.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.cuesheet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class joke {
   private static final String KEY = "JerryCatJoke";
   static final int TURN = 18;
   static final int SETTLE = 18;
   public static final float TURN_SPEED = 11.0F;
   /**
    * For a joke line of 60 ticks, LENGTH is 18 + 60 + 18 = 96.
    */
   public static final int LENGTH = TURN + dialogue.JOKE.duration() + SETTLE;

   private joke() {
   }

   public static void poked(performer cat, ServerPlayer player) {
      if (cat.m_9236_() instanceof ServerLevel level) {
         if (cat.kind() == performer.MUTANT_CAT && cat.clip().equals("inspect")) {
            if (player.m_6084_() && !player.m_5833_()) {
               long now = level.m_46467_();
               CompoundTag state = cat.getPersistentData().m_128469_("JerryCatJoke");
               // The joke plays only once per cat.
               if (!state.m_128441_("Until") && !state.m_128471_("Played")) {
                  state.m_128379_("Played", true);
                  state.m_128356_("Start", now);
                  state.m_128356_("Until", now + LENGTH);
                  state.m_128362_("Player", player.m_20148_());
                  state.m_128350_("Rest", cat.m_146908_());
                  String interrupted = cat.speech();
                  state.m_128359_("Interrupted", interrupted);
                  state.m_128379_("Resumed", false);
                  cat.getPersistentData().m_128365_("JerryCatJoke", state);
                  // Players within 32 blocks get a stop-sound packet for the interrupted clip
                  // before the cat goes quiet.
                  if (!interrupted.isEmpty()) {
                     ClientboundStopSoundPacket stop = new ClientboundStopSoundPacket(jerry.id(interrupted), null);

                     for(ServerPlayer listener : level.m_6907_()) {
                        if (listener.m_20280_(cat) < 1024.0) {
                           listener.f_8906_.m_9829_(stop);
                        }
                     }

                     cat.quiet();
                  }

               }
            }
         }
      }
   }

   public static boolean active(performer cat) {
      CompoundTag state = cat.getPersistentData().m_128469_("JerryCatJoke");
      // Active from Start up to but not including Until; a start at 1000 with LENGTH 96 stays
      // active through 1095.
      return state.m_128441_("Until") && cat.m_9236_().m_46467_() < state.m_128454_("Until");
   }

   public static void tick(performer cat) {
      if (cat.m_9236_() instanceof ServerLevel level) {
         if (active(cat)) {
            CompoundTag state = cat.getPersistentData().m_128469_("JerryCatJoke");
            long age = level.m_46467_() - state.m_128454_("Start");
            if (cat.clip().equals("inspect") && cat.kind() == performer.MUTANT_CAT) {
               // The target is null once the poking player is no longer in the level.
               ServerPlayer target = state.m_128403_("Player") && level.m_46003_(state.m_128342_("Player")) instanceof ServerPlayer p ? p : null;
               // The cat keeps looking at the player through the turn and the line, but not during
               // the settle ticks.
               if (target != null && age < TURN + dialogue.JOKE.duration()) {
                  cat.m_21563_().m_24960_(target, 30.0F, 20.0F);
               }

               // The line starts on the tick where age equals 18, and its voice cue goes to living
               // players within 24 blocks.
               if (age == TURN) {
                  cat.startSpeech(dialogue.JOKE.sound());

                  for(ServerPlayer listener : level.m_6907_()) {
                     if (listener.m_6084_() && listener.m_20280_(cat) < 576.0) {
                        cuesheet.voice(listener, dialogue.JOKE.sound());
                     }
                  }
               }

            } else {
               // The inspection ended early, so the joke ends now too.
               state.m_128356_("Until", level.m_46467_());
            }
         }
      }
   }

   /**
    * Adds the wrapped difference so the yaw points at the player by the short way: body 170 and
    * desired -170 wrap to +20, giving 190; during the final 18 ticks body is returned unchanged.
    */
   public static float facing(performer cat, float body) {
      if (!active(cat)) {
         return body;
      } else {
         CompoundTag state = cat.getPersistentData().m_128469_("JerryCatJoke");
         long age = cat.m_9236_().m_46467_() - state.m_128454_("Start");
         if (age >= LENGTH - SETTLE || !state.m_128403_("Player")) {
            return body;
         } else {
            Player target = cat.m_9236_().m_46003_(state.m_128342_("Player"));
            if (target == null) {
               return body;
            } else {
               Vec3 direction = target.m_20182_().m_82546_(cat.m_20182_());
               float desired = (float)Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
               return body + Mth.m_14177_(desired - body);
            }
         }
      }
   }

   /**
    * Returns an empty string while the joke is active, before any joke, or after the first call
    * has taken the clip.
    */
   public static String takeInterrupted(performer cat) {
      CompoundTag state = cat.getPersistentData().m_128469_("JerryCatJoke");
      if (state.m_128441_("Until") && !active(cat) && !state.m_128471_("Resumed")) {
         state.m_128379_("Resumed", true);
         return state.m_128461_("Interrupted");
      } else {
         return "";
      }
   }

   /**
    * Falls back to saved when the clip matches no inspection line.
    */
   static int resumeTick(String clip, int saved) {
      for(dialogue.Line line : dialogue.INSPECTION) {
         if (line.sound().equals(clip)) {
            return line.tick();
         }
      }

      return saved;
   }
}
