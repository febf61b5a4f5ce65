/*
 * Runs a per-dog scripted sequence whose record lives in the dog's persistent data under KEY.
 * begin creates or resumes the record. tick advances an Elapsed counter once per running call and
 * sends each of the three clips, at its cue, to the players standing in the cellar box. finish,
 * cancel and the abort path close the run. The record stores the dog id, owner, encounter id,
 * dimension and packed cellar center, so sameCellar can reject state left from another cellar. Any
 * clip a player has been sent is stopped with a null clip when they leave or the run ends.
 * performing, waiting and observer let the dog's AI hold still and face a witness while the run is
 * live.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.network.broadcast;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Cellar voices encounter.
 *
 * <p>An encounter runs its own keyed timeline, every cue is sent to the players
 * still standing in the cellar, and the timeline pauses while nobody is present.</p>
 */
public final class whispers {

    public static final String KEY = "CellarVoices";
    /**
     * Values kept in the "Status" int. A missing record reads as 0, which matches none of them, so
     * tick does nothing for a dog that never began.
     */
    public static final int ACTIVE = 1;
    public static final int PAUSED = 2;
    public static final int COMPLETE = 3;
    public static final int ABORTED = 4;

    /**
     * CUES[i] is the Elapsed value at which CLIPS[i] plays. Elapsed only grows on running ticks,
     * so paused time doesn't count; for example the second clip plays on the running tick where
     * Elapsed is 486.
     */
    private static final int[] CUES = {300, 486, 589};
    private static final broadcast.Clip[] CLIPS = {broadcast.Clip.MUTTER,
        broadcast.Clip.MONSTER_CALL, broadcast.Clip.MONSTER_WHISPER};
    /**
     * When Elapsed reaches END, the next running tick marks the run COMPLETE and plays nothing. It
     * must stay above the last cue, 589, or the third clip would never be sent.
     */
    private static final int END = 650;

    private whispers() {}

    /**
     * Only a COMPLETE record for this dog's current cellar counts, so a run finished at another
     * center or in another dimension does not block begin.
     */
    static boolean finished(companion dog) {
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        return sameCellar(dog, state) && state.m_128451_("Status") == COMPLETE;
    }

    /**
     * Does nothing for a record without an Encounter id. Otherwise it silences listeners, marks
     * the run COMPLETE with pursuit released and passes -1 to cellarTick, the value used whenever
     * the timeline is not running.
     */
    static void finish(companion dog) {
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        if (!sameCellar(dog, state) || !state.m_128403_("Encounter")) return;
        stopListeners(dog, state);
        state.m_128405_("Status", COMPLETE);
        state.m_128379_("PursuitReleased", true);
        dog.cellarTick(-1);
    }

    /** Cellar area around the given center. */
    public static AABB area(BlockPos center) {
        // The box spans -10..+11 on x, -2..+12 on y and -10..+15 on z relative to the center, so
        // it is not centered on it.
        return new AABB(center.m_7918_(-10, -2, -10), center.m_7918_(11, 12, 15));
    }

    /**
     * Returns true when a run exists afterwards, whether new or resumed. It needs the server side,
     * story enabled in config and playstyle, an eligible dog not already finished, and the
     * companion's own player in the same level inside the box.
     */
    static boolean begin(companion dog, Player initiator) {
        if (!(dog.m_9236_() instanceof ServerLevel level)
                || !(initiator instanceof ServerPlayer owner)
                || !config.STORY.get()
                || !playstyle.get(level.m_7654_()).story()
                || finished(dog)
                || !eligible(dog)
                || dog.cellar == null
                || owner.m_9236_() != level
                || !owner.m_20148_().equals(dog.companionId())
                || !present(owner, area(dog.cellar))) {
            return false;
        }

        // The cellar must also be seen, its entrance discovered, and the entrance record at Stage
        // 2.
        CompoundTag entrance = dog.getPersistentData().m_128469_("CellarEntrance");
        if (!dog.seenCellar
                || haunting.discoveredEntrance(dog) == null
                || entrance.m_128451_("Stage") != 2) {
            return false;
        }
        CompoundTag old = dog.getPersistentData().m_128469_(KEY);
        // An existing record is reused when it is for this cellar, has an encounter id, keeps the
        // same dog owner, and belongs to the initiator or shared mode is on. Elapsed and Next are
        // kept, so the run continues where it stopped.
        if (sameCellar(dog, old)
                && old.m_128403_("Owner")
                && (owner.m_20148_().equals(old.m_128342_("Owner")) || config.SHARED_COMPANION.get())
                && (!old.m_128403_("DogOwner") || old.m_128342_("DogOwner").equals(dog.m_21805_()))
                && old.m_128403_("Encounter")) {
            if (dog.m_21805_() != null) old.m_128362_("DogOwner", dog.m_21805_());
            // A reactivated aborted run gets its pursuit lock back. Its listener list is dropped
            // because the abort paths already sent the stops.
            if (old.m_128451_("Status") == ABORTED) {
                old.m_128405_("Status", ACTIVE);
                old.m_128379_("PursuitReleased", false);
                old.m_128473_("Listeners");
            }
            return true;
        }
        // Any other record is replaced. Stops go out first, because stop reads the old Encounter,
        // Dimension and Center, and the new record overwrites them.
        stopListeners(dog, old);

        CompoundTag state = new CompoundTag();
        state.m_128362_("Dog", dog.m_20148_());
        state.m_128362_("Owner", owner.m_20148_());
        if (dog.m_21805_() != null) state.m_128362_("DogOwner", dog.m_21805_());
        // A fresh random id goes out with every scoped broadcast of this run, including the stops.
        state.m_128362_("Encounter", java.util.UUID.randomUUID());
        state.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        state.m_128356_("Center", dog.cellar.m_121878_());
        state.m_128405_("Status", ACTIVE);
        // Participants are seeded with everyone in the box now, not just the owner. In non-shared
        // mode tick only ever plays to these players.
        java.util.List<java.util.UUID> present = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (present(player, area(dog.cellar))) present.add(player.m_20148_());
        }
        state.m_128365_("Participants", ids(present));
        dog.getPersistentData().m_128365_(KEY, state);
        return true;
    }

    public static void tick(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        int status = state.m_128451_("Status");
        // Once pursuit is released and the dog is live, eligible and no longer a monster, the run
        // finishes as COMPLETE. This holds even from PAUSED or ABORTED.
        if ((status == ABORTED || status == PAUSED || status == ACTIVE)
                && !dog.monster()
                && state.m_128471_("PursuitReleased")
                && sameCellar(dog, state)
                && eligible(dog)
                && config.STORY.get()
                && playstyle.get(level.m_7654_()).story()) {
            finish(dog);
            return;
        }
        if (status != ACTIVE && status != PAUSED) return;

        boolean shared = config.SHARED_COMPANION.get();
        // The owner is searched across all dimensions. An offline owner gives null.
        ServerPlayer owner = state.m_128403_("Owner")
            ? player(level, state.m_128342_("Owner")) : null;
        // In non-shared mode the stored owner must be the companion's player and, when online,
        // alive and in this level. An offline owner does not abort the run.
        boolean valid = config.STORY.get()
            && playstyle.get(level.m_7654_()).story()
            && dog.monster()
            && sameCellar(dog, state)
            && eligible(dog)
            && state.m_128403_("Encounter")
            && haunting.discoveredEntrance(dog) != null
            && dog.getPersistentData().m_128469_("CellarEntrance").m_128451_("Stage") == 2
            && state.m_128403_("Owner")
            && (!state.m_128403_("DogOwner") || state.m_128342_("DogOwner").equals(dog.m_21805_()))
            && (shared
                || (state.m_128342_("Owner").equals(dog.companionId())
                    && (owner == null || (owner.m_6084_() && owner.m_9236_() == level))));
        // Any failed condition aborts the run. begin can later revive it.
        if (!valid) {
            stopListeners(dog, state);
            state.m_128405_("Status", ABORTED);
            dog.cellarTick(-1);
            return;
        }

        AABB area = area(dog.cellar);
        java.util.List<ServerPlayer> current = new ArrayList<>();
        // In shared mode anyone in the box whom the dog belongs to hears the clips, and is added
        // to Participants for good. In non-shared mode only recorded participants hear them, and
        // only while the owner is online and not a spectator.
        if (shared) {
            java.util.List<java.util.UUID> participants = readIds(state, "Participants");
            for (ServerPlayer player : level.m_6907_()) {
                if (present(player, area) && dog.belongsToPlayer(player)) {
                    current.add(player);
                    if (!participants.contains(player.m_20148_())) participants.add(player.m_20148_());
                }
            }
            state.m_128365_("Participants", ids(participants));
        } else if (owner != null && !owner.m_5833_()) {
            for (java.util.UUID id : readIds(state, "Participants")) {
                if (level.m_46003_(id) instanceof ServerPlayer player && present(player, area)) {
                    current.add(player);
                }
            }
        }

        // Listeners no longer present get a stop event. Those still present stay on the list.
        java.util.List<java.util.UUID> previous = readIds(state, "Listeners");
        java.util.List<java.util.UUID> remaining = new ArrayList<>();
        for (java.util.UUID id : previous) {
            if (current.stream().anyMatch(player -> player.m_20148_().equals(id))) remaining.add(id);
            else stop(level, state, id);
        }
        state.m_128365_("Listeners", ids(remaining));

        // With nobody present the run pauses without advancing Elapsed. PursuitReleased is set, so
        // waiting turns false and the dog is not held.
        if (current.isEmpty()) {
            state.m_128405_("Status", PAUSED);
            state.m_128379_("PursuitReleased", true);
            dog.cellarTick(-1);
            return;
        }
        // A paused run that has players again gets its pursuit lock back.
        if (status == PAUSED) state.m_128379_("PursuitReleased", false);
        state.m_128405_("Status", ACTIVE);
        // The witness stays stable: the previous witness if still present, else the owner, else
        // the first present player.
        ServerPlayer witness = current.stream()
            .filter(player -> state.m_128403_("Witness") && player.m_20148_().equals(state.m_128342_("Witness")))
            .findFirst()
            .orElseGet(() -> current.stream()
                .filter(player -> player.m_20148_().equals(state.m_128342_("Owner")))
                .findFirst()
                .orElse(current.get(0)));
        state.m_128362_("Witness", witness.m_20148_());

        // Both stored values are clamped so a negative or oversized Next cannot index outside CUES
        // or CLIPS.
        int elapsed = Math.max(0, state.m_128451_("Elapsed"));
        int next = Math.max(0, Math.min(CLIPS.length, state.m_128451_("Next")));
        if (elapsed >= END) {
            stopListeners(dog, state);
            state.m_128405_("Status", COMPLETE);
            state.m_128379_("PursuitReleased", true);
            dog.cellarTick(-1);
            return;
        }
        // cellarTick gets the elapsed count only while pursuit is held, and -1 otherwise.
        dog.cellarTick(state.m_128471_("PursuitReleased") ? -1 : elapsed);
        // At most one clip plays per tick. With Elapsed 300 and Next 0, MUTTER plays and Next
        // becomes 1. Listeners becomes everyone who heard the cue.
        if (next < CLIPS.length && elapsed >= CUES[next]) {
            state.m_128405_("Next", next + 1);
            state.m_128365_("Listeners", ids(current.stream().map(Entity::m_20148_).toList()));
            // Each present player receives the cue as its own scoped event at the cellar.
            for (ServerPlayer player : current) {
                broadcast.scoped(player, state.m_128342_("Encounter"),
                    level.m_46472_().m_135782_(), dog.cellar, CLIPS[next]);
            }
        }
        // The increment comes after the cue check, so a cue fires on the exact Elapsed value it
        // names.
        state.m_128405_("Elapsed", elapsed + 1);
    }

    /**
     * cellarTick is always reset, even when nothing is running. Only ACTIVE or PAUSED runs become
     * ABORTED.
     */
    public static void cancel(companion dog) {
        dog.cellarTick(-1);
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        if (state.m_128451_("Status") != ACTIVE && state.m_128451_("Status") != PAUSED) return;
        stopListeners(dog, state);
        state.m_128405_("Status", ABORTED);
    }

    /**
     * While waiting holds, this stops navigation, idles the dog and turns it toward the witness,
     * falling back to the companion player. It returns whether it held the dog.
     */
    static boolean performing(companion dog) {
        if (!waiting(dog)) return false;
        dog.m_21573_().m_26573_();
        // Keep only vertical motion so the dog holds its position.
        dog.m_20256_(dog.m_20184_().m_82542_(0.0, 1.0, 0.0));
        dog.activity(activity.IDLE, 0);
        Player witness = observer(dog);
        if (witness == null && dog.companion() instanceof Player owner) witness = owner;
        if (witness != null) {
            // The atan2 of the z and x offsets, minus 90 degrees, gives the yaw facing the
            // witness. A witness straight toward +z gives 90 - 90 = 0.
            float yaw = (float) Math.toDegrees(Math.atan2(witness.m_20189_() - dog.m_20189_(),
                witness.m_20185_() - dog.m_20185_())) - 90.0F;
            // Each call turns a tenth of the way toward the target. Yaw, body and head rotation
            // all get the same value, so they stay aligned.
            float smoothed = Mth.m_14189_(0.1F, dog.m_146908_(), yaw);
            dog.m_146922_(smoothed);
            dog.f_20883_ = smoothed;
            dog.f_20885_ = smoothed;
        }
        return true;
    }

    /**
     * Only an ACTIVE run with pursuit still held keeps a monster dog waiting. A PAUSED run never
     * does.
     */
    static boolean waiting(companion dog) {
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        return dog.monster()
            && state.m_128451_("Status") == ACTIVE
            && !state.m_128471_("PursuitReleased");
    }

    /**
     * Returns null outside shared mode, letting performing fall back to the companion player.
     * Otherwise it returns the stored witness only while they are in the box and the dog belongs
     * to them.
     */
    static ServerPlayer observer(companion dog) {
        if (!config.SHARED_COMPANION.get() || !(dog.m_9236_() instanceof ServerLevel level)) return null;
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        if (!sameCellar(dog, state)
                || !eligible(dog)
                || !state.m_128403_("Witness")
                || state.m_128451_("Status") == ABORTED) return null;
        ServerPlayer player = level.m_46003_(state.m_128342_("Witness"))
            instanceof ServerPlayer witness ? witness : null;
        return player != null && present(player, area(dog.cellar)) && dog.belongsToPlayer(player)
            ? player : null;
    }

    /**
     * Excludes dead dogs, impostors, dogs the ritual owns, dogs the chapter treats as genuine or
     * as an admitted impostor, and dogs that escaped the ritual.
     */
    private static boolean eligible(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return false;
        intrigue chapter = intrigue.get(level.m_7654_());
        return dog.m_6084_()
            && dog.m_21824_()
            && !dog.isImpostor()
            && !ritual.owns(dog)
            && !chapter.genuine(dog)
            && !chapter.admitsImpostor(dog)
            && !dog.getPersistentData().m_128471_("EscapedRitual");
    }

    /**
     * The dog id, packed center and dimension string must all match. An empty record fails at the
     * Dog check.
     */
    private static boolean sameCellar(companion dog, CompoundTag state) {
        return dog.cellar != null
            && state.m_128403_("Dog")
            && state.m_128342_("Dog").equals(dog.m_20148_())
            && state.m_128441_("Center")
            && state.m_128454_("Center") == dog.cellar.m_121878_()
            && state.m_128461_("Dimension").equals(dog.m_9236_().m_46472_().m_135782_().toString());
    }

    private static boolean present(ServerPlayer player, AABB area) {
        return !player.m_213877_()
            && player.m_6084_()
            && !player.m_5833_()
            && area.m_82390_(player.m_20182_());
    }

    /**
     * Searches every server level, so stops still reach players who changed dimension.
     */
    private static ServerPlayer player(ServerLevel level, java.util.UUID id) {
        for (ServerLevel dimension : level.m_7654_().m_129785_()) {
            if (dimension.m_46003_(id) instanceof ServerPlayer player) return player;
        }
        return null;
    }

    private static void stopListeners(companion dog, CompoundTag state) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return;
        for (java.util.UUID id : readIds(state, "Listeners")) stop(level, state, id);
        state.m_128473_("Listeners");
    }

    /**
     * Sends a null clip scoped to the recorded encounter, dimension and center, not the dog's
     * current values. It skips if there is no encounter or the dimension string does not parse.
     */
    private static void stop(ServerLevel level, CompoundTag state, java.util.UUID id) {
        if (!state.m_128403_("Encounter")) return;
        ServerPlayer player = player(level, id);
        ResourceLocation dimension = ResourceLocation.m_135820_(state.m_128461_("Dimension"));
        if (player != null && dimension != null) {
            broadcast.scoped(player, state.m_128342_("Encounter"), dimension,
                BlockPos.m_122022_(state.m_128454_("Center")), null);
        }
    }

    private static ListTag ids(java.util.List<java.util.UUID> values) {
        ListTag tag = new ListTag();
        for (java.util.UUID id : values) {
            CompoundTag item = new CompoundTag();
            item.m_128362_("Id", id);
            tag.add(item);
        }
        return tag;
    }

    /**
     * Entries without Id, and duplicate ids, are dropped and order is kept. A missing key gives an
     * empty list.
     */
    private static java.util.List<java.util.UUID> readIds(CompoundTag state, String key) {
        java.util.List<java.util.UUID> ids = new ArrayList<>();
        for (Tag raw : state.m_128437_(key, 10)) {
            CompoundTag tag = (CompoundTag) raw;
            if (tag.m_128403_("Id") && !ids.contains(tag.m_128342_("Id"))) ids.add(tag.m_128342_("Id"));
        }
        return ids;
    }
}
