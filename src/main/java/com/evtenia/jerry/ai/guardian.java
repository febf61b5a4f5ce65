/*
 * Keeps a single per-world record of the scarred Tom and runs a scripted scene in which he kills
 * an impostor companion. appear places the Tom once near a player. tamed, asked and notice fill
 * the shared tag with the Tom, his Owner, a pending ask and a sighting count, and begin turns
 * these into a Scene subtag. The server tick then drives play through its approach, leap, shriek,
 * head and end phases, each keyed to tick offsets. Every change to the one saved tag is followed
 * by marking the data dirty, and Done and Body outlive the scene so it does not repeat.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.tom;
import com.evtenia.jerry.jerry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry")
public final class guardian extends SavedData {
    static final String STORAGE = "jerry_scar_tom";
    /**
     * Number of consecutive nearby sightings notice must count before it starts the scene on its
     * own.
     */
    static final int NOTICE = 80;
    /**
     * Game ticks an ask stays usable, measured against the stored AskedAt game time; 3600 ticks is
     * three minutes at 20 ticks per second.
     */
    static final int ASKED_FOR = 3600;
    /**
     * Sighting radius, compared squared (100) against the Tom-to-impostor distance in notice.
     */
    static final double SEES = 10.0;
    static final double REACHES = 24.0;

    static final int STARE = 1;
    /**
     * Phase offsets counted from the tick of the leap: the arc runs for offsets 1 to 5, the bite
     * lands at LEAP, the body transforms at SHRIEK, the Tom lets go at HEAD and the scene closes
     * at END. GIVE_UP instead counts from the scene start and caps the approach.
     */
    static final int LEAP = 6;
    static final int SHRIEK = 38;
    static final int HEAD = 86;
    static final int END = 124;
    static final int GIVE_UP = 200;

    static final double STRIKES = 2.6;
    /**
     * ARGB colour passed to the blood bursts.
     */
    static final int BLOOD = 0xFF93111D;

    /**
     * The whole saved state. It holds Placed, Tom, Stray, Owner, Asked, AskedAt, Noticed, Seen,
     * Scene, Done and Body.
     */
    private final CompoundTag data = new CompoundTag();

    /**
     * Always loads from the overworld's data storage, so every dimension shares one instance under
     * STORAGE.
     */
    static guardian get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(guardian::load, guardian::new, STORAGE);
    }

    static guardian load(CompoundTag tag) {
        guardian state = new guardian();
        // Copies the saved keys into the fresh tag rather than keeping the passed tag.
        state.data.m_128391_(tag);

        return state;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes every key of the live tag into the tag being saved.
        tag.m_128391_(data);

        return tag;
    }

    CompoundTag data() {
        return data;
    }

    public static boolean scarred(Entity entity) {
        return entity instanceof tom tom && tom.scarred();
    }

    // places the scarred Tom once per world at a free spot around the player's view, with a stray wolf beside him
    static void appear(ServerPlayer player) {
        // Placement only happens in story play.
        if (!playstyle.get(player.f_8924_).story()) {
            return;
        }

        guardian state = get(player.f_8924_);

        // Placed stays set even if the Tom later dies, so a world gets at most one placed Tom.
        if (state.data.m_128471_("Placed")) {
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 toward = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        // Looking straight up or down flattens the view vector to nearly zero, so +Z is used as
        // the forward direction instead.
        toward = toward.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : toward.m_82541_();

        // 16 angles times 4 distances give 64 candidate spots, tried in order. Spots off to the
        // side of the view come before the one straight ahead, and the first that passes every
        // check wins.
        for (int angle : new int[] {40, -40, 70, -70, 0, 20, -20, 55, -55, 90, -90, 110, -110, 145, -145, 180}) {
            for (double distance : new double[] {16.0, 14.0, 18.0, 12.0}) {
                Vec3 at = player.m_20182_().m_82549_(toward.m_82524_((float) Math.toRadians(angle)).m_82490_(distance));
                BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274446_(at));

                // The spot must be in a loaded chunk and within 4 blocks vertically of the
                // player's feet.
                if (!level.m_46805_(pos) || Math.abs(pos.m_123342_() - player.m_20186_()) > 4.0) {
                    continue;
                }

                // Needs a sturdy top face to stand on and no fluid at the spot.
                if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                    || !level.m_6425_(pos).m_76178_()) {
                    continue;
                }

                tom tom = jerry.TOM.get().m_20615_(level);

                // If the entity cannot be created, the search stops instead of trying other spots.
                if (tom == null) {
                    return;
                }

                tom.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);

                // A colliding spot skips to the next candidate; this Tom was never added, so the
                // next pass creates a new one.
                if (!level.m_45786_(tom)) {
                    continue;
                }

                tom.scarred(true);
                tom.m_21530_();

                // If adding fails, Placed stays unset, so a later call searches again.
                if (!level.m_7967_(tom)) {
                    return;
                }

                // Placed and Tom are recorded only after the Tom is in the world; Stray is stored
                // only if a wolf actually spawned.
                state.data.m_128379_("Placed", true);
                state.data.m_128362_("Tom", tom.m_20148_());
                Wolf stray = stray(level, player, tom);

                if (stray != null) {
                    state.data.m_128362_("Stray", stray.m_20148_());
                }

                state.m_77762_();

                return;
            }
        }
    }

    // spawns a vanilla wolf a few blocks from the Tom, on the side facing the player
    private static Wolf stray(ServerLevel level, ServerPlayer player, tom tom) {
        // The wolf's base direction points from the Tom toward the player, flattened, with the
        // same +Z fallback.
        Vec3 toward = player.m_20182_().m_82546_(tom.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        toward = toward.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : toward.m_82541_();

        for (int angle : new int[] {60, -60, 90, -90, 35, -35, 120, -120, 150, -150}) {
            for (double distance : new double[] {3.5, 4.5, 2.5}) {
                Vec3 at = tom.m_20182_().m_82549_(toward.m_82524_((float) Math.toRadians(angle)).m_82490_(distance));
                BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274446_(at));

                // The wolf must stand within 3 blocks of the Tom's height.
                if (!level.m_46805_(pos) || Math.abs(pos.m_123342_() - tom.m_20186_()) > 3.0) {
                    continue;
                }

                if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                    || !level.m_6425_(pos).m_76178_()) {
                    continue;
                }

                Wolf wolf = EntityType.f_20499_.m_20615_(level);
                if (wolf == null) {
                    return null;
                }

                wolf.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);

                // The wolf also needs no collision and no liquid in its bounding box. If no
                // candidate fits, null is returned and the Tom stays placed without a stray.
                if (level.m_45786_(wolf) && !level.m_46855_(wolf.m_20191_())) {
                    wolf.m_21530_();

                    if (level.m_7967_(wolf)) {
                        return wolf;
                    }
                }
            }
        }

        return null;
    }

    // a player who already has, or has lost, a Tom gets no other
    public static boolean refuses(ServerPlayer player) {
        recovery family = recovery.get(player.f_8924_);

        // A persisted player flag or either recovery record is enough to refuse.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_("JerryTomAssigned")
            || family.hasTom(player.m_20148_())
            || family.lostTom(player.m_20148_());
    }

    /**
     * Only a scarred Tom counts. He and the taming player overwrite any earlier Tom and Owner.
     */
    public static boolean tamed(ServerPlayer player, Entity entity) {
        if (!scarred(entity)) {
            return false;
        }

        guardian state = get(player.f_8924_);
        state.data.m_128362_("Tom", entity.m_20148_());
        state.data.m_128362_("Owner", player.m_20148_());
        state.m_77762_();

        return true;
    }

    static tom defender(ServerPlayer player) {
        guardian state = get(player.f_8924_);

        // Both keys must exist, though the recorded Owner is not compared to this player here.
        if (!state.data.m_128403_("Tom") || !state.data.m_128403_("Owner")) {
            return null;
        }

        // The Tom must be loaded in the player's current level, alive, tamed and within 32 blocks
        // (squared 1024).
        return player.m_284548_().m_8791_(state.data.m_128342_("Tom")) instanceof tom tom
            && tom.m_6084_() && tom.m_21824_() && tom.m_20280_(player) < 32.0 * 32.0 ? tom : null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at its end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();

        // Nothing advances while rebirth is active, including a running scene.
        if (rebirth.active(server)) {
            return;
        }

        guardian state = get(server);

        // clear leftover visit keys
        if (state.data.m_128403_("Visitor")) {
            for (String key : new String[] {"Visitor", "Walked", "Lost", "Together", "TamedAt"}) {
                state.data.m_128473_(key);
            }
            state.m_77762_();
        }

        // A running scene advances every tick; otherwise a pending ask is checked only on every
        // fifth server tick.
        if (state.data.m_128441_("Scene")) {
            state.play(server);
        } else if (state.data.m_128403_("Asked") && server.m_129921_() % 5 == 0) {
            state.answer(server);
        }
    }

    // starts the scene for a pending ask while it is still fresh, or drops the ask once it is not
    private void answer(MinecraftServer server) {
        // The ask is dropped when a scene is already running, the Tom or Owner is missing, or
        // ASKED_FOR ticks have passed.
        if (data.m_128441_("Scene") || !data.m_128403_("Tom") || !data.m_128403_("Owner")
            || server.m_129783_().m_46467_() - data.m_128454_("AskedAt") >= ASKED_FOR) {
            data.m_128473_("Asked");
            data.m_128473_("AskedAt");
            m_77762_();

            return;
        }

        ServerPlayer player = server.m_6846_().m_11259_(data.m_128342_("Owner"));
        // An offline owner keeps the ask pending until it expires.
        if (player == null) {
            return;
        }

        ServerLevel level = player.m_284548_();

        // Both the Tom and the asked impostor must be loaded in the owner's level, or the check
        // waits for a later tick.
        if (!(level.m_8791_(data.m_128342_("Tom")) instanceof tom tom)
            || !(level.m_8791_(data.m_128342_("Asked")) instanceof companion fake)) {
            return;
        }

        // free with asked true skips the story and epilogue checks and also accepts impostors that
        // are not part of a visit.
        if (tom.m_20280_(fake) < REACHES * REACHES && free(level, player, tom, fake, true)) {
            begin(server, level, tom, fake);
        }
    }

    public static boolean playing(MinecraftServer server) {
        return get(server).data.m_128441_("Scene");
    }

    // starts the scene on demand; returns an error message, or an empty string on success
    static String stage(ServerPlayer player, tom tom, companion fake) {
        guardian state = get(player.f_8924_);

        if (state.data.m_128441_("Scene")) {
            return "Scar Tom is already with the other Jerry.";
        }

        if (tom.m_9236_() != fake.m_9236_()) {
            return "Scar Tom and the other Jerry are not in the same place.";
        }

        if (director.get(player.f_8924_).hosting()) {
            return "The other Jerry is in the middle of a visit with someone else.";
        }

        // Clearing Done and Body lets a scene that already finished be staged again; notice alone
        // refuses once Done is set. The free checks are not applied on this path.
        state.data.m_128473_("Done");
        state.data.m_128473_("Body");
        state.data.m_128362_("Tom", tom.m_20148_());
        state.data.m_128362_("Owner", player.m_20148_());
        state.begin(player.f_8924_, (ServerLevel) tom.m_9236_(), tom, fake);

        return "";
    }

    // records that the scarred Tom was asked about this impostor, while his owner is online
    public static void asked(tom tom, companion fake) {
        if (!(tom.m_9236_() instanceof ServerLevel level) || !tom.scarred() || !fake.isImpostor()) {
            return;
        }

        guardian state = get(level.m_7654_());

        // The ask is recorded only while the Tom's owner is online.
        if (tom.m_21805_() == null || level.m_7654_().m_6846_().m_11259_(tom.m_21805_()) == null) {
            return;
        }

        // Overwrites the recorded Tom and Owner with this Tom and his owner.
        state.data.m_128362_("Tom", tom.m_20148_());
        state.data.m_128362_("Owner", tom.m_21805_());
        state.data.m_128362_("Asked", fake.m_20148_());
        state.data.m_128356_("AskedAt", level.m_46467_());
        state.m_77762_();
    }

    // counts how long the Tom has seen this impostor close by and starts the scene once he has seen
    // him long enough, or at once when he was asked about him
    public static boolean notice(ServerLevel level, companion fake, boolean gives) {
        guardian state = get(level.m_7654_());

        CompoundTag data = state.data;

        // Once a scene has finished (Done), notice never starts another.
        if (!data.m_128403_("Tom") || !data.m_128403_("Owner")
            || data.m_128441_("Scene") || data.m_128471_("Done")) {
            return false;
        }

        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(data.m_128342_("Owner"));
        tom tom = level.m_8791_(data.m_128342_("Tom")) instanceof tom found ? found : null;

        if (tom == null || player == null || !state.free(level, player, tom, fake)) {
            return false;
        }

        // An ask counts only for the same impostor, while still fresh, and with the Tom within 24
        // blocks of him.
        boolean asked = data.m_128403_("Asked") && data.m_128342_("Asked").equals(fake.m_20148_())
            && level.m_46467_() - data.m_128454_("AskedAt") < ASKED_FOR && tom.m_20280_(fake) < REACHES * REACHES;

        // A sighting needs the caller's gives flag, the impostor within SEES blocks and a clear
        // line of sight.
        boolean nearby = gives && tom.m_20280_(fake) < SEES * SEES && tom.m_142582_(fake);
        boolean same = data.m_128403_("Noticed") && data.m_128342_("Noticed").equals(fake.m_20148_());
        // With Seen at 5 for the same impostor, a nearby call makes 6. A nearby call on a
        // different impostor restarts at 1, and any call without a sighting resets to 0, so NOTICE
        // means 80 consecutive sightings.
        int spotted = nearby ? (same ? data.m_128451_("Seen") : 0) + 1 : 0;

        // Writes only when the count changes or a new impostor is noticed, so calls that change
        // nothing leave the data clean.
        if (spotted != data.m_128451_("Seen") || (nearby && !same)) {
            if (nearby) {
                data.m_128362_("Noticed", fake.m_20148_());
            }

            data.m_128405_("Seen", spotted);
            state.m_77762_();
        }

        if (!asked && spotted < NOTICE) {
            return false;
        }

        state.begin(level.m_7654_(), level, tom, fake);

        return true;
    }

    private boolean free(ServerLevel level, ServerPlayer player, tom tom, companion fake) {
        return free(level, player, tom, fake, false);
    }

    // whether owner, Tom and impostor are all available for the scene right now
    private boolean free(ServerLevel level, ServerPlayer player, tom tom, companion fake, boolean asked) {
        MinecraftServer server = level.m_7654_();

        // Except for an ask, the scene needs story play and an unfinished epilogue.
        if (!asked && (!playstyle.get(server).story() || epilogue.finished(server))) {
            return false;
        }

        // The owner must be in the same level, alive, not a spectator and within 24 blocks of the
        // impostor.
        if (player.m_9236_() != level || !player.m_6084_() || player.m_5833_()
            || player.m_20280_(fake) > 24.0 * 24.0) {
            return false;
        }

        if (!quiet(server, player)) {
            return false;
        }

        // The Tom must be alive, tamed, not riding and carrying no passengers.
        if (!tom.m_6084_() || !tom.m_21824_() || tom.m_20159_() || tom.m_20160_()) {
            return false;
        }

        if (!fake.isImpostor() || !fake.m_6084_() || fake.monster() || fake.m_20159_() || fake.m_20160_()
            || fake.scenePose() != 0) {
            return false;
        }

        director visit = director.get(server);

        if (betrayal.get(server).pending(level)) {
            return false;
        }

        // An impostor the visit admits is free only while the director is not hosting. Any other
        // impostor qualifies only for an ask and only when no ritual, homeward or intrigue holds
        // it, so notice's own sightings start scenes only for admitted impostors.
        if (visit.admits(fake)) {
            return !visit.hosting();
        }

        return asked && !ritual.owns(fake) && !homeward.controls(fake) && !intrigue.get(server).active();
    }

    private static boolean quiet(MinecraftServer server, ServerPlayer player) {
        return !liberation.get(server).busy() && !referee.visiting(player) && !demise.dying(player)
            && !ritual.active(player) && !descent.get(server).active(player) && !recollection.bound(player);
    }

    private void begin(MinecraftServer server, ServerLevel level, tom tom, companion fake) {
        director visit = director.get(server);

        CompoundTag scene = new CompoundTag();
        // The scene keeps the impostor's id, the level's dimension id and a tick counter starting
        // at 0.
        scene.m_128362_("Fake", fake.m_20148_());
        scene.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        scene.m_128405_("Tick", 0);
        data.m_128365_("Scene", scene);

        // Clears the ask and sighting keys so a later scene starts from a zero count.
        for (String key : new String[] {"Asked", "AskedAt", "Noticed", "Seen"}) {
            data.m_128473_(key);
        }

        m_77762_();

        betrayal.get(server).close();

        // take the impostor out of any visit it is part of
        if (visit.admits(fake)) {
            visit.handOver(server, fake);
        } else if (visit.active()) {
            visit.finish(server, false);
        }

        // Resets the impostor's haunting flag, pose, expression, target and path so nothing from
        // earlier behaviour carries into the scene.
        fake.getPersistentData().m_128473_("JerryHaunting");
        fake.scenePose(0);
        fake.expression(1);
        fake.m_6710_(null);
        fake.m_21573_().m_26573_();

        if (tom.m_21523_()) {
            tom.m_21455_(true, true);
        }

        // Clears the Tom's sitting state and any hug, task or target before sending him walking to
        // the impostor at speed 1.5.
        tom.m_21839_(false);
        tom.m_21837_(false);
        tom.cancelHug();
        tom.cancelTask();
        tom.m_6710_(null);
        tom.m_21573_().m_5624_(fake, 1.5);
    }

    private void play(MinecraftServer server) {
        CompoundTag scene = data.m_128469_("Scene");
        // The level comes from the stored dimension id. If it is not loaded, the tick does nothing
        // and does not count toward Missing.
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(scene.m_128461_("Dimension"))));

        if (level == null) {
            return;
        }

        tom tom = level.m_8791_(data.m_128342_("Tom")) instanceof tom found ? found : null;
        companion fake = level.m_8791_(scene.m_128342_("Fake")) instanceof companion found ? found : null;

        if (tom == null || fake == null) {
            // give the pair a while to come back before the scene is dropped
            int missing = scene.m_128451_("Missing") + 1;
            scene.m_128405_("Missing", missing);

            if (missing > 600) {
                data.m_128473_("Scene");
                if (tom != null) {
                    tom.cancelHug();
                }
            }

            m_77762_();

            return;
        }

        scene.m_128473_("Missing");

        // The scene age advances only on ticks when both are present.
        int age = scene.m_128451_("Tick") + 1;
        scene.m_128405_("Tick", age);
        data.m_128365_("Scene", scene);
        m_77762_();

        // local is ticks since the leap, or -1 before it. If the leap happened at age 40, age 46
        // gives local 6, the bite tick.
        int local = scene.m_128441_("Leap") ? age - scene.m_128451_("Leap") : -1;

        // approach: the Tom walks up to the impostor, then leaps
        if (local < 0) {
            fake.m_21573_().m_26573_();
            fake.m_6710_(null);

            // The impostor is held still, looking at the nearest player within 32 blocks.
            Player host = level.m_45930_(fake, 32.0);

            if (host != null) {
                fake.m_21563_().m_24960_(host, 20.0F, 20.0F);
            }

            tom.m_21563_().m_24960_(fake, 30.0F, 30.0F);

            double far = tom.m_20280_(fake);

            // Until the Tom is within 2.6 blocks or GIVE_UP ticks pass, he re-paths on ages 1, 6,
            // 11 and so on.
            if (far > STRIKES * STRIKES && age < GIVE_UP) {
                if (age % 5 == 1) {
                    tom.m_21573_().m_5624_(fake, 1.5);
                }

                return;
            }

            if (far > STRIKES * STRIKES) {
                // still too far after giving up on the path: put him behind the impostor
                Vec3 rest = fake.m_20182_().m_82546_(Vec3.m_82498_(0.0F, fake.f_20883_).m_82490_(2.0));

                // Puts the Tom 2 blocks behind the way the impostor's body faces.
                tom.m_7678_(rest.f_82479_, fake.m_20186_(), rest.f_82481_, fake.f_20883_, 0.0F);
            }

            level.m_6263_(null, tom.m_20185_(), tom.m_20186_(), tom.m_20189_(), jerry.POUNCE.get(), SoundSource.NEUTRAL, 2.5F, 1.0F);

            tom.cancelHug();
            tom.cancelTask();
            tom.m_21573_().m_26573_();
            // Hug, task and path are cleared, then the attack activity is set for LEAP ticks.
            tom.taskActivity(activity.ATTACK, LEAP);

            // The yaw toward the host uses atan2 of minus dx over dz, the game's yaw convention;
            // without a host the body yaw is kept.
            float facing = host == null ? fake.f_20883_ : (float) Math.toDegrees(Math.atan2(-(host.m_20185_() - fake.m_20185_()), host.m_20189_() - fake.m_20189_()));

            // The leap tick is stored here, so local becomes 1 on the next tick. The Yaw and start
            // position are kept for the arc and the facing hold.
            scene.m_128405_("Leap", age);
            scene.m_128350_("Yaw", facing);
            scene.m_128347_("FromX", tom.m_20185_());
            scene.m_128347_("FromY", tom.m_20186_());
            scene.m_128347_("FromZ", tom.m_20189_());
            data.m_128365_("Scene", scene);

            return;
        }

        // the impostor is held facing the nearest player until the shriek
        if (local < SHRIEK && scene.m_128441_("Yaw")) {
            float turn = scene.m_128457_("Yaw");

            fake.m_21573_().m_26573_();
            fake.m_146922_(turn);
            fake.f_20885_ = turn;
            fake.f_20883_ = turn;
        }

        // the leap arcs from where the Tom stood onto the impostor
        if (local > 0 && local < LEAP && scene.m_128441_("FromX")) {
            // rise peaks at local 3: sin(3/6 times pi) times 0.6 is 0.6, at the halfway point
            // between the start and a point 0.3 above the impostor's feet.
            double rise = Math.sin(local / (float) LEAP * Math.PI) * 0.6;
            Vec3 from = new Vec3(scene.m_128459_("FromX"), scene.m_128459_("FromY"), scene.m_128459_("FromZ"));
            Vec3 throat = fake.m_20182_().m_82520_(0.0, 0.3, 0.0);
            Vec3 at = from.m_165921_(throat, local / (float) LEAP).m_82520_(0.0, rise, 0.0);

            tom.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, fake.f_20883_, 0.0F);
        }

        // At local 6 the Tom is forced to ride the impostor; the bite effects play only if
        // mounting succeeded.
        if (local == LEAP && tom.m_7998_(fake, true)) {
            tom.maul(true);
            betrayal.blood(level, neck(fake), 120);
        }

        // Sprays at local 9, 12 and so on up to 36.
        if (local > LEAP && local < SHRIEK && local % 3 == 0) {
            betrayal.spray(level, neck(fake), 14);
        }

        if (local == SHRIEK) {
            tom.cancelHug();

            fake.monster(true);

            betrayal.blood(level, fake.m_20182_().m_82520_(0.0, 1.2, 0.0), 220);
            betrayal.burst(level, fake.m_20182_(), 24.0, BLOOD, 10, 6);

            // At SHRIEK the impostor becomes a monster, and the Tom re-mounts if he is no longer
            // riding it.
            if (tom.m_20202_() != fake && tom.m_7998_(fake, true)) {
                tom.maul(true);
            }
        }

        if (local > SHRIEK && local < HEAD) {
            fake.m_21573_().m_26573_();

            Player host = level.m_45930_(fake, 32.0);

            if (host != null) {
                fake.m_21563_().m_24960_(host, 20.0F, 20.0F);
            }

            // From local 39 to 85, spray from the higher throat point on every even tick.
            if (local % 2 == 0) {
                betrayal.spray(level, throat(fake), 30);
            }
        }

        // the Tom lets go and lands beside the body
        if (local == HEAD) {
            Vec3 throat = throat(fake);

            betrayal.blood(level, throat, 420);
            betrayal.burst(level, throat, 16.0, BLOOD, 10, 8);

            // The Tom dismounts and stops mauling.
            tom.m_8127_();
            tom.maul(false);

            // He lands 1.3 blocks out at the body yaw plus 50 and faces yaw plus 230, the opposite
            // direction, which is back toward the body.
            Vec3 beside = fake.m_20182_().m_82549_(Vec3.m_82498_(0.0F, fake.f_20883_ + 50.0F).m_82490_(1.3));

            tom.m_7678_(beside.f_82479_, fake.m_20186_(), beside.f_82481_, fake.f_20883_ + 230.0F, 0.0F);

            fake.m_21573_().m_26573_();
            fake.scenePose(32);

            bloodstains.aroundBody(level, fake.m_20182_(), fake.m_20148_().getLeastSignificantBits());
        }

        // Reapplies pose 32 on later ticks if anything changed it.
        if (local > HEAD && fake.scenePose() != 32) {
            fake.scenePose(32);
        }

        // At local 124, Done and Body are recorded and the Scene removed, so holdsBody keeps
        // recognising the corpse and notice stops.
        if (local >= END) {
            data.m_128379_("Done", true);
            data.m_128362_("Body", fake.m_20148_());
            data.m_128473_("Scene");
            m_77762_();

            epilogue.close(server, "scar");
        }
    }

    // a point in front of and high on the transformed body
    static Vec3 throat(companion fake) {
        // 0.3 blocks ahead of the body and 2.35 blocks up.
        return fake.m_20182_().m_82549_(Vec3.m_82498_(0.0F, fake.f_20883_).m_82490_(0.3)).m_82520_(0.0, 2.35, 0.0);
    }

    // a point in front of and low on the body, where the Tom bites
    static Vec3 neck(companion fake) {
        return fake.m_20182_().m_82549_(Vec3.m_82498_(0.0F, fake.f_20883_).m_82490_(0.45)).m_82520_(0.0, 0.35, 0.0);
    }

    // whether this companion is the body the scene left, or the one in the scene now
    public static boolean holdsBody(companion fake) {
        // Client-side companions never count.
        if (!(fake.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        CompoundTag data = get(level.m_7654_()).data;

        return data.m_128403_("Body") && data.m_128342_("Body").equals(fake.m_20148_())
            || data.m_128441_("Scene") && data.m_128469_("Scene").m_128403_("Fake")
            && data.m_128469_("Scene").m_128342_("Fake").equals(fake.m_20148_());
    }

    static UUID owner(MinecraftServer server) {
        CompoundTag data = get(server).data;

        // Null when no Owner has been recorded.
        return data.m_128403_("Owner") ? data.m_128342_("Owner") : null;
    }

    static boolean present(Player player) {
        // True only for a server player who passes every defender check.
        return player instanceof ServerPlayer sp && defender(sp) != null;
    }
}
