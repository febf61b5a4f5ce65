/*
 * Runs one roaming encounter at a time for the whole server. All of it lives in a single
 * CompoundTag, `state`, which is saved with the server. tick runs once per server tick. While idle
 * it counts down Rest when a player has their companion close by, then picks a kind and calls
 * start, which spawns an actor stamped with a fresh token. While active, tickEncounter checks that
 * every participant is still present and passes control to company, cat, pickles, hunt or the
 * warning sound. finish removes the entities that hold the current token and resets `state`,
 * keeping only the counters and the previous kind. Many helper classes read and write the same
 * `state` tag, and each branch cancels them in a fixed order before it changes course.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.cuesheet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Extends SavedData so that `state` is written out through m_7176_ and read back through load.
 * Every mutating path calls m_77762_ after it changes `state`.
 */
public final class director extends SavedData {
    /**
     * Key under which each spawned actor keeps its own small tag holding the encounter token.
     * admits and recover compare that token with the one in `state`.
     */
    public static final String KEY = "JerryHaunting";
    /**
     * Persistent-data marker put on a cat whose fight was deferred. It holds the encounter token,
     * and releasePausedFightCat accepts it only while it still matches the cat's own token.
     */
    private static final String PAUSED_FIGHT_CAT = "JerryPausedFightCat";
    /**
     * Keys in the companion's JerryEncounters history that hold absolute day numbers for the next
     * cat and Mr. Pickles visits. Because they live on the companion, they outlive finish.
     */
    private static final String CAT_DAY = "CatVisitDay";
    private static final String PICKLES_DAY = "PicklesVisitDay";

    /**
     * The whole saved encounter record. finish replaces it with a fresh tag, so every key other
     * than Introduced, Incidents, Previous and Rest lasts for one encounter only.
     */
    private CompoundTag state = new CompoundTag();
    /**
     * The server tick number of the last processed tick. tick returns at once when it is called
     * again within the same server tick, so extra callers cannot double-advance Rest or Age.
     */
    private long lastTick = Long.MIN_VALUE;
    /**
     * Set to 200 only by load. tickEncounter counts it down while the owner is absent, so an
     * encounter restored from disk waits that many ticks for its owner before it gives up.
     */
    private int loginGrace;
    /**
     * Consecutive ticks on which the actor, the dog or a recorded visitor could not be found.
     * After 100 such ticks the encounter is finished. A tick where all are present resets the
     * count to 0.
     */
    private int missingTicks;
    /**
     * Set only for the duration of handOver. finish compares the actor's UUID with it and skips
     * removing that one entity.
     */
    private UUID kept;

    /**
     * Every static helper goes through this method, so all callers share the instance stored under
     * "jerry_haunting". load is used when saved data exists and the no-argument constructor
     * otherwise.
     */
    public static director get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(director::load, director::new, "jerry_haunting");
    }

    /**
     * Copies the saved tag and gives the freshly loaded encounter a 200-tick grace period for its
     * owner to be found. lastTick starts at Long.MIN_VALUE, so the first tick call is always
     * processed.
     */
    public static director load(CompoundTag tag) {
        director data = new director();
        data.state = tag.m_6426_();
        data.loginGrace = 200;
        return data;
    }

    /**
     * Ignores the tag it is given and returns a copy of `state`, so later changes to `state` do
     * not alter what was handed out.
     */
    public CompoundTag m_7176_(CompoundTag tag) {
        return state.m_6426_();
    }

    /**
     * All four conditions must hold. When any of them turns false, tick calls finish(server,
     * false) on an active encounter and does nothing else.
     */
    public static boolean enabled(MinecraftServer server) {
        return Boolean.TRUE.equals(config.STORY.get())
                && Boolean.TRUE.equals(config.ROAMING_HORROR.get())
                && playstyle.get(server).story() && !intrigue.get(server).active();
    }

    /**
     * An encounter counts as active exactly while `state` holds a Token UUID. start writes it and
     * finish drops it by replacing `state`.
     */
    public boolean active() {
        return state.m_128403_("Token");
    }

    /**
     * True only when a second story entity (the cat or Mr. Pickles) is recorded alongside the main
     * actor.
     */
    public boolean hosting() {
        return active() && state.m_128403_("Visitor");
    }

    public boolean keepsRitual(UUID token) {
        return active() && homeward.keeps(state, token);
    }

    boolean controlsRitual(companion dog) {
        return homeward.controls(dog, state);
    }

    /**
     * Only succeeds when the story is enabled, an encounter is active and the player stands in the
     * encounter's own level. After that, homeward decides.
     */
    public boolean remember(ServerPlayer player, BlockPos candle) {
        return enabled(player.f_8924_) && active()
                && level(player.f_8924_) == player.m_284548_()
                && homeward.remember(player, candle, state);
    }

    /**
     * Rest is kept in ticks and divided by 20 for display, with negatives clamped to 0. For
     * example, Rest 600 gives "quiet (30 seconds nearby remaining)". When active, the stored Kind
     * name is shown in lower case.
     */
    public String status() {
        return active() ? state.m_128461_("Kind").toLowerCase(Locale.ROOT)
                : "quiet (" + Math.max(0, state.m_128451_("Rest")) / 20 + " seconds nearby remaining)";
    }

    /**
     * The checks run in order of precedence: the finished epilogue, disabled story, liberation,
     * descent, intrigue and disabled roaming all come before anything about the current encounter.
     * The idle branch at the end walks the same gates that tick uses, so the reason returned is
     * the first gate that blocks a new visit.
     */
    public String status(ServerPlayer player) {
        if (epilogue.finished(player.f_8924_)) return "Story complete. Continue exploring with your companions. "
                + (liberation.get(player.f_8924_).active() ? liberation.get(player.f_8924_).status() : "The story will not restart.");
        if (!Boolean.TRUE.equals(config.STORY.get())) return "Story events are disabled in this world's settings.";
        if (liberation.get(player.f_8924_).active()) return liberation.get(player.f_8924_).status();
        if (descent.get(player.f_8924_).active(player)) return "Jerry is still inside the underground chamber.";
        if (intrigue.get(player.f_8924_).active()) return "Current scene: " + intrigue.get(player.f_8924_).sceneName() + ".";
        if (!Boolean.TRUE.equals(config.ROAMING_HORROR.get())) return "Story mode follows Jerry's days and routines.";
        if (active()) {
            // Only COMPANY encounters have the extra capture, exit, waiting and ordinary-phase
            // messages. Any other kind falls through to the generic status().
            if (kind() == eligibility.Kind.COMPANY) {
                if (state.m_128469_("ReturnRitual").m_128471_("Captured"))
                    return "Whining is coming from the underground chamber. You can approach or leave it for later.";
                if (state.m_128469_("ReturnRitual").m_128471_("Exiting"))
                    return "Jerry is free. The dogs can follow you back outside.";
                if (state.m_128441_("WaitingFor")) return state.m_128461_("WaitingFor").equals("cat")
                        ? "The cat will return on a later night. Jerry is still nearby."
                        : "Mr. Pickles can arrive on a later night. The same dog is still nearby.";
                if (eligibility.ordinaryCompany(state.m_128451_("Age")))
                    return "The other dog is keeping up appearances until the next morning.";
            }
            return "Current encounter: " + status() + ".";
        }
        var dog = nearbyCompanion(player);
        if (dog == null) return "Your tamed Jerry needs to be nearby for another encounter.";
        if (dog.monster() || ritual.owns(dog)) return "The current pursuit must finish first.";
        String opening = beginnings.missing(dog, player);
        if (!opening.isEmpty()) return opening;
        if (!dog.getPersistentData().m_128471_("JerryRevealed"))
            return "Jerry's own story must unfold before another dog arrives.";
        if (!embarkation.afterRescue(dog))
            return "Find Jerry in the underground passage and bring him back outside first.";
        // Before the first introduction, Rest has not been set yet, so the configured intro
        // minutes are shown converted to ticks (×1200). For example, 5 minutes gives 6000 ticks,
        // shown as 300 seconds.
        int rest = state.m_128471_("Introduced") ? state.m_128451_("Rest")
                : config.HORROR_INTRO_MINUTES.get() * 1200;
        return "Day " + dog.storyDay() + ". Next visit in at least " + Math.max(0, rest) / 20
                + " seconds of nearby play. " + (dog.storyCycle() == 1 && dog.storyDay() < 3
                ? "The false companion cannot arrive before day 3." : "Visitors need safe ground nearby.");
    }

    /**
     * Reads Kind back as an enum. Any stored name that is not a Kind constant is treated as
     * WARNING instead of throwing.
     */
    private eligibility.Kind kind() {
        try {
            return eligibility.Kind.valueOf(state.m_128461_("Kind"));
        } catch (IllegalArgumentException ignored) {
            return eligibility.Kind.WARNING;
        }
    }

    /**
     * Resolves the Dimension string saved by start. It returns null when the string does not
     * parse, and tickEncounter and finish treat a null level as "nothing to drive or clean up".
     */
    private ServerLevel level(MinecraftServer server) {
        var key = ResourceLocation.m_135820_(state.m_128461_("Dimension"));
        return key == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, key));
    }

    /**
     * An entity belongs to the live encounter only if it carries the current token, is the
     * recorded Actor or Visitor, and is in the recorded dimension. Entities left over from an
     * earlier encounter keep an old token and fail here, which is how recover and finish tell them
     * apart.
     */
    public boolean admits(Entity actor) {
        CompoundTag own = actor.getPersistentData().m_128469_(KEY);
        return active() && own.m_128403_("Token")
                && own.m_128342_("Token").equals(state.m_128342_("Token"))
                && (state.m_128403_("Actor") && state.m_128342_("Actor").equals(actor.m_20148_())
                || state.m_128403_("Visitor") && state.m_128342_("Visitor").equals(actor.m_20148_()))
                && actor.m_9236_().m_46472_().m_135782_().toString().equals(state.m_128461_("Dimension"));
    }

    /**
     * Restores helper state for real companions and performers first. Then it looks at
     * story-spawned entities (those carrying KEY that are performers or impostor companions). Any
     * that no longer belong to the live encounter, or that exist while the story is disabled, are
     * removed, unless they are a paused fight cat whose markers can be released.
     */
    public static void recover(Entity actor) {
        if (actor.m_9236_() instanceof ServerLevel level && actor instanceof companion dog) {
            doubles.recover(dog, get(level.m_7654_()).state);
            aftercare.recover(dog, get(level.m_7654_()).state);
            strike.recover(dog, get(level.m_7654_()).state);
        }
        if (actor.m_9236_() instanceof ServerLevel level && actor instanceof performer performer) {
            scheme.recover(performer, get(level.m_7654_()).state);
            apology.recover(performer, get(level.m_7654_()).state);
        }
        // Fright and homeward recovery apply only to the player's real companion, never to the
        // impostor.
        if (actor.m_9236_() instanceof ServerLevel level && actor instanceof companion dog && !dog.isImpostor()) {
            fright.recover(level, dog, get(level.m_7654_()).state);
            homeward.recover(dog, get(level.m_7654_()).state);
        }
        if (actor.m_9236_() instanceof ServerLevel level && actor.getPersistentData().m_128441_(KEY)
                && (actor instanceof performer || (actor instanceof companion dog && dog.isImpostor()))) {
            boolean current = enabled(level.m_7654_()) && get(level.m_7654_()).admits(actor);
            if (!current && !releasePausedFightCat(actor)) actor.m_146870_();
        }
    }

    /**
     * Shelter recovery runs before anything else for real companions, even when the story is
     * disabled. An impostor is controlled exactly when it is admitted. A real companion is
     * controlled when any helper claims it, and because of short-circuit evaluation, the helpers
     * listed earlier are asked first.
     */
    public static boolean controls(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return false;
        if (!dog.isImpostor()) shelter.recover(level, dog);
        director director = get(level.m_7654_());
        if (dog.isImpostor()) return director.admits(dog);
        return enabled(level.m_7654_()) && (rivalry.controls(dog, director.state)
                || doubles.controls(dog, director.state) || homeward.controls(dog, director.state)
                || playtime.controls(dog, director.state) || ledge.controls(dog, director.state)
                || fishing.controls(dog, director.state) || fright.controls(level, dog, director.state)
                || shelter.controls(level, director.state, dog));
    }

    static boolean ownsRescue(companion dog) {
        return dog.m_9236_() instanceof ServerLevel level && enabled(level.m_7654_())
                && ledge.owns(dog, get(level.m_7654_()).state);
    }

    /**
     * Three modes. When disabled, an active encounter is finished. When active, the encounter
     * advances every tick and is marked for saving. When idle, the search for a new encounter runs
     * only on ticks divisible by 20.
     */
    public void tick(MinecraftServer server) {
        if (lastTick == server.m_129921_()) return;
        lastTick = server.m_129921_();
        if (!enabled(server)) {
            if (active()) finish(server, false);
            return;
        }
        if (active()) {
            tickEncounter(server);
            m_77762_();
            return;
        }
        if (epilogue.finished(server) || liberation.get(server).active()) return;
        // Because the idle search runs every 20th tick, each pass subtracts 20 from Rest.
        if (server.m_129921_() % 20 != 0) return;
        boolean ready = false;
        // A `return` anywhere in this loop ends the whole pass. So the first eligible player whose
        // countdown is still running, or whose start succeeds, decides the pass for everyone.
        for (ServerLevel level : server.m_129785_()) for (ServerPlayer player : level.m_6907_()) {
            if (!available(player)) continue;
            var dog = nearbyCompanion(player);
            if (dog == null || ritual.owns(dog) || dog.monster() || !beginnings.ready(dog))
                continue;
            if (!dog.getPersistentData().m_128471_("JerryRevealed")) continue;
            // The first time an eligible player is found, the intro delay is stored in ticks
            // (minutes × 1200) and Introduced is set, so this happens once per world.
            if (!state.m_128471_("Introduced")) {
                state.m_128379_("Introduced", true);
                state.m_128405_("Rest", config.HORROR_INTRO_MINUTES.get() * 1200);
            }
            // Rest is capped before each decrement: at 600, or at 400 when embarkation.introduced
            // is false. For example, a stored intro value of 6000 becomes min(6000, 600) − 20 =
            // 580 on the first pass. At most 30 passes (600 ticks) of nearby play are therefore
            // ever needed.
            int rest = Math.max(0, Math.min(state.m_128451_("Rest"), embarkation.introduced(dog) ? 600 : 400) - 20);
            state.m_128405_("Rest", rest);
            m_77762_();
            // While the countdown is still running, the pass stops here and the remaining players
            // are not examined.
            if (rest > 0) return;
            // A visit is tried only after the rescue, and only if the dog is either already
            // introduced and not in the m_20159_ state, or embarkation reports it ready. It is
            // skipped when the dog is in a boat that prepareBoat can find but cannot prepare for
            // the second call.
            if (embarkation.afterRescue(dog)
                    && (embarkation.introduced(dog) && !dog.m_20159_()
                    || embarkation.ready(dog, player))
                    && !(dog.m_20202_() instanceof Boat && embarkation.prepareBoat(level, dog) != null
                    && embarkation.prepareBoat(level, dog, true) == null)) {
                var surroundings = surroundings(player, dog);
                eligibility.Kind previous = null;
                // Previous is written by finish. It stays null before the first encounter or when
                // the stored name is not a Kind, and eligibility.choices receives that null.
                try {
                    previous = eligibility.Kind.valueOf(state.m_128461_("Previous"));
                } catch (IllegalArgumentException ignored) {
                }
                // From the second story cycle on, the day is fixed at 6 when choosing, so
                // day-based restrictions no longer narrow the choices.
                int storyDay = dog.storyCycle() > 1 ? 6 : dog.storyDay();
                var choices = new ArrayList<eligibility.Kind>(eligibility.choices(surroundings, previous, storyDay));
                var history = dog.getPersistentData().m_128469_("JerryEncounters");
                // Until the companion's history records Pickles, COMPANY is the only kind offered,
                // whatever eligibility allowed.
                if (!history.m_128471_("Pickles")) {
                    choices.clear();
                    choices.add(eligibility.Kind.COMPANY);
                }
                // Matches the rule in start that only COMPANY may begin while the dog is in the
                // m_20159_ state, so choices start would reject are never tried.
                if (dog.m_20159_()) choices.removeIf(item -> item != eligibility.Kind.COMPANY);
                // Draws kinds at random without replacement and returns on the first start that
                // succeeds (an empty message). If every kind fails, `ready` ends up true.
                while (!choices.isEmpty()) {
                    var at = choices.remove(player.m_217043_().m_188503_(choices.size()));
                    if (start(player, dog, at, false).isEmpty()) return;
                }
                ready = true;
            }
        }
        // When every choice failed, Rest is set to 100, so the next attempt comes five idle passes
        // (100 ticks) later instead of on every pass.
        if (ready) {
            state.m_128405_("Rest", 100);
            m_77762_();
        }
    }

    /**
     * The same player gate is used by the idle search, start, sharedObserver and rummage. The
     * player must pass the liveness checks and must not be in a ritual, the descent or a
     * recollection.
     */
    private static boolean available(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !player.m_5803_()
                && !ritual.active(player) && !descent.get(player.f_8924_).active(player)
                && !recollection.bound(player);
    }

    /**
     * Looks for the player's own tamed, living, non-impostor companion within 48 blocks of the
     * player's box. The companion must not be in the m_20159_ state unless its vehicle is a boat,
     * and must not pass m_20160_. The closest one wins. It returns null when none qualifies.
     */
    public static companion nearbyCompanion(ServerPlayer player) {
        return player.m_284548_().m_6443_(companion.class, player.m_20191_().m_82400_(48),
                item -> item.m_6084_() && item.m_21824_() && !item.isImpostor()
                        && item.belongsToPlayer(player)
                        && (!item.m_20159_() || item.m_20202_() instanceof Boat)
                        && !item.m_20160_()).stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    /**
     * "Indoors" is simply the negation of the outside check at the player's block. Another pet
     * means any wolf or cat within 12 blocks of the dog. The stored Incidents count is passed
     * along so that eligibility can weigh past visits.
     */
    private eligibility.Surroundings surroundings(ServerPlayer player, companion dog) {
        ServerLevel level = player.m_284548_();
        boolean outside = level.m_45527_(player.m_20183_());
        boolean otherPet = !level.m_6443_(LivingEntity.class, dog.m_20191_().m_82400_(12),
                item -> item instanceof Wolf || item instanceof Cat)
                .isEmpty();
        return new eligibility.Surroundings(level.m_46462_(), outside, !outside, otherPet,
                level.m_46791_() == Difficulty.PEACEFUL, state.m_128451_("Incidents"));
    }

    /**
     * Returns an empty string on success and a player-facing reason otherwise. `requested` skips
     * the epilogue, story-progress and rescue gates and allows the unwatched entrance. The checks
     * run in a fixed order, so the first failing one is the message returned.
     */
    public String start(ServerPlayer player, companion dog, eligibility.Kind kind, boolean requested) {
        if (!requested && epilogue.finished(player.f_8924_))
            return "The story is complete. Your companions can stay with you.";
        if (liberation.get(player.f_8924_).active()) return "The rescue is still underway. "
                + "Use /jerry visit status for the next step.";
        if (!enabled(player.f_8924_)) return "Finish the active scene or enable roaming encounters first.";
        if (active()) return "An encounter is already nearby.";
        if (!available(player) || dog == null || dog.monster() || dog.isImpostor()
                || dog.m_9236_() != player.m_9236_() || !dog.belongsToPlayer(player) || ritual.owns(dog))
            return "Your living companion needs to be nearby.";
        if (!requested && (!beginnings.ready(dog) || !dog.getPersistentData().m_128471_("JerryRevealed")))
            return "Let the events at home unfold before another dog arrives.";
        if (!requested && !embarkation.afterRescue(dog))
            return "Bring Jerry back from the underground passage before another dog arrives.";
        // While the dog is in the m_20159_ state, only a COMPANY visit in a boat may start.
        // Everything else waits for the dog to be back on solid ground.
        if (dog.m_20159_() && (kind != eligibility.Kind.COMPANY || !(dog.m_20202_() instanceof Boat)))
            return "Let Jerry get back onto solid ground first.";

        ServerLevel level = player.m_284548_();
        Mob actor;
        // COMPANY and HUNT use an impostor companion that copies the dog's m_21805_ value. Only
        // HUNT sets it to monster. Every other kind uses a performer whose kind code is 0 for CAT,
        // 2 for PICKLES and 3 for anything else.
        if (kind == eligibility.Kind.COMPANY || kind == eligibility.Kind.HUNT) {
            var fake = jerry.IMPOSTOR.get().m_20615_(level);
            if (fake == null) return "The visitor could not appear.";
            fake.m_7105_(true);
            fake.m_21816_(dog.m_21805_());
            fake.phase(1);
            fake.expression(0);
            fake.voiceResponsive(false);
            fake.monster(kind == eligibility.Kind.HUNT);
            actor = fake;
        } else {
            var visitor = jerry.STORY_ACTOR.get().m_20615_(level);
            if (visitor == null) return "The visitor could not appear.";
            visitor.kind(kind == eligibility.Kind.CAT ? performer.CAT : kind == eligibility.Kind.PICKLES ? performer.PICKLES : performer.WRITING);
            visitor.clip("idle");
            actor = visitor;
        }

        Vec3 spot;
        float yaw = 0;
        // A reunion boat is prepared only for COMPANY. When it exists, the impostor takes the
        // boat's position and yaw instead of searching for an entrance.
        Boat reunionBoat = kind == eligibility.Kind.COMPANY
                ? embarkation.prepareBoat(level, dog, !requested) : null;
        // A warning is placed on a surface that scrawls finds near the dog, using the text chosen
        // by Incidents. The performer is flagged with m_20242_ and f_19794_ in addition to the
        // "red" clip.
        if (kind == eligibility.Kind.WARNING) {
            String warning = warning(state.m_128451_("Incidents"));
            var placement = scrawls.find(level, dog.m_20183_(), warning);
            if (placement == null) return "There is no clear surface for a warning nearby.";
            spot = new Vec3(placement.x(), placement.y(), placement.z());
            yaw = placement.yaw();
            ((performer) actor).words(warning);
            ((performer) actor).clip("red");
            actor.m_20242_(true);
            actor.f_19794_ = true;
        } else if (reunionBoat != null) {
            spot = reunionBoat.m_20182_();
            yaw = reunionBoat.m_146908_();
        } else {
            // An unrequested COMPANY visit for a dog in a boat that still has a boat nearby, but
            // got no reunion boat, is refused rather than given a normal entrance.
            if (!requested && kind == eligibility.Kind.COMPANY && dog.m_20159_()
                    && embarkation.prepareBoat(level, dog) != null)
                return "The other dog needs an unobserved place to arrive.";
            // COMPANY and requested visits pass true, which skips entrance's check for spots a
            // player is looking at.
            spot = entrance(level, player, actor, requested || kind == eligibility.Kind.COMPANY);
        }
        if (spot == null) return "There is no safe, reachable entrance nearby.";

        // Snapshot taken before any key is written, so a failed spawn restores `state` exactly as
        // it was, including its Token absence.
        CompoundTag old = state.m_6426_();
        UUID token = UUID.randomUUID();
        state.m_128362_("Token", token);
        state.m_128362_("Actor", actor.m_20148_());
        state.m_128362_("Dog", dog.m_20148_());
        state.m_128362_("Owner", player.m_20148_());
        state.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        state.m_128359_("Kind", kind.name());
        state.m_128405_("Age", 0);
        masquerade.begin(state, level.m_7654_().m_129783_().m_46468_());
        state.m_128379_("Requested", requested);
        CompoundTag history = dog.getPersistentData().m_128469_("JerryEncounters");
        // The visit counts as part of the main sequence only when it was not requested and Mr.
        // Pickles has not yet been met.
        state.m_128379_("SequenceVisit", !requested && !history.m_128471_("Pickles"));
        // A repeat COMPANY visit reuses the recorded first arrival day. If the impostor was
        // already met, the visit is marked Strange and Age starts at 18000 rather than 0.
        if (!requested && kind == eligibility.Kind.COMPANY && history.m_128441_("FirstArrivalDay")) {
            state.m_128356_("ArrivalDay", history.m_128454_("FirstArrivalDay"));
            if (history.m_128471_("MetImpostor")) {
                state.m_128379_("Strange", true);
                state.m_128405_("Age", 18000);
            }
        }
        // FightVisit follows a past inspection that has not yet led to a cat fight.
        // PicklesVisitDue follows a fight that has not yet led to Mr. Pickles. Neither flag is set
        // for requested visits.
        state.m_128379_("FightVisit", !requested && history.m_128471_("Inspected")
                && !history.m_128471_("FoughtCat"));
        state.m_128379_("PicklesVisitDue", !requested && history.m_128471_("FoughtCat")
                && !history.m_128471_("Pickles"));
        // Calling these now pins the cat or Pickles visit day into the dog's history at the start
        // of the visit.
        if (state.m_128471_("FightVisit")) catVisitDay(level, dog);
        if (state.m_128471_("PicklesVisitDue")) picklesVisitDay(level, dog);
        // A finished apology stays finished across visits, so apology.completed sees it from the
        // first tick.
        if (history.m_128471_("Apologized")) {
            var completed = new CompoundTag();
            completed.m_128379_("Completed", true);
            state.m_128365_("Apology", completed);
        }
        // Clears the scratch keys that the per-kind tick methods and waitFor accumulate, so a new
        // encounter never inherits counters such as Seen or Unseen, or the pacing timestamps.
        for (String remove : new String[]{"Aggressive","Seen","Unseen","Speaking","Ward","WardTicks",
                "LastX","LastY","LastZ","Offering","Warned","NearTicks","CatVisitAt","PicklesVisitAt"}) state.m_128473_(remove);
        // The actor's copy of the token is what admits compares against. Without it, recover would
        // remove the actor as a stale story entity.
        CompoundTag own = new CompoundTag();
        own.m_128362_("Token", token);
        actor.getPersistentData().m_128365_(KEY, own);

        actor.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0);
        actor.m_21530_();
        // On a failed spawn, `state` is rolled back and Introduced is left untouched. The method
        // returns without marking the data for saving.
        if (!level.m_7967_(actor)) {
            state = old;
            return "The visitor could not enter this world.";
        }
        // Seating happens only after a successful spawn, because the boat needs the live impostor.
        if (actor instanceof companion fake && reunionBoat != null)
            embarkation.seat(level, reunionBoat, fake);
        state.m_128379_("Introduced", true);
        // FirstArrivalDay is written only once, on the first unrequested COMPANY visit that
        // actually spawned. Later visits read it back above.
        if (!requested && kind == eligibility.Kind.COMPANY && !history.m_128441_("FirstArrivalDay")) {
            history.m_128356_("FirstArrivalDay", state.m_128454_("ArrivalDay"));
            dog.getPersistentData().m_128365_("JerryEncounters", history);
        }
        m_77762_();
        return "";
    }

    /**
     * Picks one of four texts by Incidents modulo 4. floorMod keeps a negative count in 0..3. For
     * example, Incidents 5 gives 1 and Incidents −1 gives 3.
     */
    private static String warning(int incidents) {
        return switch (Math.floorMod(incidents, 4)) {
            case 0 -> "HE REMEMBERS THIS PLACE";
            case 1 -> "FOUR FLAMES|ONE BONE|KEEP HIM INSIDE";
            case 2 -> "DO NOT TRUST|THE OTHER DOG";
            default -> "QUIET DOES NOT|MEAN GONE";
        };
    }

    /**
     * Tries distances of 12, 16 and 9 blocks. At each distance it tries 12 directions 30° apart,
     * and at each direction heights 0, ±1, ±2 and ±3 in turn. For example, ring 3 at distance 12
     * has angle π/2, giving an offset of x+12, z+0. The first spot that passes every test is
     * returned, so nearer rings, lower rings and small heights are preferred. The actor is moved
     * as a side effect, and the caller repositions it.
     */
    private static Vec3 entrance(ServerLevel level, ServerPlayer player, Mob actor, boolean emergedFromBehind) {
        for (int distance : new int[]{12, 16, 9}) for (int ring = 0; ring < 12; ring++) {
            for (int height : new int[]{0, 1, -1, 2, -2, 3, -3}) {
                double angle = ring * Math.PI / 6;
                BlockPos position = player.m_20183_().m_7918_((int) Math.round(Math.sin(angle) * distance),
                        height, (int) Math.round(Math.cos(angle) * distance));
                // The position itself and the block below it must pass these world checks before
                // the more expensive collision, sight and path tests run.
                if (level.m_46805_(position) && level.m_6857_().m_61937_(position)
                        && level.m_8055_(position.m_7495_()).m_60783_(level, position.m_7495_(), Direction.UP)
                        && level.m_6425_(position).m_76178_()) {
                    Vec3 arrival = Vec3.m_82539_(position);
                    actor.m_146884_(arrival);
                    // Rejects spots where the actor's box, placed at the candidate, is not free.
                    if (!level.m_45756_(actor, actor.m_20191_())) continue;
                    actor.m_6853_(true);
                    // Unless the arrival may be seen, skip spots that a nearby player is looking at.
                    boolean watched = !emergedFromBehind && level.m_6907_().stream().anyMatch(item ->
                            item.m_20238_(arrival) < 4096 && item.m_20154_().m_82526_(
                                    arrival.m_82520_(0, actor.m_20192_(), 0).m_82546_(item.m_146892_())
                                            .m_82541_()) > 0.3 && item.m_142582_(actor));
                    if (watched) continue;
                    // The spot is accepted only if a path from it to the player either reports
                    // success through m_77403_ or ends within 64, as measured by m_123331_, of the
                    // player's block. So the visitor can actually walk to the player.
                    Path path = actor.m_21573_().m_6570_(player, 0);
                    if (path != null && (path.m_77403_() || path.m_77395_() != null
                            && path.m_77395_().m_77288_().m_123331_(player.m_20183_()) <= 64)) return arrival;
                }
            }
        }
        return null;
    }

    /**
     * Per-tick driver for an active encounter. It resolves the level and owner, checks that every
     * participant is present, lets homeward act, handles sleep and departure, enforces the time
     * limit, and finally hands off by kind. Any failed check ends the encounter through finish,
     * and most of them return immediately.
     */
    private void tickEncounter(MinecraftServer server) {
        ServerLevel level = level(server);
        if (level == null) { finish(server, false); return; }
        homeward.prepare(level, state);
        ServerPlayer owner = state.m_128403_("Owner")
                && level.m_46003_(state.m_128342_("Owner")) instanceof ServerPlayer found ? found : null;
        // When the owner cannot be found and these server checks hold, the tick does nothing, so
        // the encounter is kept unchanged rather than finished.
        if (owner == null && (!server.m_130010_() || server.m_129792_() && server.m_6846_().m_11309_() == 0)) return;
        // Right after load, an absent owner is waited for one tick at a time until loginGrace
        // reaches 0. Only then is the encounter allowed to fail below.
        if (owner == null && loginGrace > 0) { loginGrace--; return; }
        ServerPlayer remaining = owner == null || !owner.m_6084_() || owner.m_5833_() || owner.m_5803_()
                ? sharedObserver(level) : null;
        if (remaining != null) owner = remaining;
        loginGrace = 0;
        if (owner == null || owner.m_9236_() != level || !owner.m_6084_() || owner.m_5833_()
                || ritual.active(owner) || recollection.bound(owner)) { finish(server, false); return; }

        Entity existing = level.m_8791_(state.m_128342_("Actor"));
        Entity motherEntity = state.m_128403_("Dog") ? level.m_8791_(state.m_128342_("Dog")) : null;
        boolean missingVisitor = state.m_128403_("Visitor")
                && level.m_8791_(state.m_128342_("Visitor")) == null;
        // The actor, the dog or a recorded visitor is missing. Every helper is paused or
        // cancelled, using null for whichever participant is absent, and after 100 such ticks in a
        // row the encounter is finished. Until then the actor's navigation is stopped.
        if (existing == null || motherEntity == null || missingVisitor) {
            homeward.pause(level, state);
            doubles.cancel(motherEntity instanceof companion dog ? dog : null,
                    existing instanceof companion fake ? fake : null, state);
            ledge.cancel(motherEntity instanceof companion dog ? dog : null,
                    existing instanceof companion fake ? fake : null, state);
            fishing.cancel(motherEntity instanceof companion dog ? dog : null,
                    existing instanceof companion fake ? fake : null, state);
            fright.cancel(level, motherEntity instanceof companion dog ? dog : null, state);
            scheme.pauseForMissing(level, owner, existing instanceof companion fake ? fake : null, state);
            apology.cancel(level, existing instanceof companion fake ? fake : null, state);
            if (++missingTicks > 100) finish(server, false); else if (existing instanceof Mob actor) actor.m_21573_().m_26573_();
            return;
        }
        missingTicks = 0;
        // Ends the encounter when the actor or dog is not a live entity of the expected type, or
        // when the actor is no longer admitted. It also ends it when the owner is more than 80
        // blocks away (6400 compared as a squared distance) while no homeward scene, departure or
        // observer keeps it alive.
        if (!(existing instanceof Mob actor) || !(motherEntity instanceof companion mother)
                || !mother.m_6084_() || !actor.m_6084_() || !homeward.active(state)
                && owner.m_20280_(actor) > 6400 && !state.m_128441_("Departure")
                && !hasAudience(level, actor) || !admits(actor)) { finish(server, false); return; }
        // During a homeward scene, ownership moves to another attending shared-companion player
        // when the current owner is not attending.
        if (homeward.active(state) && !homeward.attending(owner, state)) {
            ServerPlayer attendee = sharedObserver(level, true);
            if (attendee != null) owner = attendee;
        }
        if (homeward.active(state) && actor instanceof companion fake
                && homeward.tick(level, owner, mother, fake, state)) return;
        // When the cat is due (the inspection is due, or a cat wait has reached its night and
        // day), m_6145_(true, true) is applied to viewers in the m_5803_ state. Those are the
        // owner, or shared-companion owners within 24 blocks (576 squared) of both dogs.
        if (kind() == eligibility.Kind.COMPANY && !state.m_128441_("Departure")
                && (arrival.inspectionDue(state, server.m_129783_().m_46468_())
                || waitingForCat() && arrival.night(server.m_129783_().m_46468_())
                && chronology.day(server.m_129783_().m_46468_()) >= catVisitDay(level, mother))) {
            for (ServerPlayer viewer : level.m_6907_()) {
                if (!viewer.m_5803_()) continue;
                if (viewer.m_20148_().equals(owner.m_20148_()) || Boolean.TRUE.equals(config.SHARED_COMPANION.get())
                        && mother.belongsToPlayer(viewer) && viewer.m_20280_(mother) <= 576
                        && viewer.m_20280_(actor) <= 576) viewer.m_6145_(true, true);
            }
        }
        // For a COMPANY visit not yet departing, the owner's m_5803_ state freezes the scene.
        // Every helper is cancelled and both story entities stop moving until it clears.
        if (owner.m_5803_() && kind() == eligibility.Kind.COMPANY && !state.m_128441_("Departure")) {
            if (actor instanceof companion fake) {
                doubles.cancel(mother, fake, state);
                playtime.cancel(level, mother, fake, state);
                ledge.cancel(mother, fake, state);
                fishing.cancel(mother, fake, state);
                fright.cancel(level, mother, state);
                scheme.cancel(level, fake, state);
                apology.cancel(level, fake, state);
            }
            actor.m_21573_().m_26573_();
            if (state.m_128403_("Visitor") && level.m_8791_(state.m_128342_("Visitor")) instanceof Mob visitor)
                visitor.m_21573_().m_26573_();
            return;
        }
        // Age is frozen while the visit is waiting for a later night, while homeward is pending,
        // or while a cat retry or exit is running. Otherwise COMPANY advances it through
        // masquerade and other kinds add 1 per tick. The result is stored back at once.
        int age = state.m_128441_("WaitingFor") || homeward.pending(state) || appraisal.retrying(state)
                || confrontation.retrying(state) || confrontation.exiting(state) ? state.m_128451_("Age")
                : kind() == eligibility.Kind.COMPANY
                ? masquerade.advance(state, "Age", server.m_129783_().m_46468_(),
                        !(actor instanceof companion managed) || obsession.readyToChange(managed))
                : state.m_128451_("Age") + 1; state.m_128405_("Age", age);
        if (kind() == eligibility.Kind.COMPANY) arrival.waitForNight(state, age, server.m_129783_().m_46468_());
        // The same conditions that froze COMPANY above (owner in m_5803_, or beyond 80 blocks)
        // start a departure for every kind. depart ignores repeat calls.
        if (owner.m_5803_() || owner.m_20280_(actor) > 6400) depart(level, actor);
        // The encounter finishes only when the actor's farewell and any admitted visitor's
        // farewell both report done. A cat still being released by the impostor keeps it open.
        // Reaching the end here passes true, which adds one to Incidents.
        if (state.m_128441_("Departure")) {
            boolean complete = farewell.tick(level, actor, owner, state.m_128469_("Departure"));
            if (state.m_128403_("Visitor") && level.m_8791_(state.m_128342_("Visitor"))
                    instanceof Mob visitor && admits(visitor)) {
                if (!state.m_128441_("VisitorDeparture")) state.m_128365_("VisitorDeparture", new CompoundTag());
                if (actor instanceof companion fake && inspection.releasing(fake)) {
                    visitor.m_21573_().m_26573_();
                    if (visitor instanceof performer cat) cat.clip("release");
                    complete = false;
                } else complete &= farewell.tick(level, visitor, owner, state.m_128469_("VisitorDeparture"));
            }
            if (complete) finish(server, true);
            return;
        }
        // The base limit for the kind is extended by 5000 for a fight visit, 2400 when Pickles is
        // due, 1200 while a ward holds and 2000 with a visitor present. For example, a fight visit
        // with its cat present gets the base limit plus 7000.
        int limit = eligibility.limit(kind()) + (state.m_128471_("FightVisit") ? 5000 : 0)
                + (state.m_128471_("PicklesVisitDue") ? 2400 : 0)
                + (state.m_128441_("Ward") ? 1200 : 0) + (state.m_128403_("Visitor") ? 2000 : 0);
        // Retries and exits are never cut off by the limit. Otherwise an active age past the limit
        // starts a departure.
        if (!appraisal.retrying(state) && !confrontation.retrying(state) && !confrontation.exiting(state)
                && arrival.activeAge(state, age) > limit) { depart(level, actor); return; }
        switch (kind()) {
            case COMPANY -> company(level, owner, mother, (companion) actor, age);
            case CAT -> cat(level, owner, mother, (performer) actor, age);
            case PICKLES -> pickles(level, owner, (performer) actor, age);
            case HUNT -> hunt(level, owner, actor, age, true);
            // A warning does nothing over time except play one sound on its first aged tick.
            case WARNING -> { if (age == 1) level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12619_, SoundSource.HOSTILE, 0.4F, 0.7F); }
        }
    }

    private ServerPlayer sharedObserver(ServerLevel level) {
        return sharedObserver(level, false);
    }

    /**
     * Finds a replacement owner among shared-companion players. It works only for COMPANY with a
     * living real dog and admitted impostor that share the same m_21805_ value, and with a living
     * admitted visitor if one is recorded. A candidate must be within 24 blocks of the dog, the
     * impostor and any visitor, and able to see the impostor. The closest to the impostor wins and
     * is saved as both Owner and the dog's JerryHandler.
     */
    private ServerPlayer sharedObserver(ServerLevel level, boolean requirePendingWork) {
        if (!Boolean.TRUE.equals(config.SHARED_COMPANION.get()) || kind() != eligibility.Kind.COMPANY
                || !state.m_128403_("Dog") || !state.m_128403_("Actor")
                || !(level.m_8791_(state.m_128342_("Dog")) instanceof companion mother)
                || !(level.m_8791_(state.m_128342_("Actor")) instanceof companion fake)
                || !mother.m_6084_() || !fake.m_6084_() || !admits(fake) || mother.m_21805_() == null
                || !mother.m_21805_().equals(fake.m_21805_())) return null;
        Entity visitor = state.m_128403_("Visitor") ? level.m_8791_(state.m_128342_("Visitor")) : null;
        if (state.m_128403_("Visitor") && (visitor == null || !visitor.m_6084_() || !admits(visitor))) return null;
        var candidate = level.m_6907_().stream().filter(item -> available(item)
                && mother.belongsToPlayer(item) && (!requirePendingWork || homeward.attending(item, state))
                && item.m_20280_(mother) <= 576 && item.m_20280_(fake) <= 576
                && (visitor == null || item.m_20280_(visitor) <= 576)
                && (item.m_142582_(fake) || homeward.visibleTo(item, fake, state)))
                .min(Comparator.comparingDouble(fake::m_20280_)).orElse(null);
        if (candidate != null) {
            // Taunting aimed at the previous owner is cancelled before ownership changes.
            taunting.cancel(fake);
            state.m_128362_("Owner", candidate.m_20148_());
            mother.getPersistentData().m_128362_("JerryHandler", candidate.m_20148_());
            m_77762_();
        }
        return candidate;
    }

    /**
     * Drives a COMPANY visit through a fixed priority. The ordinary phase only mimics following.
     * After that come rivalry, arming a later-night wait, the boat freeze, the waiting branch, the
     * Pickles branch, the cat-visitor branch, the inspection and retry paths, and finally the idle
     * helpers and strange following. Each branch that acts returns, so later branches run only on
     * ticks where earlier ones had nothing to do.
     */
    private void company(ServerLevel level, ServerPlayer owner, companion mother,
                         companion actor, int age) {
        embarkation.observeDeparture(mother, actor);
        taunting.cancel(actor);
        if (eligibility.ordinaryCompany(age)) {
            doubles.cancel(mother, actor, state);
            if (!guardian.notice(level, actor, false)) masquerade.follow(actor, owner);
            return;
        }
        actor.voiceResponsive(false);
        remember(mother, "MetImpostor");
        if (rivalry.tick(level, owner, mother, actor, state)) return;
        // When a cat visit is owed but not yet allowed tonight, the visit switches to waiting. Age
        // is pinned at 18001, and tickEncounter keeps it there while WaitingFor exists.
        if (waitingForCat()) {
            long nextCatDay = catVisitDay(level, mother);
            if (!state.m_128403_("Visitor") && !state.m_128441_("WaitingFor")
                    && !catVisitReady(level, mother)) {
                state.m_128359_("WaitingFor", "cat"); state.m_128356_("NextVisitDay", nextCatDay);
                state.m_128405_("Age", 18001);
            }
        }
        if (waitingForPickles()) {
            long nextPicklesDay = picklesVisitDay(level, mother);
            if (!state.m_128403_("Visitor") && !state.m_128441_("WaitingFor")
                    && !picklesVisitReady(level, mother)) {
                state.m_128359_("WaitingFor", "pickles"); state.m_128356_("NextVisitDay", nextPicklesDay);
                state.m_128405_("Age", 18001);
            }
        }
        // In the main sequence, once the cat has arrived and been inspected but not released, and
        // nothing else is pending, appraisal is told to defer.
        if (state.m_128471_("SequenceVisit") && state.m_128471_("Inspected")
                && state.m_128441_("CatArrived") && !state.m_128441_("CatReleased")
                && !state.m_128471_("FightVisit") && !state.m_128471_("PicklesVisitDue")
                && !state.m_128403_("Visitor") && !state.m_128441_("WaitingFor"))
            appraisal.defer(state);
        // While the impostor sits in a boat, every scene helper is cancelled and it only watches
        // the real dog.
        if (actor.m_20202_() instanceof Boat) {
            doubles.cancel(mother, actor, state);
            playtime.cancel(level, mother, actor, state);
            ledge.cancel(mother, actor, state);
            fishing.cancel(mother, actor, state);
            fright.cancel(level, mother, state);
            scheme.cancel(level, actor, state);
            apology.cancel(level, actor, state);
            actor.expression(1);
            actor.m_21563_().m_24960_(mother, 10, 8);
            return;
        }
        // Waiting for a later night. Pickles waits may run the apology and homeward scenes, and
        // cat waits may let scheme act. When the visit becomes due, helpers are cancelled, the
        // wait is cleared and Age is set to 18199. That is just below the 18200 threshold that
        // inspection checks use.
        if (state.m_128441_("WaitingFor")) {
            boolean picklesWaiting = state.m_128461_("WaitingFor").equals("pickles");
            if (picklesWaiting && apology(level, owner, mother, actor)) return;
            if (picklesWaiting && homeward.tick(level, owner, mother, actor, state)) return;
            if (picklesWaiting && homeward.waiting(state)
                    && (!homeward.witnessed(level, state) || !picklesVisitReady(level, mother))) return;
            if (!picklesWaiting && scheme.acting(state)
                    && scheme.tick(level, owner, actor, state)) return;
            boolean due = picklesWaiting ? picklesVisitReady(level, mother)
                    : catVisitReady(level, mother);
            if (due) {
                if (picklesWaiting && homeward.tick(level, owner, mother, actor, state)) return;
                doubles.cancel(mother, actor, state);
                playtime.cancel(level, mother, actor, state);
                ledge.cancel(mother, actor, state);
                fishing.cancel(mother, actor, state);
                fright.cancel(level, mother, state);
                scheme.cancel(level, actor, state);
                state.m_128473_("WaitingFor"); state.m_128405_("Age", 18199);
                // For Pickles, the due flag is raised, and this tick stops while homeward is still
                // waiting. For the cat, the inspection keys are cleared so a fresh fight visit can
                // replay the cat's arrival.
                if (picklesWaiting) {
                    state.m_128379_("PicklesVisitDue", true);
                    if (homeward.waiting(state)) return;
                } else {
                    state.m_128379_("FightVisit", true);
                    for (String reset : new String[]{"Inspected","CatArrived","CatStarted",
                            "CatReleased","CatLeft","CatGreeting","CatDeparture","CatYaw"})
                        state.m_128473_(reset);
                }
            } else {
                if (fright.tick(level, owner, mother, state)) {
                    actor.m_21573_().m_26573_();
                    actor.m_21563_().m_24960_(owner, 10, 8);
                    return;
                }
                if (scheme.acting(state) && scheme.tick(level, owner, actor, state)) return;
                if (doubles.tick(level, owner, mother, actor, state)) return;
                if (fishing.tick(level, owner, mother, actor, state)
                        || ledge.tick(level, owner, mother, actor, state)
                        || playtime.tick(level, owner, mother, actor, state)) {
                    scheme.cancel(level, actor, state);
                    return;
                }
                if (scheme.tick(level, owner, actor, state)) return;
            }
            if (state.m_128441_("WaitingFor") && guardian.notice(level, actor, true)) return;
            followStrangely(actor, mother, true);
            return;
        }
        // Mr. Pickles is invited at most every 40 aged ticks. With him present, the apparition
        // runs. When it completes, the liberation capture must start before Pickles is recorded
        // and the encounter is finished as fed. A failed start is retried on the next tick. An
        // apparition that neither runs nor has completed sends the impostor away.
        if (state.m_128471_("PicklesVisitDue")) {
            if (!state.m_128403_("Visitor") && apology(level, owner, mother, actor)) return;
            if (!state.m_128403_("Visitor") && homeward.tick(level, owner, mother, actor, state)) return;
            if (!state.m_128403_("Visitor") && age % 40 == 0) invitePickles(level, owner, mother);
            if (state.m_128403_("Visitor") && level.m_8791_(state.m_128342_("Visitor")) instanceof performer pickles) {
                if (apparition.tick(level, owner, actor, pickles, state)) return;
                if (apparition.completed(state)) {
                    if (!liberation.get(level.m_7654_()).startCapture(level, owner, mother, actor)) return;
                    remember(mother, "Pickles");
                    finish(level.m_7654_(), true);
                    return;
                }
                depart(level, actor);
            }
            return;
        }
        if (state.m_128403_("Visitor")) {
            Entity visitor = level.m_8791_(state.m_128342_("Visitor"));
            // A recorded cat that has vanished, died or lost its token ends the whole encounter
            // without counting an incident.
            if (!(visitor instanceof performer cat) || !cat.m_6084_() || !admits(cat)) {
                finish(level.m_7654_(), false);
                return;
            }
            if (state.m_128471_("FightVisit")) {
                // While a fight retry is pending, the impostor follows the dog whenever appraisal
                // allows and its navigation reports done. When the retry resumes, the cat's paused
                // marker is removed.
                if (confrontation.retrying(state)) {
                    if (!confrontation.retry(level, owner, actor, cat, state)) {
                        if (appraisal.freeForRetry(actor) && actor.m_21573_().m_26571_())
                            followStrangely(actor, mother, false);
                        return;
                    }
                    cat.getPersistentData().m_128473_(PAUSED_FIGHT_CAT);
                }
                boolean running = confrontation.tick(level, owner, actor, cat, state);
                if (running) return;
                // A fight that stops without completing is deferred, and the cat is tagged with
                // the current token. That tag is what lets releasePausedFightCat spare it when the
                // encounter ends.
                if (!confrontation.completed(state)) {
                    confrontation.defer(level, actor, cat, state);
                    cat.getPersistentData().m_128362_(PAUSED_FIGHT_CAT, state.m_128342_("Token"));
                    return;
                }
                // A finished fight is recorded on the dog, the cat is removed, and the visit
                // counts as inspected. In the main sequence, a fight that actually happened starts
                // fright and a wait for Mr. Pickles.
                remember(mother, "FoughtCat");
                cat.m_146870_();
                state.m_128473_("Visitor");
                state.m_128379_("Inspected", true);
                if (state.m_128471_("SequenceVisit") && confrontation.fought(state)) {
                    fright.begin(level, owner, mother, state);
                    waitFor(level, mother, "pickles");
                    return;
                }
            } else {
                shelter.tick(level, state, mother, cat);
                boolean running = appraisal.tick(level, owner, actor, cat, state, age);
                // Once appraisal marks the cat released, Inspected is recorded. In the main
                // sequence, the cat's next visit day is set to the day after today, only if it was
                // not already set.
                if (state.m_128441_("CatReleased")) {
                    remember(mother, "Inspected");
                    CompoundTag history = mother.getPersistentData().m_128469_("JerryEncounters");
                    if (state.m_128471_("SequenceVisit") && !history.m_128441_(CAT_DAY)) {
                        history.m_128356_(CAT_DAY, chronology.day(level.m_7654_().m_129783_().m_46468_()) + 1);
                        mother.getPersistentData().m_128365_("JerryEncounters", history);
                    }
                }
                if (running) return;
                if (state.m_128471_("SequenceVisit") && state.m_128441_("CatReleased")) {
                    waitFor(level, mother, "cat");
                    return;
                }
            }
        }
        // When an inspection is due and no other scene owns the impostor, intrusion prepares the
        // arrival. Every 20 aged ticks, if there is room, the cat is summoned without the
        // requested bypasses.
        if (arrival.inspectionDue(state, level.m_7654_().m_129783_().m_46468_()) && appraisal.freeForRetry(actor)
                && !stash.active(state) && !doubles.controls(actor, state) && !rivalry.controls(actor, state)
                && intrusion.prepareArrival(level, actor, owner, state)) {
            if (age % 20 == 0 && intrusion.inspectionSpace(level, actor.m_20182_())) inspect(owner, false);
            return;
        }
        if (appraisal.retrying(state)) {
            if (appraisal.readyToRetry(actor, state) && inspect(owner, false).isEmpty()) return;
            if (appraisal.freeForRetry(actor)) followStrangely(actor, mother, false);
            return;
        }
        if (doubles.tick(level, owner, mother, actor, state)) return;
        if (perception.tick(level, owner, actor, state, age)) return;
        if (ransacking.tick(level, actor, state, age)) return;
        // Outside the sequence, the cat is tried every 100 aged ticks once Age reaches 18200. A
        // successful summon ends this tick.
        if (!state.m_128471_("Inspected") && age >= 18200 && age % 100 == 0
                && inspect(owner, false).isEmpty()) return;
        if (guardian.notice(level, actor, true)) return;
        followStrangely(actor, mother, true);
        // Plays only on the exact tick Age equals 18000.
        if (age == 18000) actor.m_5496_(SoundEvents.f_12619_, 0.45F, 0.65F);
        // After an active age of 18600, the impostor leaves, but only when farewell reports it
        // unobserved.
        if (arrival.activeAge(state, age) > 18600 && !farewell.observed(level, actor))
            depart(level, actor);
    }

    /**
     * Arms a wait. The pacing timestamp is set 600 game ticks ahead, the next visit is set for
     * tomorrow, and Age is pinned at 18001. The visit day is then recomputed, which writes it into
     * the dog's history.
     */
    private void waitFor(ServerLevel level, companion mother, String visitor) {
        arrival.nextVisit(state);
        state.m_128356_(visitor.equals("pickles") ? "PicklesVisitAt" : "CatVisitAt",
                level.m_46467_() + 600);
        state.m_128359_("WaitingFor", visitor);
        state.m_128356_("NextVisitDay", chronology.day(
                level.m_7654_().m_129783_().m_46468_()) + 1);
        state.m_128405_("Age", 18001);
        if (visitor.equals("pickles")) picklesVisitDay(level, mother);
        else catVisitDay(level, mother);
    }

    /**
     * A cat is owed either through an explicit cat wait, or through a fight visit with no Pickles
     * wait taking precedence.
     */
    private boolean waitingForCat() {
        return state.m_128461_("WaitingFor").equals("cat")
                || state.m_128471_("FightVisit") && !waitingForPickles();
    }

    private long catVisitDay(ServerLevel level, companion mother) {
        return visitDay(level, mother, "cat", CAT_DAY);
    }

    /**
     * Due only at night, on or after the stored cat day, and after the 600-tick pacing gap held
     * under CatVisitAt.
     */
    private boolean catVisitReady(ServerLevel level, companion mother) {
        long now = level.m_7654_().m_129783_().m_46468_();
        return arrival.night(now) && chronology.day(now) >= catVisitDay(level, mother)
                && pacing.ready(state, "CatVisitAt", level.m_46467_(), 600);
    }

    private boolean waitingForPickles() {
        return state.m_128471_("PicklesVisitDue")
                || state.m_128461_("WaitingFor").equals("pickles");
    }

    private long picklesVisitDay(ServerLevel level, companion mother) {
        return visitDay(level, mother, "pickles", PICKLES_DAY);
    }

    /**
     * Chooses the day in this order: the history value, then NextVisitDay when waiting for this
     * visitor, then today. It is then raised to at least NextVisitDay, and the result is written
     * back to both. For example, history 4 with NextVisitDay 6 stores 6 in both places. Because it
     * always writes, the first call pins the day.
     */
    private long visitDay(ServerLevel level, companion mother, String visitor, String key) {
        CompoundTag history = mother.getPersistentData().m_128469_("JerryEncounters");
        long day = history.m_128441_(key) ? history.m_128454_(key)
                : state.m_128461_("WaitingFor").equals(visitor)
                        && state.m_128441_("NextVisitDay")
                        ? state.m_128454_("NextVisitDay")
                        : chronology.day(level.m_7654_().m_129783_().m_46468_());
        if (state.m_128461_("WaitingFor").equals(visitor) && state.m_128441_("NextVisitDay")) {
            day = Math.max(day, state.m_128454_("NextVisitDay"));
            state.m_128356_("NextVisitDay", day);
        }
        history.m_128356_(key, day);
        mother.getPersistentData().m_128365_("JerryEncounters", history);
        return day;
    }

    /**
     * Due only at night, on or after the stored Pickles day, and after the 600-tick pacing gap held
     * under PicklesVisitAt.
     */
    private boolean picklesVisitReady(ServerLevel level, companion mother) {
        long now = level.m_7654_().m_129783_().m_46468_();
        return arrival.night(now) && chronology.day(now) >= picklesVisitDay(level, mother)
                && pacing.ready(state, "PicklesVisitAt", level.m_46467_(), 600);
    }

    /**
     * Returns true to tell the caller to stop for this tick. It returns false only when the
     * apology was already completed, or has just completed, in which case Apologized is recorded.
     */
    private boolean apology(ServerLevel level, ServerPlayer owner,
                            companion mother, companion actor) {
        if (apology.completed(state)) return false;
        if (fright.tick(level, owner, mother, state)) {
            actor.m_21573_().m_26573_();
            actor.m_21563_().m_24960_(owner, 10, 8);
            return true;
        }
        if (apology.tick(level, owner, actor, state)) return true;
        if (apology.completed(state)) {
            remember(mother, "Apologized");
            return false;
        }
        // Strange following runs only while the impostor is otherwise idle: no action beyond 2
        // ticks, no pose, not monster, no target, and failing the last three checks.
        if (actor.actionTicks <= 2 && actor.scenePose() == 0 && !actor.monster()
                && actor.f_20916_ == 0 && actor.m_5448_() == null && !actor.m_20077_()
                && !actor.m_6060_()) followStrangely(actor, mother, true);
        return true;
    }

    /**
     * Gives scheme the offer only during an admitted COMPANY visit. The change is saved only when
     * scheme accepts it.
     */
    public boolean offer(ServerPlayer owner, companion actor) {
        if (!enabled(owner.f_8924_) || !admits(actor) || kind() != eligibility.Kind.COMPANY || !scheme
                .offer(owner.m_284548_(), owner, actor, state)) return false;
        m_77762_();
        return true;
    }

    /**
     * Returns −1 whenever another scene, a visitor, a departure or a planned chest is in progress.
     * It returns 1 during the ordinary phase, and otherwise 0, except −1 while waiting or during a
     * cat retry.
     */
    public int listeningMode(companion actor) {
        if (!(actor.m_9236_() instanceof ServerLevel level) || !enabled(level.m_7654_())
                || !admits(actor) || kind() != eligibility.Kind.COMPANY || state.m_128441_("Departure")
                || state.m_128403_("Visitor") || state.m_128471_("PicklesVisitDue")
                || state.m_128441_("PlanningChest") || doubles.controls(actor, state)
                || playtime.controls(actor, state) || ledge.controls(actor, state)
                || fishing.controls(actor, state) || homeward.controls(actor, state)
                || scheme.acting(state)) return -1;
        if (eligibility.ordinaryCompany(state.m_128451_("Age"))) return 1;
        return state.m_128441_("WaitingFor") || appraisal.retrying(state) ? -1 : 0;
    }

    /**
     * The message reaches the impostor only if the player is in the encounter's level, is looking
     * at it first, and is within HEARING_RANGE (compared squared; a range of 16 allows 256).
     */
    public boolean hear(ServerPlayer player, String message) {
        if (!enabled(player.f_8924_) || !active() || kind() != eligibility.Kind.COMPANY
                || level(player.f_8924_) != player.m_284548_() || !state.m_128403_("Actor")
                || !(player.m_284548_().m_8791_(state.m_128342_("Actor")) instanceof companion actor)
                || !admits(actor) || !addressed(player, actor) || player.m_20280_(actor)
                > (double) config.HEARING_RANGE.get() * config.HEARING_RANGE.get()) return false;
        obsession.hear(actor, player, message);
        return true;
    }

    /**
     * Casts a ray from the eye along the look direction for HEARING_RANGE blocks. It keeps the
     * nearest living companion whose box, grown by 0.25, the ray hits and which the player can
     * see. Speaking to another dog in front of the impostor therefore does not count.
     */
    private static boolean addressed(ServerPlayer player, companion actor) {
        Vec3 eye = player.m_146892_();
        Vec3 maximum = eye.m_82549_(player.m_20154_()
                .m_82490_(config.HEARING_RANGE.get()));
        companion first = null;
        double firstDistance = Double.POSITIVE_INFINITY;
        for (var listener : player.m_284548_().m_6443_(companion.class,
                player.m_20191_().m_82400_(config.HEARING_RANGE.get()), Entity::m_6084_)) {
            Optional<Vec3> hit = listener.m_20191_().m_82400_(0.25).m_82371_(eye, maximum);
            if (hit.isEmpty() || !player.m_142582_(listener)) continue;
            double distance = eye.m_82557_(hit.get());
            if (distance < firstDistance) {
                first = listener;
                firstDistance = distance;
            }
        }
        return first == actor;
    }

    /**
     * Does nothing while the impostor is reacting or busy. Otherwise it stares at its fixation
     * subject. With a host staying put, every 300 ticks it also stays for 70 ticks. Otherwise it
     * re-paths to the real dog every 20 ticks when more than 4 blocks away (16 squared), and stops
     * within 3 (9).
     */
    private static void followStrangely(companion actor, companion mother, boolean withHost) {
        if (obsession.reacting(actor)) return;
        if (actor.scenePose() != 0 || actor.actionTicks > 2) return;
        var subject = fixation.subject(actor, mother);
        actor.attention(subject == null ? -1 : subject.m_19879_());
        if (subject != null) actor.m_21563_().m_24960_(subject, 10, 8);
        actor.expression(1);
        if (withHost && actor.f_19797_ % 300 == 0 && mother.activity() == activity.STAY) {
            actor.activity(activity.STAY, 70);
        } else if (actor.actionTicks <= 0) {
            actor.activity(activity.FOLLOW, 0);
            if (actor.f_19797_ % 20 == 0 && actor.m_20280_(mother) > 16)
                actor.m_21573_().m_5624_(mother, 0.9);
            else if (actor.m_20280_(mother) <= 9) actor.m_21573_().m_26573_();
        }
    }

    /**
     * Returns an empty string on success. Only the recorded owner may ask, and only during an idle
     * COMPANY visit. Age is raised to at least 18080 and the disguise is revealed.
     */
    public String rummage(ServerPlayer owner) {
        ServerLevel level = level(owner.f_8924_);
        if (!enabled(owner.f_8924_) || !active() || kind() != eligibility.Kind.COMPANY
                || level != owner.m_9236_() || !state.m_128342_("Owner").equals(owner.m_20148_())
                || !(level.m_8791_(state.m_128342_("Actor")) instanceof companion actor) || !actor.m_6084_())
            return "A false companion must be visiting first.";
        if (!available(owner) || state.m_128441_("Departure") || state.m_128403_("Visitor")
                || state.m_128441_("PlanningChest")) return "The visitor is already occupied or has finished examining a chest.";
        if (!ransacking.begin(level, actor, state))
            return "The visitor needs an accessible chest nearby and a little space from players.";
        perception.cancel(actor, state, state.m_128451_("Age"));
        state.m_128405_("Age", Math.max(state.m_128451_("Age"), 18080));
        masquerade.reveal(state); actor.voiceResponsive(false); m_77762_(); return "";
    }

    /**
     * Summons the cat for an inspection. `requested` skips the age, retry, night and returning-cat
     * checks. The Visitor UUID is stored before the spawn and removed again if the spawn fails. A
     * requested inspection during a cat wait drops the whole sequence so it becomes a standalone
     * visit. CatArrived records the Age at arrival.
     */
    public String inspect(ServerPlayer owner, boolean requested) {
        ServerLevel level = level(owner.f_8924_);
        if (!enabled(owner.f_8924_) || !active() || kind() != eligibility.Kind.COMPANY
                || level != owner.m_9236_() || !state.m_128342_("Owner").equals(owner.m_20148_())
                || !(level.m_8791_(state.m_128342_("Actor")) instanceof companion actor) || !actor.m_6084_())
            return "A false companion must be visiting before the cat can inspect it.";
        if (state.m_128441_("Departure")) return "The visitor is already leaving.";
        if (state.m_128403_("Visitor") || state.m_128471_("Inspected"))
            return "The cat has already visited this companion.";
        if (!available(owner) || actor.m_20159_() || actor.m_20160_() || actor.monster()
                || !intrusion.inspectionSpace(level, actor.m_20182_())) return "The false companion needs open, dry ground for the visit.";
        if (!requested && state.m_128451_("Age") < 18200) return "The companion is still behaving normally.";
        if (!requested && appraisal.retrying(state) && state.m_128451_("CatRetryTicks") > 0)
            return "The cat has left for now.";
        if (!requested && !arrival.night(level.m_7654_().m_129783_().m_46468_()))
            return "The cat may visit after dark.";

        Entity motherEntity = state.m_128403_("Dog") ? level.m_8791_(state.m_128342_("Dog")) : null;
        if (!requested && state.m_128471_("FightVisit")
                && motherEntity instanceof companion visiblyMother
                && !catVisitReady(level, visiblyMother)) return "The returning cat is waiting for its next night.";
        var visitor = jerry.STORY_ACTOR.get().m_20615_(level);
        if (visitor == null) return "The cat could not appear.";
        visitor.kind(performer.CAT);
        Vec3 spot = entrance(level, owner, visitor, requested || state.m_128471_("SequenceVisit"));
        if (spot == null) return "There is no safe, reachable entrance nearby.";
        var own = new CompoundTag();
        own.m_128362_("Token", state.m_128342_("Token"));
        visitor.getPersistentData().m_128365_(KEY, own);
        visitor.m_146884_(spot);
        state.m_128362_("Visitor", visitor.m_20148_());
        if (!level.m_7967_(visitor)) { state.m_128473_("Visitor"); return "The cat could not enter this world."; }
        if (requested && state.m_128461_("WaitingFor").equals("cat")) {
            companion mother = motherEntity instanceof companion visiblyMother ? visiblyMother : null;
            if (mother != null) catVisitDay(level, mother);
            scheme.cancel(level, actor, state);
            playtime.cancel(level, mother, actor, state);
            ledge.cancel(mother, actor, state);
            fishing.cancel(mother, actor, state);
            state.m_128379_("Requested", true); state.m_128379_("SequenceVisit", false);
            state.m_128379_("FightVisit", false); state.m_128379_("PicklesVisitDue", false);
            state.m_128473_("WaitingFor"); state.m_128473_("NextVisitDay");
        }
        appraisal.retryStarted(state);
        doubles.cancel(motherEntity instanceof companion visiblyMother ? visiblyMother : null, actor, state);
        stash.cancel(level, actor, state);
        perception.cancel(actor, state, state.m_128451_("Age"));
        // A requested inspection forces Age to at least 18200, matching what the unrequested path
        // demands before it summons.
        if (requested) { state.m_128405_("Age", Math.max(state.m_128451_("Age"), 18200));
            masquerade.reveal(state); }
        state.m_128405_("CatArrived", state.m_128451_("Age")); actor.voiceResponsive(false); m_77762_(); return "";
    }

    /**
     * Much stricter than entrance's 0.3 threshold: the player must see the actor and face almost
     * straight at its box centre (dot product above 0.88).
     */
    private static boolean watched(ServerPlayer player, Entity actor) {
        return player.m_142582_(actor) && player.m_20154_().m_82526_(
                actor.m_20191_().m_82399_().m_82546_(player.m_146892_()).m_82541_()) > 0.88;
    }

    /**
     * Writes the compound back under JerryEncounters after setting the flag, as visitDay and start
     * do.
     */
    private static void remember(companion mother, String flag) {
        CompoundTag history = mother.getPersistentData().m_128469_("JerryEncounters");
        history.m_128379_(flag, true);
        mother.getPersistentData().m_128365_("JerryEncounters", history);
    }

    /**
     * Gives up quietly when Pickles is not ready, or when no spot is found. The caller retries
     * after 40 more aged ticks. During a homeward wait he appears only once it has been witnessed,
     * at homeward's anchor. Visitor is recorded only after a successful spawn.
     */
    private void invitePickles(ServerLevel level, ServerPlayer owner, companion mother) {
        if (!picklesVisitReady(level, mother)) return;
        var visitor = jerry.STORY_ACTOR.get().m_20615_(level);
        if (visitor == null) return;
        visitor.kind(performer.PICKLES);
        Vec3 spot;
        if (homeward.waiting(state)) {
            if (!homeward.witnessed(level, state)
                    || !(level.m_8791_(state.m_128342_("Actor")) instanceof companion actor)) return;
            var anchor = homeward.picklesEntrance(level, actor, state);
            spot = anchor == null ? null : Vec3.m_82539_(anchor);
        } else spot = entrance(level, owner, visitor,
                    state.m_128471_("SequenceVisit"));
        if (spot == null) return;
        var own = new CompoundTag();
        own.m_128362_("Token", state.m_128342_("Token"));
        visitor.getPersistentData().m_128365_(KEY, own);
        visitor.m_146884_(spot);
        visitor.m_21530_();
        if (level.m_7967_(visitor)) state.m_128362_("Visitor", visitor.m_20148_());
    }

    /**
     * Kind 0 is the watching cat. Seen counts consecutive ticks the owner stares at it from within
     * 12 blocks (144), and resets to 0 when the gaze breaks. At 60 it warns. At 80, with room, it
     * turns into kind 1 and speaks once. Kind 1 shines its light on viewers every 5 aged ticks,
     * starts retreating or idling after 110 ticks, and after 500 ticks leaves if unobserved or
     * with the owner beyond 16 blocks.
     */
    private void cat(ServerLevel level, ServerPlayer owner, companion dog,
                     performer visitor, int age) {
        visitor.m_21563_().m_24960_(dog, 10, 8);
        if (visitor.kind() == performer.CAT) {
            int seen = watched(owner, visitor) && owner.m_20280_(visitor) < 144
                    ? state.m_128451_("Seen") + 1 : 0;
            state.m_128405_("Seen", seen);
            if (seen == 60) visitor.warnAsCat();
            if (age % 20 == 0 && visitor.m_20280_(dog) > 16) visitor.m_21573_().m_5624_(dog, 0.7);
            if (visitor.m_20280_(dog) < 9) visitor.m_21573_().m_26573_();
            if (seen >= 80 && intrusion.inspectionSpace(level, visitor.m_20182_())) {
                visitor.m_21573_().m_26573_(); visitor.kind(performer.MUTANT_CAT); visitor.clip("warn");
                state.m_128405_("Speaking", age); visitor.startSpeech("inevitable");
                for (ServerPlayer item : level.m_6907_())
                    if (item.m_20280_(visitor) < 576 && item.m_142582_(visitor))
                        cuesheet.voice(item, "inevitable");
            }
            return;
        }
        int since = age - state.m_128451_("Speaking");
        if (age % 5 == 0) for (ServerPlayer item : level.m_6907_())
            if (item.m_6084_() && !item.m_5833_() && item.m_20280_(visitor) < 576
                    && item.m_142582_(visitor)) cuesheet.catLight(item, 1, 30, 0);
        if (since > 110) {
            // After 110 ticks, the cat retreats when in water, when the owner is within 3 blocks,
            // or after 300 ticks. Otherwise it stands idle.
            if (visitor.m_20069_() || owner.m_20280_(visitor) < 9 || since > 300) retreat(visitor, owner, age);
            else {
            visitor.m_21573_().m_26573_(); visitor.clip("idle");
            }
        }
        if (since > 500 && (!farewell.observed(level, visitor) || owner.m_20280_(visitor) > 256))
            depart(level, visitor);
    }

    /**
     * A ward, when present, overrides everything else. Seen rises by 1 per watched tick and falls
     * by 2 otherwise, never below 0. Coming within 9 blocks (81) or reaching 100 makes Mr. Pickles
     * aggressive, and after 45 more ticks he hunts. A calm Mr. Pickles leaves after age 600 once
     * unobserved.
     */
    private void pickles(ServerLevel level, ServerPlayer owner,
                         performer visitor, int age) {
        if (ward(level, visitor, age)) return;
        visitor.m_21563_().m_24960_(owner, 15, 10);
        boolean close = owner.m_20280_(visitor) < 81;
        int seen = watched(owner, visitor) ? state.m_128451_("Seen") + 1 : Math.max(0, state.m_128451_("Seen") - 2);
        state.m_128405_("Seen", seen);
        if (!state.m_128471_("Aggressive") && (close || seen >= 100)) {
            state.m_128379_("Aggressive", true); state.m_128405_("Speaking", age);
            visitor.clip("threat");
            visitor.m_5496_(SoundEvents.f_12619_, 1, 0.5F);
        }
        if (state.m_128471_("Aggressive")) {
            if (age - state.m_128451_("Speaking") > 45) hunt(level, owner, visitor, age, false);
            else visitor.m_21573_().m_26573_();
        } else {
            visitor.clip("idle");
            if (age > 600 && !farewell.observed(level, visitor)) depart(level, visitor);
        }
    }

    /**
     * Returns true while a ward holds him or he is walking to an offering. While a ward holds, he
     * is frozen with his horizontal motion zeroed, and after 1200 held ticks the encounter
     * finishes as fed. A ward whose containment breaks is dropped and makes him aggressive at
     * once.
     */
    private boolean ward(ServerLevel level, performer visitor, int age) {
        if (state.m_128441_("Ward")) {
            BlockPos circle = BlockPos.m_122022_(state.m_128454_("Ward"));
            if (!containment.intact(level, circle)) {
                state.m_128473_("Ward"); state.m_128379_("Aggressive", true);
                state.m_128405_("Speaking", age);
                return false;
            }
            int held = state.m_128451_("WardTicks") + 1;
            state.m_128405_("WardTicks", held);
            visitor.m_21573_().m_26573_();
            visitor.m_20256_(visitor.m_20184_().m_82542_(0, 1, 0));
            visitor.clip("listen");
            // Every 12 aged ticks, draws 8 columns of 6 particles each, 45° apart, on a radius of
            // 1.7 around the ward's centre.
            if (age % 12 == 0) for (int side = 0; side < 8; side++)
                for (int height = 0; height < 6; height++) {
                    double angle = side * Math.PI / 4;
                    level.m_8767_(ParticleTypes.f_123744_, circle.m_123341_() + 0.5 + Math.sin(angle) * 1.7,
                            circle.m_123342_() + 0.25 + height * 0.5,
                            circle.m_123343_() + 0.5 + Math.cos(angle) * 1.7, 0, 0, 0.01, 0, 0.1);
                }
            if (held >= 1200) {
                level.m_8767_(ParticleTypes.f_123755_, visitor.m_20185_(), visitor.m_20186_() + 1.5,
                        visitor.m_20189_(), 35, 0.5, 1, 0.5, 0.03);
                finish(level.m_7654_(), true);
            }
            return true;
        }
        ItemEntity offering = state.m_128403_("Offering")
                && level.m_8791_(state.m_128342_("Offering")) instanceof ItemEntity found ? found : null;
        // The tracked offering is dropped when it is gone, is no longer the expected item, is more
        // than 24 blocks away (576) or sits outside intact containment. A new one is searched for
        // every 20 aged ticks.
        if (offering != null && (!offering.m_6084_() || !offering.m_32055_().m_150930_(Items.f_42500_)
                || visitor.m_20280_(offering) > 576 || !containment.intact(level, offering.m_20183_()))) {
            state.m_128473_("Offering");
            offering = null;
        }
        if (offering == null && age % 20 == 0) {
            offering = containment.offering(level, visitor.m_20183_());
            if (offering != null) state.m_128362_("Offering", offering.m_20148_());
        }
        if (offering == null) return false;
        // Beyond 1.5 blocks (2.25 squared) he walks to the offering. A path that cannot be made
        // drops it. Within reach, the ward is recorded at the offering's block and one item is
        // consumed, and the entity is removed when the stack empties.
        if (visitor.m_20280_(offering) > 2.25) {
            visitor.clip("walk");
            if (age % 20 == 0 && !visitor.m_21573_().m_5624_(offering, 1.05)) {
                state.m_128473_("Offering");
                return false;
            }
            return true;
        }
        state.m_128356_("Ward", offering.m_20183_().m_121878_());
        state.m_128405_("WardTicks", 0); state.m_128473_("Offering");
        offering.m_32055_().m_41774_(1);
        if (offering.m_32055_().m_41619_()) offering.m_146870_();
        return true;
    }

    /**
     * In peaceful difficulty, or when the owner passes m_7500_, the hunter only retreats and
     * leaves after age 200. Otherwise it chases the owner every 12 ticks, and while unseen it goes
     * to the last seen position for up to 140 ticks before stopping. It strikes within 2 blocks (4
     * squared) every 30 ticks, for 3 damage as a companion and 4 otherwise, and gives up after 200
     * unseen ticks.
     */
    private void hunt(ServerLevel level, ServerPlayer owner, Mob visitor, int age, boolean wolf) {
        if (level.m_46791_() == Difficulty.PEACEFUL || owner.m_7500_()) {
            retreat(visitor, owner, age); if (age > 200) depart(level, visitor); return;
        }
        boolean seen = visitor.m_142582_(owner);
        int unseen = seen ? 0 : state.m_128451_("Unseen") + 1;
        state.m_128405_("Unseen", unseen);
        if (seen) {
            state.m_128347_("LastX", owner.m_20185_()); state.m_128347_("LastY", owner.m_20186_());
            state.m_128347_("LastZ", owner.m_20189_()); visitor.m_21563_().m_24960_(owner, 25, 15);
        }
        if (age % 12 == 0) {
            if (seen) visitor.m_21573_().m_5624_(owner, wolf ? 1.05 : 1.2);
            else if (unseen < 140 && state.m_128441_("LastX"))
                visitor.m_21573_().m_26519_(state.m_128459_("LastX"), state.m_128459_("LastY"),
                        state.m_128459_("LastZ"), 0.85);
            else visitor.m_21573_().m_26573_();
        }
        if (visitor instanceof performer performer) performer.clip(visitor.m_21573_().m_26571_() ? "idle" : "walk");
        if (visitor instanceof companion actor && (actor.activity() != activity.ATTACK || actor.actionTicks <= 0))
            actor.activity(activity.FOLLOW, 0);
        if (seen && visitor.m_20280_(owner) < 4 && age % 30 == 0) {
            owner.m_6469_(visitor.m_269291_().m_269333_(visitor), visitor instanceof companion ? 3 : 4);
            if (visitor instanceof companion actor) actor.activity(activity.ATTACK, 14);
        }
        if (age % 200 == 1)
            visitor.m_5496_(SoundEvents.f_12619_, 0.8F, 0.5F);
        if (unseen >= 200) depart(level, visitor);
    }

    /**
     * Counts either the main actor or an admitted visitor being observed. This keeps a
     * distant-owner encounter alive while someone is watching.
     */
    private boolean hasAudience(ServerLevel level, Mob visitor) {
        if (farewell.observed(level, visitor)) return true;
        Entity actor = state.m_128403_("Visitor") ? level.m_8791_(state.m_128342_("Visitor")) : null;
        return actor != null && admits(actor) && farewell.observed(level, actor);
    }

    /**
     * Runs only once per encounter, guarded by Departure. A paused fight cat is preserved first,
     * so that the cat cancellations below no longer see it. For an impostor, every scene is
     * cancelled, any cat riding it starts its release, and it stops responding to voice.
     */
    private void depart(ServerLevel level, Mob visitor) {
        if (state.m_128441_("Departure")) return;
        preservePausedFightCat(level);
        state.m_128365_("Departure", new CompoundTag());
        visitor.m_21573_().m_26573_();
        if (visitor instanceof companion actor) {
            Entity motherEntity = state.m_128403_("Dog") ? level.m_8791_(state.m_128342_("Dog")) : null;
            doubles.cancel(motherEntity instanceof companion mother ? mother : null, actor, state);
            playtime.cancel(level, motherEntity instanceof companion mother ? mother : null, actor, state);
            ledge.cancel(motherEntity instanceof companion mother ? mother : null, actor, state);
            fishing.cancel(motherEntity instanceof companion mother ? mother : null, actor, state);
            fright.cancel(level, motherEntity instanceof companion mother ? mother : null, state);
            scheme.cancel(level, actor, state);
            if (state.m_128403_("Visitor") && level.m_8791_(state.m_128342_("Visitor"))
                    instanceof performer cat) confrontation.cancel(level, actor, cat, state);
            apparition.cancel(level, actor, state);
            apology.cancel(level, actor, state); perception.cancel(actor, state, state.m_128451_("Age")); stash.cancel(level, actor, state);
            if (actor.m_20202_() instanceof performer cat) inspection.beginRelease(cat, actor);
            actor.voiceResponsive(false);
        }
    }

    /**
     * Every 20 aged ticks, paths 7 blocks straight away from the owner, measured only horizontally
     * because the vertical part is dropped before normalising.
     */
    private static void retreat(Mob visitor, ServerPlayer owner, int age) {
        if (age % 20 == 0) {
            Vec3 away = visitor.m_20182_().m_82546_(owner.m_20182_())
                    .m_82542_(1, 0, 1).m_82541_().m_82490_(7);
            Vec3 target = visitor.m_20182_().m_82549_(away);
            visitor.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 1.1);
        }
        if (visitor instanceof performer performer) performer.clip(visitor.m_21573_().m_26571_() ? "idle" : "walk");
    }

    /**
     * Ends the encounter but keeps this one impostor in the world. `kept` is cleared in a finally
     * block, so it never leaks into a later finish.
     */
    public void handOver(MinecraftServer server, companion impostor) {
        kept = impostor.m_20148_();
        try { finish(server, false); } finally { kept = null; }
    }

    /**
     * Cleans up in order. The paused fight cat is released first so it is not removed. Pending
     * visit days are written to history, then every helper is cancelled. The visitor and actor are
     * removed only while they still pass admits. That must happen before `state` is replaced,
     * because admits needs the current Token. The new `state` keeps Introduced, Incidents (+1 when
     * fed) and Previous, and draws a fresh Rest.
     */
    public void finish(MinecraftServer server, boolean feasted) {
        missingTicks = 0; loginGrace = 0;
        ServerLevel level = level(server);
        if (level != null) preservePausedFightCat(level);
        if (level != null && state.m_128403_("Actor")) {
            homeward.prepare(level, state);
            Entity actor = level.m_8791_(state.m_128342_("Actor"));
            Entity motherEntity = state.m_128403_("Dog") ? level.m_8791_(state.m_128342_("Dog")) : null;
            if (motherEntity instanceof companion motherForCat && waitingForCat()) catVisitDay(level, motherForCat);
            if (motherEntity instanceof companion motherForPickles && waitingForPickles()) picklesVisitDay(level, motherForPickles);
            doubles.cancel(motherEntity instanceof companion mother ? mother : null,
                    actor instanceof companion impostor ? impostor : null, state);
            homeward.cancel(level, motherEntity instanceof companion mother ? mother : null,
                    actor instanceof companion impostor ? impostor : null, state);
            playtime.cancel(level, motherEntity instanceof companion mother ? mother : null,
                    actor instanceof companion impostor ? impostor : null, state);
            ledge.cancel(motherEntity instanceof companion mother ? mother : null,
                    actor instanceof companion impostor ? impostor : null, state);
            fishing.cancel(motherEntity instanceof companion mother ? mother : null,
                    actor instanceof companion impostor ? impostor : null, state);
            fright.cancel(level, motherEntity instanceof companion mother ? mother : null, state);
            scheme.cancel(level, actor instanceof companion impostor ? impostor : null, state);
            apology.cancel(level, actor instanceof companion impostor ? impostor : null, state);
            stash.cancel(level, actor instanceof companion impostor && admits(impostor) ? impostor : null, state);
            if (actor instanceof companion impostor && admits(impostor)) {
                if (state.m_128403_("Visitor") && level.m_8791_(state.m_128342_("Visitor"))
                        instanceof performer cat) confrontation.cancel(level, impostor, cat, state);
                apparition.cancel(level, impostor, state);
                inspection.release(impostor);
            }
            if (state.m_128403_("Visitor")) {
                Entity visitor = level.m_8791_(state.m_128342_("Visitor"));
                if (visitor != null && admits(visitor)) visitor.m_146870_();
            }
            if (actor != null && admits(actor) && !actor.m_20148_().equals(kept)) actor.m_146870_();
        }
        int incidents = state.m_128451_("Incidents") + (feasted ? 1 : 0);
        String previous = state.m_128461_("Kind");
        state = new CompoundTag();
        state.m_128379_("Introduced", true);
        state.m_128405_("Incidents", incidents);
        state.m_128359_("Previous", previous);
        // eligibility.rest receives the configured rest minutes, the updated incident count, and a
        // random value from 0 to 3 drawn from the overworld random source.
        state.m_128405_("Rest", eligibility.rest(config.HORROR_REST_MINUTES.get(), incidents,
                server.m_129783_().f_46441_.m_188503_(4)));
        m_77762_();
    }

    /**
     * Acts only during a pending fight retry. A cat that can be released is cleared from Visitor,
     * so neither depart nor finish removes it or cancels its fight.
     */
    private void preservePausedFightCat(ServerLevel level) {
        if (!confrontation.retrying(state) || !state.m_128403_("Visitor")) return;
        Entity visitor = level.m_8791_(state.m_128342_("Visitor"));
        if (visitor != null && releasePausedFightCat(visitor)) state.m_128473_("Visitor");
    }

    /**
     * Strips the encounter key, the pause marker and Expires, but only when the marker still
     * matches the cat's own token. After that, recover no longer treats the cat as a stale story
     * entity, and admits rejects it.
     */
    private static boolean releasePausedFightCat(Entity visitor) {
        if (!(visitor instanceof performer)) return false;
        CompoundTag persistent = visitor.getPersistentData();
        var own = persistent.m_128469_(KEY);
        if (!persistent.m_128403_(PAUSED_FIGHT_CAT) || !own.m_128403_("Token")
                || !persistent.m_128342_(PAUSED_FIGHT_CAT).equals(own.m_128342_("Token"))) return false;
        persistent.m_128473_(KEY);
        persistent.m_128473_(PAUSED_FIGHT_CAT);
        persistent.m_128473_("Expires");
        return true;
    }
}
