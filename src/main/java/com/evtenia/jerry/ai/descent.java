/*
 * Keeps server-wide saved state for ritual visits, one tag per dog, and drives each visit from
 * discovery to its end. discover registers a waiting visit when an eligible dog near its owner has
 * a room found for it. tick then starts the visit once a ready observer stands in the chamber,
 * runs a 200-step ritual, then a pursuit phase, and ends it through finish when a rescued party
 * has left, or through reset when the dog dies, changes owner or the feature is turned off. All of
 * a visit's state lives in its tag, so it is written out and read back by the save and load
 * methods, and chunk tickets are held only while players are near or a rescued party is escaping.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.network.broadcast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class descent extends SavedData {
    /**
     * Key that get passes when it looks up or creates this data; visits stored under any other key
     * are not found by get.
     */
    public static final String STORAGE = "jerry_ritual_visits";

    /**
     * Keyed by the dog's id, so a dog has at most one visit and register replaces any earlier one.
     * The linked map keeps registration order for tick and for saving.
     */
    private final Map<UUID, CompoundTag> visits = new LinkedHashMap<>();

    /**
     * The same instance is fetched from the server's storage on every call, so callers share one
     * map. load rebuilds it from disk, and the constructor makes an empty one when nothing is
     * saved.
     */
    public static descent get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(descent::load, descent::new, STORAGE);
    }

    /**
     * True when a started visit in the dog's own dimension names this entity either as its Dog or
     * as its Pursuer.
     */
    public boolean owns(companion dog)
    {
        return visits.values().stream().anyMatch(scene -> scene.m_128471_("Started") && sameLevel(dog.m_9236_().m_46472_().m_135782_(), scene)
                && (scene.m_128342_("Dog").equals(dog.m_20148_()) || scene.m_128403_("Pursuer") && scene.m_128342_("Pursuer").equals(dog.m_20148_())));
    }

    /**
     * Both Started and Rescued must be set. A visit that reset has rebuilt drops both keys, so it
     * reads false again.
     */
    public boolean rescued(companion dog)
    {
        CompoundTag scene = visits.get(dog.m_20148_());
        return scene != null && scene.m_128471_("Started") && scene.m_128471_("Rescued");
    }

    /**
     * A visit counts as released once its Age reaches 200, the step at which the ritual opens the
     * room.
     */
    public boolean released(UUID dog)
    {
        CompoundTag scene = visits.get(dog);
        return scene != null && scene.m_128471_("Started") && scene.m_128451_("Age") >= 200;
    }

    /**
     * Removes a dog's visit that has not started yet.
     */
    void retireWaiting(companion dog)
    {
        // Only waiting visits are removed here. A started visit is left for tick, reset or finish
        // to wind down.
        CompoundTag scene = visits.get(dog.m_20148_());
        if (scene == null || scene.m_128471_("Started"))
        {
            return;
        }
        tickets((ServerLevel) dog.m_9236_(), scene, false);
        visits.remove(dog.m_20148_());
        m_77762_();
    }

    /**
     * Matches any started visit that lists the player as a member, in any dimension, wherever the
     * player stands.
     */
    public boolean active(ServerPlayer player)
    {
        return visits.values().stream().anyMatch(scene -> scene.m_128471_("Started") && members(scene).contains(player.m_20148_()));
    }

    /**
     * Both players must be members of the same started visit, and the member must also be in its
     * dimension and inside its area or near its surface openings.
     */
    public boolean shares(ServerPlayer member, ServerPlayer leader)
    {
        return visits.values().stream().anyMatch(scene -> scene.m_128471_("Started")
                && members(scene).contains(leader.m_20148_()) && members(scene).contains(member.m_20148_())
                && sameLevel(member.m_9236_().m_46472_().m_135782_(), scene) && present(scene, member));
    }

    /**
     * Like owns, but it also needs the ritual to have reached Age 200 and the player to be a
     * member standing in the scene's dimension.
     */
    public boolean participant(companion dog, ServerPlayer player)
    {
        return visits.values().stream().anyMatch(scene -> scene.m_128471_("Started") && scene.m_128451_("Age") >= 200
                && members(scene).contains(player.m_20148_())
                && sameLevel(player.m_9236_().m_46472_().m_135782_(), scene)
                && (scene.m_128342_("Dog").equals(dog.m_20148_()) || scene.m_128403_("Pursuer")
                && scene.m_128342_("Pursuer").equals(dog.m_20148_())));
    }

    /**
     * Runs one step for every visit. Each branch either ends with continue or falls through to
     * record the changed scene at the end of the loop.
     */
    public void tick(MinecraftServer server) {
        // Every config switch and the story playstyle must be on. When any is off, started visits
        // are reset below and waiting ones are left idle.
        boolean enabled = config.STORY.get() && playstyle.get(server).story()
                && config.LAIR.get() && config.RITUAL.get();
        // Loops over a snapshot of the values because branches below remove entries from visits,
        // which would break iteration over the live map.
        for (CompoundTag scene : new ArrayList<>(visits.values())) {
            ServerLevel level = level(server, scene);
            if (level == null) continue;
            if (!scene.m_128471_("Started") && epilogue.finished(server)) {
                // Once the story is finished, visits that never started only release their chunk tickets.
                tickets(level, scene, false);
                continue;
            }
            altar.Room room = room(scene);
            // Players count as nearby when they are in the scene's level, pass the same four
            // checks that readyObserver also applies, and are inside the area or near the Entrance
            // or Exit openings.
            List<ServerPlayer> nearby = level.m_6907_().stream()
                    .filter(p -> p.m_6084_() && !p.m_5833_() && !p.m_5803_() && present(scene, p))
                    .toList();
            // Participants are the living, non-spectator members found in any dimension, so a
            // member who has changed dimension still counts toward escaped.
            List<ServerPlayer> participants = participants(server, scene);
            // escaped needs at least one participant. With an empty list, allMatch would be true,
            // so the isEmpty check stops a rescued visit with no live members from finishing here.
            boolean escaped = scene.m_128471_("Rescued") && !participants.isEmpty() && participants.stream().allMatch(p -> exited(scene, p));
            // Tickets are added every step while anyone is near or escaping. The release branches
            // below then drop them once nobody is.
            if (!nearby.isEmpty() || escaped) {
                tickets(level, scene, true);
            }

            // Looks the dog up by its id in the scene's own level first.
            companion dog = level.m_8791_(scene.m_128342_("Dog")) instanceof companion found ? found : null;
            if (dog == null && scene.m_128471_("Rescued")) {
                // After a rescue the dog may be in another dimension.
                for (ServerLevel other : server.m_129785_()) {
                    if (other.m_8791_(scene.m_128342_("Dog")) instanceof companion candidate && !candidate.isImpostor()) {
                        dog = candidate;
                        break;
                    }
                }
            }
            if (dog == null) {
                // A distant scene may defer work while the dog is absent, but must not strand its tickets.
                if (nearby.isEmpty() && !escaped) {
                    tickets(level, scene, false);
                }
                continue;
            }
            // DogPos is updated only while the dog is in the scene's level, so tickets keep
            // pointing at the last position known there.
            if (dog.m_9236_() == level) {
                scene.m_128356_("DogPos", dog.m_20183_().m_121878_());
            }
            // A dead dog or a change of owner ends the visit entirely. reset writes a waiting copy
            // back into the map, and the remove that follows deletes it.
            if (!dog.m_6084_() || !scene.m_128342_("DogOwner").equals(dog.m_21805_())) {
                reset(level, scene, dog);
                visits.remove(dog.m_20148_());
                m_77762_();
                continue;
            }
            // A disabled scene still reaches this point, so DogPos and the owner check above keep
            // running while it waits.
            if (!enabled) {
                if (scene.m_128471_("Started")) reset(level, scene, dog);
                continue;
            }
            // The Rescuer id is preferred when that player is still a participant. Otherwise the
            // first participant found receives the dog.
            if (escaped) {
                ServerPlayer rescuer = participants.stream()
                        .filter(p -> scene.m_128403_("Rescuer") && p.m_20148_().equals(scene.m_128342_("Rescuer")))
                        .findFirst()
                        .orElse(participants.get(0));
                finish(level, scene, dog, rescuer);
                continue;
            }
            // This branch is reached only when the dog was found in another dimension, which the
            // search above allows only after a rescue.
            if (dog.m_9236_() != level) {
                // The dog has left the scene's level: hold the pursuer and silence the scene.
                freezePursuer(level, scene);
                stopSounds(server, scene);
                m_77762_();
                continue;
            }
            // A waiting visit starts only with a ready observer. With shared companions on, the
            // closest nearby ready player the dog also belongs to may stand in for an absent
            // owner.
            if (!scene.m_128471_("Started")) {
                ServerPlayer owner = level.m_46003_(scene.m_128342_("DogOwner")) instanceof ServerPlayer p ? p : null;
                if (!readyObserver(owner, room) && config.SHARED_COMPANION.get()) {
                    companion shared = dog;
                    owner = nearby.stream().filter(p -> readyObserver(p, room) && shared.belongsToPlayer(p))
                            .min(Comparator.comparingDouble(shared::m_20280_)).orElse(null);
                }
                // begin can still refuse when the destination is not ready or the dog would not
                // fit there. In that case Started stays false and the check below releases
                // tickets.
                if (readyObserver(owner, room)
                        && !director.get(server).active()
                        && !liberation.get(server).active()
                        && !intrigue.get(server).active()
                        && !dog.m_20159_() && !dog.monster()) {
                    begin(level, scene, dog, owner);
                } else if (owner != null && server.m_129921_() % 400 == 0
                        && owner.m_20238_(Vec3.m_82512_(BlockPos.m_122022_(scene.m_128454_("Entrance")))) < 48.0 * 48.0) {
                    level.m_5594_(null, BlockPos.m_122022_(scene.m_128454_("Entrance")), SoundEvents.f_12625_,
                            SoundSource.HOSTILE, 2.0F, 0.65F);
                }
                // begin may have declined, so Started is checked again before the ritual steps
                // run.
                if (!scene.m_128471_("Started")) {
                    if (nearby.isEmpty()) tickets(level, scene, false);
                    continue;
                }
            }

            // Players in creative mode or in another ritual are never added, and members stay on
            // the list once added.
            for (ServerPlayer player : nearby) {
                if (!player.m_7500_() && chamber(room, player)
                        // Players already in another ritual are not added.
                        && !ritual.active(player)) {
                    addMember(scene, player);
                }
            }
            // Only members who are near count as listeners. With none, the dog and pursuer are
            // held in place and Age does not advance, so the ritual pauses rather than ends.
            List<ServerPlayer> listeners = nearby.stream().filter(p -> members(scene).contains(p.m_20148_())).toList();
            if (listeners.isEmpty()) {
                freeze(level, scene, dog);
                tickets(level, scene, false);
                stopSounds(server, scene);
                m_77762_();
                continue;
            }
            // The dog's owner leads when among the listeners; otherwise the first listener does.
            // The choice is written back every step because later calls read Leader.
            ServerPlayer leader = listeners.stream().filter(p -> p.m_20148_().equals(scene.m_128342_("DogOwner")))
                    .findFirst().orElse(listeners.get(0));
            scene.m_128362_("Leader", leader.m_20148_());
            // Clearing Quiet lets stopSounds silence the scene again the next time it empties.
            scene.m_128379_("Quiet", false);

            // Age is stored before the branches run, so an Age of 200 stays recorded even when a
            // later branch continues.
            int age = scene.m_128451_("Age") + 1;
            scene.m_128405_("Age", age);
            if (age <= 200) {
                dog.m_21573_().m_26573_();
                dog.m_20256_(Vec3.f_82478_);
                dog.m_6710_(null);
                // The value passed rises linearly from 60 to 200 over the ritual. At age 1 it is
                // 60 + 140/200, which is 60. At age 100 it is 60 + 70 = 130, and at age 200 it is
                // 200.
                dog.ritualTick(60 + age * 140 / 200);
                // With integer steps, this gathers at ages 1, 11, 21 and so on up to 191, twenty
                // times in all.
                if (age % 10 == 1) {
                    sacrifices.gather(level, scene.m_128342_("DogOwner"), scene, room, age);
                }
                // The clip is picked once at random and its name is saved under RitualVoice, so
                // other code can find which voice played.
                if (age == 10) {
                    broadcast.Clip clip = dog.m_217043_().m_188499_() ? broadcast.Clip.NO_MORE : broadcast.Clip.BELIEF;
                    scene.m_128359_("RitualVoice", clip.name());
                    sound(leader, scene, clip);
                }
                if (age == 200) {
                    // The ritual is complete: open the room and its exit.
                    altar.open(level, room);
                    altar.openExit(level, room);
                    level.m_5594_(null, room.gate(), SoundEvents.f_12056_, SoundSource.HOSTILE, 1.0F, 0.65F);
                }
            }
            // From age 200 on, every step runs the pursuit. At exactly 200 this follows the
            // opening above in the same step.
            if (age >= 200) {
                companion creature = deliverance.pursuer(leader, dog, scene, room);
                if (creature != null) stalking.tick(creature, leader, scene, room, age);
                deliverance.tick(leader, dog, scene, room, age);
                // At least one nearby member must be out, and every participant in any dimension
                // must have exited, before the visit finishes here.
                if (scene.m_128471_("Rescued")) {
                    ServerPlayer rescuer = listeners.stream().filter(p -> exited(scene, p)).findFirst().orElse(null);
                    if (rescuer != null && participants.stream().allMatch(p -> exited(scene, p))) {
                        finish(level, scene, dog, rescuer);
                        continue;
                    }
                }
            }
            m_77762_();
        }
    }

    /**
     * Registers at most one new visit per call and returns at the first room found. Players in
     * creative mode, spectators and players already in a ritual are skipped.
     */
    void discover(MinecraftServer server) {
        if (!playstyle.get(server).story()
                || epilogue.finished(server) || director.get(server).active()
                || liberation.get(server).active()
                || intrigue.get(server).active()) return;
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer owner : level.m_6907_()) {
                if (!owner.m_6084_() || owner.m_7500_() || owner.m_5833_() || owner.m_5803_()
                        || ritual.active(owner)) continue;
                for (companion dog : level.m_6443_(companion.class, owner.m_20191_().m_82400_(32.0D),
                        d -> !d.isImpostor() && d.belongsToPlayer(owner) && !d.monster() && !d.m_20159_())) {
                    // All gates must pass, and NextRitualSearch throttles retries. A dog whose
                    // last search was at time T is not searched again before T + 200.
                    if (!visits.containsKey(dog.m_20148_()) && dog.phase() >= 6
                            && (config.ROAMING_HORROR.get() || whispers.finished(dog))
                            && beginnings.ready(dog)
                            && !dog.getPersistentData().m_128471_("EscapedRitual")
                            && readyForDiscovery(dog)
                            && level.m_46467_() >= dog.getPersistentData().m_128454_("NextRitualSearch")) {
                        // The next search time is written before altar.discover runs, so a failed
                        // search also waits the full 200.
                        dog.getPersistentData().m_128356_("NextRitualSearch", level.m_46467_() + 200L);
                        altar.Room room = altar.discover(level, dog);
                        // No room means the dog waits out the throttle above before it is tried
                        // again.
                        if (room == null) continue;
                        register(dog, room, BlockPos.m_122022_(dog.getPersistentData().m_128469_("RitualRoom").m_128454_("Entrance")));
                        // Leave stains on dry open ground near the entrance.
                        CompoundTag saved = dog.getPersistentData().m_128469_("RitualRoom");
                        BlockPos entrance = BlockPos.m_122022_(saved.m_128454_("Entrance"));
                        // A stain is placed at distances 1, 3 and 5 along one axis from the
                        // entrance, but only where the spot is open, the block below holds no
                        // fluid and carries the tag checked.
                        for (int distance : new int[] { 1, 3, 5 }) {
                            BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, entrance.m_122013_(distance));
                            if (level.m_6425_(ground.m_7495_()).m_76178_() && level.m_8055_(ground).m_60795_()
                                    && level.m_8055_(ground.m_7495_()).m_204336_(BlockTags.f_144274_)) {
                                remains mark = remains.stain(level, ground.m_123341_() + 0.5D,
                                        ground.m_123342_() + 0.012D, ground.m_123343_() + 0.5D, 1);
                                mark.getPersistentData().m_128362_("RitualScene", saved.m_128342_("Scene"));
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Either CellarVoices has reached Status 3, or the dog has no cellar set and no incidents.
     */
    private static boolean readyForDiscovery(companion dog) {
        return dog.getPersistentData().m_128469_("CellarVoices").m_128451_("Status") == 3
                || dog.cellar == null && dog.incidents == 0;
    }

    /**
     * Requires a living, non-creative, non-spectator player who passes the sleep-type check,
     * stands inside the chamber box and is in no other ritual. A null player is never ready.
     */
    private static boolean readyObserver(ServerPlayer player, altar.Room room) {
        return player != null && player.m_6084_() && !player.m_5803_() && !player.m_7500_() && !player.m_5833_()
                && chamber(room, player) && !ritual.active(player);
    }

    /**
     * Acts only when the dog has a removal reason that passes the check shown. The scene is
     * cleaned up in its own dimension even if the dog was removed elsewhere.
     */
    public void removed(companion dog) {
        if (dog.m_9236_() instanceof ServerLevel level && dog.m_146911_() != null && dog.m_146911_().m_146965_()) {
            CompoundTag scene = visits.remove(dog.m_20148_());
            if (scene == null) return;
            stopSounds(level.m_7654_(), scene);
            ServerLevel source = level(level.m_7654_(), scene);
            if (source != null) {
                // Release the scene's resources in the scene's own dimension.
                deliverance.clear(source, scene, room(scene));
                sacrifices.releaseTickets(source, scene);
                tickets(source, scene, false);
            }
            m_77762_();
        }
    }

    /**
     * Writes the nine identity keys that reset later copies one by one, so every visit created
     * here can be reset. Started is left unset, so the visit begins as waiting.
     */
    void register(companion dog, altar.Room room, BlockPos entrance) {
        CompoundTag scene = new CompoundTag();
        scene.m_128362_("Dog", dog.m_20148_());
        scene.m_128362_("DogOwner", dog.m_21805_());
        scene.m_128362_("Encounter", UUID.randomUUID());
        scene.m_128379_("NaturalVisit", true);
        scene.m_128359_("Dimension", dog.m_9236_().m_46472_().m_135782_().toString());
        scene.m_128356_("Center", room.center().m_121878_());
        scene.m_128356_("Exit", room.exit().m_121878_());
        scene.m_128356_("Entrance", entrance.m_121878_());
        scene.m_128356_("DogPos", dog.m_20183_().m_121878_());
        visits.put(dog.m_20148_(), scene);
        m_77762_();
    }

    /**
     * Uses the room exit as the entrance and marks the visit Original, which routes chamber, area,
     * exited and finish through catacombs. The first listed player is passed to begin as its
     * owner.
     */
    void original(companion dog, altar.Room room, List<ServerPlayer> players) {
        register(dog, room, room.exit());
        CompoundTag scene = visits.get(dog.m_20148_());
        scene.m_128379_("Original", true);
        for (ServerPlayer player : players) addMember(scene, player);
        if (!players.isEmpty()) begin((ServerLevel) dog.m_9236_(), scene, dog, players.get(0));
        m_77762_();
    }

    /**
     * Nothing changes unless the destination is ready and the dog's box, moved to it, passes the
     * level check. Either failure leaves the visit waiting, and tick retries it the next step.
     */
    private static void begin(ServerLevel level, CompoundTag scene, companion dog, ServerPlayer owner) {
        altar.Room room = room(scene);
        // Original visits place the dog one block above the center. Others place it at center plus
        // (0, 1, -2), a spot tickets also releases.
        BlockPos destination = scene.m_128471_("Original") ? room.center().m_7494_() : room.center().m_7918_(0, 1, -2);
        if (!deliverance.ready(level, destination)) return;
        Vec3 at = Vec3.m_82539_(destination);
        if (!level.m_45756_(dog, dog.m_20191_().m_82383_(at.m_82546_(dog.m_20182_())))) return;
        scene.m_128379_("Started", true);
        scene.m_128405_("CapturePhase", dog.phase());
        scene.m_128362_("Leader", owner.m_20148_());
        scene.m_128405_("Age", 0);
        addMember(scene, owner);
        whispers.cancel(dog);
        dog.m_8127_();
        dog.m_21573_().m_26573_();
        dog.m_6710_(null);
        dog.monster(true);
        dog.crawling(false);
        dog.activity(activity.UPRIGHT, 0);
        dog.ritualTick(60);
        dog.getPersistentData().m_128379_("JerryRevealed", true);
        dog.m_20256_(Vec3.f_82478_);
        dog.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        // atan2 of the z and x offsets to the owner, minus 90 degrees, gives the facing yaw. An
        // owner straight along +x gives atan2(0, d) = 0, so the yaw is -90.
        float yaw = (float) Math.toDegrees(Math.atan2(owner.m_20189_() - dog.m_20189_(), owner.m_20185_() - dog.m_20185_())) - 90.0F;
        dog.m_146922_(yaw);
        dog.f_20883_ = yaw;
        dog.f_20885_ = yaw;
        scene.m_128356_("DogPos", dog.m_20183_().m_121878_());
        sacrifices.prepare(level, scene.m_128342_("DogOwner"), scene);
        dog.m_5496_(SoundEvents.f_12619_, 1.0F, 0.65F);
    }

    /**
     * Holds the dog and any pursuer still without ending the visit. tick uses it when no member is
     * listening.
     */
    private static void freeze(ServerLevel level, CompoundTag scene, companion dog) {
        dog.m_21573_().m_26573_();
        dog.m_6710_(null);
        dog.m_20256_(Vec3.f_82478_);
        freezePursuer(level, scene);
    }

    /**
     * Only a pursuer found in the given level is stopped. One in another dimension is left as it
     * is.
     */
    private static void freezePursuer(ServerLevel level, CompoundTag scene) {
        if (scene.m_128403_("Pursuer") && level.m_8791_(scene.m_128342_("Pursuer")) instanceof companion creature) {
            creature.m_21573_().m_26573_();
            creature.m_6710_(null);
            creature.m_20256_(Vec3.f_82478_);
            creature.activity(activity.IDLE, 0);
        }
    }

    /**
     * Undoes a started visit and puts a waiting copy back in the map. The dog keeps the higher of
     * its current phase and the phase it had when captured. Changes to the dog are skipped if it
     * is in another level.
     */
    private void reset(ServerLevel level, CompoundTag scene, companion dog) {
        stopSounds(level.m_7654_(), scene);
        deliverance.clear(level, scene, room(scene));
        sacrifices.releaseTickets(level, scene);
        tickets(level, scene, false);
        if (dog.m_9236_() == level) {
            dog.monster(false);
            dog.ritualTick(0);
            dog.crawling(false);
            dog.chaseTicks = 0;
            dog.phase(Math.max(dog.phase(), scene.m_128451_("CapturePhase")));
            dog.m_6710_(null);
            dog.m_21573_().m_26573_();
            dog.activity(activity.FOLLOW, 0);
        }
        // Only the identity keys and Original survive, so Started, Age, Members, Rescued and
        // Pursuer are dropped. Each of these keys must exist, as register guarantees.
        CompoundTag clean = new CompoundTag();
        for (String key : List.of("Dog", "DogOwner", "Encounter", "NaturalVisit", "Dimension", "Center", "Exit", "Entrance", "DogPos")) {
            clean.m_128365_(key, scene.m_128423_(key).m_6426_());
        }
        if (scene.m_128471_("Original")) clean.m_128379_("Original", true);
        visits.put(dog.m_20148_(), clean);
        m_77762_();
    }

    /**
     * Ends a rescued visit. The scene's tickets and effects are released in its own level, while
     * changes to the dog are applied only when it is in that level.
     */
    private void finish(ServerLevel level, CompoundTag scene, companion dog, ServerPlayer rescuer) {
        if (scene.m_128471_("Original")) {
            // When catacombs declines, the visit is left untouched, and tick calls finish again on
            // a later step.
            if (!catacombs.get(level.m_7654_()).finish(dog)) return;
            stopSounds(level.m_7654_(), scene);
            deliverance.clear(level, scene, room(scene));
            sacrifices.releaseTickets(level, scene);
            tickets(level, scene, false);
            visits.remove(dog.m_20148_());
            m_77762_();
            return;
        }
        stopSounds(level.m_7654_(), scene);
        deliverance.clear(level, scene, room(scene));
        sacrifices.releaseTickets(level, scene);
        tickets(level, scene, false);
        intrigue.escaped(dog, room(scene).center(), room(scene).exit());
        dog.getPersistentData().m_128379_("RitualCompleted", true);
        // A dog that left the scene's dimension loses its PreviousRitual and PreviousExit entries.
        if (dog.m_9236_() != level) {
            dog.getPersistentData().m_128473_("PreviousRitual");
            dog.getPersistentData().m_128473_("PreviousExit");
        }
        if (dog.m_9236_() == level) {
            dog.monster(false);
            dog.ritualTick(0);
            dog.crawling(false);
            dog.chaseTicks = 0;
            dog.m_6710_(null);
            dog.m_21573_().m_26573_();
            dog.activity(activity.FOLLOW, 0);
        }
        visits.remove(dog.m_20148_());
        m_77762_();
        // room(scene) still works here even though the visit has been removed, because the local
        // scene tag is kept. The dog is handed back only if it is still inside the room.
        if (dog.m_9236_() == level && room(scene).contains(dog.m_20183_())) {
            dog.returnToOwner(rescuer);
        }
    }

    /**
     * Visits that were not natural play the clip through the server-wide broadcast. Natural ones
     * send a scoped clip to members in the leader's level who are inside the area.
     */
    static void sound(ServerPlayer leader, CompoundTag scene, broadcast.Clip clip) {
        if (!scene.m_128471_("NaturalVisit")) {
            broadcast.play(leader.f_8924_, clip);
            return;
        }
        for (ServerPlayer player : leader.m_284548_().m_6907_()) {
            if (members(scene).contains(player.m_20148_()) && area(room(scene).center()).m_82390_(player.m_20182_())) {
                broadcast.scoped(player, scene.m_128342_("Encounter"), leader.m_9236_().m_46472_().m_135782_(),
                        room(scene).center(), clip, true);
            }
        }
    }

    /**
     * The Quiet flag makes repeat calls cheap. It is cleared each step that has listeners, so
     * silencing happens once per emptying. Members who are offline are skipped.
     */
    private static void stopSounds(MinecraftServer server, CompoundTag scene) {
        if (scene.m_128471_("Quiet")) return;
        for (UUID id : members(scene)) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                broadcast.scoped(player, scene.m_128342_("Encounter"), new ResourceLocation(scene.m_128461_("Dimension")),
                        room(scene).center(), null);
            }
        }
        scene.m_128379_("Quiet", true);
    }

    /**
     * Player positions are compared against an open box around the center, with y from 0.75 up to
     * but not including 4 above it. A normal room spans x in (cx - 7, cx + 7) and z in (cz - 8, cz
     * + 8), and an original room spans (c - 11, c + 10) on both axes.
     */
    private static boolean chamber(altar.Room room, ServerPlayer player) {
        BlockPos c = room.center();
        Vec3 p = player.m_20182_();
        if (catacombs.original(c)) {
            return p.f_82479_ > c.m_123341_() - 11 && p.f_82479_ < c.m_123341_() + 10
                    && p.f_82481_ > c.m_123343_() - 11 && p.f_82481_ < c.m_123343_() + 10
                    && p.f_82480_ >= c.m_123342_() + 0.75D && p.f_82480_ < c.m_123342_() + 4.0D;
        }
        return p.f_82479_ > c.m_123341_() - 7 && p.f_82479_ < c.m_123341_() + 7
                && p.f_82481_ > c.m_123343_() - 8 && p.f_82481_ < c.m_123343_() + 8
                && p.f_82480_ >= c.m_123342_() + 0.75D && p.f_82480_ < c.m_123342_() + 4.0D;
    }

    /** Bounds of the scene's underground area around the given room center. */
    public static AABB area(BlockPos center) {
        if (catacombs.original(center)) return catacombs.bounds(center);
        // The box runs from center + (-12, -4, -54) to center + (15, 5, 11), so it reaches much
        // farther on the negative-z side of the center than on the other sides.
        return new AABB(center.m_7918_(-12, -4, -54), center.m_7918_(15, 5, 11));
    }

    /**
     * Inside the area, or inside a small box at the Entrance or the Exit that runs from 2 below
     * the room center up to 3 above the surface point.
     */
    private static boolean present(CompoundTag scene, ServerPlayer player) {
        altar.Room room = room(scene);
        if (area(room.center()).m_82390_(player.m_20182_())) {
            return true;
        }
        for (String key : List.of("Entrance", "Exit")) {
            BlockPos surface = BlockPos.m_122022_(scene.m_128454_(key));
            // On x and z the box spans from 1 below the surface coordinate to 2 above it, three
            // blocks wide.
            AABB nearSurface = new AABB(surface.m_123341_() - 1, room.center().m_123342_() - 2, surface.m_123343_() - 1,
                    surface.m_123341_() + 2, surface.m_123342_() + 3, surface.m_123343_() + 2);
            if (nearSurface.m_82390_(player.m_20182_())) return true;
        }
        return false;
    }

    /**
     * Original visits ask catacombs. Otherwise a player counts as out when in another dimension,
     * when standing at or above an opening and within 5 blocks of it (25 is 5 squared), or when no
     * longer present at all.
     */
    static boolean exited(CompoundTag scene, ServerPlayer player) {
        if (scene.m_128471_("Original")) {
            return catacombs.get(player.f_8924_).exited(scene.m_128342_("Dog"), player);
        }
        if (!sameLevel(player.m_9236_().m_46472_().m_135782_(), scene)) return true;
        for (String key : List.of("Entrance", "Exit")) {
            BlockPos surface = BlockPos.m_122022_(scene.m_128454_(key));
            if (player.m_20186_() >= surface.m_123342_() && player.m_20238_(Vec3.m_82512_(surface)) < 25.0D) return true;
        }
        return !present(scene, player);
    }

    /**
     * add and release use the same key order, level 2 and position, so releasing undoes each
     * ticket that was added. A key that is missing is skipped in both.
     */
    private static void tickets(ServerLevel level, CompoundTag scene, boolean add) {
        for (String key : List.of("Center", "DogPos", "PursuerPos")) {
            if (!scene.m_128441_(key)) continue;
            BlockPos pos = BlockPos.m_122022_(scene.m_128454_(key));
            ChunkPos chunk = new ChunkPos(pos);
            if (add) {
                // After the ticket is added, the chunk holding the position is requested as well.
                level.m_7726_().m_8387_(TicketType.f_9447_, chunk, 2, pos);
                level.m_46865_(pos);
            } else {
                level.m_7726_().m_8438_(TicketType.f_9447_, chunk, 2, pos);
            }
        }
        // Also release tickets at the dog's destination and near the rescue point.
        if (!add) {
            // These two points are released even though this method never adds them here, so
            // tickets placed there by other code are covered when the scene ends.
            for (BlockPos destination : List.of(room(scene).center().m_7918_(0, 1, -2),
                    room(scene).rescue().m_122020_(2))) {
                level.m_7726_().m_8438_(TicketType.f_9447_,
                        new ChunkPos(destination), 2, destination);
            }
        }
    }

    /**
     * Members are kept unique by id. The list is stored back under Members, which matters when the
     * scene had no list yet.
     */
    private static void addMember(CompoundTag scene, ServerPlayer player) {
        ListTag list = scene.m_128437_("Members", 10);
        if (members(scene).contains(player.m_20148_())) return;
        CompoundTag id = new CompoundTag(); id.m_128362_("Id", player.m_20148_()); list.add(id); scene.m_128365_("Members", list);
    }

    /**
     * Entries without an Id are skipped. A scene with no Members key yields an empty list.
     */
    private static List<UUID> members(CompoundTag scene) {
        ArrayList<UUID> result = new ArrayList<>();
        for (Tag value : scene.m_128437_("Members", 10)) {
            CompoundTag entry = (CompoundTag) value;
            if (entry.m_128403_("Id")) result.add(entry.m_128342_("Id"));
        }
        return result;
    }

    /**
     * Searches every level, so a member who changed dimension is still found. Dead players and
     * spectators are left out.
     */
    private static List<ServerPlayer> participants(MinecraftServer server, CompoundTag scene) {
        List<UUID> members = members(scene);
        ArrayList<ServerPlayer> result = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_6084_() && !player.m_5833_() && members.contains(player.m_20148_())) result.add(player);
            }
        }
        return result;
    }

    /**
     * A room is rebuilt from Center and Exit on each call. The scene tag is the only place the
     * room is stored.
     */
    private static altar.Room room(CompoundTag scene) {
        return new altar.Room(BlockPos.m_122022_(scene.m_128454_("Center")), BlockPos.m_122022_(scene.m_128454_("Exit")));
    }

    /**
     * Dimensions are compared by the text of their id, the same form that register saves.
     */
    private static boolean sameLevel(ResourceLocation dimension, CompoundTag scene) {
        return dimension.toString().equals(scene.m_128461_("Dimension"));
    }

    private static ServerLevel level(MinecraftServer server, CompoundTag scene) {
        ResourceLocation id = ResourceLocation.m_135820_(scene.m_128461_("Dimension"));
        // A Dimension value that does not parse yields null, and tick then skips that visit.
        return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    /**
     * Entries lacking Dog, DogOwner or Encounter are dropped. The rest are keyed by their saved
     * Dog id, and a later entry with the same id replaces an earlier one.
     */
    public static descent load(CompoundTag root) {
        descent result = new descent();
        for (Tag value : root.m_128437_("Visits", 10)) {
            CompoundTag scene = (CompoundTag) value;
            if (scene.m_128403_("Dog") && scene.m_128403_("DogOwner") && scene.m_128403_("Encounter")) {
                result.visits.put(scene.m_128342_("Dog"), scene.m_6426_());
            }
        }
        return result;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        visits.values().forEach(scene -> list.add(scene.m_6426_()));
        root.m_128365_("Visits", list);
        return root;
    }
}
