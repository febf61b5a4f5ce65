/*
 * Stages a scripted scene for each qualifying companion dog: a watched opening in the dog's
 * cellar, a walk through a room built in the catacombs dimension, a capture, and a rescue handed
 * to descent, with all progress kept in one saved-data record. A scene starts when discover,
 * called every 20 server ticks, finds a dog that reveal accepts; reveal writes a per-dog
 * CompoundTag, builds that scene's room and picks the players taking part. Each server tick,
 * advance moves every scene forward through the integer Stage values, teleporting members and
 * posing the dog. finish, called from outside, closes a rescued scene. Break, place and explosion
 * events are cancelled in the catacombs dimension so the built rooms stay as placed.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.cuesheet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Saved state of the catacombs scenes, one per revealed dog, each with its own room in the catacombs dimension. */
@Mod.EventBusSubscriber(modid = "jerry")
public final class catacombs extends SavedData {
    /**
     * Key under which the state is kept in the overworld's saved data.
     */
    public static final String STORAGE = "jerry_catacombs";
    public static final int BODY = 12;
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            jerry.id("catacombs"));
    /**
     * Stage values are compared with < and >= elsewhere (stage < RESCUE, stage >= RETURNED, Stage
     * >= CAPTURE), so their numeric order is part of the logic.
     */
    private static final int APPEARANCE = 1;
    private static final int EXPLORE = 2;
    private static final int RETURNED = 3;
    private static final int CAPTURE = 4;
    private static final int RESCUE = 5;
    private static final int DONE = 6;
    /**
     * Tick counts within the opening, measured by the scene's Age: the dog appears at 240, the
     * cellar lights go out at 294 and the move into the catacombs happens at 494.
     */
    private static final int LOOK_AROUND = 240;
    private static final int LIGHTS = LOOK_AROUND + 54;
    private static final int DARK = LIGHTS + 200;
    /**
     * One tag per scene, keyed by dog UUID; insertion order is kept, so advance and busy walk
     * scenes in the order they were revealed.
     */
    private final Map<UUID, CompoundTag> scenes = new LinkedHashMap<>();
    /**
     * Room slot for the next scene. It only grows and is saved, so every scene gets its own room
     * at x = 4096 + slot * 512.
     */
    private int nextRoom;

    /**
     * Kept in the overworld's data storage whichever level asks for it, and created empty on first
     * use.
     */
    public static catacombs get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(catacombs::load, catacombs::new, STORAGE);
    }

    /**
     * True only for a centre that reveal could have produced: y 128, z 4096 and x on the 512-block
     * grid from 4096. For example, x 5120 is slot 2, while x 4200 fails the modulo test.
     */
    public static boolean original(BlockPos center) {
        return center.m_123342_() == 128 && center.m_123343_() == 4096 && center.m_123341_() >= 4096
                && (center.m_123341_() - 4096) % 512 == 0;
    }

    /** Translates template coordinates into the room placed at center. */
    public static BlockPos point(BlockPos center, int x, int y, int z) {
        // Template point (63, 62, -559) maps onto center itself. The checkpoint (32, 42, -593)
        // lands at center offset by (-31, -20, -34).
        return center.m_7918_(x - 63, y - 62, z + 559);
    }

    /**
     * Box spanning center offset by (-92, -26, -62) to (16, 12, 36). advance uses it to decide
     * whether a member is still inside this scene's rooms before sending them home.
     */
    public static AABB bounds(BlockPos center) {
        return new AABB(center.m_7918_(-92, -26, -62), center.m_7918_(16, 12, 36));
    }

    /**
     * && binds tighter than ||, so the scene claims the dog through every stage before RESCUE, and
     * during RESCUE only while descent does not claim it. A DONE scene, or no scene at all, gives
     * false.
     */
    public boolean owns(companion dog) {
        CompoundTag scene = scenes.get(dog.m_20148_());
        return scene != null && (scene.m_128451_("Stage") < RESCUE
                || scene.m_128451_("Stage") == RESCUE
                        && !descent.get(((ServerLevel) dog.m_9236_()).m_7654_()).owns(dog));
    }

    /**
     * Unlike owns, this stays true for finished scenes, because scenes are never removed from the
     * map.
     */
    public boolean manages(companion dog) {
        return scenes.containsKey(dog.m_20148_());
    }

    /**
     * Every scene needs all three config switches, a story playstyle and an unfinished epilogue.
     * When this turns false, advance only undoes lights and holds.
     */
    private static boolean enabled(MinecraftServer server) {
        return config.STORY.get() && config.LAIR.get() && config.RITUAL.get()
                && playstyle.get(server).story()
                && !epilogue.finished(server);
    }

    /**
     * Every guard must pass, including that the owner is in no other unfinished scene and that the
     * dog has reached phase 5 with a known cellar. Any failure returns false and leaves no trace.
     */
    public boolean reveal(companion dog, Player player) {
        if (player instanceof ServerPlayer owner
                && dog.m_9236_() instanceof ServerLevel source
                && enabled(owner.f_8924_)
                && !dog.isImpostor()
                && !scenes.containsKey(dog.m_20148_())
                && !busy(owner.m_20148_(), null)
                && dog.m_21805_() != null && dog.phase() >= 5
                && dog.cellar != null && dog.belongsToPlayer(owner)
                && beginnings.ready(dog)
                && living(owner) && cellar.insideChamber(owner, dog)
                && litter.settled(dog)
                && !dog.getPersistentData().m_128471_("EscapedRitual")
                && !descent.get(owner.f_8924_).owns(dog)
                && !ritual.active(owner)
                && !director.get(owner.f_8924_).active()
                && !intrigue.get(owner.f_8924_).active()
                && !liberation.get(owner.f_8924_).active()
                && cellar.visibleChamber(dog, owner)) {
            ServerLevel destination = owner.f_8924_.m_129880_(DIMENSION);
            // Without the catacombs level nothing is recorded, so the dog can be tried again on a
            // later discovery pass.
            if (destination == null) return false;
            // With nextRoom at 3 the centre is (5632, 128, 4096), which keeps rooms 512 blocks
            // apart along x.
            BlockPos center = new BlockPos(4096 + nextRoom * 512, 128, 4096);
            CompoundTag scene = new CompoundTag();
            scene.m_128362_("Dog", dog.m_20148_());
            scene.m_128362_("Owner", dog.m_21805_());
            scene.m_128359_("Source", source.m_46472_().m_135782_().toString());
            scene.m_128356_("Cellar", dog.cellar.m_121878_());
            scene.m_128356_("Center", center.m_121878_());
            // A missing CellarEntrance tag reads as 0 and decodes to the origin. That case falls
            // back to 8 up and 4 along z from the cellar.
            BlockPos entrance = BlockPos.m_122022_(dog.getPersistentData()
                    .m_128469_("CellarEntrance").m_128454_("Entrance"));
            if (entrance.equals(BlockPos.f_121853_)) entrance = dog.cellar.m_7918_(0, 8, 4);
            // Default return spot for everyone: the top non-leaf surface block of the column 3
            // blocks south of the entrance.
            BlockPos back = source.m_5452_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    entrance.m_122020_(3));
            scene.m_128356_("Return", back.m_121878_());
            scene.m_128356_("Entrance", entrance.m_121878_());
            scene.m_128356_("DogPos", dog.m_20183_().m_121878_());
            scene.m_128359_("DogDimension", source.m_46472_().m_135782_().toString());
            scene.m_128405_("Stage", APPEARANCE);
            ListTag members = new ListTag();
            // Only the owner and living players standing in the cellar who are in no other
            // unfinished scene become members. Each remembers the shared return spot and their
            // current yaw.
            for (ServerPlayer visitor : source.m_6907_())
                if (living(visitor) && !busy(visitor.m_20148_(), null)
                        && (visitor == owner || insideCellar(visitor, dog.cellar)))
                    members.add(member(visitor, back, APPEARANCE));
            scene.m_128365_("Members", members);
            // The room is built before nextRoom advances and the scene is stored, so the structure
            // exists by the first tick that advance touches it.
            build(destination, center);
            nextRoom++;
            scenes.put(dog.m_20148_(), scene);
            m_77762_();
            // After this the dog is stopped, untargeted and set to WATCH, so it stays quiet until
            // the opening moves it.
            descent.get(owner.f_8924_).retireWaiting(dog);
            whispers.finish(dog);
            dog.seenCellar = true;
            dog.chaseTicks = 0;
            dog.getPersistentData().m_128379_("JerryRevealed", true);
            dog.m_21573_().m_26573_();
            dog.m_6710_(null);
            dog.m_21839_(false);
            dog.monster(false);
            dog.cellarTick(-1);
            dog.activity(activity.WATCH, 0);
            return true;
        }
        return false;
    }

    /**
     * Visit records the stage at which a player joined: APPEARANCE for the opening group, EXPLORE
     * for those gathered at capture. Later stages filter on it.
     */
    private static CompoundTag member(ServerPlayer player, BlockPos back, int visit) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", player.m_20148_());
        tag.m_128356_("Return", back.m_121878_());
        tag.m_128350_("Yaw", player.m_146908_());
        tag.m_128405_("Visit", visit);
        return tag;
    }

    /**
     * Stricter than members(), which admits creative players. Creative, spectating, sleeping or
     * dead players take no part in any step.
     */
    private static boolean living(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_()
                && !player.m_7500_() && !player.m_5803_();
    }

    private static boolean insideCellar(Player player, BlockPos center) {
        // Counts a player as in the cellar when their feet are between 0.75 and 5 blocks above its
        // y and they are within 24 blocks of its centre (576 is 24 squared).
        return player.m_20186_() >= center.m_123342_() + 0.75
                && player.m_20186_() < center.m_123342_() + 5
                && player.m_20238_(Vec3.m_82512_(center)) <= 576.0;
    }

    /**
     * Runs at the end of each server tick, after the world has updated.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END)
            get(event.getServer()).advance(event.getServer());
    }

    public void advance(MinecraftServer server) {
        // Scenes are kept but frozen while disabled. Lights come back and players held by the
        // opening are released on every such tick.
        if (!enabled(server)) {
            for (CompoundTag scene : scenes.values()) {
                restoreLights(server, scene);
                releaseOpening(server, scene);
            }
            return;
        }
        if (server.m_129921_() % 20 == 0) discover(server);
        for (CompoundTag scene : scenes.values()) {
            int stage = scene.m_128451_("Stage");
            ServerLevel source = level(server, scene.m_128461_("Source"));
            ServerLevel target = server.m_129880_(DIMENSION);
            if (source == null || target == null) continue;
            // Players who walk into the cellar while the opening runs are added with the scene's
            // shared return spot.
            if (stage == APPEARANCE)
                for (ServerPlayer visitor : source.m_6907_())
                    if (living(visitor) && !busy(visitor.m_20148_(), scene)
                            && !member(scene, visitor).m_128403_("Id")
                            && insideCellar(visitor, BlockPos.m_122022_(scene.m_128454_("Cellar")))) {
                        scene.m_128437_("Members", 10)
                                .add(member(visitor, BlockPos.m_122022_(scene.m_128454_("Return")),
                                        APPEARANCE));
                        m_77762_();
                    }
            List<ServerPlayer> online = members(scene, server);
            // With no member online the scene waits. Its lights are put back so the cellar is not
            // left dark.
            if (online.isEmpty()) {
                restoreLights(server, scene);
                continue;
            }
            BlockPos center = BlockPos.m_122022_(scene.m_128454_("Center"));
            for (ServerPlayer player : online) {
                CompoundTag member = member(scene, player);
                // Opening members are sent home once the scene reaches RETURNED, and everyone is
                // sent home when it is DONE. Returned is set even for players who are already
                // outside the room box, so they are skipped from then on.
                if ((member.m_128451_("Visit") == APPEARANCE && stage >= RETURNED)
                        || stage == DONE) {
                    if (player.m_9236_() == target && bounds(center).m_82390_(player.m_20182_()))
                        back(source, player, member);
                    member.m_128379_("Returned", true);
                }
            }
            // Chunk tickets are dropped when a scene finishes and renewed on every other tick, so
            // the room stays loaded while anyone is online.
            if (stage == DONE) {
                tickets(target, center, false);
                continue;
            } else tickets(target, center, true);
            companion dog = dog(server, scene);
            // If the dog can't be found (it may be in an unloaded chunk), the scene skips this
            // tick; dog() also asks about its last saved position.
            if (dog == null) continue;
            // Until the rescue the dog is held in place: no target, motion or fall damage, not
            // aggressive, with its ritual tick reset.
            if (stage < RESCUE) {
                dog.m_6710_(null); dog.m_20256_(Vec3.f_82478_);
                dog.f_19789_ = 0.0F; dog.m_21839_(false);
                dog.ritualTick(0);
            }
            if (stage == APPEARANCE) {
                dog.m_21573_().m_26573_();
                // Age stops advancing while no living member is in the cellar. Before tick 240 it
                // also needs someone inside the chamber. Leaving therefore pauses the opening
                // instead of cancelling it.
                if (online.stream().noneMatch(player -> living(player)
                        && player.m_9236_() == source && insideCellar(player,
                                BlockPos.m_122022_(scene.m_128454_("Cellar")))) || scene.m_128451_("Age") < LOOK_AROUND
                                && online.stream().noneMatch(player -> living(player)
                                        && player.m_9236_() == source
                                        && cellar.insideChamber(player, dog)))
                    continue;
                int age = scene.m_128451_("Age") + 1; scene.m_128405_("Age", age);
                // At tick 240 the dog becomes the upright monster and moves to the apparition
                // spot, but only if its box would not collide there.
                if (age == LOOK_AROUND) {
                    dog.monster(true);
                    dog.activity(activity.UPRIGHT, 0);
                    BlockPos spot = places.apparition(dog);
                    if (source.m_45756_(dog, dog.m_20191_().m_82383_(
                            Vec3.m_82539_(spot).m_82546_(dog.m_20182_())))) dog.m_20219_(Vec3.m_82539_(spot));
                }
                if (age >= LOOK_AROUND && age < DARK)
                    for (ServerPlayer player : online) {
                        // A member who died or changed dimension mid-opening loses the hold and
                        // the opening's vision effect, and is skipped.
                        if (!living(player) || player.m_9236_() != source) {
                            releaseOpening(player, member(scene, player));
                            continue;
                        }
                        CompoundTag own = member(scene, player);
                        // The first held tick records where the player stands. From then on they
                        // are pulled back whenever they stray more than 0.05 blocks (0.0025 is
                        // 0.05 squared), keeping their own yaw and pitch.
                        if (!own.m_128441_("StillX")) {
                            player.m_8127_();
                            own.m_128347_("StillX", player.m_20185_());
                            own.m_128347_("StillY", player.m_20186_());
                            own.m_128347_("StillZ", player.m_20189_());
                        }
                        Vec3 anchor = new Vec3(own.m_128459_("StillX"),
                                own.m_128459_("StillY"), own.m_128459_("StillZ"));
                        if (player.m_20182_().m_82557_(anchor) > 0.0025)
                            player.f_8906_.m_9774_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
                                    player.m_146908_(), player.m_146909_());
                        player.m_20256_(Vec3.f_82478_);
                        player.f_19789_ = 0.0F;
                        if (!own.m_128471_("OpeningVoice") && age < LIGHTS) {
                            own.m_128379_("OpeningVoice", true);
                            cuesheet.voice(player, "growl");
                        }
                        // Vision style is 5 until the lights go out, then 3, and it is reapplied
                        // only when the amplifier differs. At age 240 it lasts 54 ticks, to 294;
                        // at 294 it lasts 200 ticks, to 494.
                        int style = age < LIGHTS ? 5 : 3;
                        int remaining = (age < LIGHTS ? LIGHTS : DARK) - age;
                        MobEffectInstance effect = player.m_21124_(jerry.RITUAL_VISION.get());
                        if (effect == null || effect.m_19564_() != style) {
                            player.m_21195_(jerry.RITUAL_VISION.get()); fade(player, remaining, style);
                        }
                        // The sound plays every 18 ticks from age 300 while age is below 474,
                        // giving ages 300 through 462, ten in all. After the loop, blackout runs
                        // while age is from 294 up to 494; it acts only once.
                        if (age >= LIGHTS + 6 && age < DARK - 20 && (age - LIGHTS - 6) % 18 == 0)
                            player.m_6330_(SoundEvents.f_12450_,
                                    SoundSource.HOSTILE, .85f, .7f);
                    } if (age >= LIGHTS && age < DARK) blackout(source, scene);
                // At 494 everyone online lands at the catacombs checkpoint and the cellar lights
                // come back. The dog is put at a safe spot near the return point, and the scene
                // moves to EXPLORE with Age reset.
                if (age >= DARK) {
                    releaseOpening(server, scene);
                    for (ServerPlayer player : online)
                        enter(target, player, scene, point(center, 32, 42, -593));
                    restoreLights(server, scene);
                    BlockPos back = safe(source, BlockPos.m_122022_(scene.m_128454_("Return")));
                    if (back != null) dog.m_6021_(back.m_123341_() + 0.5, back.m_123342_(), back.m_123343_() + 0.5);
                    dog.monster(false);
                    dog.activity(activity.STAY, 0);
                    remember(scene, dog);
                    scene.m_128405_("Stage", EXPLORE);
                    scene.m_128405_("Age", 0);
                }
            } else if (stage == EXPLORE) {
                dog.m_21573_().m_26573_();
                dog.monster(false);
                visit(server, scene, source, target, online, false);
                if (online.stream()
                        .allMatch(player -> member(scene, player).m_128471_("Returned"))) {
                    scene.m_128405_("Stage", RETURNED);
                    scene.m_128405_("Rest", 0);
                    dog.phase(6);
                    dog.activity(activity.FOLLOW, 0);
                }
            } else if (stage == RETURNED) {
                // The dog follows the first living member within 48 blocks in the source level.
                // With nobody that close it waits, and Rest does not count.
                ServerPlayer observer = online.stream().filter(player -> living(player)
                        && player.m_9236_() == source && player.m_20280_(dog) < 48 * 48)
                        .findFirst().orElse(null);
                if (observer == null) {
                    dog.m_21573_().m_26573_();
                    continue;
                }
                dog.monster(false);
                dog.activity(activity.FOLLOW, 0);
                dog.expression(1);
                // Path requests are renewed every 10 ticks, and only while the observer is more
                // than 3 blocks away.
                if (server.m_129921_() % 10 == 0) {
                    if (dog.m_20280_(observer) > 3 * 3)
                        dog.m_21573_().m_5624_(observer, 1);
                    else dog.m_21573_().m_26573_();
                }
                scene.m_128405_("Rest", scene.m_128451_("Rest") + 1);
                // After 400 counted ticks, with the dog within 6 blocks, every free player within
                // 48 blocks of the observer joins as an EXPLORE guest who returns to where they
                // stand now.
                if (scene.m_128451_("Rest") >= 400 && dog.m_20280_(observer) < 6 * 6) {
                    ListTag group = new ListTag();
                    for (ServerPlayer player : source.m_6907_())
                        if (living(player) && !busy(player.m_20148_(), scene)
                                && player.m_20280_(observer) < 48 * 48)
                            group.add(member(player, player.m_20183_(), EXPLORE));
                    // merge keeps the new entries first, so guests who were also opening members
                    // get their new Visit and return spot.
                    scene.m_128365_("Members", merge(scene.m_128437_("Members", 10), group));
                    scene.m_128405_("Stage", CAPTURE);
                    scene.m_128405_("Age", 0);
                    // The nightmare blocks go in before anyone arrives for the capture.
                    walls(target, center);
                    dog.monster(true);
                    dog.activity(activity.UPRIGHT, 0);
                }
            } else if (stage == CAPTURE) {
                // Only members gathered at RETURNED count here. Opening members who were not
                // gathered again are left out.
                List<ServerPlayer> guests = online.stream()
                        .filter(player -> member(scene, player).m_128451_("Visit") == EXPLORE
                                && living(player)).toList();
                if (guests.isEmpty()) continue;
                int age = scene.m_128451_("Age") + 1; scene.m_128405_("Age", age);
                dog.m_21573_().m_26573_();
                dog.monster(true);
                // At age 40 guests get a 60-tick fade, style 0. From age 80 the scene retries
                // every tick until deliverance.ready accepts the spot above the centre and the
                // transfer succeeds.
                if (age == 40)
                    for (ServerPlayer player : guests) fade(player, 60, 0);
                if (age >= 80 && deliverance.ready(target, center.m_7494_())) {
                    companion moved = transfer(dog, target, center.m_7494_());
                    if (moved == null) continue;
                    remember(scene, moved);
                    moved.monster(false);
                    moved.ritualTick(0);
                    altar.Room room = new altar.Room(center, point(center, -21, 63, -615));
                    int index = 0;
                    // Guests take seats in list order: index 0 to 2 fill one row, and the next
                    // index starts a new row.
                    for (ServerPlayer player : guests) {
                        enter(target, player, scene, seat(center, index++));
                        fade(player, 200, 1);
                    }
                    // Control of the dog and guests passes to descent, whose rescued() result
                    // later lets visit send guests home.
                    descent.get(server).original(moved, room, guests);
                    scene.m_128405_("Stage", RESCUE);
                }
            } else if (stage == RESCUE)
                visit(server, scene, source, target, online, descent.get(server).rescued(dog));
            // A dimension change replaces the dog entity. If the held one is removed, it is looked
            // up again by UUID before its position is saved. The data is marked dirty every tick
            // that reaches here.
            remember(scene, dog.m_213877_() ? dog(server, scene) : dog); m_77762_();
        }
    }

    /**
     * Searches every level except the catacombs for candidate dogs within 70 blocks of each living
     * player. The scan stops at the first successful reveal, so at most one scene starts per call.
     */
    private void discover(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().equals(DIMENSION)) continue;
            for (ServerPlayer player : level.m_6907_()) {
                if (!living(player)) continue;
                for (companion dog : level.m_6443_(companion.class,
                        player.m_20191_().m_82400_(70),
                        candidate -> !candidate.isImpostor() && candidate.cellar != null
                                && !scenes.containsKey(candidate.m_20148_())))
                    if (reveal(dog, player)) return;
            }
        }
    }

    /**
     * Modifies and returns current. Entries from previous whose Id is not already there are copied
     * onto the end. Previous {A/visit 1, B/visit 1} and current {A/visit 2, C/visit 2} give {A/2,
     * C/2, B/1}.
     */
    private static ListTag merge(ListTag previous, ListTag current) {
        Set<UUID> ids = new HashSet<>();
        for (Tag t : current) ids.add(((CompoundTag) t).m_128342_("Id"));
        for (Tag t : previous)
            if (!ids.contains(((CompoundTag) t).m_128342_("Id")))
                current.add(t.m_6426_());
        return current;
    }

    /**
     * A player is busy while listed in any unfinished scene other than except; passing null checks
     * all scenes.
     */
    private boolean busy(UUID player, CompoundTag except) {
        for (CompoundTag scene : scenes.values()) {
            if (scene == except || scene.m_128451_("Stage") == DONE) continue;
            for (Tag t : scene.m_128437_("Members", 10))
                if (((CompoundTag) t).m_128342_("Id").equals(player))
                    return true;
        }
        return false;
    }

    /**
     * Moves members who have not returned between the source level and the rooms. During RESCUE
     * only EXPLORE guests are handled.
     */
    private void visit(MinecraftServer server, CompoundTag scene, ServerLevel source,
            ServerLevel target, List<ServerPlayer> online, boolean rescued) {
        BlockPos center = BlockPos.m_122022_(scene.m_128454_("Center"));
        BlockPos exit = point(center, -21, 63, -615);
        boolean second = scene.m_128451_("Stage") == RESCUE;
        for (ServerPlayer player : online) {
            CompoundTag member = member(scene, player);
            if (member.m_128471_("Returned") || !living(player)
                    || (second && member.m_128451_("Visit") != EXPLORE)) continue;
            // A member outside the catacombs is put back at a checkpoint, so reaching the exit
            // counts as the only way out. The first visit uses the stair start; the rescue uses
            // the released spot or seat 0.
            if (player.m_9236_() != target) {
                BlockPos checkpoint = !second ? point(center, 32, 42, -593)
                        : descent.get(server).released(scene.m_128342_("Dog"))
                                ? point(center, 23, 41, -558) : seat(center, 0);
                enter(target, player, scene, checkpoint);
            } else if ((!second || rescued)
                    && player.m_20186_() >= exit.m_123342_() - 0.25
                    && player.m_20238_(Vec3.m_82539_(exit)) < 9.0
                    && back(source, player, member)) {
                member.m_128379_("Returned", true);
                m_77762_();
            }
        }
    }

    /**
     * False for unknown dogs and for players not listed, because member() then returns an empty
     * tag.
     */
    public boolean exited(UUID dog, ServerPlayer player) {
        CompoundTag scene = scenes.get(dog);
        return scene != null && member(scene, player).m_128471_("Returned");
    }

    /**
     * Returns false and changes nothing when the scene, its source level or a safe return spot is
     * missing, when deliverance.ready refuses that spot, or when the transfer fails. Otherwise the
     * dog goes back to phase 1 beside its owner's return point and the scene becomes DONE.
     */
    public boolean finish(companion dog) {
        MinecraftServer server = ((ServerLevel) dog.m_9236_()).m_7654_();
        CompoundTag scene = scenes.get(dog.m_20148_());
        if (scene == null) return false;
        ServerLevel source = level(server, scene.m_128461_("Source"));
        if (source == null) return false;
        BlockPos back = safe(source, BlockPos.m_122022_(scene.m_128454_("Return")));
        if (back == null || !deliverance.ready(source, back)) return false;
        companion moved = transfer(dog, source, back);
        if (moved == null) return false;
        moved.monster(false); moved.crawling(false); moved.chaseTicks = 0; moved.ritualTick(0);
        moved.scenePose(0); moved.m_6710_(null);
        moved.m_21573_().m_26573_(); moved.phase(1);
        moved.expression(6); moved.activity(activity.FOLLOW, 0);
        intrigue.escaped(moved, BlockPos.m_122022_(scene.m_128454_("Cellar")),
                BlockPos.m_122022_(scene.m_128454_("Entrance")));
        moved.getPersistentData().m_128379_("RitualCompleted", true);
        scene.m_128405_("Stage", DONE);
        remember(scene, moved);
        m_77762_();
        return true;
    }

    /**
     * Callers must use the returned entity. A cross-dimension move creates a new entity at landing
     * with no motion or fall distance, and anything that is not a companion gives null.
     */
    private static companion transfer(companion dog, ServerLevel target, BlockPos landing) {
        dog.m_8127_(); dog.m_21573_().m_26573_(); dog.m_6710_(null);
        if (dog.m_9236_() == target) {
            dog.m_6021_(landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5);
            return dog;
        }
        Entity moved = dog.changeDimension(target, new ITeleporter() {
            @Override
            public Entity placeEntity(Entity entity, ServerLevel old, ServerLevel destination,
                    float yaw, Function<Boolean, Entity> reposition) {
                Entity copy = reposition.apply(false);
                if (copy != null) {
                    copy.m_7678_(landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5,
                            yaw, 0);
                    copy.m_20256_(Vec3.f_82478_);
                    copy.f_19789_ = 0;
                }
                return copy;
            }
        });
        return moved instanceof companion copy ? copy : null;
    }

    private static void enter(ServerLevel target, ServerPlayer player, CompoundTag scene,
            BlockPos landing) {
        // From CAPTURE onward players face yaw 180 on arrival; before that they face 0.
        float yaw = scene.m_128451_("Stage") >= CAPTURE ? 180f : 0f;
        player.m_8127_();
        player.m_8999_(target, landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5, yaw, 0);
        player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0;
        // Players not listed get Entered on a throwaway tag, because member() returns a fresh one
        // for them.
        member(scene, player).m_128379_("Entered", true);
    }

    /**
     * False when no safe landing exists near the member's return point; the player then stays put
     * and is retried later. On success the vision effect is cleared and the yaw saved at joining
     * is restored.
     */
    private static boolean back(ServerLevel source, ServerPlayer player, CompoundTag member) {
        BlockPos landing = safe(source, BlockPos.m_122022_(member.m_128454_("Return")));
        if (landing == null) return false;
        player.m_8127_(); player.m_21195_(jerry.RITUAL_VISION.get());
        player.m_8999_(source, landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5,
                member.m_128457_("Yaw"), 0);
        player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0;
        return true;
    }

    /**
     * Loads the origin's chunk, then walks outward in a square spiral of radius 8. It takes the
     * first surface column with a sturdy top face below, no fluid at or under the feet, and a
     * clear 0.8 by 2 by 0.8 box. Null means none was found.
     */
    private static BlockPos safe(ServerLevel level, BlockPos origin) {
        level.m_46865_(origin);
        for (BlockPos p : BlockPos.m_121935_(origin, 8, Direction.NORTH, Direction.EAST)) {
            BlockPos feet = level.m_5452_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p);
            if (level.m_8055_(feet.m_7495_())
                    .m_60783_(level, feet.m_7495_(), Direction.UP)
                    && level.m_6425_(feet).m_76178_()
                    && level.m_6425_(feet.m_7495_()).m_76178_()
                    && level.m_45772_(new AABB(feet.m_123341_() + .1, feet.m_123342_(),
                            feet.m_123343_() + .1, feet.m_123341_() + .9, feet.m_123342_() + 2,
                            feet.m_123343_() + .9))) return feet.m_7949_();
        }
        return null;
    }

    private static void releaseOpening(ServerPlayer player, CompoundTag own) {
        // Acts only on a player who is held. Effects below amplifier 3, such as the capture fades,
        // are left in place.
        if (!own.m_128441_("StillX")) return;
        own.m_128473_("StillX");
        own.m_128473_("StillY");
        own.m_128473_("StillZ");
        MobEffectInstance effect = player.m_21124_(jerry.RITUAL_VISION.get());
        if (effect != null && effect.m_19564_() >= 3)
            player.m_21195_(jerry.RITUAL_VISION.get());
    }

    private static void releaseOpening(MinecraftServer server, CompoundTag scene) {
        for (ServerPlayer player : members(scene, server))
            releaseOpening(player, member(scene, player));
    }

    /**
     * The effect is not ambient and shows no particles or icon.
     */
    private static void fade(ServerPlayer player, int ticks, int style) {
        player.m_7292_(new MobEffectInstance(jerry.RITUAL_VISION.get(), ticks, style, false, false,
                false));
    }

    /**
     * Runs once per scene, since the saved Lights list blocks repeats. It removes light-emitting
     * torches, lanterns, candles and light blocks in a 21 by 7 by 21 box above the cellar centre,
     * keeping each position and state for restoreLights.
     */
    private void blackout(ServerLevel level, CompoundTag scene) {
        if (scene.m_128441_("Lights")) return;
        ListTag lights = new ListTag();
        BlockPos center = BlockPos.m_122022_(scene.m_128454_("Cellar"));
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-10, 1, -10),
                center.m_7918_(10, 7, 10))) {
            BlockState state = level.m_8055_(pos);
            Block block = state.m_60734_();
            if (state.getLightEmission(level, pos) <= 0
                    || !(block instanceof TorchBlock || block instanceof LanternBlock
                            || block instanceof AbstractCandleBlock
                            || block instanceof LightBlock)) continue;
            CompoundTag light = new CompoundTag();
            light.m_128356_("Pos", pos.m_121878_());
            light.m_128365_("State", NbtUtils.m_129202_(state));
            lights.add(light);
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
        scene.m_128365_("Lights", lights); m_77762_();
    }

    /**
     * A light is put back only where the spot is still air, so anything placed there since is
     * kept. The list is dropped either way.
     */
    private void restoreLights(MinecraftServer server, CompoundTag scene) {
        if (!scene.m_128441_("Lights")) return;
        ServerLevel source = level(server, scene.m_128461_("Source"));
        if (source == null) return;
        for (Tag t : scene.m_128437_("Lights", 10)) {
            CompoundTag light = (CompoundTag) t;
            BlockPos pos = BlockPos.m_122022_(light.m_128454_("Pos"));
            if (source.m_8055_(pos).m_60795_())
                source.m_7731_(pos, NbtUtils.m_247651_(
                        source.m_246945_(Registries.f_256747_),
                        light.m_128469_("State")), 2);
        }
        scene.m_128473_("Lights"); m_77762_();
    }

    /**
     * Stores where the dog was last seen, so dog() can look there again once it falls out of
     * loaded chunks.
     */
    private static void remember(CompoundTag scene, companion dog) {
        if (dog == null || dog.m_213877_()) return;
        scene.m_128356_("DogPos", dog.m_20183_().m_121878_());
        scene.m_128359_("DogDimension", dog.m_9236_().m_46472_().m_135782_().toString());
    }

    /**
     * Searches all loaded levels by UUID. On a miss it asks deliverance.ready about the saved
     * position, discards the answer and returns null for this tick.
     */
    private static companion dog(MinecraftServer server, CompoundTag scene) {
        for (ServerLevel level : server.m_129785_())
            if (level.m_8791_(scene.m_128342_("Dog")) instanceof companion dog)
                return dog;
        ServerLevel saved = level(server, scene.m_128461_("DogDimension"));
        if (saved != null) deliverance.ready(saved, BlockPos.m_122022_(scene.m_128454_("DogPos")));
        return null;
    }

    /**
     * Gives null for a name that does not parse and for a dimension the server does not have.
     */
    private static ServerLevel level(MinecraftServer server, String name) {
        ResourceLocation id = ResourceLocation.m_135820_(name);
        return id == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    /**
     * Never null. A player not listed gets a new empty tag, so reads return defaults and writes
     * are lost.
     */
    private static CompoundTag member(CompoundTag scene, ServerPlayer player) {
        for (Tag tag : scene.m_128437_("Members", 10))
            if (((CompoundTag) tag).m_128342_("Id").equals(player.m_20148_()))
                return (CompoundTag) tag;
        return new CompoundTag();
    }

    /**
     * Follows the order of the Members list. Dead players and spectators are dropped, but creative
     * players are kept.
     */
    private static List<ServerPlayer> members(CompoundTag scene, MinecraftServer server) {
        ArrayList<ServerPlayer> result = new ArrayList<>();
        for (Tag t : scene.m_128437_("Members", 10)) {
            UUID id = ((CompoundTag) t).m_128342_("Id");
            for (ServerLevel level : server.m_129785_())
                for (ServerPlayer player : level.m_6907_())
                    if (player.m_20148_().equals(id) && player.m_6084_()
                            && !player.m_5833_()) result.add(player);
        }
        return result;
    }

    /**
     * Up to 12 distinct seats. x steps 65 to 67 within a row and z steps -551 to -554 between
     * rows. Index 4 gives (66, 63, -552); index 12 wraps back to seat 0.
     */
    public static BlockPos seat(BlockPos center, int index) {
        return point(center, 65 + index % 3, 63,
                -551 - index / 3 % 4);
    }

    /**
     * Clears the 3 by 3 block middle of the z = -555 wall of the small room that build lines,
     * opening it as a doorway.
     */
    public static void open(ServerLevel level, BlockPos center) {
        for (int x = 65; x <= 67; x++)
            for (int y = 63; y <= 65; y++)
                level.m_7731_(point(center, x, y, -555), Blocks.f_50016_.m_49966_(),
                        3);
    }

    /**
     * Covers the room centre, the stair checkpoint, the far stair and the released spot. Removal
     * must use the same type, level and positions as adding.
     */
    private static void tickets(ServerLevel level, BlockPos center, boolean add) {
        for (BlockPos pos : List.of(center, point(center, 32, 42, -593), point(center, -18, 41, -592),
                point(center, 23, 41, -558))) {
            ChunkPos chunk = new ChunkPos(pos);
            if (add) {
                level.m_7726_().m_8387_(TicketType.f_9447_, chunk, 2, pos);
                level.m_46865_(pos);
            } else level.m_7726_().m_8438_(TicketType.f_9447_, chunk, 2, pos);
        }
    }

    /**
     * First lays only the shells of two boxes around the two template areas: a position is kept
     * when any coordinate lies on a box face.
     */
    private static void build(ServerLevel level, BlockPos center) {
        for (BlockPos pos : BlockPos.m_121976_(-27, 37, -598,
                47, 47, -524)) {
            if (pos.m_123341_() != -27
                    && pos.m_123341_() != 47
                    && pos.m_123342_() != 37
                    && pos.m_123342_() != 47
                    && pos.m_123343_() != -598
                    && pos.m_123343_() != -524)
                continue;
            level.m_7731_(point(center, pos.m_123341_(), pos.m_123342_(), pos.m_123343_()),
                    Blocks.f_50069_.m_49966_(), 2);
        }
        for (BlockPos pos : BlockPos.m_121976_(51, 60, -571,
                73, 70, -549)) {
            if (pos.m_123341_() != 51
                    && pos.m_123341_() != 73
                    && pos.m_123342_() != 60
                    && pos.m_123342_() != 70
                    && pos.m_123343_() != -571
                    && pos.m_123343_() != -549)
                continue;
            level.m_7731_(point(center, pos.m_123341_(), pos.m_123342_(), pos.m_123343_()),
                    Blocks.f_50730_.m_49966_(), 2);
        }
        for (Map.Entry<String, BlockPos> place : Map.of(
                "catacombs", new BlockPos(-26, 38, -597),
                "ritual_room", new BlockPos(52, 61, -570)
        ).entrySet()) {
            BlockPos start = point(center, place.getValue().m_123341_(), place.getValue().m_123342_(),
                    place.getValue().m_123343_());
            // A missing template throws, and so does a placement that reports failure, before any
            // passage or body is added.
            StructureTemplate template = level.m_215082_()
                    .m_230407_(jerry.id("original/" + place.getKey())).orElseThrow();
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .m_74392_(true).m_163782_(false);
            if (!template.m_230328_(level, start, start, settings, level.f_46441_, 2))
                throw new IllegalStateException("Could not place original " + place.getKey());
        }
        // The corridor runs along x at height 41 up to x 31, then climbs one block per step to 63
        // at x 53, the floor height of the ritual room.
        for (int x = 23; x <= 53; x++)
            passage(level, point(center, x, 41 + Math.max(0, x - 31), -559), true);
        for (int z = -585; z <= -580; z++)
            passage(level, point(center, 33, z <= -584 ? 42 : 41,
                    z), false);
        // The stair climbs from (-21, 41, -593) to (-21, 63, -615), which is the exit point visit
        // checks.
        for (int step = 0; step <= 22; step++)
            passage(level, point(center, -21, 41 + step, -593 - step), false);
        for (int x = 28; x <= 29; x++)
            for (int y = 41; y <= 43; y++)
                level.m_7731_(point(center, x, y, -560), Blocks.f_50016_.m_49966_(),
                        2);
        // A 5 by 6 by 5 cell with a floor layer at 62, a roof layer at 66, side walls and hollow
        // air inside. The seats sit inside it.
        for (int x = 64; x <= 68; x++)
            for (int z = -555; z <= -550; z++)
                for (int y = 62; y <= 66; y++) {
                    boolean edge = x == 64 || x == 68
                            || z == -555 || z == -550;
                    level.m_7731_(point(center, x, y, z),
                            (y == 62 ? Blocks.f_50741_
                                    : y == 66 ? Blocks.f_50730_
                                            : edge ? Blocks.f_50183_ : Blocks.f_50016_).m_49966_(),
                            2);
                }
        for (int[] p : new int[][]{{28, 42, -590},
                {28, 41, -580}, {29, 41, -573},
                {20, 41, -558}, {1, 41, -558},
                {-8, 41, -568}})
            pile(level, point(center, p[0], p[1], p[2]), 6);
        pile(level, point(center, 61, 63, -560), 5);
        // A light block at level 9 is placed only where the spot is still air after templates and
        // passages.
        for (int[] p : new int[][]{{32, 45, -593},
                {28, 43, -578}, {25, 43, -558},
                {0, 43, -558}, {-8, 43, -574},
                {-18, 43, -592},
                {63, 65, -559}}) {
            BlockPos at = point(center, p[0], p[1], p[2]);
            if (level.m_8055_(at).m_60795_()) level.m_7731_(at, Blocks.f_152480_.m_49966_()
                    .m_61124_(LightBlock.f_153657_, 9), 2);
        }
        tickets(level, center, true);
    }

    /**
     * Carves a cross-section four blocks wide (side -1 to 2) and five tall (y -1 to 3), with its
     * outer ring solid and the inside air.
     */
    private static void passage(ServerLevel level, BlockPos feet, boolean eastwest) {
        for (int side = -1; side <= 2; side++)
            for (int y = -1; y <= 3; y++) {
                BlockPos at = feet.m_7918_(eastwest ? 0 : side, y, eastwest ? side : 0);
                boolean wall = side == -1 || side == 2 || y == -1 || y == 3;
                level.m_7731_(at, (wall ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_(),
                        2);
                // A level 8 light sits in the upper inside row only where the world x + z of the
                // feet is a multiple of 8. For negative sums only 0 remainders match, so the
                // spacing holds on both sides of zero.
                if (!wall && y == 2 && (feet.m_123341_() + feet.m_123343_()) % 8 == 0)
                    level.m_7731_(at, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 8),
                            2);
            }
    }

    /**
     * Bodies are staggered in x by 0.5, in z by 0.25 and stacked 0.4 per pair. For example, i = 3
     * gives +0.7, +0.4 and +0.2 with yaw 213. They float without gravity and cannot be hurt.
     */
    private static void pile(ServerLevel level, BlockPos pos, int count) {
        for (int i = 0; i < count; i++) {
            remains body = jerry.REMAINS.get().m_20615_(level);
            if (body == null) continue;
            body.m_7678_(pos.m_123341_() + .2 + i % 2 * .5, pos.m_123342_() + i / 2 * .4,
                    pos.m_123343_() + .2 + i % 3 * .25, i * 71f, 0);
            body.mark(BODY); body.m_20242_(true); body.m_20331_(true);
            body.getPersistentData().m_128379_("CatacombBody", true);
            level.m_7967_(body);
        }
    }

    /**
     * Positions are collected before any change, so every block is tested against the layout as
     * built. The walkway layer is 2 blocks high, and a block is picked when it passes the state's
     * solid test and has air on a horizontal side.
     */
    private static void walls(ServerLevel level, BlockPos center) {
        Set<BlockPos> skin = new HashSet<>();
        for (int x = -10; x <= 40; x++)
            for (int z = -590; z <= -555; z++)
                for (int y = 41; y <= 42; y++) {
                    BlockPos p = point(center, x, y, z);
                    if (!level.m_8055_(p).m_60804_(level, p)) continue;
                    for (Direction side : Direction.Plane.HORIZONTAL)
                        if (level.m_8055_(p.m_121945_(side)).m_60795_()) {
                            skin.add(p); break;
                        }
                }
        for (BlockPos p : skin)
            level.m_7731_(p, jerry.NIGHTMARE.get().m_49966_(), 2);
    }

    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(DIMENSION)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void placing(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(DIMENSION)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (event.getLevel().m_46472_().equals(DIMENSION))
            event.getAffectedBlocks().clear();
    }

    /**
     * Scenes missing Dog or Owner UUIDs are dropped while loading. The rest are stored as copies
     * keyed by dog.
     */
    public static catacombs load(CompoundTag root) {
        catacombs data = new catacombs();
        data.nextRoom = root.m_128451_("NextRoom");
        for (Tag t : root.m_128437_("Scenes", 10)) {
            CompoundTag scene = (CompoundTag) t;
            if (scene.m_128403_("Dog") && scene.m_128403_("Owner"))
                data.scenes.put(scene.m_128342_("Dog"), scene.m_6426_());
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        scenes.values().forEach(scene -> list.add(scene.m_6426_()));
        root.m_128365_("Scenes", list); root.m_128405_("NextRoom", nextRoom);
        return root;
    }
}
