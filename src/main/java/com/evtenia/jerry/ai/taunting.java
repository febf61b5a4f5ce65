/*
 * Turns a player's spoken line into a short-lived reaction by the dog. read maps the recognized
 * order to an Intent, and accept checks both dog and speaker, snapshots the dog's activity, face,
 * attention and health into a CompoundTag under KEY, then poses the dog. tick advances that
 * snapshot once per game time, steers FOLLOW, HOME and ASIDE moves, and ends the reaction when Age
 * reaches Duration or any check fails. cancel restores the snapshot only if nothing else has taken
 * the dog meanwhile, and routes remembers which Path this code set so that only that path is ever
 * stopped.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class taunting {
  /**
   * A reaction is live exactly while this tag holds a non-empty compound; every entry point reads
   * it and cancel is what removes it.
   */
  public static final String KEY = "JerryImpostorListening";

  public enum Intent {
    NONE, LOOK, FOLLOW, WAIT, SIT, ASIDE, HOME, COMFORT, QUESTION, SCOLD
  }

  /**
   * Weak keys let unloaded dogs drop out. Values are compared by identity against the navigation's
   * current path to tell this code's route from anyone else's.
   */
  private static final Map<companion, Path> routes = new WeakHashMap<>();

  private taunting() { }

  /**
   * Recognition runs on raw while negation and phrase checks run on the normalized text. A
   * negation cancels FOLLOW, SIT, ASIDE, HOME and LOOK, but STAY, the comfort, question and scold
   * kinds ignore it; for example, text containing "not now" with a FOLLOW order yields NONE.
   */
  public static Intent read(String raw) {
    String text = order.normalize(raw);
    var known = order.recognize(raw);
    // matches needs the whole string, so the outer .* lets the word sit anywhere, and \b keeps
    // "no" from matching inside "know".
    boolean neg = text.matches(".*\\b(?:no|nunca|don t|do not|never|not now)\\b.*");
    return switch (known) {
      case FOLLOW -> neg ? Intent.NONE : Intent.FOLLOW;
      case STAY -> Intent.WAIT;
      case SIT -> neg ? Intent.NONE : Intent.SIT;
      case OFF_BED -> neg ? Intent.NONE : Intent.ASIDE;
      case HOME -> neg ? Intent.NONE : Intent.HOME;
      case LOOK_AT_ME -> neg ? Intent.NONE : Intent.LOOK;
      case PRAISE, REASSURE_STAY, APOLOGIZE, MOURN -> Intent.COMFORT;
      case QUESTION_BLOOD, QUESTION_BEHAVIOR, CONFRONT, JEALOUS ->
          Intent.QUESTION;
      case SCOLD -> Intent.SCOLD;
      // LISTEN becomes LOOK only for the listed phrases or text that is exactly "jerry" after
      // stripping; has requires a space on both sides of the phrase inside text.
      case LISTEN -> !neg && (has(text, "listen up", "listen to me",
          "look here", "escucha", "escuchame") || text.strip().equals("jerry"))
          ? Intent.LOOK : Intent.NONE;
      default -> Intent.NONE;
    };
  }

  /**
   * For a non-normal reaction every real intent collapses to LOOK, so SIT with normal false
   * becomes LOOK while NONE stays NONE.
   */
  static Intent response(Intent intent, boolean normal) {
    if (intent == Intent.NONE) {
      return Intent.NONE;
    }
    return normal ? intent : Intent.LOOK;
  }

  private static boolean has(String text, String... phrases) {
    for (var phrase : phrases) {
      if (text.contains(" " + phrase + " ")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true only when a reaction was started and stored; every false return leaves no new KEY
   * tag behind.
   */
  public static boolean accept(companion dog, ServerPlayer player,
      String raw, boolean normal) {
    if (!dog.respondsToVoice()) {
      return false;
    }
    var intent = read(raw);
    if (intent == Intent.NONE || !(dog.m_9236_() instanceof ServerLevel level)
        || !available(dog, player)) {
      return false;
    }
    // Any earlier reaction is ended first, which may restore an older activity and tick count, so
    // freeActivity has to be checked again afterwards.
    cancel(dog);
    if (!freeActivity(dog)) {
      return false;
    }
    intent = response(intent, normal);
    Vec3 target = null;
    if (intent == Intent.ASIDE) {
      target = aside(level, dog, player);
      if (target == null) {
        return false;
      }
    } else if (intent == Intent.HOME) {
      if (!dog.hasHouse()) {
        return false;
      }
      target = Vec3.m_82539_(dog.house.door());
      // The door must be within 576.0 by m_20238_ and have a path whose every node lies in loaded
      // chunks, or HOME is refused.
      if (dog.m_20238_(target) > 576.0D || !reachable(dog, target)) {
        return false;
      }
    }

    // The snapshot is what cancel restores from. Bumping actionRevision means any other code that
    // bumps it again voids this reaction in valid and cancel, and Sample holds the game time so
    // tick works once per time value.
    CompoundTag state = new CompoundTag();
    state.m_128362_("Token", UUID.randomUUID());
    state.m_128362_("Dog", dog.m_20148_());
    state.m_128362_("Owner", dog.m_21805_());
    state.m_128362_("Observer", player.m_20148_());
    state.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
    state.m_128356_("Revision", ++dog.actionRevision);
    state.m_128356_("Sample", level.m_46467_());
    state.m_128379_("Normal", normal);
    state.m_128359_("Intent", intent.name());
    state.m_128405_("Activity", dog.activity().ordinal());
    state.m_128405_("Ticks", dog.actionTicks);
    state.m_128405_("Face", dog.expression());
    state.m_128350_("Health", dog.m_21223_());
    state.m_128350_("ObserverHealth", player.m_21223_());
    if (dog.attention() != null) {
      state.m_128362_("Attention", dog.attention().m_20148_());
    }
    // Duration is compared with Age, which tick raises once per new game time: always 40 when not
    // normal, otherwise 120 for moves, 100 for WAIT or SIT, 60 for COMFORT and 48 for LOOK,
    // QUESTION or SCOLD.
    int duration = !normal ? 40 : switch (intent) {
      case FOLLOW, ASIDE, HOME -> 120;
      case WAIT, SIT -> 100;
      case COMFORT -> 60;
      default -> 48;
    };
    state.m_128405_("Duration", duration);
    // This is the face pose sets; valid requires the face to still equal it, and cancel restores
    // Face only if it still does.
    state.m_128405_("AppliedFace", !normal ? 2 :
        intent == Intent.COMFORT ? 16 : intent == Intent.SCOLD ? 5 : 0);
    if (target != null) {
      state.m_128347_("X", target.f_82479_);
      state.m_128347_("Y", target.f_82480_);
      state.m_128347_("Z", target.f_82481_);
    }

    // Only normal reactions halt current navigation and movement; a non-normal one just turns and
    // looks.
    if (normal) {
      dog.m_21573_().m_26573_();
      stopMove(dog);
    }
    dog.getPersistentData().m_128365_(KEY, state);
    pose(dog, player, state);
    return true;
  }

  /**
   * Returns true while the reaction goes on. Repeated calls within one game time return true
   * without aging, so extra calls never shorten Duration; with Duration 48, the 48th new time
   * cancels it.
   */
  public static boolean tick(companion dog, LivingEntity owner, boolean normal) {
    var state = dog.getPersistentData().m_128469_(KEY);
    if (state.m_128456_()) {
      return false;
    }
    if (!(dog.m_9236_() instanceof ServerLevel level)) {
      cancel(dog);
      return false;
    }
    // A missing UUID or a player no longer found as a ServerPlayer gives null, which ends the
    // reaction below.
    var observer =
        state.m_128403_("Observer") && level.m_46003_(state.m_128342_("Observer"))
        instanceof ServerPlayer found ? found : null;
    if (owner == null || !owner.m_6084_() || owner.m_9236_() != level
        || observer == null || !valid(dog, observer, state, normal)) {
      cancel(dog);
      return false;
    }
    long now = level.m_46467_();
    // valid runs before Sample is refreshed and allows at most 3 game time units since the last
    // sample, so a longer gap between ticks ends the reaction.
    if (state.m_128454_("Sample") == now) {
      return true;
    }
    state.m_128356_("Sample", now);
    int age = state.m_128451_("Age") + 1;
    state.m_128405_("Age", age);
    if (age >= state.m_128451_("Duration")) {
      cancel(dog);
      return false;
    }

    var intent = intent(state);
    if (normal && (intent == Intent.FOLLOW || intent == Intent.HOME
        || intent == Intent.ASIDE)) {
      // FOLLOW chases the observer's live position and is done within 4.0; HOME and ASIDE use the
      // stored X, Y and Z and stop within 0.64.
      Vec3 target = intent == Intent.FOLLOW ? observer.m_20182_() :
          new Vec3(state.m_128459_("X"), state.m_128459_("Y"),
              state.m_128459_("Z"));
      double radius = intent == Intent.FOLLOW ? 4.0D : 0.64D;
      if (dog.m_20238_(target) <= radius) {
        stopRoute(dog);
        stopMove(dog);
      } else if (dog.m_21573_().m_26571_() || age % 10 == 0) {
        var path = dog.m_21573_().m_7864_(BlockPos.m_274446_(target), 1);
        if (!pathLoaded(level, path)
            || !dog.m_21573_().m_26536_(path, 0.9D)) {
          cancel(dog);
          return false;
        }
        // Recording the navigation's own current path lets valid and cancel notice when other code
        // replaces it.
        routes.put(dog, dog.m_21573_().m_26570_());
      }
    }
    pose(dog, observer, state);
    return true;
  }

  /**
   * With no stored state this only clears the voice flag; otherwise it ends the reaction when the
   * observer is gone or any check fails, using the stored Normal flag.
   */
  public static void reconcile(companion dog) {
    if (!(dog.m_9236_() instanceof ServerLevel level)) {
      return;
    }
    var state = dog.getPersistentData().m_128469_(KEY);
    if (state.m_128456_()) {
      dog.imitatingVoice(false);
      return;
    }
    var observer =
        state.m_128403_("Observer") && level.m_46003_(state.m_128342_("Observer"))
        instanceof ServerPlayer found ? found : null;
    if (observer == null
        || !valid(dog, observer, state, state.m_128471_("Normal"))) {
      cancel(dog);
    }
  }

  /**
   * Always clears the voice flag and the KEY tag. The dog's old activity, face and attention come
   * back only when it is still the same dog, owner and dimension, the revision is unchanged and
   * the activity is still this reaction's, with no other control or combat; otherwise the dog is
   * left as it is.
   */
  public static void cancel(companion dog) {
    var state = dog.getPersistentData().m_128469_(KEY);
    dog.imitatingVoice(false);
    if (state.m_128456_()) {
      routes.remove(dog);
      return;
    }
    if (identity(dog, state) && dog.actionRevision == state.m_128454_("Revision")
        && ownedActivity(dog, state) && !dog.monster()
        && dog.scenePose() == 0 && !foreignControl(dog) && !dog.m_21525_()
        && !dog.working() && !dog.m_20159_() && !dog.m_20160_()
        && !dog.m_21523_() && !dog.m_21827_()
        && dog.m_5448_() == null) {
      if (state.m_128471_("Normal")) {
        var current = dog.m_21573_().m_26570_();
        var own = routes.get(dog);
        // Navigation is stopped only when it is idle, finished or still on this code's route, so a
        // path set elsewhere survives.
        if (current == null || current == own || dog.m_21573_().m_26571_()) {
          stopRoute(dog);
          stopMove(dog);
        }
      }
      int old = state.m_128451_("Activity");
      // The stored ordinal is bounds-checked because it comes from a tag and might not index a
      // current activity value.
      if (old >= 0 && old < activity.values().length) {
        dog.activity(activity.values()[old], state.m_128451_("Ticks"));
      }
      if (dog.expression() == state.m_128451_("AppliedFace")) {
        dog.expression(state.m_128451_("Face"));
      }
      // Attention is restored only if it still holds the id pose wrote; the stored entity is
      // looked up by UUID, and if it is missing or not alive, -1 is set.
      if (dog.attentionId() == state.m_128451_("AppliedAttention")) {
        var attention = state.m_128403_("Attention")
            && dog.m_9236_() instanceof ServerLevel level ?
            level.m_8791_(state.m_128342_("Attention")) : null;
        dog.attention(attention != null && attention.m_6084_() ?
            attention.m_19879_() : -1);
      }
    }
    // Normal reactions drop their route even when the restore above was skipped; stopRoute leaves
    // any path that is not this code's own.
    if (state.m_128471_("Normal")) {
      stopRoute(dog);
    }
    routes.remove(dog);
    dog.getPersistentData().m_128473_(KEY);
  }

  /**
   * A reaction saved with the entity is never resumed after loading; cancel either restores the
   * snapshot or discards it.
   */
  public static void recoverAfterLoad(companion dog) {
    cancel(dog);
  }

  /**
   * The hearing limit is Math.min(24, HEARING_RANGE) squared against m_20280_, so a range of 30
   * gives 576 and 10 gives 100. Only the owner may speak unless SHARED_COMPANION is set.
   */
  private static boolean available(companion dog, ServerPlayer player) {
    return dog.respondsToVoice() && dog.isImpostor() && dog.m_6084_()
        && dog.m_21824_() && dog.m_21805_() != null && player != null
        && player.m_6084_() && !player.m_5833_() && !player.m_5803_()
        && player.m_9236_() == dog.m_9236_()
        && player.f_20916_ == 0
        && ((boolean) config.SHARED_COMPANION.get()
            || dog.m_21805_().equals(player.m_20148_()))
        && dog.m_20280_(player) <= Math.min(24,
            (int) config.HEARING_RANGE.get()) * Math.min(24,
            (int) config.HEARING_RANGE.get())
        && dog.m_142582_(player)
        && !dog.monster() && dog.scenePose() == 0 && dog.ritualTick() == 0
        && dog.funnyTick() == 0 && !dog.m_21525_() && !dog.f_19794_
        && !dog.m_20068_() && !dog.working() && !dog.m_20159_() && !dog.m_20160_()
        && !dog.m_21523_() && !dog.m_21827_() && dog.m_5448_() == null
        && dog.f_20916_ == 0 && !dog.m_6060_() && !dog.m_20072_()
        && !dog.m_20077_() && !foreignControl(dog) && freeActivity(dog);
  }

  private static boolean foreignControl(companion dog) {
    return ritual.owns(dog) || liberation.controls(dog) || inspection.releasing(dog)
        || nestling.controls(dog) || company.controls(dog)
        || carrying.controls(dog) || angling.active(dog);
  }

  /**
   * pose keeps actionTicks at 2, so a dog mid-reaction keeps passing this check while other
   * actions with longer tick counts fail it.
   */
  private static boolean freeActivity(companion dog) {
    return dog.actionTicks >= 0 && dog.actionTicks <= 2
        && (dog.activity() == activity.FOLLOW
            || dog.activity() == activity.IDLE
            || dog.activity() == activity.STAY
            || dog.activity() == activity.WATCH);
  }

  /**
   * Ties the snapshot to this dog, its current owner and its current dimension; a missing Token
   * fails it as well.
   */
  private static boolean identity(companion dog, CompoundTag state) {
    return state.m_128403_("Token") && state.m_128403_("Dog")
        && state.m_128342_("Dog").equals(dog.m_20148_())
        && state.m_128403_("Owner")
        && state.m_128342_("Owner").equals(dog.m_21805_())
        && state.m_128461_("Dimension")
            .equals(dog.m_9236_().m_46472_().m_135782_().toString());
  }

  /**
   * Health snapshots are never refreshed, so any drop below the starting health of either dog or
   * observer ends the reaction.
   */
  private static boolean valid(companion dog, ServerPlayer player,
      CompoundTag state, boolean normal) {
    long delta = dog.m_9236_().m_46467_() - state.m_128454_("Sample");
    var current = dog.m_21573_().m_26570_();
    return available(dog, player) && identity(dog, state)
        && state.m_128403_("Observer")
        && state.m_128342_("Observer").equals(player.m_20148_())
        && state.m_128471_("Normal") == normal
        && state.m_128454_("Revision") == dog.actionRevision
        && delta >= 0L && delta <= 3L
        && dog.m_21223_() >= state.m_128457_("Health")
        && player.m_21223_() >= state.m_128457_("ObserverHealth")
        && ownedActivity(dog, state)
        && dog.expression() == state.m_128451_("AppliedFace")
        && (!normal || current == null || current == routes.get(dog)
            || dog.m_21573_().m_26571_());
  }

  /**
   * An unknown or empty stored name yields NONE, which activity maps to WATCH.
   */
  private static Intent intent(CompoundTag state) {
    try {
      return Intent.valueOf(state.m_128461_("Intent"));
    } catch (IllegalArgumentException ignored) {
      return Intent.NONE;
    }
  }

  private static activity activity(CompoundTag state) {
    return switch (intent(state)) {
      case FOLLOW, ASIDE, HOME -> activity.FOLLOW;
      case SIT -> activity.STAY;
      default -> activity.WATCH;
    };
  }

  private static boolean ownedActivity(companion dog, CompoundTag state) {
    return dog.actionTicks >= 0 && dog.actionTicks <= 2
        && dog.activity() == activity(state);
  }

  /**
   * Runs on accept and on every tick, reasserting activity with 2 ticks, face and attention;
   * AppliedAttention records the id so cancel can tell whether attention still belongs to this
   * reaction.
   */
  private static void pose(companion dog, ServerPlayer observer,
      CompoundTag state) {
    dog.activity(activity(state), 2);
    dog.expression(state.m_128451_("AppliedFace"));
    dog.attention(observer.m_19879_());
    state.m_128405_("AppliedAttention", observer.m_19879_());
    dog.m_21563_().m_24960_(observer,
        state.m_128471_("Normal") ? 12.0F : 6.0F, 8.0F);
    dog.imitatingVoice(true);
  }

  private static boolean reachable(companion dog, Vec3 target) {
    return dog.m_9236_() instanceof ServerLevel level
        && pathLoaded(level, dog.m_21573_().m_7864_(
            net.minecraft.core.BlockPos.m_274446_(target), 1));
  }

  /**
   * A null path, or one where m_77403_ is false, fails, as does any node whose position fails
   * m_46805_.
   */
  private static boolean pathLoaded(ServerLevel level, Path path) {
    if (path == null || !path.m_77403_()) {
      return false;
    }
    for (int i = 0; i < path.m_77398_(); i++) {
      if (!level.m_46805_(path.m_77375_(i).m_77288_())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Picks a spot two blocks out, away from the observer. The horizontal offset falls back to the
   * dog's m_20154_ and then to +Z when its squared length is under 0.01. The nearest Direction is
   * tried first, then its two neighbours, each at heights 0, -1 and 1, so a dog 3 east of the
   * observer tries EAST first.
   */
  private static Vec3 aside(ServerLevel level, companion dog,
      ServerPlayer observer) {
    var away = dog.m_20182_().m_82546_(observer.m_20182_())
        .m_82542_(1.0D, 0.0D, 1.0D);
    if (away.m_165925_() < 0.01D) {
      away = dog.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
    }
    if (away.m_165925_() < 0.01D) {
      away = new Vec3(0.0D, 0.0D, 1.0D);
    }
    var first = Direction.m_122366_(away.f_82479_, 0.0D, away.f_82481_);
    var candidates =
        new Direction[] {first, first.m_122427_(), first.m_122428_()};
    for (var direction : candidates) {
      var base = dog.m_20183_().m_5484_(direction, 2);
      for (int y : new int[] {0, -1, 1}) {
        var pos = base.m_7918_(0, y, 0);
        var below = pos.m_7495_();
        if (level.m_46805_(pos) && level.m_46805_(below)
            && level.m_6425_(pos).m_76178_()
            && level.m_6425_(below).m_76178_()) {
          var ground = level.m_8055_(below);
          if (ground.m_60783_(level, below, Direction.UP)
              && !ground.m_60713_(Blocks.f_50450_)
              && !ground.m_60713_(Blocks.f_50683_)
              && !ground.m_60713_(Blocks.f_50684_)) {
            var target = Vec3.m_82539_(pos);
            // The dog's box is moved onto the target and shrunk by 0.001, so touching neighbouring
            // blocks does not count as a collision.
            var box = dog.m_20191_()
                .m_82383_(target.m_82546_(dog.m_20182_())).m_82406_(0.001D);
            if (level.m_6857_().m_61935_(box)
                && level.m_45756_(dog, box) && reachable(dog, target)) {
              return target;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Sets the move target to the dog's own position at speed 0, which cancels any pending step.
   */
  private static void stopMove(companion dog) {
    dog.m_21566_().m_6849_(dog.m_20185_(), dog.m_20186_(), dog.m_20189_(), 0.0D);
  }

  /**
   * Navigation is stopped only when its current path is exactly the one recorded here.
   */
  private static void stopRoute(companion dog) {
    var path = routes.remove(dog);
    if (path != null && dog.m_21573_().m_26570_() == path) {
      dog.m_21573_().m_26573_();
    }
  }
}
