/*
 * Runs a queue of up to four commands for a tamed companion, one at a time, and advances the
 * current one on every tick. start checks a batch and queues it, and begin resets the per-command
 * state. tick then sends the work to a helper by command kind, and finish or fail ends the command
 * and begins the next queued one. All helpers share the mutable fields below. The companion's
 * activity, action ticks and expression are read and written through wrappers that accept either a
 * companion or a tom. save and load store the current command, the queue, the progress so far and
 * the carried stack in a tag.
 */
package com.evtenia.jerry.ai;

import com.mojang.datafixers.util.Pair;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.tom;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class tasks {
  private final TamableAnimal dog;
  /**
   * Commands waiting behind the current one; start accepts at most four in total, so at most three
   * wait here, and load stops at three.
   */
  private final ArrayDeque<request> pending = new ArrayDeque<>();
  /**
   * Items already handed to the owner by the current FETCH_ITEM; portion subtracts this from the
   * requested amount.
   */
  private int delivered;
  private request currentRequest;
  /**
   * Dog position when the command began: MOVE offsets from it, and GUARD and PATROL circle around
   * it.
   */
  private Vec3 anchor;
  /**
   * Current destination; null means none chosen yet, so circle and goTo pick a new one on their
   * next tick.
   */
  private Vec3 target;
  private int elapsed;
  private int waypoint;
  /**
   * Expression from before the command, put back by cancel when a FACE command ends.
   */
  private int previousFace;
  /**
   * Grows while no standable spot exists or repathing fails (10 per failed repath) and resets on
   * progress; above 120 most movement commands fail.
   */
  private int blockedTicks;
  /**
   * Heading in degrees for TURN, set in begin as current yaw minus amount for variant 0 and plus
   * amount otherwise.
   */
  private float yaw;
  /**
   * Default is sqrt(12), about 3.46; load clamps stored values to 1..16.
   */
  private double followDistance = Math.sqrt(12.0D);
  /**
   * Whole stack the dog holds for delivery; carry equips only m_255036_(1) of it in the main hand.
   */
  private ItemStack carrying = ItemStack.f_41583_;
  /**
   * Target shared by hunt and attack across ticks; begin clears it for each new command.
   */
  private LivingEntity prey;

  public tasks(TamableAnimal dog) { this.dog = dog; }

  public double followDistance() { return followDistance; }

  public request current() { return currentRequest; }

  public void start(request action) { start(List.of(action)); }

  public void start(List<request> actions) {
    if (dog instanceof companion jerry && !jerry.respondsToVoice()) return;
    // The whole batch is rejected if any entry is null or invalid, and nothing is cancelled in
    // that case.
    if (actions.isEmpty() || actions.size() > 4 || actions.stream().anyMatch(action -> action == null || !action.valid())) return;
    // cancel clears carrying only when the drop call returns non-null, so a stack that could not
    // be put down blocks the new batch.
    cancel();
    if (!carrying.m_41619_()) return;
    pending.addAll(actions);
    begin(pending.removeFirst());
  }

  private void begin(request action) {
    currentRequest = action;
    delivered = 0;
    anchor = dog.m_20182_();
    blockedTicks = 0;
    waypoint = 0;
    elapsed = 0;
    previousFace = expression();
    // Example: yaw 90 with variant 0 and amount 45 gives a TURN heading of 45.
    yaw = dog.m_146908_() + (action.variant() == 0 ? -action.amount() : action.amount());
    dog.m_21573_().m_26573_();
    dog.m_6710_(null);
    activity(activity.IDLE, 0);
    if (action.kind() == request.Kind.MOVE) {
      // Example: variant 2 gives direction (1, 0, 0), so amount 5 targets 5 blocks along +x from
      // the anchor.
      target = anchor.m_82549_(direction(action.variant()).m_82490_(action.amount()));
    }
    prey = null;
    // FOLLOW_DISTANCE takes effect at once and finishes inside begin, which may begin the next
    // queued command recursively.
    if (action.kind() == request.Kind.FOLLOW_DISTANCE) {
      followDistance = action.amount();
      finish(activity.FOLLOW);
    }
  }

  public void cancel() {
    if (currentRequest != null && currentRequest.kind() == request.Kind.FACE) expression(previousFace);
    // A copy is handed to the drop call; carrying and the main hand are cleared only if that call
    // returned non-null.
    if (!carrying.m_41619_() && dog.m_19983_(carrying.m_41777_()) != null) {
      carrying = ItemStack.f_41583_;
      dog.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
    }
    // Clears the queue, which is why finish copies it before calling here.
    pending.clear();
    currentRequest = null;
    target = null;
    dog.m_21573_().m_26573_();
    dog.m_6710_(null);
  }

  private void finish(activity fallback) {
    // Snapshot taken because cancel empties pending; the next command begins only once nothing is
    // carried.
    List<request> remaining = List.copyOf(pending);
    cancel();
    activity(fallback, 0);
    if (!remaining.isEmpty() && carrying.m_41619_()) {
      pending.addAll(remaining);
      begin(pending.removeFirst());
    }
  }

  /**
   * Returns true while a command ran this tick, and false when idle or after a cancel.
   */
  public boolean tick(LivingEntity owner) {
    if (dog instanceof companion jerry && !jerry.respondsToVoice()) {
      if (currentRequest != null || !pending.isEmpty() || !carrying.m_41619_()) cancel();
      return false;
    }
    if (currentRequest == null) {
      // A carried stack left with no command gets dropped here.
      if (!carrying.m_41619_()) cancel();
      return false;
    }
    // && binds tighter than ||, so only the 64-block limit is waived for FETCH_ITEM; a missing or
    // dead owner, or one on another level, cancels every kind.
    if (owner == null || !owner.m_6084_() || owner.m_9236_() != dog.m_9236_()
        || owner.m_20280_(dog) > 64.0D * 64.0D
        && currentRequest.kind() != request.Kind.FETCH_ITEM) {
      cancel();
      return false;
    }
    // Counts ticks since begin; WAIT, LOOK and FACE amounts are seconds, times 20.
    elapsed++;
    switch (currentRequest.kind()) {
      case MOVE -> {
        if (navigate(target, 1.05D)) finish(activity.STAY);
        else if (elapsed > 1200 || blockedTicks > 120) fail(owner);
      }
      case TURN -> {
        // Vector (-sin yaw, 0, cos yaw) maps back through face's atan2(-x, z) to exactly yaw.
        face(new Vec3(-Math.sin(Math.toRadians(yaw)), 0.0D, Math.cos(Math.toRadians(yaw))));
        if (elapsed >= 20) finish(activity.STAY);
      }
      case WAIT -> {
        activity(activity.STAY, 0);
        if (elapsed >= currentRequest.amount() * 20) finish(activity.FOLLOW);
      }
      case LOOK -> {
        face(direction(currentRequest.variant()));
        if (elapsed >= currentRequest.amount() * 20) finish(activity.STAY);
      }
      case FACE -> {
        // Variant 3 animates through emotion.HAPPY and phase(); every other variant is used
        // directly as the expression.
        expression(currentRequest.variant() == 3 ? emotion.HAPPY.face(phase()) : currentRequest.variant());
        if (elapsed == 1 && currentRequest.variant() == 4) dog.m_5496_(SoundEvents.f_12619_, 0.65F, 0.9F);
        if (elapsed == 1 && (currentRequest.variant() == 5 || currentRequest.variant() == 6)) dog.m_5496_(SoundEvents.f_12625_, 0.5F, 1.0F);
        dog.m_21563_().m_24960_(owner, 35.0F, 30.0F);
        if (elapsed >= currentRequest.amount() * 20) finish(activity.FOLLOW);
      }
      case BARK -> {
        if (actionTicks() == 0) activity(activity.IDLE, 0);
        // Example: amount 3 with variant 0 barks at elapsed 1, 51 and 101, and finishes at 2*50+18
        // = 118, when the last 18-tick bark ends.
        int interval = currentRequest.variant() == 0 ? 50 : 20;
        if ((elapsed - 1) % interval == 0) {
          activity(activity.SPEAK, 18);
          dog.m_5496_(SoundEvents.f_12617_, 1.0F, 0.9F);
        }
        if (elapsed >= (currentRequest.amount() - 1) * interval + 18) finish(activity.FOLLOW);
      }
      case GUARD -> guard();
      // CIRCLE orbits the owner and PATROL loops around the anchor.
      case CIRCLE, PATROL -> circle(owner);
      case FETCH_ITEM -> fetch(owner);
      // Normally finished inside begin already; this covers a FOLLOW_DISTANCE restored by load.
      case FOLLOW_DISTANCE -> finish(activity.FOLLOW);
      case GO_TO -> goTo(owner);
      case ATTACK -> attack(owner);
    }
    return true;
  }

  private void face(Vec3 direction) {
    activity(activity.STAY, 0);
    dog.m_21573_().m_26573_();
    // Heading comes from atan2(-x, z), the same convention used to build the TURN vector.
    float facing = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
    dog.m_146922_(Mth.m_14189_(0.25F, dog.m_146908_(), facing));
    dog.m_5618_(dog.m_146908_());
    // Looks at a point 20 blocks out along the direction, at the dog's own height value.
    dog.m_21563_().m_24950_(dog.m_20185_() + direction.f_82479_ * 20.0D, dog.m_20188_(), dog.m_20189_() + direction.f_82481_ * 20.0D, 35.0F, 30.0F);
  }

  private void guard() {
    // While an attack animation still has ticks left, the dog stays put instead of chasing.
    if (activity() == activity.ATTACK && actionTicks() > 0) { dog.m_21573_().m_26573_(); return; }
    // The dog's box is shifted onto the anchor and grown by the radius, then narrowed to a true
    // sphere around the anchor and to visible targets; the nearest one to the dog wins.
    Monster enemy = dog.m_9236_().m_6443_(Monster.class,
      dog.m_20191_().m_82383_(anchor.m_82546_(dog.m_20182_())).m_82400_(currentRequest.amount()),
      candidate -> candidate.m_6084_()
        && candidate.m_20238_(anchor) <= currentRequest.amount() * currentRequest.amount()
        && dog.m_142582_(candidate)).stream()
      .min(Comparator.comparingDouble(dog::m_20280_)).orElse(null);
    if (enemy == null) {
      dog.m_6710_(null);
      // With no enemy, the dog returns to the anchor and stays once it arrives.
      if (navigate(anchor, 1.05D)) activity(activity.STAY, 0);
      return;
    }
    dog.m_6710_(enemy);
    dog.m_21563_().m_24960_(enemy, 40.0F, 35.0F);
    dog.m_21573_().m_5624_(enemy, 1.25D);
    activity(activity.FOLLOW, 0);
    // Melee fires when the squared distance is under 3, at most once every 20 ticks.
    if (dog.m_20280_(enemy) < 3.0D && elapsed % 20 == 0) {
      activity(activity.ATTACK, 15);
      dog.m_7327_(enemy);
      dog.m_5496_(SoundEvents.f_12619_, 0.7F, 0.9F);
    }
  }

  private void circle(LivingEntity owner) {
    boolean orbit = currentRequest.kind() == request.Kind.CIRCLE;
    Vec3 center = orbit ? owner.m_20182_() : anchor;
    // CIRCLE uses variant as radius and amount as laps; PATROL uses amount as radius, and variant
    // 1 reverses its direction.
    int radius = orbit ? currentRequest.variant() : currentRequest.amount();
    if (target == null) {
      // Waypoint k sits at angle k*PI/8, 16 per lap; example: radius 4 at waypoint 4 gives center
      // + (0, 0, 4).
      double angle = waypoint * Math.PI / 8.0D * (orbit || currentRequest.variant() != 1 ? 1 : -1);
      // For CIRCLE the center is the owner's position at the moment each waypoint is chosen, so
      // the orbit trails a moving owner.
      target = center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
    }
    if (navigate(target, 1.05D)) {
      target = null;
      blockedTicks = 0;
      waypoint++;
      // CIRCLE ends after amount*16 waypoints; PATROL only ends through a blocked path or 24000
      // ticks.
      if (orbit && waypoint > currentRequest.amount() * 16) finish(activity.FOLLOW);
    } else if (blockedTicks > 120 || elapsed > 24000) {
      fail(owner);
    }
  }

  private void fetch(LivingEntity owner) {
    // Time limit grows by 80 ticks per requested item; example: amount 5 allows 1600 ticks.
    if (elapsed > 1200 + currentRequest.amount() * 80) {
      fail(owner);
      return;
    }
    // An ongoing hunt takes priority over everything else in fetch.
    if (prey != null && hunt()) return;
    activity(activity.FOLLOW, 0);
    if (!carrying.m_41619_()) {
      if (dog.m_20280_(owner) < 5.0D && dog.m_142582_(owner) && owner instanceof ServerPlayer player) {
        int before = carrying.m_41613_();
        // The call shrinks carrying by whatever the inventory took, so delivered adds the change
        // in count.
        player.m_150109_().m_36054_(carrying);
        delivered += before - carrying.m_41613_();
        if (carrying.m_41619_()) dog.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        if (before != carrying.m_41613_()) {
          player.f_36096_.m_38946_();
          dog.m_5496_(SoundEvents.f_12019_, 0.35F, 1.0F);
        }
        // If fewer than amount have been delivered, the dog empties its hand and searches again on
        // the next ticks.
        if (delivered >= currentRequest.amount()) finish(activity.FOLLOW);
      } else if (elapsed % 10 == 1) {
        dog.m_21573_().m_5624_(owner, 1.1D);
      }
      return;
    }
    // Searching runs only every 10 ticks, on elapsed 1, 11, 21 and so on.
    if (elapsed % 10 != 1) return;
    if (currentRequest.variant() == 0) {
      // Ground items are searched only for variant 0, and only those with m_19749_ null or equal
      // to the owner count.
      List<ItemEntity> items = dog.m_9236_().m_6443_(ItemEntity.class, dog.m_20191_().m_82400_(24.0D),
        entity -> entity.m_6084_() && matches(entity.m_32055_())
          && (entity.m_19749_() == null || entity.m_19749_() == owner));
      items.sort(Comparator.comparingDouble(dog::m_20280_));
      for (ItemEntity item : items) {
        // Pickup needs a squared distance under 2.25 (1.5 blocks) and line of sight.
        if (dog.m_20280_(item) < 2.25D && dog.m_142582_(item)) {
          // The portion is split off a copy, then the entity is removed or given the rest.
          ItemStack remaining = item.m_32055_().m_41777_();
          carry(remaining.m_41620_(portion(remaining)));
          if (remaining.m_41619_()) item.m_146870_(); else item.m_32045_(remaining);
          return;
        }
        // Items with no complete path are skipped, and the loop moves on to the next nearest.
        Path path = dog.m_21573_().m_6570_(item, 0);
        if (path != null && path.m_77403_()) {
          dog.m_21573_().m_26536_(path, 1.1D);
          dog.m_21563_().m_24960_(item, 35.0F, 30.0F);
          return;
        }
      }
    }
    if (fetchFromHome(owner)) return;
    // Only food requests with variant 0 fall back to hunting before failing.
    if (currentRequest.item().equals("food") && currentRequest.variant() == 0 && hunt()) return;
    fail(owner);
  }

  /**
   * Returns true while it drives the dog; false means the prey was lost or none was found.
   */
  private boolean hunt() {
    // Prey is dropped once dead, on another level, or more than 32 blocks away.
    if (prey != null && (!prey.m_6084_() || prey.m_9236_() != dog.m_9236_() || dog.m_20280_(prey) > 32.0D * 32.0D)) {
      prey = null;
      dog.m_6710_(null);
      return false;
    }
    if (prey == null) {
      prey = dog.m_9236_().m_6443_(Animal.class, dog.m_20191_().m_82400_(24.0D),
          animal -> animal.m_6084_() && !animal.m_6162_() && game(animal) && dog.m_142582_(animal))
        .stream().min(Comparator.comparingDouble(dog::m_20280_)).orElse(null);
      if (prey == null) return false;
      dog.m_5496_(SoundEvents.f_12619_, 0.7F, 1.1F);
    }
    dog.m_6710_(prey);
    dog.m_21563_().m_24960_(prey, 40.0F, 35.0F);
    if (activity() == activity.ATTACK && actionTicks() > 0) return true;
    activity(activity.FOLLOW, 0);
    // Repaths every 5 ticks and strikes at most every 12 ticks inside a squared distance of 3.2;
    // attack uses the same rhythm.
    if (elapsed % 5 == 1) dog.m_21573_().m_5624_(prey, 1.35D);
    if (dog.m_20280_(prey) < 3.2D && elapsed % 12 == 0) {
      activity(activity.ATTACK, 12);
      dog.m_7327_(prey);
    }
    return true;
  }

  static boolean game(Animal animal) {
    // Also excludes tamable animals for which m_21824_ is true, and any animal with m_8077_ or
    // m_21523_.
    return (animal instanceof Sheep
        || animal instanceof Pig
        || animal instanceof Cow
        || animal instanceof Chicken
        || animal instanceof Rabbit)
      && !(animal instanceof TamableAnimal pet && pet.m_21824_())
      && !animal.m_8077_() && !animal.m_21523_();
  }

  private int portion(ItemStack stack) {
    // Food with amount 1 takes up to 4; otherwise the amount still owed. Example: amount 10 with 6
    // delivered takes 4, always at least 1 and at most m_41741_.
    int wanted = currentRequest.item().equals("food") && currentRequest.amount() == 1 ? Math.min(4, stack.m_41613_()) : currentRequest.amount() - delivered;
    return Math.max(1, Math.min(wanted, stack.m_41741_()));
  }

  private void goTo(LivingEntity owner) {
    if (currentRequest.variant() == 0) {
      // Variant 0 means come to the owner: done within 2 blocks, failed after 600 ticks.
      if (dog.m_20280_(owner) < 4.0D) finish(activity.FOLLOW);
      else if (elapsed % 10 == 1) dog.m_21573_().m_5624_(owner, 1.15D);
      if (elapsed > 600) fail(owner);
      return;
    }
    // The place is chosen once and kept, because target is only reset by cancel.
    if (target == null) target = place();
    if (target == null) { fail(owner); return; }
    if (navigate(target, 1.10D)) finish(activity.STAY);
    else if (elapsed > 1200 || blockedTicks > 120) fail(owner);
  }

  private Vec3 place() {
    if (currentRequest.variant() == 5) return water();
    // A tom uses the companion returned by friendship.jerry; without a house, no place exists.
    companion jerry = dog instanceof companion castedJerry ? castedJerry :
        dog instanceof tom castedTom ? friendship.jerry(castedTom) : null;
    if (jerry == null || !jerry.hasHouse()) return null;
    // Variant 1 is the house center, 2 the bed, 3 the chest, and every other value the door.
    BlockPos pos = switch (currentRequest.variant()) {
      case 1 -> BlockPos.m_274446_(jerry.house.bounds().m_82399_());
      case 2 -> jerry.house.bed();
      case 3 -> jerry.house.chest();
      default -> jerry.house.door();
    };
    // Unloaded spots and those more than 64 blocks away are rejected.
    if (!dog.m_9236_().m_46805_(pos) || dog.m_20238_(Vec3.m_82512_(pos)) > 64.0D * 64.0D) return null;
    if (currentRequest.variant() == 1) return ground(Vec3.m_82539_(pos));
    // Bed, chest and door need a standable horizontal neighbour inside the house bounds grown by
    // one block.
    for (Direction side : Direction.Plane.HORIZONTAL) {
      Vec3 stand = ground(Vec3.m_82539_(pos.m_121945_(side)));
      if (stand != null && jerry.house.bounds().m_82400_(1.0D).m_82390_(stand)) return stand;
    }
    return null;
  }

  private Vec3 water() {
    BlockPos origin = dog.m_20183_();
    Vec3 best = null;
    // Scans 41 x 9 x 41 positions around the dog; the result is kept in target, so this runs once
    // per GO_TO.
    for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-20, -4, -20), origin.m_7918_(20, 4, 20))) {
      if (!dog.m_9236_().m_6425_(pos).m_205070_(FluidTags.f_13131_)
          || !dog.m_9236_().m_8055_(pos.m_7494_()).m_60795_()) continue;
      for (Direction side : Direction.Plane.HORIZONTAL) {
        Vec3 bank = ground(Vec3.m_82539_(pos.m_121945_(side)));
        // Keeps the standable bank beside water that is nearest to the dog.
        if (bank != null && (best == null || dog.m_20238_(bank) < dog.m_20238_(best))) best = bank;
      }
    }
    return best;
  }

  private void attack(LivingEntity owner) {
    if (prey != null && !prey.m_6084_()) {
      // Prey that died ends the attack as a success.
      dog.m_5496_(SoundEvents.f_12622_, 0.6F, 1.0F);
      finish(activity.FOLLOW);
      return;
    }
    if (prey == null || prey.m_9236_() != dog.m_9236_()) {
      // Picks the nearest wanted entity within 20 blocks; for a player owner, mind.fightable must
      // also allow it.
      prey = dog.m_9236_().m_6443_(LivingEntity.class, dog.m_20191_().m_82400_(20.0D),
          entity -> wanted(entity) && (!(owner instanceof Player player)
            || mind.fightable(entity, player))).stream()
        .min(Comparator.comparingDouble(dog::m_20280_)).orElse(null);
      if (prey == null) { fail(owner); return; }
      dog.m_5496_(SoundEvents.f_12619_, 0.9F, 1.05F);
    }
    // Limits are 600 ticks and 32 blocks to the prey.
    if (elapsed > 600 || dog.m_20280_(prey) > 32.0D * 32.0D) {
      fail(owner);
      return;
    }
    dog.m_6710_(prey);
    dog.m_21563_().m_24960_(prey, 40.0F, 35.0F);
    if (activity() == activity.ATTACK && actionTicks() > 0) return;
    activity(activity.FOLLOW, 0);
    if (elapsed % 5 == 1) dog.m_21573_().m_5624_(prey, 1.35D);
    if (dog.m_20280_(prey) < 3.2D && elapsed % 12 == 0) {
      activity(activity.ATTACK, 12);
      dog.m_7327_(prey);
    }
  }

  private boolean wanted(LivingEntity entity) {
    if (!entity.m_6084_() || entity == dog) return false;
    if (currentRequest.item().equals("hostile")) return entity instanceof Enemy;
    String path = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135815_();
    // Example: item "spider" matches the registry path "spider" and also "cave_spider".
    return path.equals(currentRequest.item()) || path.endsWith("_" + currentRequest.item());
  }

  private boolean matches(ItemStack stack) {
    if (!stack.m_41619_() && currentRequest.item().equals("food")) return edible(stack);
    return !stack.m_41619_() && (currentRequest.item().equals("any")
      || BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString().equals("minecraft:" + currentRequest.item()));
  }

  static boolean edible(ItemStack stack) {
    FoodProperties food = stack.getFoodProperties(null);
    if (food == null) return false;
    // Food is rejected if any harmful effect has a chance of 0.5 or more.
    for (Pair<MobEffectInstance, Float> effect : food.m_38749_())
      if (effect.getSecond() >= 0.5F && effect.getFirst().m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
        return false;
    return true;
  }

  private void carry(ItemStack stack) {
    carrying = stack;
    dog.m_8061_(EquipmentSlot.MAINHAND, stack.m_255036_(1));
  }

  private boolean fetchFromHome(LivingEntity owner) {
    if (!(owner instanceof ServerPlayer player)) return false;
    companion jerry = dog instanceof companion castedJerry ? castedJerry :
        dog instanceof tom castedTom ? friendship.jerry(castedTom) : null;
    if (jerry == null || !jerry.hasHouse()) return false;
    BlockPos chestPos = jerry.house.chest();
    // Also requires the player to pass m_142265_ and m_7525_ for the chest, and the block above to
    // fail m_60796_.
    if (!dog.m_9236_().m_46805_(chestPos) || dog.m_20238_(Vec3.m_82512_(chestPos)) > 32.0D * 32.0D
        || !player.m_142265_(player.m_284548_(), chestPos)
        || !(dog.m_9236_().m_7702_(chestPos) instanceof ChestBlockEntity chest)
        || !chest.m_7525_(player) || dog.m_9236_().m_8055_(chestPos.m_7494_()).m_60796_(dog.m_9236_(), chestPos.m_7494_()))
      return false;
    // Takes the first chest slot that matches.
    int slot = -1;
    for (int index = 0; index < chest.m_6643_(); index++)
      if (matches(chest.m_8020_(index))) { slot = index; break; }
    if (slot < 0) return false;
    // The ray ignores fluids and must hit the chest block itself before taking is allowed.
    BlockHitResult sight = dog.m_9236_().m_45547_(new ClipContext(dog.m_146892_(),
      Vec3.m_82512_(chestPos), ClipContext.Block.COLLIDER,
      ClipContext.Fluid.NONE, dog));
    // Taking happens within 2.5 blocks; the result is true only if something non-empty was
    // removed.
    if (dog.m_20238_(Vec3.m_82512_(chestPos)) <= 2.5D * 2.5D
        && sight.m_82425_().equals(chestPos)) {
      ItemStack stack = chest.m_8020_(slot);
      carry(chest.m_7407_(slot, portion(stack)));
      chest.m_6596_();
      return !carrying.m_41619_();
    }
    // Otherwise walks to the first horizontal side that is standable and has a complete path, and
    // returns true while on the way.
    for (Direction side : Direction.Plane.HORIZONTAL) {
      Vec3 stand = ground(Vec3.m_82539_(chestPos.m_121945_(side)));
      if (stand == null) continue;
      Path path = dog.m_21573_().m_7864_(BlockPos.m_274446_(stand), 0);
      if (path == null || !path.m_77403_()) continue;
      dog.m_21573_().m_26536_(path, 1.1D);
      dog.m_21563_().m_24946_(chestPos.m_123341_() + 0.5D, chestPos.m_123342_() + 0.5D, chestPos.m_123343_() + 0.5D);
      return true;
    }
    return false;
  }

  /**
   * Returns true only on arrival, within 0.4 blocks (0.16 squared) of the standable spot; every
   * other outcome returns false.
   */
  private boolean navigate(Vec3 requested, double speed) {
    Vec3 reachable = ground(requested);
    if (reachable == null) {
      blockedTicks++;
      dog.m_21573_().m_26573_();
      return false;
    }
    if (dog.m_20238_(reachable) < 0.16D) {
      dog.m_21573_().m_26573_();
      return true;
    }
    activity(activity.FOLLOW, 0);
    Vec3 remaining = reachable.m_82546_(dog.m_20182_());
    // For a short hop (m_165925_ at most 4, under 0.6 vertical, standable midpoint, no collision)
    // the dog steers straight there and skips pathfinding.
    if (remaining.m_165925_() <= 4.0D && Math.abs(remaining.f_82480_) < 0.6D
        && ground(dog.m_20182_().m_165921_(reachable, 0.5D)) != null
        && dog.m_9236_().m_45756_(dog, dog.m_20191_().m_82369_(remaining))) {
      dog.m_21573_().m_26573_();
      dog.m_21566_().m_6849_(reachable.f_82479_, reachable.f_82480_, reachable.f_82481_, speed);
      blockedTicks = 0;
      return false;
    }
    // Repaths every 10 ticks or once the current path is done; a failed repath adds 10 to
    // blockedTicks.
    if (elapsed % 10 == 1 || dog.m_21573_().m_26571_()) {
      if (!dog.m_21573_().m_26519_(reachable.f_82479_, reachable.f_82480_, reachable.f_82481_, speed)) blockedTicks += 10;
      else blockedTicks = 0;
    }
    return false;
  }

  /** Finds a standable spot at the requested point, searching up to six blocks up and down. */
  private Vec3 ground(Vec3 desired) {
    BlockPos center = BlockPos.m_274446_(desired);
    for (int step = 0; step <= 12; step++) {
      // Search order is dy 0, +1, -1, +2, -2 up to ±6, so the nearest height wins and up is tried
      // before down.
      int dy = step == 0 ? 0 : ((step + 1) / 2) * ((step % 2 == 1) ? 1 : -1);
      BlockPos feet = center.m_7918_(0, dy, 0);
      if (!dog.m_9236_().m_46805_(feet) || !dog.m_9236_().m_6857_().m_61937_(feet)) continue;
      // Keeps the requested x and z and snaps only the height to the block level.
      Vec3 point = new Vec3(desired.f_82479_, feet.m_123342_(), desired.f_82481_);
      // Needs a solid top face below, no fluid at the feet, and a collision-free box at that
      // point.
      if (dog.m_9236_().m_8055_(feet.m_7495_()).m_60783_(dog.m_9236_(), feet.m_7495_(), Direction.UP)
          && dog.m_9236_().m_6425_(feet).m_76178_()
          && dog.m_9236_().m_45756_(dog, dog.m_20191_().m_82383_(point.m_82546_(dog.m_20182_()))))
        return point;
    }
    return null;
  }

  private void fail(LivingEntity owner) {
    // Clearing the queue first means finish begins nothing after a failure.
    pending.clear();
    finish(activity.FOLLOW);
    dog.m_5496_(SoundEvents.f_12625_, 0.4F, 1.0F);
    if (dog instanceof companion jerry) jerry.cue(1, 35);
  }

  private activity activity() {
    // Precondition: a dog that is not a companion must be a tom, or these casts throw.
    return dog instanceof companion jerry ? jerry.activity() : ((tom) dog).taskActivity();
  }

  private void activity(activity value, int ticks) {
    if (dog instanceof companion jerry) jerry.activity(value, ticks);
    else ((tom) dog).taskActivity(value, ticks);
  }

  private int actionTicks() {
    return dog instanceof companion jerry ? jerry.actionTicks : ((tom) dog).taskTicks();
  }

  private int phase() {
    // A tom always reports phase 1.
    return dog instanceof companion jerry ? jerry.phase() : 1;
  }

  private int expression() { return dog instanceof companion jerry ? jerry.expression() : ((tom) dog).taskFace(); }

  private void expression(int face) {
    if (dog instanceof companion jerry) jerry.expression(face);
    else ((tom) dog).taskFace(face);
  }

  private static Vec3 direction(int index) {
    // Index counts eighths of a turn: 0 gives (0, 0, -1), 2 gives (1, 0, 0), 4 gives (0, 0, 1).
    double angle = index * Math.PI / 4.0D;
    return new Vec3(Math.sin(angle), 0.0D, -Math.cos(angle));
  }

  public CompoundTag save() {
    CompoundTag tag = new CompoundTag();
    // Follow distance and the carried stack are always saved; the rest only while a command runs.
    tag.m_128347_("FollowDistance", followDistance);
    tag.m_128365_("Carrying", carrying.m_41739_(new CompoundTag()));
    if (currentRequest == null) return tag;
    tag.m_128405_("Delivered", delivered);
    ListTag queue = new ListTag();
    for (request next : pending) {
      CompoundTag step = new CompoundTag();
      step.m_128359_("Kind", next.kind().name());
      step.m_128405_("Amount", next.amount());
      step.m_128405_("Variant", next.variant());
      step.m_128359_("Item", next.item());
      queue.add(step);
    }
    tag.m_128365_("Queue", queue);
    tag.m_128359_("Kind", currentRequest.kind().name());
    tag.m_128405_("Amount", currentRequest.amount());
    tag.m_128405_("Variant", currentRequest.variant());
    tag.m_128359_("Item", currentRequest.item());
    tag.m_128405_("Elapsed", elapsed);
    tag.m_128405_("Waypoint", waypoint);
    tag.m_128405_("PreviousFace", previousFace);
    tag.m_128350_("Yaw", yaw);
    putPosition(tag, "Anchor", anchor);
    // Target is optional; load detects it by the TargetX key.
    if (target != null) putPosition(tag, "Target", target);
    tag.m_128365_("Carrying", carrying.m_41739_(new CompoundTag()));
    return tag;
  }

  public void load(CompoundTag tag) {
    currentRequest = null;
    target = null;
    // Carrying is restored before the try block, so it survives a stored command that is invalid.
    followDistance = tag.m_128441_("FollowDistance") ? Mth.m_14008_(tag.m_128459_("FollowDistance"), 1.0D, 16.0D) : Math.sqrt(12.0D);
    carrying = ItemStack.m_41712_(tag.m_128469_("Carrying"));
    pending.clear();
    if (!tag.m_128441_("Kind")) return;
    try {
      // valueOf throws IllegalArgumentException for an unknown kind name; the catch then drops the
      // command and the queue.
      request candidate = new request(request.Kind.valueOf(tag.m_128461_("Kind")), tag.m_128451_("Amount"),
        tag.m_128451_("Variant"), tag.m_128461_("Item"));
      if (!candidate.valid()) return;
      currentRequest = candidate;
      // Delivered is clamped to 0..amount.
      delivered = Mth.m_14045_(tag.m_128451_("Delivered"), 0, candidate.amount());
      for (Tag entry : tag.m_128437_("Queue", 10)) {
        CompoundTag step = (CompoundTag) entry;
        request next = new request(request.Kind.valueOf(step.m_128461_("Kind")), step.m_128451_("Amount"),
          step.m_128451_("Variant"), step.m_128461_("Item"));
        // Queue loading stops at the first invalid entry or once three are held, which matches
        // start's limit of four.
        if (!next.valid() || pending.size() >= 3) break;
        pending.addLast(next);
      }
      anchor = position(tag, "Anchor");
      target = tag.m_128441_("TargetX") ? position(tag, "Target") : null;
      elapsed = Math.max(0, tag.m_128451_("Elapsed"));
      waypoint = Math.max(0, tag.m_128451_("Waypoint"));
      previousFace = tag.m_128451_("PreviousFace");
      yaw = tag.m_128457_("Yaw");
      carrying = ItemStack.m_41712_(tag.m_128469_("Carrying"));
    } catch (IllegalArgumentException invalidSave) {
      currentRequest = null;
      pending.clear();
    }
  }

  private static void putPosition(CompoundTag tag, String key, Vec3 value) {
    // Each coordinate is stored under the key plus an X, Y or Z suffix, and position reads it back
    // the same way.
    tag.m_128347_(key + "X", value.f_82479_);
    tag.m_128347_(key + "Y", value.f_82480_);
    tag.m_128347_(key + "Z", value.f_82481_);
  }

  private static Vec3 position(CompoundTag tag, String key) {
    return new Vec3(tag.m_128459_(key + "X"), tag.m_128459_(key + "Y"), tag.m_128459_(key + "Z"));
  }
}
