/*
 * Decides and stores the bond between a Tom and a Jerry companion, turns a player's tamed wolf
 * into a Tom, and routes chat aimed at Tom into commands. Bonds are kept as UUID tags in
 * persistent data: JerryFriend on the Tom, JerryTom on the Jerry, plus a cached JerryCompanionRole
 * flag. World-wide records come from recovery and pack, keyed by the server. Chat flows from hear
 * through a per-player addressing window in LISTENERS to the nearest eligible Tom. From there it
 * goes either to intelligence.request or to execute, which maps the text to a request plan or an
 * order branch.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.tom;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.intelligence;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.DyeColor;

public final class friendship {
    /**
     * Conversation windows keyed by player UUID and shared by all calls. Only hear creates an
     * entry, and only when the text addresses Tom. forget removes it when routing fails or no Tom
     * is found, so a missing entry means the player is not talking to Tom.
     */
    private static final Map<UUID, addressing> LISTENERS = new HashMap<>();

    private friendship() {
    }

    /** Whether this Tom takes the companion role; once decided, the role is remembered. */
    public static boolean takesCompanionRole(tom successor) {
        // A scarred Tom always returns false, even if the role flag was stored earlier. So does
        // one failing m_6084_ or m_21824_, or one with a null m_21805_.
        if (successor.scarred() || !successor.m_6084_() || !successor.m_21824_() || successor.m_21805_() == null) {
            return false;
        }
        CompoundTag data = successor.getPersistentData();
        // A stored true is returned without searching again; this class clears the flag only in
        // disown.
        if (data.m_128471_("JerryCompanionRole")) {
            return true;
        }
        if (!(successor.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Loyal when any companion in the box inflated by 64.0 passes m_6084_, is paired with this
        // Tom by companions, and is either an impostor or at phase 2 or higher.
        boolean loyal = level.m_6443_(
                companion.class,
                successor.m_20191_().m_82400_(64.0),
                dog -> dog.m_6084_() && companions(successor, dog)
                        && (dog.isImpostor() || dog.phase() >= 2)) .size() > 0;
        // Fallback through jerry(), which first looks up the stored JerryFriend UUID across the
        // whole level, so it can find a bonded Jerry outside the 64.0 box.
        companion friend = jerry(successor);
        if (!loyal && friend != null) {
            loyal = friend.phase() >= 2;
        }
        // Only a positive answer is cached, so a false result is worked out again on every call.
        if (loyal) {
            data.m_128379_("JerryCompanionRole", true);
        }
        return loyal;
    }

    /** Replaces the player's tamed wolf with a Tom that keeps the wolf's saved data. */
    public static boolean adopt(Wolf signal, ServerPlayer player) {
        // Refuses a wolf that is already a Tom, a protected puppy, or one failing m_21824_ or
        // m_21830_ for this player.
        if (signal instanceof tom || brood.protectedPuppy(signal) || !signal.m_21824_() || !signal.m_21830_(player)) {
            return false;
        }
        recovery family = recovery.get(player.f_8924_);
        // When beginnings allows no further adoption, this wolf passes only if recovery already
        // lists it as the player's Tom candidate.
        if (!beginnings.canAdoptAnother(player) && !family.isTomCandidate(player.m_20148_(), signal.m_20148_())) {
            return false;
        }
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // Continues only when the player has JerryAdopted or the family has a shared companion, no
        // Tom is assigned yet, and recovery records no lost Tom; every other case returns false.
        // In shared mode, a nearby Jerry that already carries a JerryTom also blocks adoption.
        if ((persisted.m_128471_("JerryAdopted") || family.hasSharedCompanion()) && !persisted.m_128471_("JerryTomAssigned") && !family.lostTom(player.m_20148_())) {
            companion friend = nearbyJerry(signal);
            if (config.SHARED_COMPANION.get() && friend != null
                    && friend.getPersistentData().m_128403_("JerryTom")) {
                return false;
            }
        } else {
            return false;
        }
        // m_20615_ can return null, and then nothing has been changed yet.
        tom successor = jerry.TOM.get().m_20615_(signal.m_9236_());
        if (successor == null) {
            return false;
        }
        // The wolf's saved data is copied without its UUID. The Tom therefore keeps its own fresh
        // UUID and does not share one with the wolf, which is still in the world.
        CompoundTag identity = signal.m_20240_(new CompoundTag());
        identity.m_128473_("UUID");
        successor.m_20258_(identity);
        bereavement.adopted(successor);
        successor.m_6593_(Component.m_237113_("Tom"));
        // A red colour becomes blue; any other colour stays as loaded from the wolf's data.
        if (signal.m_30428_() == DyeColor.RED) {
            successor.m_30397_(DyeColor.BLUE);
        }
        successor.m_21530_();
        // If m_7967_ refuses the Tom, false is returned before any record changes and the wolf
        // stays. bereavement.adopted has already run on the unspawned Tom by this point.
        if (!signal.m_9236_().m_7967_(successor)) {
            return false;
        }
        family.rememberTom(player.m_20148_(), successor.m_20148_());
        // Whatever m_21524_ holds moves from the wolf to the Tom, and the wolf's side is released
        // with m_21455_.
        if (signal.m_21523_() && signal.m_21524_() != null) {
            successor.m_21463_(signal.m_21524_(), true);
            signal.m_21455_(false, false);
        }
        if (signal.m_20202_() != null) {
            successor.m_7998_(signal.m_20202_(), true);
        }
        // Swaps the pack entry: the wolf's UUID is forgotten and the Tom's UUID is remembered
        // under the player.
        pack.get(player.f_8924_).forget(signal.m_20148_());
        pack.get(player.f_8924_).remember(successor.m_20148_(), player.m_20148_());
        // The wolf is removed only after its data, holder and vehicle have passed to the Tom.
        signal.m_146870_();
        // JerryTomAssigned makes the check above refuse any later adoption. The tag is put back
        // under PlayerPersisted so both flags are stored on the player.
        persisted.m_128379_("JerryTomAssigned", true);
        persisted.m_128362_("JerryTom", successor.m_20148_());
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        // Pairs the new Tom with a nearby Jerry at once, following the no-overwrite rules of
        // meetJerry.
        meetJerry(successor);
        return true;
    }

    /**
     * Returns the nearest non-impostor companion to the wolf in the 32.0 box, or null. Without
     * SHARED_COMPANION it must also have the same m_21805_ as the wolf.
     */
    private static companion nearbyJerry(Wolf signal) {
        return signal.m_9236_().m_6443_(
                        companion.class,
                        signal.m_20191_().m_82400_(32.0),
                        dog -> dog.m_6084_() && dog.m_21824_() && !dog.isImpostor()
                                && (config.SHARED_COMPANION.get() || signal.m_21805_().equals(dog.m_21805_())))
                .stream()
                .min(Comparator.comparingDouble(signal::m_20280_))
                .orElse(null);
    }

    /**
     * A scarred Tom gets null. A stored JerryFriend is used only while it is alive, not an
     * impostor, and still paired through companions; otherwise the nearest Jerry nearby is
     * returned.
     */
    public static companion jerry(tom shepherd) {
        if (shepherd.scarred()) {
            return null;
        }
        if (shepherd.m_9236_() instanceof ServerLevel level
                && shepherd.getPersistentData().m_128403_("JerryFriend")) {
            Entity bond = level.m_8791_(shepherd.getPersistentData().m_128342_("JerryFriend"));
            if (bond instanceof companion jerry && jerry.m_6084_() && !jerry.isImpostor()
                    && companions(shepherd, jerry)) {
                return jerry;
            }
        }
        return nearbyJerry(shepherd);
    }

    public static void meetJerry(tom shepherd) {
        // Does nothing when the level's f_46443_ flag is set, or when the Tom is scarred, fails
        // m_6084_ or m_21824_, or has no m_21805_.
        if (shepherd.m_9236_().f_46443_ || shepherd.scarred() || !shepherd.m_6084_()
                || !shepherd.m_21824_() || shepherd.m_21805_() == null) {
            return;
        }
        // The Tom is registered with recovery for its owner even when no Jerry is nearby.
        recovery.get(((ServerLevel) shepherd.m_9236_()).m_7654_())
                .rememberTom(shepherd.m_21805_(), shepherd.m_20148_());
        companion jerry = nearbyJerry(shepherd);
        if (jerry == null) {
            return;
        }
        CompoundTag jerryData = jerry.getPersistentData();
        CompoundTag tomData = shepherd.getPersistentData();
        // Pairing never overwrites a bond. A Jerry tied to another Tom, or a Tom tied to another
        // Jerry, stops it; an unbonded or already-matching pair is written, so repeated calls
        // leave the same tags.
        if (jerryData.m_128403_("JerryTom")
                && !jerryData.m_128342_("JerryTom").equals(shepherd.m_20148_())) {
            return;
        }
        if (tomData.m_128403_("JerryFriend")
                && !tomData.m_128342_("JerryFriend").equals(jerry.m_20148_())) {
            return;
        }
        // Both sides are written together, because shared-mode companions requires each tag to
        // name the other entity.
        jerryData.m_128362_("JerryTom", shepherd.m_20148_());
        tomData.m_128362_("JerryFriend", jerry.m_20148_());
    }

    /** Forgets both sides of an orphaned bond immediately. */
    public static void disown(tom orphan) {
        // Acts only for a scarred Tom in a ServerLevel.
        if (!(orphan.m_9236_() instanceof ServerLevel level) || !orphan.scarred()) {
            return;
        }
        orphan.getPersistentData().m_128473_("JerryFriend");
        orphan.getPersistentData().m_128473_("JerryCompanionRole");
        if (orphan.m_21805_() != null) {
            recovery.get(level.m_7654_()).forgetTom(orphan.m_21805_(), orphan.m_20148_());
        }
        // The Jerry side is found by scanning companions in the 96.0 box whose JerryTom equals
        // this Tom's UUID. A Jerry outside that box keeps its tag.
        for (companion jerry : level.m_6443_(companion.class, orphan.m_20191_().m_82400_(96.0),
                dog -> dog.getPersistentData().m_128403_("JerryTom")
                        && dog.getPersistentData().m_128342_("JerryTom").equals(orphan.m_20148_()))) {
            jerry.getPersistentData().m_128473_("JerryTom");
        }
    }

    /**
     * The same owner is enough. Otherwise, only in shared mode, the tags must point at each other:
     * Tom A with JerryFriend=J and J with JerryTom=A gives true, but J with JerryTom=B gives
     * false.
     */
    public static boolean companions(tom shepherd, companion jerry) {
        if (shepherd.m_21805_() == null || shepherd.scarred()) {
            return false;
        }
        if (shepherd.m_21805_().equals(jerry.m_21805_())) {
            return true;
        }
        return config.SHARED_COMPANION.get()
                && shepherd.getPersistentData().m_128403_("JerryFriend")
                && shepherd.getPersistentData().m_128342_("JerryFriend").equals(jerry.m_20148_())
                && jerry.getPersistentData().m_128403_("JerryTom")
                && jerry.getPersistentData().m_128342_("JerryTom").equals(shepherd.m_20148_());
    }

    /** Whether the wolf shares Jerry's owner or is the Tom bonded to him. */
    public static boolean belongsToFamily(Wolf subject, companion jerry) {
        if (guardian.scarred(subject)) {
            return false;
        }
        // Besides the shared owner, a Tom paired through companions also counts; a wolf that
        // guardian.scarred flags never counts.
        return (jerry.m_21805_() != null && jerry.m_21805_().equals(subject.m_21805_()))
                || (subject instanceof tom shepherd && companions(shepherd, jerry));
    }

    public static boolean hasOtherDog(companion jerry) {
        // The level is cast to ServerLevel, so this is only valid on the server side.
        pack family = pack.get(((ServerLevel) jerry.m_9236_()).m_7654_());
        // True when pack has another companion for Jerry's owner or, in shared mode, when the Tom
        // named by Jerry's JerryTom is in the pack.
        return family.hasCompanion(jerry.m_21805_())
                || (config.SHARED_COMPANION.get()
                && jerry.getPersistentData().m_128403_("JerryTom")
                && family.contains(jerry.getPersistentData().m_128342_("JerryTom")));
    }

    /** Whether the chat text addresses Tom. */
    public static boolean addressed(String text) {
        return addressing.addressesTom(text);
    }

    /** Whether Tom is still listening to this player. */
    public static boolean listening(ServerPlayer player) {
        addressing context = LISTENERS.get(player.m_20148_());
        // The window is asked whether it is still open at the level's m_46467_ time.
        return context != null && context.listening(player.m_284548_().m_46467_());
    }

    /** Whether the text is meant for Tom, taking an open conversation into account. */
    public static boolean targetsTom(ServerPlayer player, String text) {
        addressing context = LISTENERS.get(player.m_20148_());
        // Without a window, only an explicit address counts; with one, addressing decides from the
        // text and the current time.
        return context == null ? addressing.addressesTom(text)
                : context.targetsTom(text, player.m_284548_().m_46467_());
    }

    /** Removes one player's direct-address window. */
    public static void forget(UUID player) {
        LISTENERS.remove(player);
    }

    /** Routes addressed chat text to the nearest eligible Tom. */
    public static boolean hear(ServerPlayer player, String text) {
        return hear(player, text, false);
    }

    /** Routes addressed text, optionally spoken, to the nearest eligible Tom. */
    public static boolean hear(ServerPlayer player, String text, boolean vocal) {
        addressing context = LISTENERS.get(player.m_20148_());
        if (context == null) {
            if (!addressed(text)) {
                return false;
            }
            context = new addressing();
            LISTENERS.put(player.m_20148_(), context);
        }
        // A window that rejects the text is dropped, so the next message needs an explicit address
        // again.
        if (!context.routeToTom(text, player.m_284548_().m_46467_())) {
            forget(player.m_20148_());
            return false;
        }
        order word = order.recognize(text);
        // A JEALOUS message is refused but the window is kept.
        if (word == order.JEALOUS) {
            return false;
        }
        // Candidates must pass canListenTo. For spoken input, only scarred Toms or Toms in the
        // companion role qualify.
        List<tom> eligible = player.m_284548_().m_6443_(
                tom.class,
                player.m_20191_().m_82400_(32.0),
                shepherd -> shepherd.canListenTo(player)
                        && (!vocal || shepherd.scarred() || shepherd.takesCompanionRole()));
        // The nearest unscarred Tom wins, and the nearest scarred Tom is used only if none is
        // unscarred. With an unscarred Tom at distance 10 and a scarred one at 3, the unscarred
        // one is chosen.
        tom selected = eligible.stream().filter(shepherd -> !shepherd.scarred())
                .min(Comparator.comparingDouble(player::m_20280_))
                .orElseGet(() -> eligible.stream()
                        .min(Comparator.comparingDouble(player::m_20280_)).orElse(null));
        // With no Tom in range the window is dropped, yet true is returned, so the text still
        // counts as handled.
        if (selected == null) {
            forget(player.m_20148_());
            return true;
        }
        // Any pending intelligence reply and hug are cancelled before the new input is handled.
        intelligence.cancelFor(selected);
        selected.cancelHug();
        // Companion-role Toms go to intelligence.request when it is enabled for the player,
        // skipping listening and execute.
        if (intelligence.enabled(player) && selected.takesCompanionRole()) {
            intelligence.request(player, selected, text);
            return true;
        }
        // STAY, SIT and DROP run at once, and the finish callback is then empty so they are not
        // run twice. Every other command runs from the callback after listening.
        boolean immediate = word == order.STAY || word == order.SIT || word == order.DROP;
        if (immediate) {
            execute(selected, player, text);
        }
        selected.beginListening(player, text);
        selected.finishListening(player, immediate ? () -> {
        } : () -> execute(selected, player, text));
        return true;
    }

    /** Whether the step is a known request or order name. */
    public static boolean supports(String text) {
        // The set check is exact and case-sensitive: upper-case order names plus lower-case
        // "none".
        return request.recognize(text) != null
                || Set.of("none", "LISTEN", "FOLLOW", "WAKE", "STAY", "SIT", "HUG", "HUNT",
                "SPEAK", "FETCH_FLOWER", "GATHER_WOOD", "FIND_IRON", "PRAISE",
                "ROLL", "LOOK_AT_ME", "HOME", "OFF_BED", "SLEEP", "SCOLD", "LEAVE",
                "APOLOGIZE", "MOURN", "REASSURE_STAY", "WASH", "DROP").contains(text);
    }

    /** Carries out the text as a command; false only when Tom cannot listen to the player. */
    public static boolean execute(tom shepherd, ServerPlayer player, String text) {
        if (!shepherd.canListenTo(player)) {
            return false;
        }
        order command;
        try {
            // The exact enum name is tried first, then recognize. command may be null, in which
            // case no branch matches and true is still returned.
            command = order.valueOf(text);
        } catch (IllegalArgumentException ignored) {
            command = order.recognize(text);
        }
        // A chained text takes priority over single orders. An empty plan only plays the sound,
        // and perform receives its own copy of the plan.
        if (obedience.chained(text)) {
            List<request> plan = obedience.plan(text);
            if (!plan.isEmpty()) {
                shepherd.perform(List.copyOf(plan), player);
            } else {
                shepherd.m_5496_(SoundEvents.f_12625_, 0.4F, 1.0F);
            }
            return true;
        }
        request task = request.recognize(text);
        if (task != null) {
            shepherd.perform(List.of(task), player);
            return true;
        }
        if (command == order.HUG) {
            // backupDog is the nearest available companion in the 16.0 box; otherDog is the
            // nearest one whose ordinaryFace is false.
            companion backupDog = shepherd.m_9236_().m_6443_(
                            companion.class,
                            shepherd.m_20191_().m_82400_(16.0),
                            dog -> nuzzling.available(shepherd, dog)).stream()
                    .min(Comparator.comparingDouble(shepherd::m_20280_))
                    .orElse(null);
            companion otherDog = shepherd.m_9236_().m_6443_(
                            companion.class,
                            shepherd.m_20191_().m_82400_(16.0),
                            dog -> nuzzling.available(shepherd, dog) && !dog.ordinaryFace()).stream()
                    .min(Comparator.comparingDouble(shepherd::m_20280_))
                    .orElse(null);
            String normalized = order.normalize(text);
            // For example, "hug him" matches, so otherDog is chosen when it exists. It is also
            // chosen when there is no backupDog; otherwise backupDog is used, which may be null.
            boolean asksForOther = normalized.matches(".*\\b(fake|falso|impostor|other|otro|him|el|lo|abrazalo|hug him)\\b.*");
            companion selected = otherDog != null && (asksForOther || backupDog == null) ? otherDog : backupDog;
            // A scarred Tom near a living, non-monster impostor within 24.0 hands it to
            // guardian.asked and hugs no one.
            if (shepherd.scarred()) {
                companion stranger = shepherd.m_9236_().m_6443_(
                                companion.class,
                                shepherd.m_20191_().m_82400_(24.0),
                                dog -> dog.isImpostor() && dog.m_6084_() && !dog.monster()).stream()
                        .min(Comparator.comparingDouble(shepherd::m_20280_))
                        .orElse(null);
                if (stranger != null) {
                    guardian.asked(shepherd, stranger);
                    selected = null;
                }
            }
            if (selected != null) {
                shepherd.hug(selected);
            }
        } else if (command == order.STAY || command == order.SIT) {
            shepherd.cancelHug();
            shepherd.cancelTask();
            shepherd.m_6710_(null);
            shepherd.m_21839_(true);
            shepherd.m_21573_().m_26573_();
        } else if (command == order.FOLLOW || command == order.WAKE) {
            shepherd.cancelHug();
            shepherd.cancelTask();
            shepherd.m_6710_(null);
            shepherd.m_21839_(false);
        } else if (command == order.ROLL || command == order.SLEEP || command == order.LOOK_AT_ME) {
            shepherd.cancelHug();
            shepherd.cancelTask();
            shepherd.m_6710_(null);
            shepherd.m_21839_(false);
            // taskActivity receives 40 for ROLL, 400 for SLEEP and 80 for LOOK_AT_ME, which maps
            // to WATCH.
            shepherd.taskActivity(
                    command == order.ROLL ? activity.ROLL
                            : command == order.SLEEP ? activity.SLEEP : activity.WATCH,
                    command == order.ROLL ? 40 : command == order.SLEEP ? 400 : 80);
            if (command == order.LOOK_AT_ME) {
                shepherd.m_21563_().m_24960_(player, 30.0F, 20.0F);
            }
        } else if (command == order.HOME || command == order.WASH
                || command == order.OFF_BED || command == order.LEAVE) {
            // All four orders become one GO_TO request whose third argument is 1 for HOME, 5 for
            // WASH and 0 for OFF_BED and LEAVE.
            shepherd.perform(List.of(new request(request.Kind.GO_TO, 1,
                    command == order.HOME ? 1 : command == order.WASH ? 5 : 0, "")), player);
        } else if (command == order.DROP) {
            shepherd.cancelHug();
            shepherd.cancelTask();
        } else if (command == order.SCOLD) {
            shepherd.interpret(emotion.SAD, 6);
            shepherd.m_5496_(SoundEvents.f_12625_, 0.4F, 1.0F);
        } else if (command == order.APOLOGIZE || command == order.MOURN
                || command == order.REASSURE_STAY) {
            shepherd.interpret(command == order.MOURN ? emotion.SAD : emotion.AFFECTIONATE, 8);
        } else if (command == order.HUNT) {
            shepherd.cancelHug();
            shepherd.cancelTask();
            // Chooses the nearest living sheep or monster in the 18.0 box that passes m_7307_ and
            // m_142582_ and lies within 324.0, which is 18.0 squared, by m_20280_. If none is
            // found the target is set to null.
            LivingEntity prey = shepherd.m_9236_().m_6443_(LivingEntity.class,
                            shepherd.m_20191_().m_82400_(18.0),
                            entity -> entity.m_6084_()
                                    && (entity instanceof Sheep || entity instanceof Monster)
                                    && !entity.m_7307_(shepherd)
                                    && shepherd.m_20280_(entity) <= 324.0
                                    && shepherd.m_142582_(entity))
                    .stream().min(Comparator.comparingDouble(shepherd::m_20280_)).orElse(null);
            shepherd.m_21839_(false);
            shepherd.m_6710_(prey);
        } else if (command == order.SPEAK) {
            shepherd.perform(List.of(new request(request.Kind.BARK, 1, 0, "")), player);
        } else if (command == order.FETCH_FLOWER || command == order.GATHER_WOOD
                || command == order.FIND_IRON) {
            shepherd.gather(command, player);
        } else if (command == order.PRAISE) {
            shepherd.interpret(emotion.HAPPY, 8);
            shepherd.m_5496_(SoundEvents.f_12622_, 0.5F, 1.0F);
            player.m_284548_().m_8767_(
                ParticleTypes.f_123750_, shepherd.m_20185_(),
                shepherd.m_20186_() + 0.8, shepherd.m_20189_(), 3, 0.2, 0.2, 0.2, 0.01);
        } else if (command == order.LISTEN) {
            // LISTEN sets an emotion taken from the words themselves, at strength 5.
            shepherd.interpret(emotion.fromWords(text), 5);
        }
        // Once canListenTo passes, the result is always true, even when no order or request was
        // recognized.
        return true;
    }
}
