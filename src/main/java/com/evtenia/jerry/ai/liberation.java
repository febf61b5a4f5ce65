/*
 * Keeps one rescue story as world saved data and moves it forward each server tick. A single state
 * compound, tied to the run by a random Token, holds the phase, each actor's UUID and last known
 * address, and the story flags. The phases run from preparation through entrance, domain, escape
 * and landing, flight and recovery, planning, watching, return, contained and banishing, to
 * finished. tick() drives the phases, player actions change the state between ticks, and entity
 * hooks ask whether an entity belongs to the current run. Every change marks the data dirty, so
 * the state, return receipts, progress and pet returns are all saved.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.cage;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.decoy;
import com.evtenia.jerry.entity.ferry;
import com.evtenia.jerry.entity.hound;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.entity.rift;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.cuesheet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

/**
 * Only one instance exists per server, fetched through get(). state is replaced whole when a
 * rescue starts or is cancelled. The other three compounds outlive a rescue, so players and the
 * real dog can still be returned after the state is cleared.
 */
public final class liberation extends SavedData {

    /**
     * Key of the compound in an entity's persistent data that ties the entity to a rescue. The
     * compound holds the rescue's Token, and isRescueActor compares it with the current one.
     */
    public static final String KEY = "JerryPicklesRescue";

    /**
     * Everything about the current rescue. The Token key is present only while a rescue is active,
     * and an empty compound means no rescue.
     */
    private CompoundTag state = new CompoundTag();
    /**
     * Return receipts, keyed by player UUID string. Each receipt holds the Token, dimension,
     * packed position, yaw and pitch to send the player back to, plus a Cancelled flag once the
     * rescue is cancelled.
     */
    private CompoundTag returns = new CompoundTag();
    /**
     * Real-dog UUID strings whose encounter milestones are still waiting to be written. They stay
     * here until the dog is loaded in some level.
     */
    private CompoundTag progress = new CompoundTag();
    /**
     * Pending trips home for real dogs, keyed by dog UUID string. Each entry holds the target
     * dimension, position and a LastSeen address, and applyPetReturns retries it until it
     * succeeds.
     */
    private CompoundTag petReturns = new CompoundTag();
    /**
     * Game time of the last tick() that ran. Starting at Long.MIN_VALUE means the first call
     * always runs.
     */
    private long lastTick = Long.MIN_VALUE;
    /**
     * Counts consecutive repair checks that found no valid rift, one counter for each kind of
     * rift. repairRift only respawns a rift after the third miss.
     */
    private int missingEntrance;
    private int missingExit;
    /**
     * These two are set only while travel() runs a transfer. keepsImpostor uses them so the moving
     * false dog is not discarded halfway between levels.
     */
    private UUID travellingDog;
    private String travellingTo;
    static final String STAGE = "Stage";
    /**
     * Ticks the false dog lies in the "fallen" mode before Pickles is placed or spawned in the
     * doorway.
     */
    static final int PICKLES_DELAY = 60;
    static final int FURY_AT = 100;
    static final int FURY_TICKS = 58;
    /**
     * Held ticks in the cage before forfeit.teach first runs. After that it runs again every 20
     * held ticks.
     */
    static final int CHOCOLATE_AFTER = 200;
    static final int CAGING_FLASH = 8;
    static final int FURY_FLASH = 9;
    static final int CAGING_TICKS = 16;
    /**
     * ChaseThemeTicks stops counting here. From then on, players in the domain get chaseHeard once
     * a second.
     */
    static final int CHASE_THEME_TICKS = 580;
    /**
     * Navigation speed passed on every fifth age tick while Pickles chases a player.
     */
    static final double CHASE_SPEED = 2.3;
    /**
     * Length of the banishing finale in ticks. banish clamps BanishTicks to this value and
     * finishes the rescue when it gets there.
     */
    public static final int FINALE_TICKS = 726;

    /**
     * The data always lives in the overworld's data storage and is created empty when none exists,
     * so every dimension shares one rescue.
     */
    public static liberation get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
            liberation::load, liberation::new, "jerry_pickles_rescue");
    }

    /**
     * Builds the instance from a saved tag. The state is first passed to visitation.loaded, and
     * then two derived facts are rebuilt from it.
     */
    public static liberation load(CompoundTag tag) {
        liberation rescue = new liberation();
        // Compounds are copied on load and on save, so the saved tag and the live state never
        // share one object.
        rescue.state = tag.m_128469_("Visit").m_6426_();
        visitation.loaded(rescue.state);
        rescue.returns = tag.m_128469_("Returns").m_6426_();
        rescue.progress = tag.m_128469_("Progress").m_6426_();
        rescue.petReturns = tag.m_128469_("PetReturns").m_6426_();
        // A populated domain means the dog has already been spawned.
        if (rescue.state.m_128471_("Populated")) {
            rescue.state.m_128379_("DogSpawned", true);
        }
        // Rebuild the visitor list from the return receipts of this rescue.
        if (rescue.active()) {
        // Only receipts carrying the current Token count. Receipts left over from an older rescue
        // never make their players visitors again.
        CompoundTag visitors = rescue.state.m_128469_("Visitors");
        for (String id : rescue.returns.m_128431_()) {
            CompoundTag receipt = rescue.returns.m_128469_(id);
            if (receipt.m_128403_("Token")
                && receipt.m_128342_("Token").equals(
                    rescue.state.m_128342_("Token"))) {
                visitors.m_128379_(id, true);
            }
        }
        rescue.state.m_128365_("Visitors", visitors);
        }
        return rescue;
    }

    /**
     * Writes all four compounds under fixed keys. load reads back the same keys: Visit, Returns,
     * Progress and PetReturns.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("Visit", state.m_6426_());
        tag.m_128365_("Returns", returns.m_6426_());
        tag.m_128365_("Progress", progress.m_6426_());
        tag.m_128365_("PetReturns", petReturns.m_6426_());
        return tag;
    }

    /**
     * The presence of Token is the only test of whether a rescue is active. cancel and the failed
     * start in startFinalScene clear it by replacing the whole state.
     */
    public boolean active() {
        return state.m_128403_("Token");
    }

    /**
     * Active but not in "finished". A finished rescue still has a Token, so active() alone would
     * count it as busy.
     */
    public boolean busy() {
        return active() && !phase().equals("finished");
    }

    /**
     * Gives "quiet" when no rescue is active. An active state with no Phase string reads as empty
     * and falls to the default case in status().
     */
    public String phase() {
        return active() ? state.m_128461_("Phase") : "quiet";
    }

    // Skips to the last tick of Pickles' patience while he is held in the circle.
    public String hurryForfeit() {
        // An empty return string means success; any other string is a message for the player.
        if (!active() || !phase().equals("contained")) {
            return "Mr. Pickles is not held in the circle yet.";
        }
        if (!state.m_128471_("Forfeit")) {
            // contain adds one to Patience before comparing it with 6000. Writing 5999 therefore
            // makes the next contained tick reach 6000 and start the forfeit, unless the forfeit
            // has already begun.
            state.m_128405_("Patience", 5999);
        }
        m_77762_();
        return "";
    }

    /**
     * A player takes part when they are the Owner who started the capture, the Rescuer who freed
     * or banished the dog, or a listed Visitor keyed by UUID string. Null or inactive gives false.
     */
    public boolean isParticipant(ServerPlayer player) {
        if (player == null || !active()) {
            return false;
        }
        UUID id = player.m_20148_();
        return (state.m_128403_("Owner") && state.m_128342_("Owner").equals(id))
            || (state.m_128403_("Rescuer") && state.m_128342_("Rescuer").equals(id))
            || state.m_128469_("Visitors").m_128471_(player.m_20149_());
    }

    // Same check as isParticipant, by id, so it also works for players who are offline.
    public boolean participant(UUID id) {
        return id != null && active()
            && ((state.m_128403_("Owner") && state.m_128342_("Owner").equals(id))
                || (state.m_128403_("Rescuer") && state.m_128342_("Rescuer").equals(id))
                || state.m_128469_("Visitors").m_128471_(id.toString()));
    }

    /**
     * True only for the non-impostor whose UUID is stored as Real in the current rescue.
     */
    public boolean isRealCompanion(companion dog) {
        return active() && !dog.isImpostor() && matches("Real", dog);
    }

    /**
     * Each field is written only when it differs, so calling this on every recover() does not keep
     * rewriting unchanged values on the dog.
     */
    private void restoreReal(companion dog) {
        if (dog.phase() != 1) {
            dog.phase(1);
        }
        if (dog.monster()) {
            dog.monster(false);
        }
        if (dog.funnyTick() != 0) {
            dog.funnyTick(0);
        }
        dog.voiceResponsive(true);
    }

    /**
     * Clears the scene pose, monster form, target and movement flags, and sets the dog back to
     * FOLLOW. Scenes call this before handing the dog to normal behaviour.
     */
    private void releaseForm(companion fake) {
        fake.monster(false);
        fake.scenePose(0);
        fake.m_21839_(false);
        fake.m_21837_(false);
        fake.m_21557_(false);
        fake.m_20242_(false);
        fake.m_6710_(null);
        fake.activity(activity.FOLLOW, 0);
    }

    /**
     * Skipped while an aftermath action with a Token is running, because that action sets its own
     * poses. Otherwise the dog is released only if it shows a scene pose, monster form, REST or a
     * sitting-type flag.
     */
    private void repairForm(companion fake) {
        if (state.m_128469_("AftermathBehavior").m_128469_("Action")
                .m_128403_("Token")) {
            return;
        }
        if (fake.monster() || fake.m_21827_() || fake.m_21825_()
            || fake.scenePose() != 0
            || fake.activity() == activity.REST) {
            releaseForm(fake);
        }
    }

    /**
     * The real dog counts as on the journey only while it stands in the domain dimension and the
     * phase is domain, escape or landing.
     */
    public boolean isJourneyCompanion(companion dog) {
        return isRealCompanion(dog)
            && dog.m_9236_().m_46472_().equals(domain.DIMENSION)
            && (phase().equals("domain") || phase().equals("escape")
                || phase().equals("landing"));
    }

    /**
     * Moving the current decoy while the circle is watched or armed breaks the trap. The rescue
     * goes back to planning with Age and WatchTicks reset, and a new site has to be found.
     */
    public void movedDecoy(decoy lure) {
        if (!phase().equals("watching") && !phase().equals("return")) {
            return;
        }
        baiting.Site trap = baiting.load(state.m_128469_("Trap"));
        if (trap != null && trap.decoy().equals(lure.m_20148_())) {
            resetConfrontation((ServerLevel) lure.m_9236_());
            state.m_128473_("Trap");
            state.m_128359_("Phase", "planning");
            state.m_128405_("Age", 0);
            state.m_128405_("WatchTicks", 0);
            m_77762_();
        }
    }

    /**
     * The && binds tighter than ||. So the ferry heads for the drop either during an escape before
     * it has carried the dog back and before the exit is ready, or whenever some player still
     * needs a ride.
     */
    public boolean returningToDrop(ferry ferry) {
        return isRescueActor(ferry)
            && (phase().equals("escape") && !state.m_128471_("ReturnedByFerry")
                && !state.m_128471_("ExitReady")
                || collectingReturnees(ferry));
    }

    /**
     * A receipt is pending while it carries the current Token and has not been cancelled. Players
     * with no receipt read as an empty compound and are never pending.
     */
    private boolean pendingReturn(String player) {
        CompoundTag receipt = returns.m_128469_(player);
        return active()
            && !receipt.m_128471_("Cancelled")
            && receipt.m_128403_("Token")
            && receipt.m_128342_("Token").equals(state.m_128342_("Token"));
    }

    /**
     * ferry.nearest is worked out once at an offset of DROP and once at the player. A player whose
     * value is no more than 8 below the drop's value still needs the ferry, along with being
     * rescued, in the domain, alive and not a spectator.
     */
    private boolean needsFerry(ServerPlayer player) {
        double drop = ferry.nearest(Vec3.m_82539_(domain.DROP.m_122020_(3)));
        return state.m_128471_("Rescued")
            && pendingReturn(player.m_20149_())
            && player.m_9236_().m_46472_().equals(domain.DIMENSION)
            && player.m_6084_() && !player.m_5833_()
            && ferry.nearest(player.m_20182_()) >= drop - 8.0;
    }

    /**
     * True when some player in the ferry's level needs a ride and is not already riding this
     * vessel.
     */
    public boolean collectingReturnees(ferry vessel) {
        return isRescueActor(vessel)
            && ((ServerLevel) vessel.m_9236_()).m_6907_().stream()
                .anyMatch(player -> needsFerry(player)
                    && player.m_20201_() != vessel);
    }

    /**
     * During the journey the ferry waits for every live participant who is not aboard. After
     * Rescued it waits only for those needsFerry still counts.
     */
    public boolean waitingForParty(ferry vessel) {
        if (!isRescueActor(vessel)) {
            return false;
        }
        return ((ServerLevel) vessel.m_9236_()).m_6907_().stream()
            .anyMatch(player -> isParticipant(player)
                && player.m_6084_() && !player.m_5833_()
                && player.m_20201_() != vessel
                && (!state.m_128471_("Rescued") || needsFerry(player)));
    }

    /**
     * True means the ferry should keep waiting for the real dog. It never waits when the dog is
     * not tracked or outside the journey phases. It does wait while the dog is missing or dead.
     */
    public boolean waitingForCompanion(ferry vessel) {
        if (!isRescueActor(vessel) || !state.m_128403_("Real")
            || !Set.of("domain", "escape", "landing").contains(phase())) {
            return false;
        }
        Entity real = actor(((ServerLevel) vessel.m_9236_()).m_7654_(), "Real");
        if (!(real instanceof companion dog) || !dog.m_6084_()) {
            return true;
        }
        // The real dog is already aboard. During an escape before the exit is ready, the ferry
        // keeps waiting until the false dog is aboard too.
        if (dog.m_20201_() == vessel) {
            if (!phase().equals("escape") || state.m_128471_("ExitReady")) {
                return false;
            }
            Entity fake = actor(((ServerLevel) vessel.m_9236_()).m_7654_(),
                "Fake");
            // Until the other dog is aboard, put Jerry back on the bank.
            if (fake != null && fake.m_20201_() != vessel
                && dog.scenePose() != carrying.CARRYING) {
                // The dog is only set down while the ferry is not sailing, and only onto a bank
                // block whose fluid state is empty, so it never lands in water.
                if (!vessel.sailing()) {
                    Vec3 bank = vessel.m_7688_(dog);
                    if (vessel.m_9236_().m_6425_(BlockPos.m_274446_(bank))
                        .m_76178_()) {
                        dog.m_8127_();
                        dog.m_146884_(bank);
                    }
                }
            }
            return fake == null || fake.m_20201_() != vessel;
        }
        // Pathing is retried only on every tenth tick of the dog, and only when it is in the
        // ferry's level and not riding. Every other tick simply reports that the ferry is still
        // waiting.
        if (dog.m_9236_() != vessel.m_9236_() || dog.m_20159_()
            || dog.f_19797_ % 10 != 0) {
            return true;
        }
        // During the escape Jerry only walks to the ferry once the exit is ready
        // or in pose 12.
        if (phase().equals("escape") && !state.m_128471_("ExitReady")
            && dog.scenePose() != carrying.CARRYING) {
            return true;
        }
        dog.m_21573_().m_5624_(vessel, 1.2);
        return true;
    }

    /**
     * Records that the ferry brought the false dog back to the first ferry point. The ferry must
     * be within 1 block of the point, and the dog within 16 blocks of the ferry, since 256 is 16
     * squared. Escape phase only.
     */
    public void returnedByFerry(ferry vessel) {
        if (!phase().equals("escape") || !isRescueActor(vessel)
                || vessel.m_20182_().m_82557_(ferry.point(0)) > 1.0) {
            return;
        }
        Entity passenger = actor(((ServerLevel) vessel.m_9236_()).m_7654_(), "Fake");
        if (passenger instanceof companion fake && fake.m_9236_() == vessel.m_9236_()
                && fake.m_20280_(vessel) <= 256.0) {
            state.m_128379_("ReturnedByFerry", true);
            fake.expression(11);
            m_77762_();
        }
    }

    /**
     * A cage belongs to this rescue only while a Ward exists in the contained or banishing phase,
     * and only if the cage's rescueId matches the Token and its UUID matches the stored Cage.
     */
    public boolean ownsCage(cage pen) {
        return active() && (phase().equals("contained") || phase().equals("banishing"))
            && state.m_128441_("Ward") && state.m_128342_("Token").equals(pen.rescueId())
            && matches("Cage", pen);
    }

    /**
     * The aftermath action must name this false dog and carry the same token the caller holds. A
     * stale action therefore cannot drive a dog after a new one has replaced it.
     */
    public boolean ownsAftermath(companion fake, UUID token) {
        CompoundTag aftermath = state.m_128469_("AftermathBehavior");
        CompoundTag action = aftermath.m_128469_("Action");
        return phase().equals("contained") && isRescueActor(fake)
            && aftermath.m_128403_("Dog")
            && aftermath.m_128342_("Dog").equals(fake.m_20148_())
            && action.m_128403_("Token")
            && action.m_128342_("Token").equals(token);
    }

    /**
     * Each shore-rest step must match at both levels: the action's token and mode, then the
     * companion sub-tag's token and dog. Control ends once Done is set or Active is cleared.
     */
    public boolean ownsShoreCompanion(companion real, UUID token) {
        CompoundTag action = state.m_128469_("AftermathBehavior")
            .m_128469_("Action");
        CompoundTag companionTag = action.m_128469_("Companion");
        return phase().equals("contained") && isRealCompanion(real)
            && action.m_128461_("Mode").equals("shore_rest")
            && action.m_128403_("Token")
            && action.m_128342_("Token").equals(token)
            && companionTag.m_128403_("Token")
            && companionTag.m_128342_("Token").equals(token)
            && companionTag.m_128403_("Dog")
            && companionTag.m_128342_("Dog").equals(real.m_20148_())
            && companionTag.m_128471_("Active")
            && !companionTag.m_128471_("Done");
    }

    /**
     * Both dogs share one bed action, but each has its own receipt under "Fake" or "Real".
     * Ownership is checked with isRescueActor for the impostor and isRealCompanion for the real
     * dog.
     */
    public boolean ownsSharedBed(companion dog, UUID token) {
        CompoundTag action = state.m_128469_("AftermathBehavior")
            .m_128469_("Action");
        CompoundTag bed = action.m_128469_("BedRest");
        CompoundTag receipt = bed.m_128469_(dog.isImpostor() ? "Fake" : "Real");
        return phase().equals("contained")
            && (dog.isImpostor() ? isRescueActor(dog) : isRealCompanion(dog))
            && action.m_128461_("Mode").equals("shared_bed")
            && action.m_128403_("Token")
            && action.m_128342_("Token").equals(token)
            && receipt.m_128403_("Token")
            && receipt.m_128342_("Token").equals(token)
            && receipt.m_128403_("Dog")
            && receipt.m_128342_("Dog").equals(dog.m_20148_());
    }

    /**
     * Text for the current phase. "quiet", and any phase not listed, fall to the default line.
     */
    public String status() {
        return switch (phase()) {
            case "preparation" -> preparation.status(state);
            case "entrance" -> "The way is open. Step into the circle when you're ready.";
            case "domain" -> "Find the other dog. He must open the way back.";
            case "escape" -> "The other dog is free. Bring him back to the rift.";
            case "landing" -> "Give him a moment to open the way home.";
            case "flight" -> "Pickles followed you. Find shelter for the injured dog.";
            case "recovery" -> "The rescued dog needs time to recover nearby.";
            case "planning" -> "Read his plan. Prepare a decoy and four lit candles under a roof.";
            case "return" -> "Lure Pickles into the middle of the candle circle.";
            case "contained" -> "The other dog has something for you.";
            case "watching" -> "Pickles is outside. Keep your distance.";
            case "banishing", "finished" -> "The dogs are home.";
            default -> "The rift has gone quiet.";
        };
    }

    /**
     * An entity belongs to the rescue only if its persistent KEY tag carries the current Token and
     * the type-specific check also passes. A tag from an older rescue fails even when the UUID
     * matches.
     */
    public boolean isRescueActor(Entity actor) {
        CompoundTag own = actor.getPersistentData().m_128469_(KEY);
        if (!active() || !own.m_128403_("Token")
            || !own.m_128342_("Token").equals(state.m_128342_("Token"))) {
            return false;
        }
        // Hounds are owned through the passage or swarm bookkeeping in the state, not through a
        // stored actor name.
        if (actor instanceof hound wolf) {
            return passage.owns(state, wolf) || swarm.owns(state, wolf);
        }
        if (actor instanceof companion dog) {
            return dog.isImpostor() && matches("Fake", actor)
                && keepsImpostor(dog);
        }
        // Pickles is the performer of kind 2 and the writing is kind 3. Each must also match its
        // stored UUID.
        if (actor instanceof performer visitor) {
            return (visitor.kind() == performer.PICKLES && matches("Pickles", actor))
                || (visitor.kind() == performer.WRITING && matches("Writing", actor));
        }
        if (actor instanceof cage pen) {
            return ownsCage(pen);
        }
        // Any other type is owned only when it is a Boat stored as "Boat". This covers the ferry.
        return actor instanceof Boat && matches("Boat", actor);
    }

    /**
     * Compares the stored UUID under name with the entity's UUID. It is false when nothing is
     * stored.
     */
    private boolean matches(String name, Entity actor) {
        return state.m_128403_(name) && state.m_128342_(name).equals(actor.m_20148_());
    }

    /**
     * Decides whether an impostor may stay in the world. recover() discards those that fail, and
     * actor() skips them.
     */
    public boolean keepsImpostor(companion dog) {
        if (!active() || !state.m_128471_("DogSpawned")) {
            return true;
        }
        // An impostor that is not the tracked false dog is removed only when its owner is the same
        // as the owner stored in the captured dog's snapshot.
        if (!matches("Fake", dog)) {
            // Another impostor stays unless it belongs to the captured dog's owner.
            CompoundTag captured = state.m_128469_("Dog");
            return !captured.m_128403_("Owner")
                || !captured.m_128342_("Owner").equals(dog.m_21805_());
        }
        // The dog is being moved by travel() right now.
        if (dog.m_20148_().equals(travellingDog)
            && dog.m_9236_().m_46472_().m_135782_().toString()
                .equals(travellingTo)) {
            return true;
        }
        // Prefer the remembered actor address; fall back to the last snapshot.
        String dimension = state.m_128469_("Actors").m_128469_("Fake").m_128461_("Dimension");
        // With no Actors address and no DogDimension snapshot, the dog is kept. Otherwise it must
        // be in the remembered dimension, so a copy left in another level gets removed.
        if (dimension.isEmpty()) {
            dimension = state.m_128461_("DogDimension");
        }
        return dimension.isEmpty()
            || dimension.equals(dog.m_9236_().m_46472_().m_135782_().toString());
    }

    /**
     * Runs after a successful transfer and moves the Fake address, DogDimension and DogPosition to
     * the new copy, so keepsImpostor accepts it later.
     */
    public void transferred(companion previous, Entity moved) {
        if (!active() || !(moved instanceof companion dog)
            || !matches("Fake", previous) || !previous.m_20148_().equals(dog.m_20148_())) {
            return;
        }
        rememberActor("Fake", dog);
        state.m_128359_("DogDimension", dog.m_9236_().m_46472_().m_135782_().toString());
        state.m_128356_("DogPosition", dog.m_20183_().m_121878_());
    }

    /**
     * Wraps a dimension change for an owned false dog. Any other dog is simply transferred.
     */
    public Entity travel(companion dog, ServerLevel destination,
                         Supplier<Entity> transfer) {
        if (!isRescueActor(dog)) {
            return transfer.get();
        }
        travellingDog = dog.m_20148_();
        travellingTo = destination.m_46472_().m_135782_().toString();
        // The finally block clears the travelling fields even when the transfer throws, so the
        // exception in keepsImpostor never outlasts this call.
        try {
            Entity moved = transfer.get();
            if (moved != null && !moved.m_213877_()
                && moved.m_9236_() == destination) {
                transferred(dog, moved);
            }
            return moved;
        } finally {
            travellingDog = null;
            travellingTo = null;
        }
    }

    /**
     * Hook run for each entity; only server levels are handled. It tidies owned actors and hands
     * the dog to the scene helpers to put its stored scene state back.
     */
    public static void recover(Entity actor) {
        if (!(actor.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        liberation rescue = get(level.m_7654_());
        // Refreshes the ferry's remembered address once a second, so actor() can load its chunk if
        // it unloads somewhere else.
        if (actor instanceof ferry && rescue.isRescueActor(actor)
            && actor.f_19797_ % 20 == 0) {
            rescue.rememberActor("Boat", actor);
        }
        // An impostor the rescue does not keep is discarded before any of the later recovery
        // steps.
        if (actor instanceof companion dog
            && dog.isImpostor() && !rescue.keepsImpostor(dog)) {
            actor.m_146870_();
            return;
        }
        if (actor instanceof performer visitor) {
            visitation.recover(visitor, rescue.state);
        }
        if (actor instanceof companion dog) {
            if (rescue.isRealCompanion(dog)) {
                rescue.restoreReal(dog);
            }
            // While Pickles is contained or being banished, a false dog left in a scene pose is
            // released to FOLLOW, unless an aftermath action owns it.
            if (rescue.isRescueActor(dog)
                && (rescue.phase().equals("contained")
                    || rescue.phase().equals("banishing"))) {
                rescue.repairForm(dog);
            }
            clutch.recover(dog, rescue.state);
            strategy.recover(dog, rescue.state);
            stash.recoverFace(dog, rescue.state);
            landing.recover(dog, rescue.state);
        }
        if (!actor.getPersistentData().m_128441_(KEY)) {
            return;
        }
        // Tagged by a rescue that no longer owns it.
        if (!rescue.isRescueActor(actor)) {
            actor.m_146870_();
        }
    }

    /**
     * The exit rift is valid only in the domain dimension. The entrance rift needs the source
     * world, an open source and a journey phase from entrance to landing.
     */
    public boolean ownsRift(rift gate) {
        return active() && state.m_128342_("Token").equals(gate.rescueId())
            && matches(gate.exit() ? "ExitRift" : "Rift", gate)
            && (gate.exit() ? gate.m_9236_().m_46472_().equals(domain.DIMENSION)
                : !state.m_128471_("SourceClosed")
                    && gate.m_9236_().m_46472_().m_135782_().toString().equals(state.m_128461_("Source"))
                    && (phase().equals("entrance") || phase().equals("domain")
                        || phase().equals("escape") || phase().equals("landing")));
    }

    /**
     * True when the rescue drives this dog's behaviour instead of its normal goals. The first
     * clause covers the owned impostor. The others cover the real dog in given phases, and only
     * while it is not working, hearing a command or sitting.
     */
    public static boolean controls(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        liberation rescue = get(level.m_7654_());
        return (dog.isImpostor() && rescue.isRescueActor(dog))
            || (rescue.isRealCompanion(dog)
                && ((rescue.phase().equals("finished") && !dog.working())
                || rescue.phase().equals("watching")
                || ((rescue.phase().equals("flight")
                        || rescue.phase().equals("recovery"))
                    && !rescue.state.m_128471_("HomeClear"))
                || (fatigue.phase(rescue.phase())
                    && !dog.working() && dog.actionTicks == 0
                    && !dog.hearing() && !dog.m_21827_())))
            || (rescue.isJourneyCompanion(dog)
                && rescue.phase().equals("escape")
                && !rescue.state.m_128471_("ExitReady")
                && !dog.m_21827_()
                && dog.actionTicks == 0
                && !dog.working());
    }

    /**
     * Before the exit is ready in an escape, the real dog may board only when it is carrying the
     * false dog, or when the false dog already rides an owned ferry that has a player aboard.
     */
    public boolean canBoardCompanion(companion dog) {
        if (phase().equals("escape") && !state.m_128471_("ExitReady")
            && state.m_128403_("Real")) {
            if (!isJourneyCompanion(dog)) {
                return false;
            }
            // Jerry is already carrying the other dog.
            if (dog.m_20197_().stream().anyMatch(passenger ->
                    passenger instanceof companion rider
                    && carrying.holding(dog, rider))) {
                return true;
            }
            Entity fake = actor(((ServerLevel) dog.m_9236_()).m_7654_(), "Fake");
            return fake != null && fake.m_20201_() instanceof ferry vessel
                && isRescueActor(vessel) && vessel.playerAboard();
        }
        // In every other case, the real dog boards during its journey, and the owned false dog
        // boards during an escape.
        return isJourneyCompanion(dog)
            || (phase().equals("escape") && isRescueActor(dog));
    }

    /**
     * Starts a new rescue from the overworld-side scene. Nothing runs when a rescue is already
     * active or when any precondition fails. The domain itself can never be the source.
     */
    public boolean startCapture(ServerLevel level, ServerPlayer owner, companion real,
                                companion fake) {
        if (active() || owner == null || real == null || fake == null
            || !fake.isImpostor() || real.isImpostor() || !owner.m_6084_()
            || owner.m_5833_() || !real.m_6084_() || !fake.m_6084_()
            || real.m_9236_() != level || fake.m_9236_() != level
            || owner.m_9236_() != level || level.m_46472_().equals(domain.DIMENSION)) {
            return false;
        }
        // The entrance is a standing spot near the false dog, or failing that near the owner.
        // Without either, the capture is refused.
        BlockPos ground = safeFeet(level, fake.m_20183_(), owner);
        if (ground == null) {
            ground = safeFeet(level, owner.m_20183_(), owner);
        }
        if (ground == null) {
            return false;
        }
        // Snapshot of the false dog, used to restore him in the domain.
        CompoundTag snapshot = new CompoundTag();
        // The snapshot must save successfully. restoreDog later rebuilds the captured false dog in
        // the domain from it.
        if (!fake.m_20223_(snapshot)) {
            return false;
        }

        // The old state is thrown away and a fresh Token starts the new rescue. Entities tagged
        // with an older Token stop counting as owned.
        state = new CompoundTag();
        state.m_128362_("Token", UUID.randomUUID());
        state.m_128362_("Owner", owner.m_20148_());
        state.m_128362_("Real", real.m_20148_());
        state.m_128362_("Fake", fake.m_20148_());
        state.m_128365_("Dog", snapshot);
        state.m_128359_("Source", level.m_46472_().m_135782_().toString());
        state.m_128356_("Entrance", ground.m_121878_());
        state.m_128359_("Phase", "preparation");
        restoreReal(real);
        rememberActor("Real", real);
        m_77762_();
        return true;
    }

    public String startCaged(ServerPlayer player, companion real,
                             companion fake, altar.Room room) {
        return startFinalScene(player, real, fake, room, false);
    }

    public String startArise(ServerPlayer player, companion real,
                             companion fake, altar.Room room) {
        return startFinalScene(player, real, fake, room, true);
    }

    /**
     * Shared start for the caged and arise scenes. When a rescue is already active it resumes
     * instead. Otherwise it places everyone, starts a capture and jumps the new rescue straight to
     * return or contained.
     */
    private String startFinalScene(ServerPlayer player, companion real,
                                   companion fake, altar.Room room, boolean arise) {
        if (active()) {
            return arise ? resumeArise(player) : resumeCaged(player);
        }
        ServerLevel level = player.m_284548_();
        if (room == null || real == null || fake == null
            || real.isImpostor() || !fake.isImpostor()
            || real.m_9236_() != level || fake.m_9236_() != level
            || !real.m_6084_() || !fake.m_6084_()
            || !player.m_6084_() || player.m_5833_()
            || level.m_46472_().equals(domain.DIMENSION)) {
            return "The real Jerry and the false Jerry must be here for this scene.";
        }
        BlockPos center = room.center().m_7494_();
        // A region ticket of radius 3 at the circle's chunk keeps the scene loaded while the
        // actors are placed.
        level.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(center), 3, center);

        // The party is every live, non-spectator player within 64 blocks of the caller, since 4096
        // is 64 squared.
        List<ServerPlayer> party = level.m_6907_().stream()
            .filter(p -> p.m_6084_() && !p.m_5833_()
                && p.m_20280_(player) < 4096.0)
            .toList();
        ArrayList<AABB> occupied = new ArrayList<>();
        LinkedHashMap<ServerPlayer, BlockPos> arrivals = new LinkedHashMap<>();
        // Each accepted landing box is added to occupied, so later players and both dogs never get
        // overlapping spots. One missing spot stops the whole scene before anything is changed.
        for (ServerPlayer viewer : party) {
            BlockPos landing = cagedPlace(level, center, viewer, occupied);
            if (landing == null) {
                return "There is not enough clear floor beside the cage for everyone.";
            }
            occupied.add(cagedBounds(viewer, landing));
            arrivals.put(viewer, landing);
        }
        BlockPos realSpot = cagedPlace(level, center, real, occupied);
        if (realSpot == null) {
            return "There is no clear floor for Jerry beside the cage.";
        }
        occupied.add(cagedBounds(real, realSpot));
        BlockPos fakeSpot = cagedPlace(level, center, fake, occupied);
        if (fakeSpot == null) {
            return "There is no clear floor for both dogs beside the cage.";
        }
        decoy lure = jerry.DOG_DECOY.get().m_20615_(level);
        performer pickles = jerry.STORY_ACTOR.get().m_20615_(level);
        if (lure == null || pickles == null) {
            return "The scene could not be prepared.";
        }
        pickles.kind(performer.PICKLES);
        occupied.add(cagedBounds(fake, fakeSpot));
        // Only the arise scene needs its own spot for Pickles. In the caged scene he stands at the
        // center of the circle.
        BlockPos picklesSpot = arise
            ? cagedPlace(level, center, pickles, occupied) : center;
        if (picklesSpot == null) {
            return "There is no clear entrance for Mr. Pickles beside the circle.";
        }
        lure.owner(player.m_20148_());
        lure.m_146884_(Vec3.m_82539_(center));
        if (!level.m_7967_(lure)) {
            return "The ritual's decoy could not be placed.";
        }
        baiting.Site site = new baiting.Site(center, lure.m_20148_(), fakeSpot);
        // The lure is placed first because baiting.intact checks the circle with the lure in it.
        // When the check fails, the lure is discarded so nothing is left behind.
        if (!baiting.intact(level, site, lure)) {
            lure.m_146870_();
            return "The ritual needs a clear center, a roof, and a complete circle of lit candles.";
        }
        if (!startCapture(level, player, real, fake)) {
            lure.m_146870_();
            return "The rescue could not enter this scene.";
        }

        // Jump straight into the late part of the rescue.
        state.m_128359_("Phase", arise ? "return" : "contained");
        state.m_128379_("Rescued", true);
        state.m_128379_("SourceClosed", true);
        state.m_128379_("HomeClear", true);
        state.m_128379_("DecoyGiven", true);
        state.m_128379_("DogSpawned", true);
        state.m_128379_("Populated", true);
        // Marks the rescue as already at version 1, so the one-time upgrade in tick() does not
        // cancel this late-scene setup.
        state.m_128405_("HomecomingVersion", 1);
        state.m_128362_("Rescuer", player.m_20148_());
        state.m_128365_("Trap", baiting.save(site));

        if (arise) {
            state.m_128379_("AriseArrival", true);
        } else {
            // Ward holds the packed center position. CagePending makes contain wait until Pickles,
            // both dogs and the site are loaded before it counts any held ticks.
            state.m_128356_("Ward", center.m_121878_());
            state.m_128379_("CagePending", true);
            state.m_128405_("Held", 0);
            state.m_128473_("Patience");
        }
        CompoundTag visitors = new CompoundTag();
        for (ServerPlayer viewer : party) {
            visitors.m_128379_(viewer.m_20149_(), true);
        }
        state.m_128365_("Visitors", visitors);

        own(fake);
        rememberActor("Fake", fake);
        pickles.clip(arise ? "walk" : "contained");
        pickles.m_146884_(Vec3.m_82539_(picklesSpot));
        // If Pickles cannot be added, the setup is undone: the lure is discarded, the false dog
        // loses its tag, and the state is cleared. This leaves no active rescue.
        if (!addActor(level, "Pickles", pickles)) {
            lure.m_146870_();
            fake.getPersistentData().m_128473_(KEY);
            state = new CompoundTag();
            m_77762_();
            return "Mr. Pickles could not enter the cage.";
        }

        releaseForm(real);
        restoreReal(real);
        real.expression(16);
        real.m_6021_(realSpot.m_123341_() + 0.5, realSpot.m_123342_(),
            realSpot.m_123343_() + 0.5);
        releaseForm(fake);
        fake.expression(5);
        fake.m_6021_(fakeSpot.m_123341_() + 0.5, fakeSpot.m_123342_(),
            fakeSpot.m_123343_() + 0.5);
        if (arise) {
            fake.monster(true);
            fake.scenePose(gestures.FEINT_RITUAL);
            fake.activity(activity.UPRIGHT, 0);
            seizure.still(fake);
            pickles.arrivalLight();
        }
        rememberActor("Real", real);
        rememberActor("Fake", fake);
        state.m_128359_("DogDimension", level.m_46472_().m_135782_().toString());
        state.m_128356_("DogPosition", fake.m_20183_().m_121878_());

        altar.openExit(level, room);
        for (Map.Entry<ServerPlayer, BlockPos> arrival : arrivals.entrySet()) {
            arriveAtCage(arrival.getKey(), level, arrival.getValue(), center);
        }
        // In the caged scene Pickles is contained right away, with the current game time as the
        // age.
        if (!arise) {
            contain(pickles, player, player.f_8924_.m_129921_());
        }
        m_77762_();
        return "";
    }

    public String resumeCaged(ServerPlayer player) {
        return resumeFinalScene(player, false);
    }

    public String resumeArise(ServerPlayer player) {
        return resumeFinalScene(player, true);
    }

    /**
     * Returns a player to a scene that is still running. The arise variant also accepts the return
     * phase. The player must be a live, non-spectator participant.
     */
    private String resumeFinalScene(ServerPlayer player, boolean arise) {
        if (!phase().equals("contained")
            && (!arise || !phase().equals("return"))) {
            return "Finish this rescue or use /jerry visit stop first.";
        }
        if (!isParticipant(player)) {
            return "This cage belongs to the current rescue party.";
        }
        if (!player.m_6084_() || player.m_5833_()) {
            return "Join the world before entering this scene.";
        }
        if (!state.m_128441_("Ward") && !arise) {
            return "The cage is not available yet.";
        }
        Entity pickles = actor(player.f_8924_, "Pickles");
        // The scene's level is where Pickles stands when he is loaded. Otherwise it falls back to
        // the source world.
        ServerLevel level = pickles instanceof performer
            ? (ServerLevel) pickles.m_9236_() : source(player.f_8924_);
        if (level == null) {
            return "The cage is not available yet.";
        }
        baiting.Site site = baiting.load(state.m_128469_("Trap"));
        if (site == null) {
            return "The ritual is not available yet.";
        }
        // Ward is set only once the cage closes. Before that, the trap's center is used as the
        // cage center.
        BlockPos center = state.m_128441_("Ward")
            ? BlockPos.m_122022_(state.m_128454_("Ward")) : site.center();
        level.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(center), 3, center);
        // The circle is only checked while Pickles and the site are loaded.
        if (site == null || (pickles instanceof performer && baiting.loaded(level, site)
            && !baiting.intact(level, site))) {
            return "Repair the ritual's candle circle before returning to the cage.";
        }

        ArrayList<AABB> occupied = new ArrayList<>();
        // Loaded actors block their current box. Unloaded ones block a box one block taller than
        // their remembered position, but only when that address is in the same dimension.
        for (String name : new String[] {"Real", "Fake", "Pickles"}) {
            Entity present = actor(player.f_8924_, name);
            if (present != null) {
                if (present.m_9236_() == level && present.m_6084_()) {
                    occupied.add(present.m_20191_());
                }
                continue;
            }
            CompoundTag address = state.m_128469_("Actors").m_128469_(name);
            if (address.m_128441_("Position") && address.m_128461_("Dimension")
                .equals(level.m_46472_().m_135782_().toString())) {
                occupied.add(new AABB(BlockPos.m_122022_(address.m_128454_("Position")))
                    .m_82363_(0, 1, 0));
            }
        }
        BlockPos landing = cagedPlace(level, center, player, occupied);
        if (landing == null) {
            return "There is no clear floor beside the cage.";
        }
        arriveAtCage(player, level, landing, center);
        return "";
    }

    /**
     * Finds a landing around center for actor. It tries radius 4, then 5, 3 and 6, each in the
     * four horizontal directions, with sideways offsets 0, -1, 1, -2 and 2 along the clockwise
     * side. For example, radius 4 north with along -1 means 4 blocks north and 1 block back
     * against the clockwise side. At most 80 spots are tried, and the first spot that fits is
     * returned.
     */
    private static BlockPos cagedPlace(ServerLevel level, BlockPos center,
                                       Entity actor, List<AABB> occupied) {
        for (int radius : new int[] {4, 5, 3, 6}) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                for (int along : new int[] {0, -1, 1, -2, 2}) {
                    BlockPos pos = center.m_5484_(side, radius)
                        .m_5484_(side.m_122427_(), along);
                    level.m_46745_(pos);
                    // The spot must be inside the world border, on a block whose top face is
                    // solid, and free of fluid.
                    if (!level.m_6857_().m_61937_(pos)
                        || !level.m_8055_(pos.m_7495_())
                            .m_60783_(level, pos.m_7495_(), Direction.UP)
                        || !level.m_6425_(pos).m_76178_()) {
                        continue;
                    }
                    AABB bounds = cagedBounds(actor, pos);
                    // The spot is refused when its box overlaps a taken box, another live player
                    // or another live living entity, when it collides with blocks, or when the
                    // 2.2-block column above the spot holds any block collision.
                    if (occupied.stream().anyMatch(bounds::m_82381_)
                        || level.m_6907_().stream().anyMatch(other -> other != actor
                            && other.m_6084_() && !other.m_5833_()
                            && bounds.m_82381_(other.m_20191_()))
                        || !level.m_6443_(LivingEntity.class, bounds,
                            other -> other != actor && other.m_6084_()
                                && !other.m_5833_()).isEmpty()
                        || !level.m_45756_(actor, bounds)
                        || level.m_186434_(null, new AABB(pos)
                                .m_82363_(0, 2.2, 0)).iterator().hasNext()) {
                        continue;
                    }
                    return pos;
                }
            }
        }
        return null;
    }

    // The actor's own bounding box moved to stand at pos.
    private static AABB cagedBounds(Entity actor, BlockPos pos) {
        return actor.m_20191_()
            .m_82383_(Vec3.m_82539_(pos).m_82546_(actor.m_20182_()));
    }

    /**
     * Moves the player to the landing, facing the cage, and clears their motion and fall distance.
     */
    private static void arriveAtCage(ServerPlayer player, ServerLevel level,
                                     BlockPos landing, BlockPos center) {
        player.m_8127_();
        Vec3 at = Vec3.m_82539_(landing);
        // atan2(dz, dx) in degrees, minus 90, turns the player toward the center. For example,
        // with the center due south (dx 0, dz positive), atan2 gives 90 and the yaw is 0, which
        // faces south.
        float yaw = (float) Math.toDegrees(Math.atan2(
            center.m_123343_() + 0.5 - at.f_82481_,
            center.m_123341_() + 0.5 - at.f_82479_)) - 90.0F;
        player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
        // The chunk source is updated for the player straight after the cross-level teleport.
        level.m_7726_().m_8385_(player);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0;
    }

    /**
     * Handles a player stepping into a rift. The gate must belong to this rescue, and the player
     * must be alive, not sleeping, not cooling down, in the gate's level and within 4 blocks,
     * since 16 is 4 squared.
     */
    public void useRift(ServerPlayer player, rift gate) {
        if (!ownsRift(gate) || !player.m_6084_() || player.m_5833_()
            || player.m_5803_()
            || rift.coolingDown(player)
            || player.m_9236_() != gate.m_9236_()
            || player.m_20280_(gate) > 16.0D) {
            return;
        }
        // An exit rift only sends the player home, and only when they are in the domain. leave()
        // decides whether the false dog comes too.
        if (gate.exit()) {
            if (player.m_9236_().m_46472_().equals(domain.DIMENSION)) {
                leave(player);
            }
            return;
        }
        if (!phase().equals("entrance") && !phase().equals("domain")
            && !phase().equals("escape") && !phase().equals("landing")) {
            return;
        }
        ServerLevel domainLevel = player.f_8924_.m_129880_(domain.DIMENSION);
        if (domainLevel == null || player.m_284548_() != source(player.f_8924_)) {
            return;
        }
        try {
            // The domain is built before anyone enters it. When the build fails, the player stays
            // put and the entrance stays open.
            domain.build(domainLevel);
        } catch (IllegalStateException failure) {
            player.m_5661_(Component.m_237113_(
                "The passage is obstructed. The rift is still open."), true);
            return;
        }
        domainLevel.m_46745_(domain.ENTRY);
        domainLevel.m_46745_(domain.CAPTIVE);
        // The real dog must reach the domain first. When it cannot, the player is told to wait and
        // is not moved.
        if (!bringCompanion(player.f_8924_, domainLevel)) {
            player.m_5661_(Component.m_237113_("Wait for Jerry. He's coming with you."), true);
            return;
        }
        // The receipt is written before the teleport, so it records the player's spot in the
        // source world.
        rememberReturn(player);
        player.m_8127_();
        Vec3 entry = Vec3.m_82539_(domain.ENTRY);
        player.m_8999_(domainLevel, entry.f_82479_, entry.f_82480_, entry.f_82481_, 0, 0);
        rift.arrived(player);
        player.f_19789_ = 0;
        if (phase().equals("entrance")) {
            state.m_128359_("Phase", "domain");
        }
        // The first entry fills the domain with its actors. tick() keeps retrying later if an
        // actor could not be placed.
        if (!state.m_128471_("Populated")) {
            populate(domainLevel);
        }
        m_77762_();
    }

    /**
     * True when the real dog is already in the domain or was just moved there. Before the
     * transfer, its old dimension and position are saved for returnReal.
     */
    private boolean bringCompanion(MinecraftServer server, ServerLevel domainLevel) {
        if (!(actor(server, "Real") instanceof companion real) || !real.m_6084_()
            || real.isImpostor()) {
            return false;
        }
        if (real.m_9236_() == domainLevel) {
            return true;
        }
        BlockPos landing = safeFeet(domainLevel, domain.ENTRY.m_122025_(2), real);
        if (landing == null) {
            return false;
        }
        state.m_128359_("RealReturnDimension", real.m_9236_().m_46472_().m_135782_().toString());
        state.m_128356_("RealReturnPosition", real.m_20183_().m_121878_());
        real.m_8127_();
        real.m_20153_();
        real.m_21455_(true, true);
        real.joinRescue();
        Entity moved = transfer(real, domainLevel, landing);
        // The transfer can give back a new entity, so the moved copy is remembered and joins the
        // rescue again.
        if (moved instanceof companion joined
                && joined.m_9236_() == domainLevel) {
            joined.joinRescue();
            rememberActor("Real", joined);
            return true;
        }
        return false;
    }

    /**
     * Every entry lists the player as a visitor. The first receipt is kept, so coming back in
     * again does not overwrite the original return spot.
     */
    private void rememberReturn(ServerPlayer player) {
        CompoundTag visitors = state.m_128469_("Visitors");
        visitors.m_128379_(player.m_20149_(), true);
        state.m_128365_("Visitors", visitors);
        m_77762_();
        if (returns.m_128441_(player.m_20149_())) {
            return;
        }
        CompoundTag back = new CompoundTag();
        back.m_128362_("Token", state.m_128342_("Token"));
        back.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        back.m_128356_("Position", player.m_20183_().m_121878_());
        back.m_128350_("Yaw", player.m_146908_());
        back.m_128350_("Pitch", player.m_146909_());
        returns.m_128365_(player.m_20149_(), back);
        m_77762_();
    }

    private ServerLevel source(MinecraftServer server) {
        return world(server, state.m_128461_("Source"));
    }

    /**
     * A name that does not parse as a resource location gives null, as does a dimension that is
     * not loaded. Callers treat both as "not available".
     */
    private static ServerLevel world(MinecraftServer server, String name) {
        ResourceLocation id = ResourceLocation.m_135820_(name);
        return id == null ? null : server.m_129880_(
            ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    /**
     * The rift is remembered before it is added. When adding fails, the name is forgotten again,
     * so no UUID is left pointing at nothing.
     */
    private boolean spawnRift(ServerLevel level, BlockPos pos, boolean exit) {
        rift gate = jerry.FLOOR_RIFT.get().m_20615_(level);
        if (gate == null) {
            return false;
        }
        gate.rescueId(state.m_128342_("Token"));
        gate.exit(exit);
        gate.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.025, pos.m_123343_() + 0.5);
        String name = exit ? "ExitRift" : "Rift";
        rememberActor(name, gate);
        if (level.m_7967_(gate)) {
            return true;
        }
        forgetActor(name);
        return false;
    }

    private void own(Entity entity) {
        CompoundTag own = new CompoundTag();
        own.m_128362_("Token", state.m_128342_("Token"));
        entity.getPersistentData().m_128365_(KEY, own);
    }

    /**
     * Stores the entity's UUID under name and its current dimension and packed block position
     * under Actors. actor() uses that address to load the chunk when the entity is not found.
     */
    private void rememberActor(String name, Entity entity) {
        state.m_128362_(name, entity.m_20148_());
        CompoundTag address = new CompoundTag();
        address.m_128359_("Dimension", entity.m_9236_().m_46472_().m_135782_().toString());
        address.m_128356_("Position", entity.m_20183_().m_121878_());
        CompoundTag actors = state.m_128469_("Actors");
        actors.m_128365_(name, address);
        state.m_128365_("Actors", actors);
        m_77762_();
    }

    private void forgetActor(String name) {
        state.m_128473_(name);
        state.m_128469_("Actors").m_128473_(name);
        m_77762_();
    }

    /**
     * Tags the entity with the Token, remembers it, and adds it to the level. A failed add forgets
     * the name again.
     */
    private boolean addActor(ServerLevel level, String name, Entity entity) {
        own(entity);
        rememberActor(name, entity);
        if (level.m_7967_(entity)) {
            return true;
        }
        forgetActor(name);
        return false;
    }

    /**
     * Rebuilds the false dog in the domain from the capture snapshot. It returns null when the dog
     * was already spawned, is already loaded, or cannot be rebuilt.
     */
    private companion restoreDog(ServerLevel level, BlockPos pos) {
        if (state.m_128471_("DogSpawned") || actor(level.m_7654_(), "Fake") != null) {
            return null;
        }
        CompoundTag dog = state.m_128469_("Dog").m_6426_();
        // Passengers are dropped so only the dog itself is rebuilt from the snapshot.
        dog.m_128473_("Passengers");
        // Drop the dog's scene bookkeeping from before the capture.
        CompoundTag data = dog.m_128469_("ForgeData");
        for (String key : new String[] {"JerryHaunting", "PicklesClaim",
            "CatInspectionGround", "CatRelease", "ResourceGuideControl",
            "PlanningChestControl", "PlanningChestFace",
            "PlanningChestPose", "JerryRescuePlan"}) {
            data.m_128473_(key);
        }
        dog.m_128365_("ForgeData", data);
        Entity loaded = EntityType.m_20645_(dog, level, entity -> entity);
        // The rebuilt entity keeps the snapshot's UUID, so matches("Fake") confirms it is the dog
        // that was captured.
        if (loaded instanceof companion fake && fake.isImpostor()
            && matches("Fake", fake)) {
            fake.m_146884_(Vec3.m_82539_(pos));
            fake.m_146922_(180);
            fake.f_20885_ = 180;
            fake.f_20883_ = 180;
            fake.m_20256_(Vec3.f_82478_);
            fake.m_6842_(false);
            fake.m_20242_(false);
            fake.f_19794_ = false;
            fake.m_21557_(false);
            // The dog is placed at CAPTIVE in the REST pose, facing yaw 180, not moving, and made
            // invulnerable.
            fake.m_20331_(true);
            fake.scenePose(0);
            fake.rummagingAt(null);
            fake.monster(false);
            fake.expression(11);
            fake.voiceResponsive(false);
            fake.activity(activity.REST, 0);
            UUID original = state.m_128342_("Fake");
            // addActor forgets "Fake" when it fails. Writing the original UUID back keeps the
            // rescue pointing at the captured dog.
            if (!addActor(level, "Fake", fake)) {
                state.m_128362_("Fake", original);
                return null;
            }
            state.m_128379_("DogSpawned", true);
            state.m_128379_("ShrineFacing", true);
            return fake;
        }
        return null;
    }

    /**
     * Each actor is created only when missing: the dog, then the exit rift, then the ferry. Any
     * failure returns before Populated is set, so a later call retries only what is still missing.
     */
    private void populate(ServerLevel level) {
        if (!state.m_128471_("DogSpawned")
            && restoreDog(level, domain.CAPTIVE) == null) {
            return;
        }
        if (!state.m_128403_("ExitRift") && !spawnRift(level, domain.EXIT, true)) {
            return;
        }
        if (!state.m_128403_("Boat")) {
            Boat boat = jerry.DOG_FERRY.get().m_20615_(level);
            if (boat == null) {
                return;
            }
            boat.m_146884_(Vec3.m_82539_(domain.FERRY));
            boat.m_146922_(180);
            boat.m_28464_(Boat.Type.DARK_OAK);
            if (!addActor(level, "Boat", boat)) {
                return;
            }
        }
        state.m_128379_("Populated", true);
        // 14 is the current layout number, so updateDomain does not move anything in a freshly
        // populated domain.
        state.m_128405_("DomainLayout", 14);
    }

    // Moves players and actors out of the old domain layout.
    private void updateDomain(ServerLevel domainLevel) {
        if (!state.m_128471_("Populated")) {
            return;
        }
        // Players are checked on every call, so anyone standing where domain.legacy reports an old
        // position is sent to the entry facing yaw 90.
        for (ServerPlayer player : new ArrayList<>(domainLevel.m_6907_())) {
            if (domain.legacy(player.m_20183_())) {
                player.m_8127_();
                player.m_8999_(domainLevel, domain.ENTRY.m_123341_() + 0.5,
                    domain.ENTRY.m_123342_(), domain.ENTRY.m_123343_() + 0.5, 90, 0);
                player.m_20256_(Vec3.f_82478_);
            }
        }
        // Actors are moved only while the saved layout is older than 14.
        if (state.m_128451_("DomainLayout") >= 14) {
            return;
        }
        MinecraftServer server = domainLevel.m_7654_();
        boolean waiting = false;
        companion fake = actor(server, "Fake") instanceof companion dog ? dog : null;
        performer pickles = actor(server, "Pickles") instanceof performer visitor ? visitor : null;
        // Layouts before 4 also cancel any running clutch scene first.
        if (state.m_128451_("DomainLayout") < 4) {
            clutch.cancel(fake, pickles, state);
        }
        for (String name : new String[] {"Fake", "Pickles", "Real", "Boat", "ExitRift"}) {
            if (!state.m_128403_(name)) {
                continue;
            }
            Entity entity = actor(server, name);
            if (entity == null) {
                waiting = true;
            } else if (entity.m_9236_() == domainLevel && domain.legacy(entity.m_20183_())) {
                // Each remembered actor goes to its current spot. The false dog goes to the
                // captive spot during the domain phase and to the far dock afterwards. The real
                // dog and any other name go two blocks from the entry.
                BlockPos pos = switch (name) {
                    case "Fake" -> phase().equals("domain")
                        ? domain.CAPTIVE : domain.FAR_DOCK;
                    case "Pickles" -> domain.PICKLES;
                    case "Boat" -> domain.FERRY;
                    case "ExitRift" -> domain.EXIT;
                    default -> domain.ENTRY.m_122025_(2);
                };
                entity.m_8127_();
                entity.m_20153_();
                entity.m_20256_(Vec3.f_82478_);
                entity.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_()
                    + (entity instanceof rift ? 0.025 : 0), pos.m_123343_() + 0.5);
                if (entity instanceof Boat) {
                    entity.m_146922_(180);
                }
                rememberActor(name, entity);
                if (name.equals("Fake")) {
                    state.m_128356_("DogPosition", pos.m_121878_());
                    state.m_128359_("DogDimension", domainLevel.m_46472_().m_135782_().toString());
                }
            }
        }

        // Passage and swarm scenes are cancelled whenever an old layout is upgraded.
        passage.cancel(server, state);
        swarm.cancel(server, state);
        state.m_128473_("Passage");
        // A domain scene without a stage mode starts over without Pickles.
        if (phase().equals("domain")
            && !state.m_128469_("Stage").m_128441_("Mode")) {
            if (pickles != null && pickles.m_9236_() == domainLevel && isRescueActor(pickles)) {
                clutch.cancel(fake, pickles, state);
                pickles.m_146870_();
            }
            forgetActor("Pickles");
            state.m_128473_("PicklesDomainGrip");
            state.m_128473_("DomainRestored");
        }

        // Retry while some actors are not loaded yet.
        if (!waiting) {
            state.m_128405_("DomainLayout", 14);
        }
        m_77762_();
    }

    private static Vec3 spikeHold() {
        return Vec3.m_82539_(domain.SPIKE).m_82520_(0.74, 0.55, 0);
    }

    /**
     * Runs every tick the dog is held on the spike. It sets the dog's position, facing yaw -90,
     * pose 31 and no gravity. Particles spawn every second and third age tick, and a sound plays
     * every 50.
     */
    private static void holdOnSpike(ServerLevel level, companion fake, int age) {
        Vec3 hold = spikeHold();
        fake.m_8127_();
        fake.m_21573_().m_26573_();
        fake.m_6710_(null);
        fake.m_21566_().m_6849_(hold.f_82479_, hold.f_82480_, hold.f_82481_, 0);
        fake.m_20242_(true);
        fake.m_6034_(hold.f_82479_, hold.f_82480_, hold.f_82481_);
        fake.m_20256_(Vec3.f_82478_);
        fake.f_19789_ = 0;
        fake.m_146922_(-90);
        fake.f_20885_ = -90;
        fake.f_20883_ = -90;
        fake.scenePose(31);
        fake.activity(activity.IDLE, 0);
        fake.expression(11);
        RandomSource random = level.f_46441_;
        if (age % 2 == 0) {
            for (int i = 0; i < 2; i++) {
                level.m_8767_(ParticleTypes.f_123744_,
                    hold.f_82479_ + random.m_188500_() * 0.9 - 0.45,
                    hold.f_82480_ + 0.5 + random.m_188500_() * 0.9,
                    hold.f_82481_ + random.m_188500_() * 0.9 - 0.45, 1, 0, 0, 0, 0);
            }
        }
        if (age % 3 == 0) {
            level.m_8767_(ParticleTypes.f_123762_,
                hold.f_82479_ + random.m_188500_() - 0.5,
                hold.f_82480_ + 0.3 + random.m_188500_() * 1.1,
                hold.f_82481_ + random.m_188500_() - 0.5, 1, 0, 0, 0, 0);
        }
        if (age % 50 == 0) {
            level.m_6263_(null, hold.f_82479_, hold.f_82480_ + 1.0, hold.f_82481_,
                SoundEvents.f_11936_, SoundSource.HOSTILE, 0.7f, 0.8f);
        }
    }
    /**
     * Runs the held-dog scene in the domain. Mode advances through held, fallen, seated, darkening
     * and arrival, and a win in arrival ends it in beginEscape. Ticks counts time in the current
     * mode and is reset at each change. An empty mode starts as held.
     */
    private void domainScene(MinecraftServer server, ServerLevel level,
                             ServerPlayer player, companion fake, performer pickles, int age) {
        CompoundTag stage = state.m_128469_(STAGE);
        String mode = stage.m_128461_("Mode");
        if (mode.isEmpty()) {
            mode = "held";
        }
        stage.m_128359_("Mode", mode);
        companion real = actor(server, "Real") instanceof companion dog ? dog : null;
        // Ticks spent in the current mode.
        int ticks = stage.m_128451_("Ticks") + 1;
        stage.m_128405_("Ticks", ticks);
        // freeDog moves the stage from held to fallen. Any unknown mode falls back to held.
        switch (mode) {
            case "held" -> {
                holdOnSpike(level, fake, age);
                feeding.dispose(level, real, state);
            }
            case "fallen" -> {
                if (real != null) {
                    feeding.release(real);
                }
                fake.m_20242_(false);
                fake.m_21573_().m_26573_();
                fake.m_6710_(null);
                fake.m_21566_().m_6849_(fake.m_20185_(), fake.m_20186_(),
                    fake.m_20189_(), 0);
                fake.m_20334_(0, fake.m_20184_().f_82480_, 0);
                fake.scenePose(fatigue.COLLAPSED);
                fake.activity(activity.REST, 0);
                fake.expression(11);
                // After PICKLES_DELAY ticks in fallen, the scene moves on once Pickles exists or
                // can be spawned in the doorway. The false dog then turns toward open room beside
                // him, but only while on the ground.
                if (ticks >= PICKLES_DELAY && (pickles != null || spawnInDoorway(level))) {
                    stage.m_128359_("Mode", "seated");
                    stage.m_128405_("Ticks", 0);
                    if (actor(server, "Pickles") instanceof performer arrived && fake.m_20096_()) {
                        float yaw = clutch.roomyYaw(level, arrived, fake);
                        fake.m_146922_(yaw);
                        fake.f_20885_ = yaw;
                        fake.f_20883_ = yaw;
                    }
                }
            }
            case "seated", "darkening" -> {
                fake.m_20242_(false);
                fake.m_21573_().m_26573_();
                fake.m_6710_(null);
                fake.m_20334_(0, fake.m_20184_().f_82480_, 0);
                fake.scenePose(fatigue.COLLAPSED);
                fake.activity(activity.REST, 0);
                if (pickles == null) {
                    spawnInDoorway(level);
                    break;
                }
                pickles.m_21573_().m_26573_();
                pickles.m_21566_().m_6849_(pickles.m_20185_(), pickles.m_20186_(),
                    pickles.m_20189_(), 0);
                pickles.m_20334_(0, pickles.m_20184_().f_82480_, 0);
                pickles.clip("contained");
                pickles.m_21563_().m_24960_(player, 12, 8);
                // seated lasts until threats reports the introduction finished. darkening then
                // lasts 80 ticks, after which arrival begins with Red set.
                if (mode.equals("seated")
                        && threats.introductionFinished(pickles, state)) {
                    stage.m_128359_("Mode", "darkening");
                    stage.m_128405_("Ticks", 0);
                } else if (mode.equals("darkening") && ticks >= 80) {
                    stage.m_128359_("Mode", "arrival");
                    stage.m_128405_("Ticks", 0);
                    stage.m_128379_("Red", true);
                    pickles.clip("idle");
                }
            }
            case "arrival" -> {
                // clutch.tick gives whether a grip is running. Without a grip token, Pickles just
                // idles and watches the player.
                boolean gripping = pickles != null
                    && clutch.tick(level, player, pickles, fake, state);
                CompoundTag grip = state.m_128469_("PicklesDomainGrip");
                if (!gripping && pickles != null && !grip.m_128403_("Token")
                        && pickles.m_9236_() == player.m_9236_()) {
                    pickles.clip("idle");
                    pickles.m_21563_().m_24960_(player, 18, 10);
                }
                // Completed and Struck together win the scene. Done without a win, or 80 ticks in
                // arrival with no grip token, resets the arrival.
                if (grip.m_128471_("Completed") && grip.m_128471_("Struck")) {
                    beginEscape(player, fake, pickles);
                } else if (grip.m_128471_("Done")
                        || !grip.m_128403_("Token") && ticks > 80) {
                    // The grip ended without a win: let go and start the arrival over.
                    clutch.cancel(fake, pickles, state);
                    state.m_128473_("PicklesDomainGrip");
                    fake.scenePose(fatigue.COLLAPSED);
                    fake.activity(activity.REST, 0);
                    fake.m_6710_(null);
                    fake.m_20256_(Vec3.f_82478_);
                    if (pickles != null) {
                        pickles.m_21557_(false);
                        pickles.clip("walk");
                        float yaw = clutch.roomyYaw(level, pickles, fake);
                        fake.m_146922_(yaw);
                        fake.f_20885_ = yaw;
                        fake.f_20883_ = yaw;
                    }
                    stage.m_128405_("Ticks", 0);
                }
            }
            default -> stage.m_128359_("Mode", "held");
        }
        // The phase may have changed above; only store the stage while still in the domain.
        if (state.m_128461_("Phase").equals("domain")) {
            state.m_128365_(STAGE, stage);
            if (age % 5 == 0) {
                for (ServerPlayer viewer : level.m_6907_()) {
                    if (isParticipant(viewer)) {
                        // The chamber cue goes to participants every fifth tick. It carries the
                        // darkening tick count, or -1 in other modes, and a red flag that is set
                        // once Red is stored or darkening has run 24 ticks.
                        cuesheet.chamber(
                            viewer, state.m_128342_("Token"),
                            stage.m_128461_("Mode").equals("darkening")
                                ? stage.m_128451_("Ticks") : -1,
                            stage.m_128471_("Red")
                                || stage.m_128461_("Mode").equals("darkening")
                            && stage.m_128451_("Ticks") >= 24);
                    }
                }
            }
        }
    }

    /**
     * Spawns Pickles at the recess facing yaw 0, with particles and a sound. It returns false when
     * he cannot be created or added.
     */
    private boolean spawnInDoorway(ServerLevel level) {
        performer pickles = jerry.STORY_ACTOR.get().m_20615_(level);
        if (pickles == null) {
            return false;
        }
        pickles.kind(performer.PICKLES);
        Vec3 at = Vec3.m_82539_(domain.RECESS);
        pickles.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        pickles.f_20885_ = 0;
        pickles.f_20883_ = 0;
        pickles.clip("contained");
        if (!addActor(level, "Pickles", pickles)) {
            return false;
        }
        level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_
            + 1.2, at.f_82481_, 30, 0.6, 1.0, 0.6, 0.01);
        level.m_8767_(ParticleTypes.f_123744_, at.f_82479_,
            at.f_82480_ + 0.4, at.f_82481_, 16, 0.5, 0.3, 0.5, 0.02);
        pickles.m_5496_(SoundEvents.f_12619_, 1.2f, 0.45f);
        return true;
    }

    /**
     * Ends the domain scene. It cancels the clutch, puts the dog down to rest, removes the stage,
     * resets Age, records the rescuer and sets Freed for the escape.
     */
    private void beginEscape(ServerPlayer player, companion fake, performer pickles) {
        clutch.cancel(fake, pickles, state);
        fake.m_20242_(false);
        fake.scenePose(fatigue.COLLAPSED);
        // REST is only set when the dog is not leashed, not sitting and not busy with an action,
        // so other behaviour is not cut off.
        if (!fake.m_21523_() && !fake.m_21827_()
            && fake.actionTicks == 0) {
            fake.activity(activity.REST, 0);
        }
        if (fake.expression() == 7) {
            fake.expression(11);
        }
        state.m_128473_(STAGE);
        state.m_128359_("Phase", "escape");
        state.m_128405_("Age", 0);
        if (actor(player.f_8924_, "Real") instanceof companion real
                && real.m_9236_() == fake.m_9236_()) {
            real.joinRescue();
        }
        state.m_128362_("Rescuer", player.m_20148_());
        state.m_128379_("Freed", true);
        fake.m_5496_(SoundEvents.f_12625_, 1.0f, 0.9f);
        m_77762_();
    }

    private void sealExit(MinecraftServer server) {
        if (actor(server, "ExitRift") instanceof rift gate) {
            gate.sealed(exitSealed());
        }
    }

    /**
     * The exit stays sealed until the landing ritual sets ExitReady or the dog has been Rescued.
     */
    private boolean exitSealed() {
        return !state.m_128471_("ExitReady") && !state.m_128471_("Rescued");
    }

    /**
     * Effects of the landing ritual, timed by age. Before tick 120 there is smoke around the dog
     * every third tick. From 120 the chant plays and the flames grow. At 240, nearby players get a
     * scene cue and a flash.
     */
    private void returnRitual(ServerLevel level, companion fake, int age) {
        Vec3 center = Vec3.m_82539_(domain.EXIT);
        RandomSource random = level.f_46441_;
        if (age < 120) {
            if (age % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123790_, fake.m_20185_(),
                    fake.m_20186_() + 1.1, fake.m_20189_(), 6, 0.35, 0.4, 0.35, 0.01);
            }
        } else {
            if (age == 120) {
                level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    jerry.CHANT.get(), SoundSource.HOSTILE, 1.4f, 1.0f);
            }
            // More flames around the exit as the ritual goes on.
            int flames = 4 + (age - 120) / 12;
            for (int i = 0; i < flames; i++) {
                double angle = random.m_188500_() * Math.PI * 2.0;
                double radius = 0.6 + random.m_188500_() * 3.2;
                level.m_8767_(ParticleTypes.f_123744_, center.f_82479_
                        + Math.cos(angle) * radius, center.f_82480_
                        + 0.1 + random.m_188500_() * 1.6,
                    center.f_82481_ + Math.sin(angle) * radius, 1, 0, 0.02, 0, 0.01);
            }
            if (age % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123784_, center.f_82479_,
                    center.f_82480_ + 1, center.f_82481_, 8, 2.5, 1.0, 2.5, 0);
            }
        }
        if (age == gestures.RETURN_TICKS) {
            for (ServerPlayer viewer : level.m_6907_()) {
                // 1024 is 32 squared, so only players within 32 blocks of the exit get the cue.
                if (viewer.m_20238_(center) < 1024.0) {
                    cuesheet.scene(viewer, -1, 5, 8, "");
                }
            }
            level.m_8767_(ParticleTypes.f_123747_, center.f_82479_,
                center.f_82480_ + 1, center.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123796_, center.f_82479_,
                center.f_82480_ + 0.5, center.f_82481_, 40, 1.2, 0.4, 1.2, 0.03);
        }
    }

    /**
     * Looks up a stored actor in every level. The first loaded match refreshes its remembered
     * address. Impostors the rescue no longer keeps, removed entities and missing ones are
     * skipped.
     */
    private Entity actor(MinecraftServer server, String name) {
        if (!state.m_128403_(name)) {
            return null;
        }
        UUID id = state.m_128342_(name);
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof companion dog && dog.isImpostor() && !keepsImpostor(dog)
                || entity == null || entity.m_213877_()) {
                continue;
            }
            rememberActor(name, entity);
            return entity;
        }
        // Not loaded anywhere: load the chunk at its last known address.
        CompoundTag address = state.m_128469_("Actors").m_128469_(name);
        // With nothing found, a radius-2 ticket loads the remembered chunk, but only while someone
        // is online. The caller still gets null this tick and sees the actor on a later call.
        if (address.m_128441_("Dimension") && !online(server).isEmpty()) {
            ServerLevel level = world(server, address.m_128461_("Dimension"));
            BlockPos pos = BlockPos.m_122022_(address.m_128454_("Position"));
            if (level != null) {
                level.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(pos), 2, pos);
                level.m_46745_(pos);
            }
        }
        return null;
    }

    /**
     * Players from every level, listed once each by UUID in level order.
     */
    private static List<ServerPlayer> online(MinecraftServer server) {
        LinkedHashMap<UUID, ServerPlayer> players = new LinkedHashMap<>();
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                players.put(player.m_20148_(), player);
            }
        }
        return new ArrayList<>(players.values());
    }

    /**
     * Frees the false dog from the spike. The player must be a live participant in the domain
     * within 4 blocks who can see the dog. The stage must still be held, or empty, and the dog
     * must not be riding or leashed.
     */
    public boolean freeDog(ServerPlayer player, companion fake) {
        if (!player.m_6084_() || player.m_5833_() || !isParticipant(player)
            || !phase().equals("domain") || !isRescueActor(fake)
            || fake.m_9236_() != player.m_9236_()
            || !player.m_9236_().m_46472_().equals(domain.DIMENSION)
            || player.m_20280_(fake) > 16.0 || !player.m_142582_(fake)) {
            return false;
        }
        CompoundTag stage = state.m_128469_(STAGE);
        String mode = stage.m_128461_("Mode");
        if (!mode.isEmpty() && !mode.equals("held")) {
            return false;
        }
        if (fake.m_20159_() || fake.m_21523_()) {
            return false;
        }
        Vec3 hold = spikeHold();
        ServerLevel level = (ServerLevel) fake.m_9236_();
        fake.m_20242_(false);
        fake.scenePose(fatigue.COLLAPSED);
        fake.activity(activity.REST, 0);
        fake.expression(11);
        // The small push of 0.16 along x and 0.12 upward lets the dog drop off the spike.
        fake.m_20334_(0.16, 0.12, 0);
        level.m_8767_(ParticleTypes.f_123762_, hold.f_82479_, hold.f_82480_ + 0.9,
            hold.f_82481_, 18, 0.3, 0.5, 0.3, 0.02);
        level.m_6263_(null, hold.f_82479_, hold.f_82480_ + 1.0, hold.f_82481_,
            SoundEvents.f_11937_, SoundSource.HOSTILE, 0.6f, 0.9f);
        stage.m_128359_("Mode", "fallen");
        stage.m_128405_("Ticks", 0);
        state.m_128365_(STAGE, stage);
        state.m_128362_("Rescuer", player.m_20148_());
        state.m_128379_("Freed", true);
        fake.m_5496_(SoundEvents.f_12625_, 0.8f, 0.8f);
        m_77762_();
        return true;
    }

    /**
     * In landing, the first help at the exit sets Awakened and restarts Age. Later help just
     * reports success.
     */
    public boolean helpDog(ServerPlayer player, companion fake) {
        if (phase().equals("landing") && isParticipant(player) && isRescueActor(fake)
            && fake.m_9236_() == player.m_9236_() && player.m_20280_(fake) < 16.0
            && player.m_142582_(fake)
            && atLanding(fake)) {
            if (!state.m_128471_("Awakened")) {
                state.m_128379_("Awakened", true);
                state.m_128405_("Age", 0);
                fake.scenePerformance(gestures.RETURN_RITUAL, 0);
                fake.m_5496_(SoundEvents.f_12625_, 0.75f, 0.85f);
                m_77762_();
            }
            return true;
        }
        // In fatigue phases, help is handed to fatigue.offer. Before HomeClear in flight or
        // recovery, the help is taken but does nothing.
        if (isParticipant(player) && fatigue.phase(phase()) && isRescueActor(fake)) {
            if ((phase().equals("flight") || phase().equals("recovery"))
                    && !state.m_128471_("HomeClear")) {
                return true;
            }
            companion real = actor(player.f_8924_, "Real") instanceof companion dog ? dog : null;
            boolean helped = fatigue.offer(player, real, fake, state);
            if (helped) {
                m_77762_();
            }
            return helped;
        }
        return false;
    }

    /**
     * The return value says whether the strike counted. In the domain, clutch.strike decides
     * whether the grip was broken.
     */
    public boolean strikePickles(ServerPlayer player, performer pickles) {
        // Hitting Pickles in the cage only provokes him.
        if (phase().equals("contained") && isParticipant(player)
            && isRescueActor(pickles) && player.m_9236_() == pickles.m_9236_()
            && player.m_20280_(pickles) <= 36.0) {
            threats.provoked(state);
            m_77762_();
            return false;
        }
        if (!phase().equals("domain") || !isParticipant(player)
            || !isRescueActor(pickles)
            || !(actor(player.f_8924_, "Fake") instanceof companion fake)) {
            return false;
        }
        boolean released = clutch.strike(player, pickles, fake, state);
        if (released) {
            m_77762_();
        }
        return released;
    }

    /**
     * True while this Pickles runs an unfinished domain grip on the tracked false dog during the
     * arrival mode.
     */
    public boolean guidingCapture(performer pickles) {
        if (!phase().equals("domain") || !isRescueActor(pickles)
            || !state.m_128469_(STAGE).m_128461_("Mode").equals("arrival")) {
            return false;
        }
        CompoundTag grip = state.m_128469_("PicklesDomainGrip");
        return grip.m_128403_("Token") && !grip.m_128471_("Done")
            && grip.m_128403_("Actor")
            && grip.m_128342_("Actor").equals(pickles.m_20148_())
            && grip.m_128403_("Dog") && state.m_128403_("Fake")
            && grip.m_128342_("Dog").equals(state.m_128342_("Fake"));
    }

    /**
     * Main driver, called each server tick. It settles returns and receipts, runs the work shared
     * by all phases, then runs the branch for the current phase. Each return below ends the tick
     * early.
     */
    public void tick(MinecraftServer server) {
        if (lastTick == server.m_129921_()) {
            // Run at most once per server tick.
            return;
        }
        lastTick = server.m_129921_();
        applyProgress(server);
        if (server.m_129921_() % 20 == 0) {
            // Pet returns are retried once a second, because each try may load chunks.
            applyPetReturns(server);
        }
        List<ServerPlayer> players = online(server);
        // PursuitStarted is set once the escape begins and never cleared. It enables the cavern
        // flag and the chase theme counter.
        if (active() && (phase().equals("escape") || phase().equals("landing"))
                && !state.m_128471_("PursuitStarted")) {
            state.m_128379_("PursuitStarted", true);
            m_77762_();
        }
        if (server.m_129921_() % 20 == 0) {
            for (ServerPlayer visitor : players) {
                if (visitor.m_9236_().m_46472_().equals(domain.DIMENSION)) {
                    // Players in the domain get the cavern cue every second. When no rescue is
                    // active the cue carries an all-zero UUID, and its flag is only set for
                    // participants once the pursuit has started.
                    cuesheet.cavern(visitor,
                        active() ? state.m_128342_("Token") : new UUID(0, 0),
                        active() && isParticipant(visitor)
                            && state.m_128471_("PursuitStarted"));
                    if (active() && state.m_128451_("ChaseThemeTicks")
                            >= CHASE_THEME_TICKS) {
                        cuesheet.chaseHeard(visitor, state.m_128342_("Token"));
                    }
                }
            }
        }

        // Return or forget players whose receipt no longer belongs to this rescue.
        for (ServerPlayer player : players) {
            if (!returns.m_128441_(player.m_20149_()) || !player.m_6084_()) {
                continue;
            }
            CompoundTag back = returns.m_128469_(player.m_20149_());
            // A receipt has expired when it is cancelled, or when it has a Token that no longer
            // matches an active rescue. A receipt without a Token never expires here.
            boolean expired = back.m_128471_("Cancelled") || back.m_128403_("Token")
                && (!active() || !state.m_128342_("Token").equals(back.m_128342_("Token")));
            if (!expired) {
                continue;
            }
            // Expired players still in the domain are sent home. Players already elsewhere just
            // lose the receipt.
            if (player.m_9236_().m_46472_().equals(domain.DIMENSION)) {
                restorePlayer(player);
            } else {
                returns.m_128473_(player.m_20149_());
                m_77762_();
            }
        }
        // With no rescue running, every remaining receipt is settled the same way, and nothing
        // else runs.
        if (!active()) {
            for (ServerPlayer player : players) {
                if (!returns.m_128441_(player.m_20149_()) || !player.m_6084_()) {
                    continue;
                }
                if (player.m_9236_().m_46472_().equals(domain.DIMENSION)) {
                    restorePlayer(player);
                } else {
                    returns.m_128473_(player.m_20149_());
                    m_77762_();
                }
            }
            return;
        }
        // Turning the story option off cancels the active rescue on the next tick.
        if (!config.STORY.get()) {
            cancel(server);
            return;
        }
        if (source(server) != null) {
            homecoming.open(source(server), state);
        }
        ServerLevel domainLevel = server.m_129880_(domain.DIMENSION);
        if (server.m_129921_() % 20 == 0 && swarm.tick(server, state, players)) {
            m_77762_();
        }
        // Counts domain ticks after the pursuit starts, up to CHASE_THEME_TICKS. The count is not
        // used for anything while the domain is empty.
        if (domainLevel != null && !domainLevel.m_6907_().isEmpty()
            && state.m_128471_("PursuitStarted")
            && state.m_128451_("ChaseThemeTicks") < CHASE_THEME_TICKS) {
            state.m_128405_("ChaseThemeTicks",
                state.m_128451_("ChaseThemeTicks") + 1);
            m_77762_();
        }
        if (domainLevel != null && !domainLevel.m_6907_().isEmpty()) {
            // When the domain cannot be refreshed, everyone with a receipt is sent home and the
            // rest of the tick is skipped.
            try {
                domain.refresh(domainLevel);
            } catch (IllegalStateException blocked) {
                for (ServerPlayer visitor : new ArrayList<>(domainLevel.m_6907_())) {
                    if (returns.m_128441_(visitor.m_20149_())) {
                        restorePlayer(visitor);
                        visitor.m_5661_(Component.m_237113_(
                            "The passage is blocked. You have been returned safely."), false);
                    }
                }
                return;
            }
            updateDomain(domainLevel);
            boolean awaitingReturn = state.m_128471_("Rescued")
                && returns.m_128431_().stream().anyMatch(this::pendingReturn);
            // The shortcut is open during escape and landing, and while rescued players are still
            // waiting to leave.
            domain.shortcut(domainLevel, phase().equals("escape")
                || phase().equals("landing") || awaitingReturn);
            // Keep the ferry's chunk loaded while someone needs it.
            if (server.m_129921_() % 20 == 0
                && domainLevel.m_6907_().stream().anyMatch(this::needsFerry)
                && actor(server, "Boat") instanceof ferry boat) {
                BlockPos at = boat.m_20183_();
                domainLevel.m_7726_().m_8387_(
                    TicketType.f_9447_, new ChunkPos(at), 3, at);
            }
        }
        if (server.m_129921_() % 20 == 0) {
            repairRifts(server);
            sealExit(server);
        }
        if (passage.tick(server, state, players.stream()
            .filter(this::isParticipant).toList())) {
            m_77762_();
        }
        if (domainLevel != null && server.m_129921_() % 20 == 0) {
            feeding.dispose(domainLevel,
                actor(server, "Real") instanceof companion pairedDog
                    ? pairedDog : null,
                state);
        }

        boolean departed = false;
        if (domainLevel != null && !domainLevel.m_6907_().isEmpty()) {
            // A radius-3 ticket keeps the captive area loaded while anyone is in the domain.
            // dispose removes it.
            domainLevel.m_7726_().m_8387_(
                TicketType.f_9447_, new ChunkPos(domain.CAPTIVE), 3, domain.CAPTIVE);
            // Players who fall below the domain are put back at the entry.
            for (ServerPlayer player : new ArrayList<>(domainLevel.m_6907_())) {
                // Only players with a receipt are caught. They must be more than 3 blocks below
                // the domain's lowest Y.
                if (!returns.m_128441_(player.m_20149_())
                    || !player.m_6084_()
                    || !(player.m_20186_() < domain.MIN.m_123342_() - 3)) {
                    continue;
                }
                player.m_8127_();
                player.m_8999_(domainLevel, domain.ENTRY.m_123341_() + 0.5,
                    domain.ENTRY.m_123342_(), domain.ENTRY.m_123343_() + 0.5,
                    player.m_146908_(), 0);
                player.m_20256_(Vec3.f_82478_);
            }
            if (!phase().equals("preparation")
                && !phase().equals("entrance")
                && !state.m_128471_("Populated")) {
                populate(domainLevel);
            }
            // The real dog is pulled into the domain on each tick of the journey phases while a
            // participant is there.
            if ((phase().equals("domain") || phase().equals("escape")
                || phase().equals("landing"))
                && domainLevel.m_6907_().stream().anyMatch(this::isParticipant)) {
                bringCompanion(server, domainLevel);
            }
        }
        // A receipt left in another dimension means that player has gone home. The receipt is
        // removed and the departure noted.
        for (ServerPlayer player : players) {
            if (!returns.m_128441_(player.m_20149_()) || !player.m_6084_()
                || player.m_9236_().m_46472_().equals(domain.DIMENSION)) {
                continue;
            }
            returns.m_128473_(player.m_20149_());
            departed = true;
            m_77762_();
        }
        // After a departure, if no live player with a receipt is left in the domain, the real dog
        // is sent home too.
        if (departed && domainLevel != null
            && domainLevel.m_6907_().stream().noneMatch(player ->
                player.m_6084_() && !player.m_5833_()
                && returns.m_128441_(player.m_20149_()))) {
            returnReal(server);
        }

        // Preparation runs in the source world. When preparation.tick reports it complete, the
        // entrance rift is spawned at the offered site and the phase becomes entrance. If the rift
        // fails, preparation continues.
        if (phase().equals("preparation")) {
            ServerLevel origin = source(server);
            companion real = actor(server, "Real") instanceof companion dog ? dog : null;
            ServerPlayer owner = origin == null ? null : preparer(origin, real);
            if (origin != null && preparation.tick(origin, owner, real, state)) {
                BlockPos site = preparation.site(state);
                if (site != null && spawnRift(origin, site, false)) {
                    state.m_128356_("Entrance", site.m_121878_());
                    state.m_128359_("Phase", "entrance");
                    preparation.cancel(real, state);
                }
            }
            m_77762_();
            return;
        }

        // Entrance waits for useRift, so only later phases run here, and only while someone is
        // online.
        if (!phase().equals("entrance") && !players.isEmpty()) {
            // Domain phases only run while someone is alive in the domain.
            if ((phase().equals("domain") || phase().equals("escape")
                || phase().equals("landing"))
                && (domainLevel == null || domainLevel.m_6907_().stream()
                    .noneMatch(player -> player.m_6084_() && !player.m_5833_()))) {
                companion waiting = actor(server, "Fake") instanceof companion dog ? dog : null;
                pauseNearbyActions(waiting == null
                    ? server.m_129783_() : (ServerLevel) waiting.m_9236_(), waiting);
                return;
            }
            companion fake = actor(server, "Fake") instanceof companion dog ? dog : null;
            performer pickles = actor(server, "Pickles")
                instanceof performer visitor ? visitor : null;
            // One-time upgrade of rescues saved before HomecomingVersion 1.
            if (fake != null
                && state.m_128451_("HomecomingVersion") < 1) {
                if ((phase().equals("flight") || phase().equals("recovery")
                        || phase().equals("planning")
                        || phase().equals("return")
                        || phase().equals("contained"))) {
                    ServerLevel level = (ServerLevel) fake.m_9236_();
                    strategy.pause(fake, state);
                    stash.cancel(level, fake, state);
                    aftermath.cancel(level, fake, state);
                    rejoining.cancel(fake);
                    visitation.cancel(pickles, state);
                    fatigue.cancel(level, fake, state);
                    if (phase().equals("flight")
                            || phase().equals("recovery")) {
                        homecoming.begin(fake, state);
                    }
                }
                state.m_128405_("HomecomingVersion", 1);
                m_77762_();
            }

            // Load the chunk where the dog was last seen.
            if (fake == null && state.m_128471_("DogSpawned")) {
                ServerLevel savedWorld = state.m_128441_("DogDimension")
                    ? world(server, state.m_128461_("DogDimension")) : domainLevel;
                BlockPos savedPos = state.m_128441_("DogPosition")
                    ? BlockPos.m_122022_(state.m_128454_("DogPosition"))
                    : domain.CAPTIVE;
                if (savedWorld != null && !savedWorld.m_6907_().isEmpty()) {
                    savedWorld.m_7726_().m_8387_(
                        TicketType.f_9447_, new ChunkPos(savedPos), 2, savedPos);
                    savedWorld.m_46745_(savedPos);
                }
            }

            // If the false dog dies, the whole rescue is cancelled.
            if (fake != null && !fake.m_6084_()) {
                cancel(server);
                return;
            }
            if (phase().equals("banishing")) {
                banish(server, pickles, fake);
                return;
            }
            if (phase().equals("finished")) {
                household.tick(server,
                    actor(server, "Real") instanceof companion real ? real : null, fake);
                return;
            }

            ServerPlayer player = participant(server, fake);
            // The caged Pickles is kept in place every tick, watching the closest live player
            // within 12 blocks, since 144 is 12 squared.
            if (phase().equals("contained") && pickles != null) {
                ServerPlayer closest = players.stream()
                    .filter(p -> p.m_6084_() && !p.m_5833_()
                        && p.m_9236_() == pickles.m_9236_()
                        && p.m_20280_(pickles) < 144.0)
                    .min(Comparator.comparingDouble(pickles::m_20280_))
                    .orElse(null);
                contain(pickles, closest, server.m_129921_());
                if (pickles.cageVisitAge() < 0
                        && !state.m_128471_("Forfeit")) {
                    threats.tick(pickles, state);
                }
                m_77762_();
            }
            // Without a driving player or a loaded false dog, scenes are paused for this tick.
            if (player == null || fake == null) {
                pauseNearbyActions(
                    fake == null ? server.m_129783_() : (ServerLevel) fake.m_9236_(),
                    fake);
                return;
            }

            // Age counts ticks in the current phase. Phase changes set it back to 0.
            int age = state.m_128451_("Age") + 1;
            state.m_128405_("Age", age);
            // Refresh the dog's snapshot and position once a second.
            if (age % 20 == 0) {
                CompoundTag dogData = new CompoundTag();
                fake.m_20223_(dogData);
                state.m_128365_("Dog", dogData);
                state.m_128356_("DogPosition", fake.m_20183_().m_121878_());
                state.m_128359_("DogDimension", fake.m_9236_().m_46472_().m_135782_().toString());
            }
            sealExit(server);

            switch (phase()) {
                case "domain" -> domainScene(server,
                    (ServerLevel) fake.m_9236_(), player, fake, pickles, age);
                case "escape" -> {
                    companion real = actor(server, "Real") instanceof companion dog ? dog : null;
                    // The order matters. The landing takes priority. After ExitReady the dog
                    // follows the player. Before it, the real dog may carry her. Otherwise she
                    // rests where she is.
                    if (approachLanding(fake, player, age)) {
                        // The landing takes over this tick.
                    } else if (state.m_128471_("ExitReady")) {
                        follow(fake, player, age, 0.85);
                    } else if (real != null && carrying.tick(real, fake, player)) {
                        // Jerry is carrying her.
                    } else {
                        fake.m_21573_().m_26573_();
                        fake.m_21566_().m_6849_(fake.m_20185_(),
                            fake.m_20186_(), fake.m_20189_(), 0);
                        fake.m_6710_(null);
                        // REST is only set when the dog is idle in a plain activity, so actions,
                        // sitting, leashes, riding and scene poses are not cut off.
                        if (!fake.m_20159_()
                            && !fake.m_21523_()
                            && !fake.m_21827_()
                            && fake.actionTicks == 0
                            && fake.scenePose() == 0
                            && (fake.activity() == activity.REST
                            || fake.activity() == activity.SLEEP
                            || fake.activity() == activity.IDLE
                            || fake.activity() == activity.FOLLOW)) {
                            fake.activity(activity.REST, 0);
                            fake.expression(11);
                            fake.m_20334_(0, fake.m_20184_().f_82480_, 0);
                        }
                    }
                    if (pickles != null) {
                        chase(pickles, player, age);
                    }
                }
                case "landing" -> {
                    // Leaving the 2.5-block landing area sends the rescue back to escape. The
                    // approach is tried again at once.
                    if (!atLanding(fake)) {
                        // Moved off the landing: go back to the escape.
                        state.m_128359_("Phase", "escape");
                        state.m_128405_("Age", 0);
                        fake.scenePose(0);
                        approachLanding(fake, player, age);
                        break;
                    }
                    fake.m_21573_().m_26573_();
                    fake.m_20256_(Vec3.f_82478_);
                    fake.m_6710_(null);
                    // Until a player helps, the dog lies resting and Age stays 0, so the ritual
                    // timeline does not start.
                    if (!state.m_128471_("Awakened")) {
                        fake.scenePose(fatigue.COLLAPSED);
                        fake.activity(activity.REST, 0);
                        fake.expression(11);
                        state.m_128405_("Age", 0);
                        break;
                    }
                    fake.scenePerformance(gestures.RETURN_RITUAL, age);
                    fake.activity(activity.WATCH, 0);
                    fake.expression(awakening.face(age));
                    landing.tick(
                        actor(server, "Real") instanceof companion real
                            ? real : null, fake, state);
                    returnRitual((ServerLevel) fake.m_9236_(), fake, age);
                    // At 240 ticks the ritual ends. The exit is ready, the phase goes back to
                    // escape, and the dog follows the player to the rift.
                    if (age >= gestures.RETURN_TICKS) {
                        state.m_128379_("ExitReady", true);
                        state.m_128359_("Phase", "escape");
                        fake.scenePose(0);
                        fake.m_21557_(false);
                        fake.activity(activity.FOLLOW, 0);
                        fake.m_5496_(SoundEvents.f_12288_, 0.55f, 0.8f);
                        sealExit(server);
                    }
                    // From 100 ticks, Pickles is sent to the return recess once.
                    if (pickles != null && age >= 100) {
                        returnToDoor((ServerLevel) fake.m_9236_(), pickles);
                    }
                    if (pickles != null) {
                        chase(pickles, player, age);
                    }
                }
                case "flight", "recovery" -> {
                    companion real = actor(server, "Real") instanceof companion dog ? dog : null;
                    // homecoming.carry decides when the carry home is done. The rescue then moves
                    // to planning.
                    if (homecoming.carry(player, real, fake, state)) {
                        state.m_128359_("Phase", "planning");
                        state.m_128405_("Age", 0);
                    }
                    // Before HomeClear, a waiting home gets a visit from Pickles. If he is not in
                    // the dog's level, he is brought over once a second. A finished visit sends
                    // him back to the domain.
                    if (!state.m_128471_("HomeClear") && state.m_128471_("HomeWaiting")) {
                        if (pickles != null
                                && pickles.m_9236_() == fake.m_9236_()) {
                            if (homecoming.visit(player, pickles, real, fake, state)
                                && withdraw(server, pickles)) {
                                state.m_128379_("HomeClear", true);
                                state.m_128473_("HomeRest");
                            }
                        } else if (age % 20 == 0) {
                            spawnPursuer(player, fake);
                        }
                    }
                }
                case "planning" -> {
                    homecoming.open(player.m_284548_(), state);
                    if (actor(server, "Real") instanceof companion real
                            && real.m_9236_() == player.m_9236_()) {
                        homecoming.accompany(real, player, age);
                    }
                    // The dog follows until homecoming is ready. Then the decoy must be handed
                    // over, and only after that is the plan written.
                    if (!homecoming.ready(fake, state)) {
                        follow(fake, player, age, 0.8);
                        break;
                    }
                    if (!homecoming.deliver(player, fake, state,
                            "DecoyGiven", jerry.DOG_DECOY_ITEM.get())) {
                        break;
                    }
                    plan(fake, player);
                    follow(fake, player, age, 0.8);
                    // The player's world is searched for a prepared site once a second. Finding
                    // one starts watching and brings Pickles over.
                    if (age % 20 == 0) {
                        baiting.Site site = baiting.findPreparedSite(player.m_284548_(), fake);
                        if (site != null) {
                            strategy.pause(fake, state);
                            stash.cancel(player.m_284548_(), fake, state);
                            fatigue.cancel(player.m_284548_(), fake, state);
                            state.m_128365_("Trap", baiting.save(site));
                            state.m_128359_("Phase", "watching");
                            state.m_128405_("Age", 0);
                            state.m_128405_("WatchTicks", 0);
                            spawnPursuer(player, fake);
                        }
                    }
                }
                case "watching" -> {
                    if (pickles == null || pickles.m_9236_() != player.m_9236_()) {
                        if (age % 20 == 0) {
                            spawnPursuer(player, fake);
                        }
                    } else {
                        companion real = actor(server, "Real")
                            instanceof companion dog ? dog : null;
                        homecoming.watch(player, pickles, state, age);
                        // The single & runs both keepAway calls on every tick, so both dogs are
                        // moved even when the first is not safe.
                        boolean safe = homecoming.keepAway(real, pickles)
                            & homecoming.keepAway(fake, pickles);
                        if (safe) {
                            state.m_128405_("WatchTicks", state.m_128451_("WatchTicks") + 1);
                        }
                        // 400 safe watching ticks move the rescue to return. Unsafe ticks do not
                        // count.
                        if (state.m_128451_("WatchTicks") >= 400) {
                            state.m_128359_("Phase", "return");
                            state.m_128405_("Age", 0);
                        }
                    }
                }
                case "contained" -> {
                    repairForm(fake);
                    settled(fake, player, age);
                }
                case "return" -> {
                    // Wait until the lure and Pickles are loaded.
                    if (state.m_128471_("AriseArrival")) {
                        baiting.Site site = baiting.load(state.m_128469_("Trap"));
                        if (site != null && (!baiting.loaded(player.m_284548_(), site)
                            || pickles == null
                            || player.m_284548_().m_8791_(site.decoy()) == null)) {
                            break;
                        }
                    }
                    prepareFeint(fake, player, age);
                    // Pickles first walks to the center of the circle.
                    if (state.m_128471_("AriseArrival")) {
                        baiting.Site site = baiting.load(state.m_128469_("Trap"));
                        // prepareFeint may have sent the rescue back to planning, so AriseArrival
                        // is cleared when the phase has changed.
                        if (site == null || !phase().equals("return")) {
                            state.m_128473_("AriseArrival");
                        } else if (!baiting.lureReached(player.m_284548_(), site, pickles)) {
                            Vec3 target = Vec3.m_82539_(site.center());
                            pickles.m_21557_(false);
                            pickles.m_20242_(false);
                            pickles.m_6710_(null);
                            pickles.m_21563_().m_24950_(target.f_82479_,
                                target.f_82480_ + 1, target.f_82481_, 15, 10);
                            if (age % 10 == 0 || pickles.m_21573_().m_26571_()) {
                                pickles.m_21573_().m_26519_(target.f_82479_,
                                    target.f_82480_, target.f_82481_, 0.95);
                            }
                            pickles.clip("walk");
                            break;
                        } else {
                            state.m_128473_("AriseArrival");
                        }
                    }
                    if (age % 100 == 0 && !state.m_128403_("Writing")) {
                        plan(fake, player);
                    }
                    if ((pickles == null || pickles.m_9236_() != player.m_9236_())
                            && age % 100 == 0) {
                        spawnPursuer(player, fake);
                    }
                    // While the trap does not hold him, Pickles chases the player.
                    if (pickles != null && !contain(pickles, player, age)) {
                        chase(pickles, player, age);
                    }
                }
            }
            // The threats timer runs when Pickles is missing or not on a cage visit.
            if (pickles == null || pickles.cageVisitAge() < 0) {
                threats.tick(pickles, state);
            }
            m_77762_();
            return;
        }
        // Reached in the entrance phase or when no one is online. Visitation is cancelled and
        // nearby scenes are paused.
        visitation.cancel(actor(server, "Pickles") instanceof performer pickles ? pickles : null, state);
        companion waiting = actor(server, "Fake") instanceof companion dog ? dog : null;
        pauseNearbyActions(waiting == null
            ? server.m_129783_() : (ServerLevel) waiting.m_9236_(), waiting);
    }

    /**
     * True when the dog stands in the domain within 0.75 blocks of the exit's height and less than
     * 2.5 blocks away horizontally (6.25 is 2.5 squared), and is not riding anything.
     */
    private static boolean atLanding(companion fake) {
        Vec3 center = Vec3.m_82539_(domain.EXIT);
        return fake.m_9236_().m_46472_().equals(domain.DIMENSION)
            && Math.abs(fake.m_20186_() - center.f_82480_) < 0.75
            && fake.m_20182_().m_82546_(center).m_165925_() < 6.25
            && !fake.m_20159_();
    }

    /**
     * Moves the rescue into landing when the dog reaches the exit area. It returns true when the
     * landing, or the carry toward it, takes over this tick. It only applies before ExitReady,
     * with the dog on foot, within 10 blocks of the exit and within 10 blocks of the player.
     */
    private boolean approachLanding(companion fake, ServerPlayer player, int age) {
        Vec3 center = Vec3.m_82539_(domain.EXIT);
        if (state.m_128471_("ExitReady")
                || !fake.m_9236_().m_46472_().equals(domain.DIMENSION)
                || player.m_20159_() || fake.m_20201_() instanceof Boat
                || fake.m_20238_(center) >= 100
                || player.m_20280_(fake) >= 100) {
            return false;
        }
        companion real = actor(player.f_8924_, "Real")
            instanceof companion dog ? dog : null;
        // Off the landing, the dog only gets there while the real dog carries her. The real dog
        // paths to within 1.5 blocks of the exit and then sets her down on a safe spot near it.
        if (!atLanding(fake)) {
            // Jerry carries her to the exit and sets her down there.
            if (real == null || !carrying.holding(real, fake)) {
                return false;
            }
            if (real.m_20182_().m_82546_(center).m_165925_() > 2.25) {
                if (age % 5 == 0 || real.m_21573_().m_26571_()) {
                    real.m_21573_().m_26519_(center.f_82479_,
                        center.f_82480_, center.f_82481_, 1.05);
                }
                return true;
            }
            BlockPos floor = safeFeet(player.m_284548_(),
                domain.EXIT.m_122013_(2), fake);
            // The drop spot must be within 2 blocks of the exit. The distance check works on
            // squared values, and 4 is 2 squared.
            if (floor == null || floor.m_123331_(domain.EXIT) > 4) {
                return false;
            }
            carrying.release(fake);
            fake.m_146884_(Vec3.m_82539_(floor));
        }
        fake.m_21573_().m_26573_();
        fake.m_20256_(Vec3.f_82478_);
        fake.scenePose(fatigue.COLLAPSED);
        fake.activity(activity.REST, 0);
        fake.expression(11);
        // Landing starts with Awakened false and Age 0, so the ritual waits for helpDog.
        state.m_128359_("Phase", "landing");
        state.m_128379_("Awakened", false);
        state.m_128405_("Age", 0);
        return true;
    }

    /**
     * Picks the player who drives the scene. The Rescuer comes first. Otherwise it is the nearest
     * live participant in the dog's level, within 80 blocks during the story and at any distance
     * after containment.
     */
    private ServerPlayer participant(MinecraftServer server, companion fake) {
        if (fake == null) {
            return null;
        }
        // After the containment the distance limit no longer applies.
        boolean aftermath = phase().equals("contained")
            || phase().equals("finished") || phase().equals("banishing");
        // The rescuer is preferred over other participants.
        ServerPlayer owner = state.m_128403_("Rescuer")
            ? online(server).stream()
                .filter(p -> p.m_20148_().equals(state.m_128342_("Rescuer")))
                .findFirst().orElse(null) : null;
        if (owner != null && owner.m_6084_() && !owner.m_5833_()
            && !owner.m_5803_()
            && owner.m_9236_() == fake.m_9236_()
            && (aftermath || owner.m_20280_(fake) < 80.0 * 80.0)) {
            return owner;
        }
        ServerPlayer selected = fake.m_9236_().m_6907_().stream()
            .filter(p -> p instanceof ServerPlayer visitor && isParticipant(visitor)
                && p.m_6084_() && !p.m_5833_()
                && !p.m_5803_()
                && (aftermath || p.m_20280_(fake) < 80.0 * 80.0))
            .map(p -> (ServerPlayer) p)
            .min(Comparator.comparingDouble(fake::m_20280_))
            .orElse(null);
        // After containment, when no participant is found, the dog's rejoining is cancelled.
        if (selected == null && aftermath) {
            rejoining.cancel(fake);
        }
        return selected;
    }
    /**
     * Candidates must pass preparation.canParticipate. The previous preparer, or else the owner,
     * sorts first. A candidate standing at an offering wins, else the first candidate, and the
     * choice is saved.
     */
    private ServerPlayer preparer(ServerLevel level, companion real) {
        // Prefer the last preparer, else the owner; then whoever stands at an offering.
        UUID previous = state.m_128403_("Preparer")
            ? state.m_128342_("Preparer") : state.m_128342_("Owner");
        List<ServerPlayer> candidates = level.m_6907_().stream()
            .filter(player -> preparation.canParticipate(
                level, player, real, state))
            .sorted(Comparator.comparingInt(
                player -> player.m_20148_().equals(previous) ? 0 : 1))
            .toList();
        ServerPlayer selected = null;
        for (ServerPlayer candidate : candidates) {
            if (preparation.offering(level, candidate.m_20183_()) != null) {
                selected = candidate;
                break;
            }
        }
        if (selected == null && !candidates.isEmpty()) {
            selected = candidates.get(0);
        }
        if (selected != null) {
            state.m_128362_("Preparer", selected.m_20148_());
        }
        return selected;
    }

    /**
     * Returns true whenever the click is handled, even when nothing was placed, so the caller
     * stops there. One of the item is used up only when the bone is placed and the player is not
     * in creative mode.
     */
    public boolean offerBone(ServerPlayer player, BlockPos pos) {
        if (!phase().equals("preparation")
                || !player.m_21205_().m_150930_(Items.f_42500_)) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        companion real = actor(player.f_8924_, "Real")
            instanceof companion dog ? dog : null;
        if (!preparation.canParticipate(level, player, real, state)) {
            return false;
        }
        // Either the clicked block or the one above it must be a lit candle.
        if (!preparation.litCandle(level, pos)
                && !preparation.litCandle(level, pos.m_7494_())) {
            return false;
        }
        BlockPos site = preparation.offeringSite(level, pos);
        if (site == null) {
            player.m_5661_(Component.m_237113_(
                "Leave a little space beside the candle."), true);
            return true;
        }
        if (preparation.placeBone(level, site, state)) {
            if (!player.m_7500_()) {
                player.m_21205_().m_41774_(1);
            }
            state.m_128362_("Preparer", player.m_20148_());
            m_77762_();
        }
        return true;
    }

    /**
     * Runs once a second. The entrance is repaired only while open and not closed at the source.
     * The exit is repaired while the domain is populated, and only during open phases or while a
     * valid receipt is outstanding.
     */
    private void repairRifts(MinecraftServer server) {
        boolean open = phase().equals("entrance") || phase().equals("domain")
            || phase().equals("escape") || phase().equals("landing");
        missingEntrance = open && !state.m_128471_("SourceClosed")
            && state.m_128441_("Entrance")
            ? repairRift(source(server), BlockPos.m_122022_(state.m_128454_("Entrance")), false, missingEntrance) : 0;
        boolean returning = returns.m_128431_().stream().anyMatch(id -> {
            CompoundTag back = returns.m_128469_(id);
            return !back.m_128471_("Cancelled")
                && (!back.m_128403_("Token") || back.m_128342_("Token").equals(state.m_128342_("Token")));
        });
        missingExit = (!open && !returning) || !state.m_128471_("Populated") ? 0
            : repairRift(server.m_129880_(domain.DIMENSION), domain.EXIT, true, missingExit);
    }

    // Respawns a rift a player is near if it has been missing for a few checks.
    private int repairRift(ServerLevel level, BlockPos site, boolean exit, int missing) {
        // Checking needs a live player within 32 blocks (1024 is 32 squared) and a loaded, ticking
        // chunk, so an unloaded rift is never taken for a missing one.
        if (level == null
                || level.m_6907_().stream().noneMatch(player -> player.m_6084_()
                    && player.m_20183_().m_123331_(site) < 1024.0)
                || !level.m_143319_(new ChunkPos(site).m_45588_())
                || !level.m_143340_(site)) {
            return 0;
        }
        String name = exit ? "ExitRift" : "Rift";
        if (state.m_128403_(name)
            && level.m_8791_(state.m_128342_(name)) instanceof rift gate
            && ownsRift(gate)) {
            return 0;
        }
        ++missing;
        // The first two misses are only counted.
        if (missing < 3) {
            return missing;
        }
        // An entity with the stored UUID still exists but fails ownsRift. It is left alone rather
        // than respawned over.
        if (state.m_128403_(name)
            && level.m_8791_(state.m_128342_(name)) != null) {
            return missing;
        }
        UUID previous = state.m_128403_(name) ? state.m_128342_(name) : null;
        rift fresh = jerry.FLOOR_RIFT.get().m_20615_(level);
        if (fresh == null) {
            return missing;
        }
        // The new rift takes the old UUID, so references kept elsewhere still find it.
        if (previous != null) {
            // Keep the remembered id.
            fresh.m_20084_(previous);
        }
        fresh.rescueId(state.m_128342_("Token"));
        fresh.exit(exit);
        if (exit) {
            fresh.sealed(exitSealed());
        }
        fresh.m_6034_(site.m_123341_() + 0.5, site.m_123342_() + 0.025, site.m_123343_() + 0.5);
        rememberActor(name, fresh);
        return level.m_7967_(fresh) ? 0 : missing;
    }

    /**
     * Keeps the dog following the player. Pathing is renewed every tenth tick while the dog is
     * more than 3 blocks away, and it stops within 3 blocks (9 is 3 squared).
     */
    private static void follow(companion fake, ServerPlayer player, int age, double speed) {
        fake.m_21557_(false);
        fake.voiceResponsive(false);
        fake.scenePose(0);
        fake.activity(activity.FOLLOW, 0);
        fake.m_21563_().m_24960_(player, 10, 8);
        // Walk up to the player and stop within 3 blocks.
        if (fake.m_20280_(player) > 9 && age % 10 == 0) {
            fake.m_21573_().m_5624_(player, speed);
        } else if (fake.m_20280_(player) <= 9) {
            fake.m_21573_().m_26573_();
        }
    }

    /**
     * Sheltered means under a roof, out of water and lava, and out of sight of a Pickles in the
     * same level.
     */
    private static boolean sheltered(companion fake, performer pickles) {
        return !fake.m_9236_().m_45527_(fake.m_20183_())
            && !fake.m_20072_() && !fake.m_20077_()
            && pickles != null && pickles.m_9236_() == fake.m_9236_()
            && !pickles.m_142582_(fake);
    }

    // Screen flash for players within 48 blocks.
    private static void flare(ServerLevel level, Vec3 at, int tint, int ticks) {
        for (ServerPlayer viewer : level.m_6907_()) {
            if (viewer.m_20238_(at) < 2304) {
                cuesheet.scene(viewer, -1, tint, ticks, "");
            }
        }
    }

    /**
     * Yaw toward the false dog, worked out from the difference in position, with the circle turn
     * from gestures added for this tick. It is written to body and head so the turn shows at once.
     */
    private static void faceCircle(performer pickles, companion fake, int tick) {
        Vec3 to = fake.m_20182_().m_82546_(pickles.m_20182_());
        float yaw = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        yaw += gestures.circleTurn(tick);
        pickles.m_146922_(yaw);
        pickles.f_20883_ = yaw;
        pickles.m_5616_(yaw);
    }
    /**
     * Pickles chases the player in the same level. The climbing and door helpers can take over
     * first. The pause and swing times are kept in his persistent data as game times.
     */
    private static void chase(performer pickles, ServerPlayer player, int age) {
        if (pickles.m_9236_() != player.m_9236_()) {
            return;
        }
        if (climbing.tick(pickles, player)) {
            return;
        }
        pickles.m_21557_(false);
        pickles.m_20242_(false);
        if (pursuit.holdAtDoor(pickles, player)) {
            return;
        }
        pickles.m_21563_().m_24960_(player, 25, 15);
        CompoundTag memory = pickles.getPersistentData();
        long now = pickles.m_9236_().m_46467_();
        if (now < memory.m_128454_("JerryPicklesPause")) {
            pickles.m_21573_().m_26573_();
            pickles.clip("threat");
            return;
        }
        if (age % 5 == 0) {
            pickles.m_21573_().m_5624_(player, CHASE_SPEED);
        }
        pickles.clip(pickles.m_21573_().m_26571_() ? "idle" : "walk");
        // Swing at a close player, then pause before chasing again.
        if (pickles.m_20280_(player) < 3.4 && pickles.m_142582_(player)
            && now >= memory.m_128454_("JerryPicklesSwing")) {
            player.m_6469_(pickles.m_269291_().m_269333_(pickles), 1.0f);
            player.m_147240_(0.35, pickles.m_20185_() - player.m_20185_(),
                pickles.m_20189_() - player.m_20189_());
            player.f_19864_ = true;
            pickles.m_6674_(InteractionHand.MAIN_HAND);
            pickles.m_5496_(SoundEvents.f_12619_, 1.1f, 0.45f);
            memory.m_128356_("JerryPicklesSwing", now + 40);
            memory.m_128356_("JerryPicklesPause", now + 24);
        }
        if (age % 100 == 0) {
            pickles.m_5496_(SoundEvents.f_12619_, 0.8f, 0.55f);
        }
    }

    /**
     * Moves Pickles once to the return recess and sends him walking to the door. It never does
     * this while a participant has the recess in view, so nobody sees him appear.
     */
    private void returnToDoor(ServerLevel level, performer pickles) {
        if (state.m_128471_("ReturnedPickles") || pickles.m_9236_() != level) {
            return;
        }
        // Don't move Pickles while a participant is looking at the recess.
        Vec3 at = Vec3.m_82539_(domain.RETURN_RECESS);
        for (ServerPlayer visitor : level.m_6907_()) {
            if (!isParticipant(visitor) || visitor.m_5833_()) {
                continue;
            }
            Vec3 eye = visitor.m_146892_();
            Vec3 target = at.m_82520_(0, 2, 0);
            // Facing the recess means a dot product above 0.25 between the look vector and the
            // direction to it, with a clear block ray between them.
            if (visitor.m_20252_(1).m_82526_(target.m_82546_(eye).m_82541_()) > 0.25
                && level.m_45547_(new ClipContext(eye, target,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    visitor)).m_6662_() == HitResult.Type.MISS) {
                return;
            }
        }
        BlockPos feet = safeFeet(level, domain.RETURN_RECESS, pickles);
        // The standing spot must be within 2 blocks of the recess, since 4 is 2 squared.
        if (feet == null || feet.m_123331_(domain.RETURN_RECESS) > 4.0) {
            return;
        }
        pickles.m_21573_().m_26573_();
        pickles.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, -90, 0);
        pickles.f_20885_ = -90;
        pickles.f_20883_ = -90;
        pickles.clip("walk");
        pickles.m_21573_().m_26519_(domain.RETURN_DOOR.m_123341_() - 1.5,
            domain.RETURN_DOOR.m_123342_(), domain.RETURN_DOOR.m_123343_() + 0.5, 1.3);
        pickles.m_5496_(SoundEvents.f_12619_, 1, 0.5f);
        state.m_128379_("ReturnedPickles", true);
        rememberActor("Pickles", pickles);
        m_77762_();
    }

    /**
     * Spawns the written plan once, as a kind-3 performer at a spot scrawls.find picks near the
     * dog. A successful spawn also unlocks the dog_decoy recipe for the player.
     */
    private void plan(companion fake, ServerPlayer player) {
        if (state.m_128403_("Writing")) {
            return;
        }
        ServerLevel level = (ServerLevel) fake.m_9236_();
        String message = "PUT THIS IN THE CIRCLE.|THEN BRING HIM INSIDE.";
        scrawls.Placement placement = scrawls.find(level, fake.m_20183_(), message);
        if (placement == null) {
            return;
        }
        performer writing = jerry.STORY_ACTOR.get().m_20615_(level);
        if (writing == null) {
            return;
        }
        writing.kind(performer.WRITING);
        writing.words(message);
        writing.clip("red");
        writing.m_6034_(placement.x(), placement.y(), placement.z());
        writing.m_146922_(placement.yaw());
        writing.m_20242_(true);
        writing.f_19794_ = true;
        if (addActor(level, "Writing", writing)) {
            player.m_7902_(new ResourceLocation[] {jerry.id("dog_decoy")});
        }
    }

    // Brings the existing Pickles over from another level, or spawns a new one near the player.
    private void spawnPursuer(ServerPlayer player, companion fake) {
        // With Pickles already stored, nothing happens when he is unloaded or already in the
        // player's level. Otherwise he is transferred next to the player and takes the walk pose.
        if (state.m_128403_("Pickles")) {
            Entity existing = actor(player.f_8924_, "Pickles");
            if (existing == null || existing.m_9236_() == player.m_9236_()) {
                return;
            }
            BlockPos position = pursuerGround(player, existing);
            if (position != null) {
                Entity moved = transfer(existing,
                    player.m_284548_(), position);
                if (moved instanceof performer arrived) {
                    arrived.m_21557_(false);
                    arrived.m_20242_(false);
                    arrived.f_19794_ = false;
                    arrived.clip("walk");
                    arrived.arrivalLight();
                    rememberActor("Pickles", arrived);
                }
            }
            return;
        }
        ServerLevel level = player.m_284548_();
        performer pickles = jerry.STORY_ACTOR.get().m_20615_(level);
        if (pickles == null) {
            return;
        }
        pickles.kind(performer.PICKLES);
        BlockPos pos = pursuerGround(player, pickles);
        if (pos == null) {
            return;
        }
        pickles.m_146884_(Vec3.m_82539_(pos));
        pickles.clip("walk");
        pickles.arrivalLight();
        addActor(level, "Pickles", pickles);
    }

    /**
     * Before HomeClear in flight or recovery, Pickles arrives at the homecoming circle. Otherwise
     * he arrives 16, 24 or 32 blocks out from the homecoming's outside point in each direction, at
     * the ground height.
     */
    private BlockPos pursuerGround(ServerPlayer player, Entity pickles) {
        if ((phase().equals("flight") || phase().equals("recovery"))
            && !state.m_128471_("HomeClear")) {
            BlockPos room = homecoming.circle(player.m_284548_(), state);
            return safeFeet(player.m_284548_(), room, pickles);
        }
        for (int distance : new int[] {16, 24, 32}) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = homecoming.outside(player.m_284548_(), state)
                    .m_5484_(direction, distance);
                candidate = player.m_284548_().m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, candidate);
                BlockPos pos = safeFeet(player.m_284548_(), candidate, pickles);
                if (pos != null) {
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * Sends Pickles back to the domain recess after a finished home visit. It fails when he is
     * already in the domain or no spot can be found there.
     */
    private boolean withdraw(MinecraftServer server, performer pickles) {
        ServerLevel destination = server.m_129880_(domain.DIMENSION);
        if (destination == null || destination == pickles.m_9236_()) {
            return false;
        }
        BlockPos feet = safeFeet(destination, domain.RETURN_RECESS, pickles);
        if (feet == null) {
            return false;
        }
        Entity moved = transfer(pickles, destination, feet);
        if (!(moved instanceof performer departed)) {
            return false;
        }
        departed.m_21573_().m_26573_();
        departed.m_6710_(null);
        departed.m_21557_(true);
        departed.clip("idle");
        rememberActor("Pickles", departed);
        state.m_128473_("OutsidePickles");
        return true;
    }

    /**
     * Returns true while the trap holds or is being built, and false when Pickles is free to
     * chase. With a Ward it runs the contained timeline. Without one, it drives the confrontation
     * that closes the ward.
     */
    private boolean contain(performer pickles, ServerPlayer player, int age) {
        ServerLevel level = (ServerLevel) pickles.m_9236_();
        baiting.Site site = state.m_128441_("Trap") ? baiting.load(state.m_128469_("Trap")) : null;
        if (state.m_128441_("Ward")) {
            BlockPos center = BlockPos.m_122022_(state.m_128454_("Ward"));
            if (state.m_128471_("CagePending")) {
                // Wait until Pickles, both dogs and the site are loaded.
                if (level.m_8791_(pickles.m_20148_()) != pickles
                    || !(level.m_8791_(state.m_128342_("Real")) instanceof companion)
                    || !(level.m_8791_(state.m_128342_("Fake")) instanceof companion)
                    || (site != null && !baiting.loaded(level, site))) {
                    return true;
                }
                state.m_128473_("CagePending");
            }
            // An unloaded site cannot be checked, so the visitation stops and Pickles is held
            // without counting any ticks.
            if (site != null && !baiting.loaded(level, site)) {
                visitation.cancel(pickles, state);
                return true;
            }
            // A broken circle frees Pickles before the forfeit has begun. The cage is removed, the
            // timers cleared, TrapBroken set and the phase returned to return.
            if (!state.m_128471_("Forfeit")
                && (site == null || !baiting.intact(level, site))) {
                // The circle is broken: Pickles is free again.
                visitation.cancel(pickles, state);
                companion fake = actor(level.m_7654_(), "Fake")
                    instanceof companion dog ? dog : null;
                aftermath.cancel(level, fake, state);
                Entity pen = actor(level.m_7654_(), "Cage");
                if (pen instanceof cage && isRescueActor(pen)) {
                    pen.m_146870_();
                }
                forgetActor("Cage");
                if (site != null && level.m_8791_(site.decoy())
                        instanceof decoy lure) {
                    lure.m_6842_(false);
                }
                state.m_128473_("Ward");
                state.m_128473_("Held");
                state.m_128473_("Patience");
                state.m_128473_("LureTicks");
                state.m_128379_("TrapBroken", true);
                state.m_128359_("Phase", "return");
                pickles.m_21573_().m_26573_();
                pickles.clip("threat");
                return false;
            }
            if (!phase().equals("contained")) {
                companion fake = actor(level.m_7654_(), "Fake")
                    instanceof companion dog ? dog : null;
                if (fake != null) {
                    releaseForm(fake);
                    fake.expression(5);
                }
            }
            state.m_128359_("Phase", "contained");
            // Outside the forfeit, the decoy inside the cage is made invisible.
            if (!state.m_128471_("Forfeit") && level.m_8791_(site.decoy())
                    instanceof decoy trapped && !trapped.m_20145_()) {
                trapped.m_6842_(true);
            }
            seizure.still(pickles);

            if (state.m_128471_("Forfeit")) {
                forfeit.tick(level, pickles, site, state);
            } else {
                pickles.clip("contained");
            }
            if (player != null && player.m_9236_() == level && player.m_20280_(pickles) < 144.0
                    && pickles.m_142582_(player)) {
                if (state.m_128471_("Settled") && pickles.cageVisitAge() < 0) {
                    // Look away from the player.
                    pickles.m_21563_().m_24950_(
                        pickles.m_20185_() * 2.0 - player.m_20185_(),
                        pickles.m_20186_() + 1.2,
                        pickles.m_20189_() * 2.0 - player.m_20189_(),
                        4.0F, 4.0F);
                } else {
                    pickles.m_21563_().m_24960_(player, 4, 4);
                }
            }
            // Keep Pickles at the center of the ward.
            pickles.m_20256_(Vec3.f_82478_);
            // When Pickles drifts more than half a block from the center, he is put back at the
            // exact center.
            if (pickles.m_20238_(Vec3.m_82539_(center)) > 0.25) {
                pickles.m_146884_(Vec3.m_82539_(center));
            }
            if (!state.m_128403_("Cage")) {
                cage pen = jerry.CONTAINMENT_CAGE.get().m_20615_(level);
                if (pen != null) {
                    pen.rescueId(state.m_128342_("Token"));
                    pen.m_146884_(Vec3.m_82539_(center));
                    addActor(level, "Cage", pen);
                }
            }

            int held = state.m_128451_("Held") + 1;
            state.m_128405_("Held", held);
            // From 200 held ticks, forfeit.teach runs every 20 ticks, at 200, 220, 240 and so on.
            if (held >= CHOCOLATE_AFTER && (held - CHOCOLATE_AFTER) % 20 == 0
                && !state.m_128471_("Forfeit")) {
                forfeit.teach(level.m_7654_());
            }

            int patience = state.m_128451_("Patience") + 1;
            state.m_128405_("Patience", patience);
            // At 6000 ticks of patience the forfeit begins and the fuse drops to 0.
            if (patience >= 6000 && !state.m_128471_("Forfeit")) {
                visitation.cancel(pickles, state);
                state.m_128379_("Forfeit", true);
                state.m_128405_("ForfeitTicks", 0);
                forfeit.fuse(level.m_7654_(), 0);
            }
            // The fuse gets the remaining ticks on the first tick and every 20th one. For example,
            // patience 1 gives 5999, and patience 20 gives 5980.
            if (!state.m_128471_("Forfeit") && (patience == 1 || patience % 20 == 0)) {
                // Remaining ticks before the forfeit.
                forfeit.fuse(level.m_7654_(), 6000 - patience);
            }

            // At 100 held ticks there is a growl and a 58-tick flash of tint 9 within 48 blocks. A
            // second sound follows at 158.
            if (held == FURY_AT) {
                pickles.m_5496_(SoundEvents.f_12619_, 1.6f, 0.4f);
                flare(level, Vec3.m_82512_(center), FURY_FLASH, FURY_TICKS);
            }
            if (held == 158) {
                level.m_5594_(null, center, SoundEvents.f_11937_,
                    SoundSource.HOSTILE, 1.2f, 0.7f);
            }

            if (age % 20 == 0) {
                // Flames on a square around the center, three high.
                for (int i = 0; i < 12; i++) {
                    for (int h = 0; h < 3; h++) {
                        double angle = i * Math.PI / 6.0;
                        // reach = 1.7 / max(|sin|, |cos|) puts the 12 flame columns on a square
                        // with a half-width of 1.7. For example, at 45 degrees the reach is about
                        // 2.4, reaching the corner.
                        double reach = 1.7 / Math.max(Math.abs(Math.sin(angle)),
                            Math.abs(Math.cos(angle)));
                        level.m_8767_(ParticleTypes.f_123744_,
                            center.m_123341_() + 0.5 + Math.sin(angle) * reach, center.m_123342_() + 0.2 + h * 0.5,
                            center.m_123343_() + 0.5 + Math.cos(angle) * reach, 1, 0, 0, 0, 0);
                    }
                }
            }
            // After 1200 held ticks, Settled is set and the real dog's milestones are queued and
            // applied.
            if (held >= 1200 && !state.m_128471_("Settled")) {
                state.m_128379_("Settled", true);
                if (state.m_128403_("Real")) {
                    progress.m_128379_(state.m_128342_("Real").toString(), true);
                }
                applyProgress(level.m_7654_());
            }
            return true;
        }

        // Without a Ward the circle must be intact, or the confrontation resets. Pickles must also
        // have reached the lure.
        if (site == null || !baiting.intact(level, site)) {
            resetConfrontation(level);
            return false;
        }
        if (baiting.lureReached(level, site, pickles)) {
            // Confrontation at the circle, which ends in the ward closing.
            if (actor(level.m_7654_(), "Fake") instanceof companion fake
                && fake.monster() && fake.m_9236_() == level
                && !(fake.m_20238_(Vec3.m_82539_(site.stand())) > 1.5)
                && gestures.trapPose(fake.scenePose())
                && fake.f_20916_ <= 0 && pickles.f_20916_ <= 0) {
                int lureTicks = threats.confrontationTick(pickles, state);
                state.m_128405_("LureTicks", lureTicks);
                seizure.still(pickles);
                seizure.still(fake);
                fake.scenePerformance(gestures.CONFRONTATION, lureTicks);
                pickles.performance("summon", lureTicks);
                faceCircle(pickles, fake, lureTicks);
                fake.m_21563_().m_24960_(pickles, 18, 10);
                risen.tick(level, site.center(), state, pickles, lureTicks);
                // lureTicks comes from threats. A flash at 591 comes just before the ward closes
                // at 598, when Held and Patience start again from zero.
                if (lureTicks == gestures.FLASH) {
                    flare(level, Vec3.m_82512_(site.center()), CAGING_FLASH, CAGING_TICKS);
                }
                if (lureTicks < gestures.CONFRONTATION_TICKS) {
                    return true;
                }
                risen.clear(level, state);
                state.m_128356_("Ward", site.center().m_121878_());
                state.m_128405_("Held", 0);
                state.m_128473_("Patience");
                return true;
            }
            resetConfrontation(level);
            return false;
        }
        resetConfrontation(level);
        return false;
    }

    /**
     * Clears the confrontation timer and risen state. A false dog in pose 19 goes back to pose 16.
     */
    private void resetConfrontation(ServerLevel level) {
        state.m_128473_("LureTicks");
        risen.clear(level, state);
        if (actor(level.m_7654_(), "Fake") instanceof companion fake
                && fake.scenePose() == gestures.CONFRONTATION) {
            fake.scenePose(gestures.FEINT_RITUAL);
        }
    }

    /**
     * Brings the false dog into the trap pose at its stand. It goes back to planning when the trap
     * is missing or broken.
     */
    private void prepareFeint(companion fake, ServerPlayer player, int age) {
        baiting.Site site = state.m_128441_("Trap")
            ? baiting.load(state.m_128469_("Trap")) : null;
        if (site == null || !baiting.intact(player.m_284548_(), site)) {
            // No usable trap: go back to planning.
            resetConfrontation(player.m_284548_());
            fake.monster(false);
            state.m_128359_("Phase", "planning");
            state.m_128473_("Trap");
            follow(fake, player, age, 0.9);
            return;
        }
        Vec3 stand = Vec3.m_82539_(site.stand());
        // Beyond the squared distance of 1.5, the dog walks to the stand, pathing every tenth
        // tick. When the path cannot reach it, another stand is chosen and saved. If none exists,
        // the dog stops.
        if (fake.m_20238_(stand) > 1.5) {
            // Walk to the stand beside the circle.
            resetConfrontation(player.m_284548_());
            fake.monster(false);
            fake.scenePose(0);
            fake.activity(activity.FOLLOW, 0);
            if (age % 10 == 0) {
                Path path = fake.m_21573_().m_7864_(site.stand(), 0);
                if (path == null || !path.m_77403_()) {
                    // The stand can't be reached; try another one.
                    baiting.Site alternative = baiting.reachableStand(
                        player.m_284548_(), fake, site);
                    if (alternative == null) {
                        fake.m_21573_().m_26573_();
                        return;
                    }
                    site = alternative;
                    state.m_128365_("Trap", baiting.save(site));
                    path = fake.m_21573_().m_7864_(site.stand(), 0);
                }
                fake.m_21573_().m_26536_(path, 0.95);
            }
            return;
        }
        seizure.still(fake);
        fake.monster(true);
        // Pose 19 is left as it is, so the confrontation does not restart on each tick.
        if (fake.scenePose() != gestures.CONFRONTATION) {
            fake.scenePose(gestures.FEINT_RITUAL);
        }
        fake.activity(activity.UPRIGHT, 0);
        fake.m_21563_().m_24950_(site.center().m_123341_() + 0.5,
            site.center().m_123342_() + 0.6, site.center().m_123343_() + 0.5,
            20, 15);
    }
    /**
     * Lets the aftermath run once Settled. While it is not running, the rejoining does. A dog that
     * is working or sitting cancels both.
     */
    private void settled(companion fake, ServerPlayer player, int age) {
        fake.monster(false);
        if (fake.working() || fake.m_21827_()) {
            aftermath.cancel(player.m_284548_(), fake, state);
            rejoining.cancel(fake);
            return;
        }
        companion real = actor(player.f_8924_, "Real")
            instanceof companion dog ? dog : null;
        if (state.m_128471_("Settled")
                && aftermath.tick(player.m_284548_(), player, real, fake, state)) {
            rejoining.cancel(fake);
        } else {
            if (!rejoining.tick(player, fake, age)) {
                return;
            }
            int face = fake.expression();
            // Once rejoining reports it is active, faces 0, 1 and 5 become 5 while fewer than 160
            // held ticks have passed and 1 after that.
            if (face == 0 || face == 1 || face == 5) {
                fake.expression(state.m_128451_("Held") < 160 ? 5 : 1);
            }
            return;
        }
    }

    /**
     * Cancels or pauses every running scene around the false dog, so none stays stuck while nobody
     * drives it.
     */
    private void pauseNearbyActions(ServerLevel level, companion fake) {
        clutch.cancel(fake,
            actor(level.m_7654_(), "Pickles") instanceof performer pickles
                ? pickles : null, state);
        rejoining.cancel(fake);
        if (fake != null && fake.scenePose() == gestures.CONFRONTATION) {
            fake.scenePose(gestures.FEINT_RITUAL);
            if (actor(level.m_7654_(), "Pickles") instanceof performer pickles) {
                pickles.clip("idle");
            }
        }
        strategy.pause(fake, state);
        if (stash.active(state)) {
            stash.cancel(level, fake, state);
        }
        aftermath.cancel(level, fake, state);
        m_77762_();
    }
    /**
     * Starts the banishing with the chocolate. Pickles must be caged and not forfeiting, the
     * player a live participant within 6 blocks who can see him, and the trap still intact. It is
     * used up only outside creative mode.
     */
    public boolean offerChocolate(ServerPlayer player, performer pickles, ItemStack stack) {
        if (!phase().equals("contained") || state.m_128471_("Forfeit")
            || !isParticipant(player) || !isRescueActor(pickles)
            || !stack.m_150930_(jerry.DARKEST_CHOCOLATE.get())
            || !player.m_6084_() || player.m_5833_()
            || player.m_9236_() != pickles.m_9236_()
            || player.m_20280_(pickles) > 36.0 || !player.m_142582_(pickles)
            || !state.m_128441_("Ward")) {
            return false;
        }
        baiting.Site trap = baiting.load(state.m_128469_("Trap"));
        if (trap == null || !baiting.intact(player.m_284548_(), trap)) {
            return false;
        }
        state.m_128359_("Phase", "banishing");
        state.m_128405_("BanishTicks", 0);
        state.m_128362_("Giver", player.m_20148_());
        forfeit.fuse(player.f_8924_, 0);
        visitation.cancel(pickles, state);
        pickles.m_21573_().m_26573_();
        pickles.clip("unravel");
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        m_77762_();
        return true;
    }
    /**
     * One finale tick, clamped to FINALE_TICKS. Viewers near Pickles, or everyone when he is not
     * loaded, get the finale cue every fifth tick and a 40-tick effect once a second.
     */
    private void banish(MinecraftServer server, performer pickles, companion fake) {
        int tick = Math.min(FINALE_TICKS, state.m_128451_("BanishTicks") + 1);
        state.m_128405_("BanishTicks", tick);
        for (ServerPlayer viewer : online(server)) {
            if (pickles != null && (viewer.m_9236_() != pickles.m_9236_() || viewer.m_20280_(pickles) >= 4096.0)) {
                continue;
            }
            if (tick % 5 == 0 || tick == 1) {
                cuesheet.finale(viewer, state.m_128342_("Token"), tick, state.m_128403_("Giver")
                    ? state.m_128342_("Giver") : viewer.m_20148_());
            }
            if (tick % 20 == 1) {
                viewer.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 4, false, false, false));
            }
        }
        if (pickles != null) {
            pickles.m_21573_().m_26573_();
            pickles.m_20256_(Vec3.f_82478_);
            pickles.performance("unravel", tick);
        }
        // Until the last tick, only the finale cue and effect run.
        if (tick < FINALE_TICKS) {
            m_77762_();
            return;
        }

        // The finale is over: remove Pickles and the scene's props.
        if (pickles != null) {
            pickles.m_146870_();
        }
        baiting.Site trap = state.m_128441_("Trap") ? baiting.load(state.m_128469_("Trap")) : null;
        if (trap != null) {
            for (ServerLevel level : server.m_129785_()) {
                if (level.m_8791_(trap.decoy()) instanceof decoy lure) {
                    lure.m_146870_();
                }
            }
        }
        Entity cage = actor(server, "Cage");
        if (cage != null) {
            cage.m_146870_();
        }
        Entity writing = actor(server, "Writing");
        if (writing != null) {
            writing.m_146870_();
        }
        forgetActor("Pickles");
        forgetActor("Cage");
        forgetActor("Writing");
        state.m_128473_("Ward");
        state.m_128379_("Banished", true);
        state.m_128359_("Phase", "finished");
        state.m_128379_("Settled", true);
        if (state.m_128403_("Real")) {
            progress.m_128379_(state.m_128342_("Real").toString(), true);
        }
        applyProgress(server);
        if (fake != null) {
            releaseForm(fake);
            fake.expression(3);
        }
        if (actor(server, "Real") instanceof companion real) {
            restoreReal(real);
        }
        epilogue.resolve(server, state);
        m_77762_();
    }

    /**
     * Once finished, both the real dog and the owned false dog count as friendly.
     */
    public boolean friendly(companion dog) {
        return phase().equals("finished")
            && (isRealCompanion(dog) || isRescueActor(dog));
    }
    /**
     * Leaving through the exit rift. During an escape, a false dog within 12 blocks of the player
     * goes along, which counts as the rescue (144 is 12 squared). Without that and without
     * Rescued, the exit does nothing.
     */
    private void leave(ServerPlayer player) {
        if (exitSealed()) {
            return;
        }
        companion fake = actor(player.f_8924_, "Fake") instanceof companion dog ? dog : null;
        // The other dog comes along when he is close by during the escape.
        boolean rescued = phase().equals("escape") && fake != null
            && fake.m_9236_() == player.m_9236_() && fake.m_20280_(player) < 144.0;
        if (!rescued && !state.m_128471_("Rescued")) {
            return;
        }
        ReturnPoint back = returnPoint(player);
        if (back == null) {
            return;
        }
        // The false dog needs a safe spot at the return point. When none exists, or its transfer
        // fails, the player stays in the domain.
        BlockPos landing = rescued ? safeFeet(back.level(), back.position(), fake) : null;
        if (rescued && landing == null) {
            return;
        }
        if (rescued) {
            carrying.release(fake);
            Entity transferred = transfer(fake, back.level(), landing);
            if (!(transferred instanceof companion moved) || !matches("Fake", moved)
                || moved.m_9236_() != back.level()) {
                return;
            }
            rememberActor("Fake", moved);
            state.m_128359_("DogDimension", moved.m_9236_().m_46472_().m_135782_().toString());
            state.m_128356_("DogPosition", moved.m_20183_().m_121878_());
            // A successful rescue sends the real dog home, moves to flight and closes the source
            // rift.
            returnReal(player.f_8924_);
            state.m_128359_("Phase", "flight");
            state.m_128405_("Age", 0);
            state.m_128379_("Rescued", true);
            closeSourceRift(player.f_8924_);
            m_77762_();
        }

        restorePlayer(player, back);
        // Without the rescue, the owner leaving or the domain emptying also sends the real dog
        // home.
        if (!rescued && (player.m_20148_().equals(state.m_128342_("Owner"))
            || player.f_8924_.m_129880_(domain.DIMENSION).m_6907_().isEmpty())) {
            returnReal(player.f_8924_);
        }
        // After a rescue, the homecoming is opened in the player's new level and begins, with the
        // real dog's carry.
        if (rescued && actor(player.f_8924_, "Fake") instanceof companion moved) {
            homecoming.open(player.m_284548_(), state);
            homecoming.begin(moved, state);
            companion real = actor(player.f_8924_, "Real")
                instanceof companion dog ? dog : null;
            homecoming.carry(player, real, moved, state);
        }
    }
    /**
     * Moves an entity to another level at the center of the landing block. Motion and fall
     * distance are cleared, and the yaw it arrives with is kept.
     */
    private static Entity transfer(Entity actor, ServerLevel destination, BlockPos landing) {
        actor.m_8127_();
        return actor.changeDimension(destination, new ITeleporter() {
            @Override
            public Entity placeEntity(Entity entity, ServerLevel current, ServerLevel target,
                                      float yaw, Function<Boolean, Entity> repositionEntity) {
                Entity moved = repositionEntity.apply(false);
                moved.m_7678_(landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5, yaw, 0);
                moved.m_20256_(Vec3.f_82478_);
                moved.f_19789_ = 0;
                return moved;
            }
        });
    }

    /**
     * Queues the real dog's trip home to where it was before the domain, then tries it at once.
     * The entry stays queued until it succeeds.
     */
    private void returnReal(MinecraftServer server) {
        if (!state.m_128403_("Real") || !state.m_128441_("RealReturnDimension")) {
            return;
        }
        Entity real = actor(server, "Real");
        if (real instanceof companion dog) {
            carrying.release(dog);
        }
        CompoundTag back = new CompoundTag();
        back.m_128359_("Dimension", state.m_128461_("RealReturnDimension"));
        back.m_128356_("Position", state.m_128454_("RealReturnPosition"));
        back.m_128365_("LastSeen", state.m_128469_("Actors").m_128469_("Real").m_6426_());
        petReturns.m_128365_(state.m_128342_("Real").toString(), back);
        m_77762_();
        applyPetReturns(server);
    }

    /**
     * Tries each queued pet return. Bad keys are dropped. An unloaded dog has its last seen chunk
     * loaded for a later try. A dog already outside the domain counts as done.
     */
    private void applyPetReturns(MinecraftServer server) {
        for (String id : new ArrayList<>(petReturns.m_128431_())) {
            UUID uuid;
            try {
                uuid = UUID.fromString(id);
            } catch (IllegalArgumentException invalid) {
                petReturns.m_128473_(id);
                m_77762_();
                continue;
            }
            companion real = null;
            for (ServerLevel level : server.m_129785_()) {
                if (level.m_8791_(uuid) instanceof companion dog && !dog.isImpostor()) {
                    real = dog;
                    break;
                }
            }
            CompoundTag back = petReturns.m_128469_(id);
            if (real == null) {
                // Load the chunk where he was last seen.
                CompoundTag seen = back.m_128469_("LastSeen");
                ServerLevel current = world(server, seen.m_128461_("Dimension"));
                if (current != null && !online(server).isEmpty()) {
                    BlockPos pos = BlockPos.m_122022_(seen.m_128454_("Position"));
                    current.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(pos), 2, pos);
                    current.m_46745_(pos);
                }
                continue;
            }
            if (!real.m_9236_().m_46472_().equals(domain.DIMENSION)) {
                // Already out of the domain.
                petReturns.m_128473_(id);
                m_77762_();
                continue;
            }
            ServerLevel target = world(server, back.m_128461_("Dimension"));
            if (target == null) {
                continue;
            }
            // A missing world or safe spot keeps the entry, so it is tried again on the next pass.
            BlockPos safe = safeFeet(target, BlockPos.m_122022_(back.m_128454_("Position")), real);
            if (safe == null) {
                continue;
            }
            carrying.release(real);
            Entity moved = transfer(real, target, safe);
            if (moved == null) {
                continue;
            }
            // The new entity is remembered only while it still belongs to the active rescue.
            if (active() && matches("Real", moved)) {
                rememberActor("Real", moved);
            }
            petReturns.m_128473_(id);
            m_77762_();
        }
    }

    /**
     * The player's receipt turned into a place. An unloaded dimension falls back to the overworld,
     * and an unsafe spot falls back to the world spawn. It is null when neither works.
     */
    private ReturnPoint returnPoint(ServerPlayer player) {
        if (!player.m_6084_() || !returns.m_128441_(player.m_20149_())) {
            return null;
        }
        CompoundTag back = returns.m_128469_(player.m_20149_());
        ServerLevel level = world(player.f_8924_, back.m_128461_("Dimension"));
        if (level == null) {
            level = player.f_8924_.m_129783_();
        }
        BlockPos pos = safeFeet(level, BlockPos.m_122022_(back.m_128454_("Position")), player);
        if (pos == null) {
            pos = safeFeet(level, level.m_220360_(), player);
        }
        return pos == null ? null : new ReturnPoint(level, pos,
            back.m_128457_("Yaw"), back.m_128457_("Pitch"));
    }
    private record ReturnPoint(ServerLevel level, BlockPos position,
                                   float yaw, float pitch) {}

    /**
     * Sends the player back to their receipt. The receipt is removed only when the teleport lands
     * in the target level.
     */
    private boolean restorePlayer(ServerPlayer player) {
        ReturnPoint back = returnPoint(player);
        return back != null && restorePlayer(player, back);
    }

    private boolean restorePlayer(ServerPlayer player, ReturnPoint back) {
        player.m_8127_();
        BlockPos pos = back.position();
        player.m_8999_(back.level(), pos.m_123341_() + 0.5, pos.m_123342_(),
            pos.m_123343_() + 0.5, back.yaw(), back.pitch());
        if (player.m_9236_() != back.level()) {
            return false;
        }
        rift.arrived(player);
        player.f_19789_ = 0;
        returns.m_128473_(player.m_20149_());
        m_77762_();
        return true;
    }

    // Nearest spot around the position where the actor can stand on solid ground, out of fluids.
    static BlockPos safeFeet(ServerLevel level, BlockPos around, Entity actor) {
        for (int radius = 0; radius <= 6; radius++) {
            for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3}) {
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    BlockPos pos = around.m_5484_(direction, radius).m_7918_(0, dy, 0);
                    if (level.m_6857_().m_61937_(pos)) {
                        level.m_46745_(pos);
                        // A spot needs a solid top face below, no fluid at the feet or below them,
                        // and room for the actor's box once moved there.
                        if (level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                            && level.m_6425_(pos).m_76178_()
                            && level.m_6425_(pos.m_7495_()).m_76178_()
                            && level.m_45756_(actor, actor.m_20191_().m_82383_(Vec3.m_82539_(pos).m_82546_(actor.m_20182_())))) {
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Marks the source as closed, so ownsRift refuses the entrance and repairRifts stops
     * rebuilding it. The entrance rift is discarded when it carries this Token.
     */
    private void closeSourceRift(MinecraftServer server) {
        state.m_128379_("SourceClosed", true);
        Entity riftEntity = actor(server, "Rift");
        if (riftEntity instanceof rift portal && state.m_128342_("Token").equals(portal.rescueId())) {
            riftEntity.m_146870_();
        }
    }

    /**
     * Ends the rescue. The real dog is queued home and every receipt is marked Cancelled. Players
     * in the domain are sent home, and other players lose their receipt. Then everything owned is
     * disposed of and the state cleared.
     */
    public void cancel(MinecraftServer server) {
        returnReal(server);
        for (String id : returns.m_128431_()) {
            returns.m_128469_(id).m_128379_("Cancelled", true);
        }
        for (ServerPlayer player : online(server)) {
            if (!returns.m_128441_(player.m_20149_()) || !player.m_6084_()) {
                continue;
            }
            if (player.m_9236_().m_46472_().equals(domain.DIMENSION)) {
                restorePlayer(player);
            } else {
                returns.m_128473_(player.m_20149_());
            }
        }
        dispose(server);
        state = new CompoundTag();
        m_77762_();
    }

    /**
     * Writes the queued milestones onto each real dog that is loaded. An entry leaves the queue
     * once applied. Entries for unloaded dogs wait, and bad keys are dropped.
     */
    private void applyProgress(MinecraftServer server) {
        for (String id : new ArrayList<>(progress.m_128431_())) {
            UUID dogId;
            try {
                dogId = UUID.fromString(id);
            } catch (IllegalArgumentException invalid) {
                progress.m_128473_(id);
                m_77762_();
                continue;
            }
            for (ServerLevel level : server.m_129785_()) {
                if (level.m_8791_(dogId) instanceof companion real && !real.isImpostor()) {
                    CompoundTag milestones = real.getPersistentData().m_128469_("JerryEncounters");
                    milestones.m_128379_("Rescued", true);
                    milestones.m_128379_("ContainedPickles", true);
                    real.getPersistentData().m_128365_("JerryEncounters", milestones);
                    progress.m_128473_(id);
                    m_77762_();
                    break;
                }
            }
        }
    }

    /**
     * Cancels every scene and removes each owned actor. dispose runs before the state is cleared,
     * because actor() and isRescueActor still need the Token and stored UUIDs.
     */
    private void dispose(MinecraftServer server) {
        visitation.cancel(actor(server, "Pickles")
            instanceof performer pickles ? pickles : null, state);
        passage.cancel(server, state);
        swarm.cancel(server, state);
        feeding.dispose(server.m_129880_(domain.DIMENSION),
            actor(server, "Real") instanceof companion pairedDog
                ? pairedDog : null, state);
        if (actor(server, "Fake") instanceof companion held && held.m_20068_()) {
            held.m_20242_(false);
        }
        companion ownedFake = actor(server, "Fake")
            instanceof companion dog ? dog : null;
        clutch.cancel(ownedFake,
            actor(server, "Pickles") instanceof performer pickles
                ? pickles : null, state);
        companion real = actor(server, "Real")
            instanceof companion dog ? dog : null;
        preparation.cancel(real, state);
        strategy.pause(ownedFake, state);
        fatigue.cancel(ownedFake == null ? server.m_129783_()
            : (ServerLevel) ownedFake.m_9236_(), ownedFake, state);
        aftermath.cancel(ownedFake == null ? server.m_129783_()
            : (ServerLevel) ownedFake.m_9236_(), ownedFake, state);
        if (actor(server, "Fake") instanceof companion fake) {
            carrying.release(fake);
            stash.cancel((ServerLevel) fake.m_9236_(), fake, state);
        }
        for (String name : new String[] {"Fake", "Pickles", "Writing", "Boat", "Cage", "Rift", "ExitRift"}) {
            Entity actor = actor(server, name);
            // Rifts are matched by rescueId and the Token, and every other actor by isRescueActor.
            if ((actor instanceof rift gate && active() && state.m_128342_("Token").equals(gate.rescueId()))
                || actor != null && isRescueActor(actor)) {
                actor.m_146870_();
            }
        }

        ServerLevel domainLevel = server.m_129880_(domain.DIMENSION);
        if (domainLevel != null) {
            // Removes the radius-3 ticket that tick() added at the captive spot.
            domainLevel.m_7726_().m_8438_(TicketType.f_9447_, new ChunkPos(domain.CAPTIVE), 3, domain.CAPTIVE);
        }
    }
}
