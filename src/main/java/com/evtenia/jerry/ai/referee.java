/*
 * Catches players who run commands or switch game modes they are not allowed, cancels the action,
 * and stages a scripted visit by a spawned actor that punishes them. Command and game-mode events
 * and a once-a-second scan feed `caught`, which files a `Visit` in the shared `VISITS` map. The
 * server tick then drives each visit through `advance`, one tick at a time. An unguarded visit
 * plays the strike clip and hits the player. A guarded one hands each tick to `guarded`, where the
 * cat leaps onto the actor. Finished or failed visits are removed and passed to `release`.
 */
package com.evtenia.jerry.ai;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.entity.tom;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.curtain;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Watches for commands and game-mode switches the player is not allowed, and stages the visits of the
 * story actor that punish them.
 *
 * <p>A caught command or game-mode switch is cancelled and the player is punished. A guarded visit has Tom
 * leap onto the actor; an unguarded one ends with the actor striking the player.</p>
 */
@Mod.EventBusSubscriber(modid = "jerry")
public final class referee {

    /**
     * Which script a visit plays: FIRST and LAST come from being caught (first strike or a later
     * one); PUNCH comes only from `punish`.
     */
    public enum Kind {
        FIRST,
        LAST,
        PUNCH
    }

    // Ticks of the unguarded strike clip.
    static final int GRAB = 8;
    /**
     * Strike clip frame numbers: frames GRAB..GRAB+SWAY loop during the hold, and the clip lands
     * at CONTACT and stops at FOLLOW_THROUGH.
     */
    static final int SWAY = 32;
    static final int WIND_UP = 40;
    static final int CONTACT = 54;
    static final int FOLLOW_THROUGH = 68;

    // How long the sway loops before the wind-up, per kind of visit.
    static final int FIRST_HOLD = 32;
    /**
     * LAST holds four sway loops (4 × 32 = 128) against FIRST's one, so its blow lands later.
     */
    static final int LAST_HOLD = 128;
    /**
     * With no hold, a punch goes straight from the grab into the wind-up.
     */
    static final int PUNCH_HOLD = 0;

    // Ticks from the start of a visit.
    static final int LINE_AT = 8;
    /**
     * Only LAST plays this second line; it falls before LAST's contact at tick 150.
     */
    static final int SECOND_LINE_AT = 104;
    static final int LOOM_AT = 36;
    static final int TRESPASS_AT = 46;
    /**
     * The swipe starts at tick 150 and the leap follows SWIPE_TICKS later, at tick 164.
     */
    static final int SWIPE_AT = 150;
    static final int SWIPE_TICKS = 14;

    // Ticks from the leap of a guarded visit.
    static final int LATCH = 4;
    /**
     * The knock-back that starts at LATCH lasts this many ticks.
     */
    static final int KNOCKED = 12;
    static final int LET_GO = 60;
    static final int ARMS_UP = 70;
    static final int GLOW = 78;
    static final int CEASE = 84;
    static final int WHITE = 112;
    static final int GONE = 124;
    /**
     * A guarded visit finishes at GONE, so the script runs to since 124, which is tick 288.
     */
    static final int GUARD_END = 140;

    /**
     * Blocks the actor is pushed away from the player when the cat latches on.
     */
    static final double KNOCK_BACK = 7.5;
    static final int WHITE_LIGHT = 0xFFFFFFFF;

    /**
     * Per-player script state. `tick` counts calls to `advance`, and `pickles` and `guard` are
     * filled on the first call. `from`, `to`, `yaw` and `turn` hold the knock-back and stagger
     * path set at the latch, and `leapFrom` is set at the leap.
     */
    private static final class Visit {
        final UUID player;
        final Kind kind;
        final boolean guardable;
        UUID pickles;
        UUID guard;
        int tick;
        Vec3 from;
        Vec3 to;
        Vec3 leapFrom;
        float yaw;
        float turn;

        Visit(UUID player, Kind kind, boolean guardable) {
            this.player = player;
            this.kind = kind;
            // A punch visit is never guarded.
            this.guardable = guardable && kind != Kind.PUNCH;
        }

        /**
         * Tick on which the blow lands: GRAB + hold + (CONTACT − WIND_UP). FIRST gives 8 + 32 + 14
         * = 54, LAST 8 + 128 + 14 = 150 and PUNCH 8 + 0 + 14 = 22. At that tick `strikeAge`
         * returns exactly CONTACT.
         */
        int contact() {
            int hold = kind == Kind.FIRST ? FIRST_HOLD : kind == Kind.LAST ? LAST_HOLD : PUNCH_HOLD;
            return GRAB + hold + CONTACT - WIND_UP;
        }

        /**
         * Fixed for every kind: 150 + 14 = 164, when the swipe has finished.
         */
        int leap() {
            return SWIPE_AT + SWIPE_TICKS;
        }
    }

    /**
     * Keyed by player UUID, so a player has at most one visit at a time. It is touched only from
     * event handlers and is cleared when the server stops.
     */
    private static final Map<UUID, Visit> VISITS = new HashMap<>();

    /** Players whose creative or spectator mode came from the console. */
    private static final Set<UUID> GRANTED = new HashSet<>();

    /**
     * Starts far in the past, so a mode switch in the server's first ticks is not mistaken for one
     * granted by the console.
     */
    private static long consoleTick = -100L;

    /** Starts a punch visit, replacing any visit the player already has. */
    public static void punish(ServerPlayer player) {
        // Neither a punch nor a caught visit is started while a rebirth is active or while `calm`
        // is false.
        if (player == null || rebirth.active(player.f_8924_)) {
            return;
        }
        if (!calm(player.f_8924_)) {
            return;
        }
        // Uses `put` rather than a presence check, so a running visit is replaced, and the
        // replaced one is passed to `release`.
        Visit old = VISITS.put(player.m_20148_(), new Visit(player.m_20148_(), Kind.PUNCH, false));
        if (old != null) {
            release(player.f_8924_, old);
        }
    }

    /** One visit per player; true only when one started. */
    public static boolean stage(ServerPlayer player, Kind kind, boolean guarded) {
        if (player == null || rebirth.active(player.f_8924_)) {
            return false;
        }
        if (!calm(player.f_8924_)) {
            return false;
        }
        // Unlike `punish`, this never overwrites a running visit.
        if (VISITS.containsKey(player.m_20148_())) {
            return false;
        }
        VISITS.put(player.m_20148_(), new Visit(player.m_20148_(), kind, guarded));
        return true;
    }

    public static boolean visiting(ServerPlayer player) {
        return player != null && VISITS.containsKey(player.m_20148_());
    }

    private referee() {
    }

    /**
     * Decides whether cheats are punished at all. The feature must be enabled, no rebirth may be
     * running, the playstyle must be settled, the grace period must have passed and nothing else
     * may be busy.
     */
    public static boolean watching(MinecraftServer server) {
        if (server == null || !config.PICKLES_WATCHES.get() || rebirth.active(server)) {
            return false;
        }
        if (playstyle.get(server).waiting()) {
            // Not while the world is still waiting on its playstyle.
            return false;
        }
        // `played` is compared in ticks, at 1200 per minute. A grace of 5 minutes therefore ends
        // after 6000 ticks.
        if (rebirth.played(server) < config.CHEAT_GRACE_MINUTES.get() * 1200L) {
            return false;
        }
        return calm(server);
    }

    /**
     * False while the liberation or guardian sequence is running, so scripts never overlap.
     */
    static boolean calm(MinecraftServer server) {
        return !liberation.get(server).busy() && !guardian.playing(server);
    }

    /**
     * Highest priority sets the cancellation before lower-priority listeners handle the command.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void command(CommandEvent event) {
        CommandContextBuilder<CommandSourceStack> context = event.getParseResults().getContext();
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.m_81377_();

        // Any source whose entity isn't a player counts here, and the command is never judged.
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            // Remembers the tick of the last command that did not come from a player.
            consoleTick = server.m_129921_();
            return;
        }
        if (!watching(server)) {
            return;
        }
        // Our own commands are never cheats.
        List<ParsedCommandNode<CommandSourceStack>> nodes = context.getNodes();
        if (!nodes.isEmpty() && nodes.get(0).getNode().getName().equals("jerry")) {
            return;
        }

        // A copy of the source at permission level 0, used to test what an ordinary player could
        // run.
        CommandSourceStack plain = source.m_81325_(0);
        // A command is a cheat when any node in its parse is unusable at level 0. An empty parse
        // is never a cheat.
        boolean cheat = nodes.stream().anyMatch(parsed -> !parsed.getNode().canUse(plain));
        if (!cheat) {
            return;
        }

        // The command is cancelled even when `caught` declines to start a visit.
        event.setCanceled(true);
        caught(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void gameMode(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Leaving creative or spectator also drops any console grant, so a later switch back is
        // judged again.
        GameType next = event.getNewGameMode();
        if (next != GameType.CREATIVE && next != GameType.SPECTATOR) {
            GRANTED.remove(player.m_20148_());
            return;
        }
        // A switch within a tick of a console command was granted by the console.
        if (player.f_8924_.m_129921_() - consoleTick <= 1) {
            GRANTED.add(player.m_20148_());
            return;
        }
        if (!watching(player.f_8924_)) {
            return;
        }
        event.setCanceled(true);
        caught(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Once a second, any player in creative or spectator without a console grant is caught.
        // This covers modes gained without a switch event.
        if (server.m_129921_() % 20 == 0 && watching(server)) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (player.m_7500_() || player.m_5833_()) {
                    if (!GRANTED.contains(player.m_20148_())) {
                        caught(player);
                    }
                }
            }
        }
        if (VISITS.isEmpty()) {
            return;
        }
        // Iterates over a copy, because entries are removed inside the loop and `caught` or
        // `punish` may add entries.
        for (Visit visit : List.copyOf(VISITS.values())) {
            if (advance(server, visit)) {
                VISITS.remove(visit.player);
                release(server, visit);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        VISITS.clear();
        GRANTED.clear();
        consoleTick = -100L;
    }

    /**
     * Always drops the player to survival first, even when no visit follows because one is already
     * running or a guard condition fails.
     */
    private static void caught(ServerPlayer player) {
        // Back to survival first.
        if (player.m_7500_() || player.m_5833_()) {
            player.m_143403_(GameType.SURVIVAL);
        }
        if (VISITS.containsKey(player.m_20148_())) {
            return;
        }
        if (rebirth.active(player.f_8924_) || !calm(player.f_8924_)) {
            return;
        }
        // The second strike or later brings the last visit.
        int strikes = rebirth.strike(player);
        // `rebirth.strike` returns the running strike count. A count of 1 gives FIRST, and 2 or
        // more gives LAST.
        VISITS.put(player.m_20148_(), new Visit(player.m_20148_(), strikes >= 2 ? Kind.LAST : Kind.FIRST, true));
    }

    /**
     * Age of the strike clip: the grab plays once, the sway loops through the hold, then the wind-up runs
     * on to the follow-through and stays there.
     */
    static int strikeAge(int tick, int hold) {
        // Example with hold 32: ticks 0–8 return the tick itself, and tick 20 returns 8 + 12 % 32
        // = 20. From tick 40 the value is min(68, 40 + t − 40) = t, so tick 54 gives CONTACT.
        if (tick <= GRAB) {
            return tick;
        }
        // For ticks inside the hold, the frame wraps back every SWAY frames, giving 8..39
        // repeatedly.
        if (tick < GRAB + hold) {
            return GRAB + (tick - GRAB) % SWAY;
        }
        return Math.min(FOLLOW_THROUGH, WIND_UP + tick - GRAB - hold);
    }

    /** @return true when the visit is over and the player should be released. */
    private static boolean advance(MinecraftServer server, Visit visit) {
        // The player is looked up by UUID each tick. A player who logged out or a started rebirth
        // ends the visit at once.
        ServerPlayer player = server.m_6846_().m_11259_(visit.player);
        if (player == null || rebirth.active(server)) {
            return true;
        }
        ServerLevel level = player.m_284548_();
        // Post-increment, so the first call sees t = 0 and spawns the actor.
        int t = visit.tick++;

        // A guard is sought only on the first tick. A guardable visit with no available defender
        // plays the unguarded strike.
        if (t == 0) {
            tom guard = visit.guardable ? guardian.defender(player) : null;

            // No actor could be spawned: the visit ends.
            performer arrived = arrive(player, guard != null);
            if (arrived == null) {
                return true;
            }
            visit.pickles = arrived.m_20148_();
            if (guard != null) {
                visit.guard = guard.m_20148_();
            }
        }

        // If the actor was killed, removed or isn't in the player's level, the visit ends, and
        // `release` then cleans up.
        if (!(level.m_8791_(visit.pickles) instanceof performer pickles) || !pickles.m_6084_()) {
            return true;
        }

        // Refresh the slowness every half second so the player stays rooted.
        if (t % 10 == 0 && !demise.dying(player)) {
            // The effect lasts 30 ticks and is reapplied every 10, so it doesn't lapse during the
            // visit. It is skipped once the player is dying.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 9, false, false, false));
        }

        // Turn the player toward the actor once.
        if (t == 1) {
            // Done at t = 1 because the actor only exists from the end of t = 0.
            face(player, pickles);
        }

        if (visit.guard != null) {
            return guarded(server, level, player, pickles, visit, t);
        }

        pickles.m_21563_().m_24950_(player.m_20185_(), player.m_20188_(), player.m_20189_(), 30.0f, 30.0f);

        int contact = visit.contact();
        // Passing contact − 14 − 8 gives back the kind's hold. FIRST gets 32, so the clip reaches
        // CONTACT exactly on the contact tick.
        pickles.performance("strike", strikeAge(t, contact - (CONTACT - WIND_UP) - GRAB));

        if (t == LINE_AT && visit.kind != Kind.PUNCH) {
            say(pickles, visit.kind == Kind.LAST ? jerry.TRESPASS.get() : jerry.CHEATING.get());
        }
        if (t == SECOND_LINE_AT && visit.kind == Kind.LAST) {
            say(pickles, jerry.CHEATING.get());
        }
        // The blow lands once, on tick 54, 150 or 22 depending on the kind.
        if (t == contact) {
            strike(player, pickles, visit.kind);
        }

        // FIRST blacks out the screen 4 ticks after contact and starts the rebirth 1 tick later.
        // The other kinds just end after contact + 96 ticks: tick 247 for LAST and tick 119 for
        // PUNCH.
        if (visit.kind == Kind.FIRST) {
            if (t == contact + 4) {
                curtain.show(player, 0xFF000000, 1, -1, 0, false);
            }
            if (t == contact + 5) {
                vanish(server, visit);
                rebirth.begin(server, rebirth.Cause.CHEATING);
                return true;
            }
            return false;
        }
        // Other kinds end a while after contact.
        return t > contact + 36 + 60;
    }

    /**
     * Hits the player, knocks them back toward the actor's side and, after anything but a first
     * strike, starts their demise.
     */
    private static void strike(ServerPlayer player, performer pickles, Kind kind) {
        pickles.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(), jerry.SMACK.get(), SoundSource.HOSTILE, 1.8f, 1.0f);

        // Damage that leaves the player at least one health.
        float share = config.DAMAGE_TAKEN.get().floatValue();
        // Example: with 20 health, room is 19, so FIRST asks min(6, 19) = 6 and LAST 14. At 1
        // health room is 0, and no damage is dealt.
        float room = Math.max(0.0f, player.m_21223_() - 1.0f);
        // The chosen amount is divided by the configured share, with the divisor clamped to at
        // least 0.05. A share of 0.5 turns 6 into 12, and a share of 0 multiplies the amount by
        // 20.
        float wanted = Math.min(kind == Kind.FIRST ? 6.0f : 14.0f, room) / Math.max(0.05f, share);
        if (wanted > 0.0f) {
            player.m_6469_(player.m_269291_().m_269333_(pickles), wanted);
        }
        // FIRST gets twice the knock strength of the later kinds. The direction comes from the
        // actor's offset from the player.
        player.m_147240_(kind == Kind.FIRST ? 0.7 : 0.35, pickles.m_20185_() - player.m_20185_(), pickles.m_20189_() - player.m_20189_());
        player.f_19864_ = true;

        // Later strikes start the player's demise.
        if (kind != Kind.FIRST) {
            demise.start(player, kind == Kind.PUNCH ? rebirth.Cause.BETRAYAL : rebirth.Cause.CHEATING);
        }
    }

    /**
     * A guarded visit: Tom closes in on the player, leaps onto the actor, mauls it and lets go, and the
     * world fades to white.
     */
    private static boolean guarded(MinecraftServer server, ServerLevel level, ServerPlayer player, performer pickles, Visit visit, int t) {
        // The cat is looked up fresh each tick and counts as missing once it is dead or gone. The
        // script then continues without it.
        tom cat = level.m_8791_(visit.guard) instanceof tom found && found.m_6084_() ? found : null;
        int leap = visit.leap();
        int swipe = leap - SWIPE_TICKS;

        // Ticks relative to the leap at t = 164: negative before it, 0 on it, LATCH (4) at the
        // latch, and on up to GONE (124).
        int since = t - leap;
        // Until the cat latches on, the actor looks at the cat once it looms, otherwise at the player.
        if (t >= LOOM_AT && cat != null) {
            if (since < LATCH) {
                turn(pickles, cat.m_20182_(), 5.0f);
                pickles.m_21563_().m_24950_(cat.m_20185_(), cat.m_20186_() + 0.4, cat.m_20189_(), 30.0f, 30.0f);
            }
        } else if (since < LATCH) {
            pickles.m_21563_().m_24950_(player.m_20185_(), player.m_20188_(), player.m_20189_(), 30.0f, 30.0f);
        }

        if (t == LOOM_AT && cat != null) {
            pickles.clip("loom");
        }
        if (t == TRESPASS_AT) {
            say(pickles, jerry.TRESPASS.get());
        }

        // The swipe clip plays from t = 150, with frame ages 0..17, until the latch at since 4.
        if (t >= swipe && since < LATCH) {
            pickles.performance("swipe", t - swipe);
        }

        // Before the leap the cat walks up to the player and watches the actor.
        if (cat != null && since < 0 && !cat.m_20159_()) {
            if (t == 1) {
                cat.cancelTask();
                cat.m_21839_(false);
                cat.m_21837_(false);
            }
            // Repaths every 10 ticks while the cat is more than 2.2 blocks from the player.
            // Squared distances are compared, so 2.2 × 2.2 is used.
            if (t % 10 == 0 && cat.m_20280_(player) > 2.2 * 2.2) {
                cat.m_21573_().m_5624_(player, 1.35);
            }
            // Teleports only a distant cat: at t = 30, and again at since −2 (t = 162) just before
            // the leap.
            if (t == 30 || since == -2) {
                closeIn(level, cat, player, pickles);
            }
            // After the loom the cat stops walking once it is near the player, so it stays put
            // until the leap.
            if (t >= LOOM_AT && cat.m_20280_(player) <= 2.2 * 2.2) {
                cat.m_21573_().m_26573_();
            }

            // Looks 2.6 blocks above the actor's feet, toward where the leap will land.
            cat.m_21563_().m_24950_(pickles.m_20185_(), pickles.m_20186_() + 2.6, pickles.m_20189_(), 30.0f, 30.0f);
        }

        // `leapFrom` is recorded here, so the arc below runs only if the cat existed at the leap
        // tick.
        if (since == 0) {
            level.m_6263_(null, pickles.m_20185_(), pickles.m_20186_() + 2.0, pickles.m_20189_(), jerry.MAULING.get(), SoundSource.NEUTRAL, 2.5f, 1.0f);
            if (cat != null) {
                cat.cancelTask();
                cat.m_21839_(false);
                cat.m_21837_(false);
                cat.m_21573_().m_26573_();
                visit.leapFrom = cat.m_20182_();
            }
        }
        // The leap: an arc from where the cat stood to just below the actor's throat.
        if (cat != null && since > 0 && since < LATCH && visit.leapFrom != null) {
            // k is 0.25, 0.5 and 0.75 over since 1–3. The lift is sin(kπ) × 0.6, peaking at 0.6
            // blocks when k = 0.5.
            float k = (float) since / LATCH;
            Vec3 throat = throat(pickles).m_82492_(0.0, 0.95, 0.0);
            Vec3 at = visit.leapFrom.m_165921_(throat, k).m_82520_(0.0, Math.sin(k * Math.PI) * 0.6, 0.0);
            // Yaw uses atan2(−dx, dz), so a target straight toward +Z gives 0° and one toward +X
            // gives −90°.
            float yaw = (float) Math.toDegrees(Math.atan2(-(throat.f_82479_ - at.f_82479_), throat.f_82481_ - at.f_82481_));
            cat.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0f);
            cat.m_20256_(throat.m_82546_(at).m_82490_(0.3));
        }

        // The cat latches on and the maul starts.
        if (since == LATCH) {
            // Maul is switched on only if mounting the actor succeeds, but the actor's maul clip
            // and the blood play either way.
            if (cat != null && cat.m_7998_(pickles, true)) {
                cat.maul(true);
            }
            pickles.performance("maul", 0);
            betrayal.blood(level, throat(pickles), 240);
            // The actor is pushed away from the player, turned a little to one side.
            Vec3 away = pickles.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            // A player standing on the actor's spot gives a near-zero vector, which falls back to
            // +Z rather than being normalised.
            away = away.m_82556_() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : away.m_82541_();

            // The turn is ±30–55° with a random side. The push is angled by 40% of it, and the
            // heading swings by all of it.
            visit.turn = (level.f_46441_.m_188499_() ? 1 : -1) * (30.0f + level.f_46441_.m_188501_() * 25.0f);
            visit.from = pickles.m_20182_();
            // The target is 7.5 blocks out, dropped onto nearby floor. If no floor is found it is
            // the start point, so the actor stays.
            visit.to = ground(level, visit.from.m_82549_(away.m_82524_((float) Math.toRadians(visit.turn * 0.4f)).m_82490_(KNOCK_BACK)), visit.from);
            visit.yaw = pickles.m_146908_();
        }
        // The maul runs for since 5–59, with spray on even ticks. The first 12 ticks are the push,
        // and the stagger follows.
        if (since > LATCH && since < LET_GO) {
            pickles.performance("maul", since - LATCH);

            if (since % 2 == 0) {
                betrayal.spray(level, throat(pickles), 36);
            }

            int pushed = since - LATCH;
            if (pushed <= KNOCKED && visit.from != null) {
                float k = pushed / 12.0f;
                // Ease-out: k = 1 − (1 − k)². At pushed 6, k = 0.5 becomes 0.75, so most of the
                // distance is covered early.
                k = 1.0f - (1.0f - k) * (1.0f - k);
                place(pickles, visit.from.m_165921_(visit.to, k), visit.yaw + visit.turn * k);
                if (pushed == KNOCKED) {
                    visit.from = visit.to;
                }
            } else if (visit.to != null && pushed % 22 == 0) {
                visit.from = pickles.m_20182_();
                Vec3 side = Vec3.m_82498_(0.0f, visit.yaw + visit.turn + 90.0f).m_82490_(level.f_46441_.m_188499_() ? 0.9 : -0.9);
                visit.to = ground(level, visit.from.m_82549_(side), visit.from);
            } else if (visit.to != null && pushed > KNOCKED) {
                // Staggers sideways with a wobble in its heading.
                int step = (pushed - KNOCKED) % 22;
                // Only steps 1–10 of each 22-tick cycle move the actor. The heading wobbles by up
                // to ±12° around yaw + turn.
                if (step > 0 && step <= 10) {
                    place(pickles, visit.from.m_165921_(visit.to, step / 10.0f), visit.yaw + visit.turn + Mth.m_14031_(pushed * 0.4f) * 12.0f);
                }
            }
        }

        // The cat lets go and drops in front of the actor.
        if (since == LET_GO) {
            if (cat != null) {
                // The cat is dismounted first, so the teleport lands it 1.4 blocks ahead of the
                // actor, facing back at it.
                cat.m_8127_();
                cat.maul(false);
                Vec3 drop = ground(level, pickles.m_20182_().m_82549_(Vec3.m_82498_(0.0f, pickles.m_146908_()).m_82490_(1.4)), pickles.m_20182_());
                cat.m_7678_(drop.f_82479_, drop.f_82480_, drop.f_82481_, pickles.m_146908_() + 180.0f, 0.0f);
                cat.m_21573_().m_5624_(player, 1.4);
            }
        }

        // Lighter spray, 18 particles every third tick, for since 61–111.
        if (since > LET_GO && since < WHITE && since % 3 == 0) {
            betrayal.spray(level, throat(pickles), 18);
        }
        // The offer frame starts at 6 and grows by one a tick, capping at 26. Since 70 gives 6,
        // and since 90 and later give 26.
        if (since >= ARMS_UP && since < GONE) {
            pickles.performance("offer", Math.min(26, 6 + since - ARMS_UP));
        }

        // Every player within 48 blocks of the actor gets the glow, not just the one being
        // visited.
        if (since == GLOW) {
            for (ServerPlayer viewer : near(level, pickles, 48.0)) {
                curtain.show(viewer, 0xD8FFF6D8, 24, 40, 0, false, curtain.WORLD, curtain.FADE);
            }
        }
        if (since == CEASE) {
            say(pickles, jerry.CESSATION.get());
        }

        if (since == WHITE) {
            for (ServerPlayer viewer : near(level, pickles, 48.0)) {
                curtain.show(viewer, WHITE_LIGHT, 12, WHITE_LIGHT, 10, false);
            }
        }

        // The actor is removed and a rebirth starts. Because `advance` returns true, `release`
        // also frees the cat.
        if (since == GONE) {
            vanish(server, visit);
            rebirth.begin(server, rebirth.Cause.CHEATING, -1);
            return true;
        }
        return since >= GUARD_END;
    }

    /** Turns the actor toward a point by at most step degrees. */
    private static void turn(performer pickles, Vec3 toward, float step) {
        // Same yaw convention as the leap. The wrapped difference is clamped to ±step, so the
        // actor turns at most 5° a tick when called from `guarded`.
        float wanted = (float) Math.toDegrees(Math.atan2(-(toward.f_82479_ - pickles.m_20185_()), toward.f_82481_ - pickles.m_20189_()));
        float yaw = pickles.m_146908_() + Mth.m_14036_(Mth.m_14177_(wanted - pickles.m_146908_()), -step, step);
        pickles.m_146922_(yaw);
        pickles.f_20883_ = yaw;
        pickles.m_5616_(yaw);
    }

    /** Roughly where the actor's throat is: a little ahead of it and 2.7 blocks up. */
    static Vec3 throat(performer pickles) {
        // 0.95 blocks along the actor's heading, plus 2.7 blocks up.
        return pickles.m_20182_().m_82549_(Vec3.m_82498_(0.0f, pickles.m_146908_()).m_82490_(0.95)).m_82520_(0.0, 2.7, 0.0);
    }

    /** Moves a far-off cat to the first clear spot beside or behind the player; otherwise leaves it. */
    private static void closeIn(ServerLevel level, tom cat, ServerPlayer player, performer pickles) {
        // Compares squared distance, so only a cat at least 7 blocks from the actor is moved.
        if (cat.m_20280_(pickles) < 49.0) {
            return;
        }
        // Uses the player's flat look direction, falling back to +Z when the player looks straight
        // up or down.
        Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        look = look.m_82556_() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : look.m_82541_();
        // Tries spots 1.8 blocks from the player at ±70° and ±110° from the look, then straight
        // behind. The first floored spot where the cat's box fits wins.
        for (double angle : new double[]{-70.0, 70.0, -110.0, 110.0, 180.0}) {
            Vec3 spot = ground(level, player.m_20182_().m_82549_(look.m_82524_((float) Math.toRadians(angle)).m_82490_(1.8)), null);
            if (spot != null && level.m_45756_(cat, cat.m_6972_(cat.m_20089_()).m_20393_(spot))) {
                cat.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, cat.m_146908_(), 0.0f);
                cat.m_21573_().m_26573_();
                return;
            }
        }
    }

    /** Puts the actor at a point with the given heading. */
    private static void place(performer pickles, Vec3 at, float yaw) {
        // The body and head yaw are set too, so the model doesn't turn back toward its previous
        // heading.
        pickles.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0f);
        pickles.m_5616_(yaw);
        pickles.f_20883_ = yaw;
        // Clear motion so the actor stays where it is placed.
        pickles.m_20256_(Vec3.f_82478_);
    }

    /** Finds solid floor with two blocks of room, from two blocks above the point to three below; fallback when none. */
    private static Vec3 ground(ServerLevel level, Vec3 spot, Vec3 fallback) {
        // Scans six feet positions, from dy = +2 down to −3. For a spot at y 64.5 that is feet y
        // 66 down to 61, taking the highest match.
        BlockPos column = BlockPos.m_274446_(spot);
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos feet = column.m_6630_(dy);
            // The block below must have a sturdy top face, and the feet and head blocks must have
            // empty collision shapes.
            if (level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
                    && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) {
                // Keeps the exact x and z and snaps only y to the floor block's top.
                return new Vec3(spot.f_82479_, feet.m_123342_(), spot.f_82481_);
            }
        }
        return fallback;
    }

    /** @return the story actor spawned in front of the player, or null when it could not be spawned. */
    private static performer arrive(ServerPlayer player, boolean guarded) {
        // Places the actor in front of the player, facing them. Callers treat a null return as the
        // end of the visit.
        ServerLevel level = player.m_284548_();
        Vec3 forward = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        forward = forward.m_82556_() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : forward.m_82541_();

        // A guarded visit stands farther out, leaving room for the cat.
        Vec3 spot = null;
        // The first distance with floor wins. An unguarded actor stands within arm's reach, at
        // about 1.9 blocks.
        for (double distance : guarded ? new double[]{3.2, 2.8, 3.6, 2.4} : new double[]{1.9, 1.7, 2.1, 2.4}) {
            spot = ground(level, player.m_20182_().m_82549_(forward.m_82490_(distance)), null);
            if (spot != null) {
                break;
            }
        }
        if (spot == null) {
            // If no floor was found, the actor goes 2 blocks ahead at the player's own height,
            // with no floor check.
            spot = player.m_20182_().m_82549_(forward.m_82490_(2.0));
        }

        performer pickles = jerry.STORY_ACTOR.get().m_20615_(level);
        if (pickles == null) {
            return null;
        }
        pickles.kind(performer.PICKLES);
        // Yaw from the spot toward the player, using the same atan2(−dx, dz) convention as
        // elsewhere.
        float yaw = (float) Math.toDegrees(Math.atan2(-(player.m_20185_() - spot.f_82479_), player.m_20189_() - spot.f_82481_));
        pickles.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0.0f);
        pickles.f_20883_ = yaw;
        pickles.f_20885_ = yaw;
        // Tags mark the actor as a visit and record a time 600 game ticks ahead.
        pickles.getPersistentData().m_128379_("JerryVisit", true);
        pickles.getPersistentData().m_128356_("Expires", level.m_46467_() + 600L);

        // A guarded visit starts idle; otherwise the strike starts right away.
        pickles.clip(guarded ? "idle" : "strike");
        // If the level refuses the entity, null is returned and the visit ends on its first tick.
        if (!level.m_7967_(pickles)) {
            return null;
        }

        // The light and flames are shown only once the actor is actually in the world.
        if (guarded) {
            pickles.arrivalLight();
            flames(level, pickles.m_20182_());
        }
        return pickles;
    }

    private static void face(ServerPlayer player, performer pickles) {
        Vec3 eyes = player.m_146892_();
        // Aim three blocks above the actor's feet.
        Vec3 to = new Vec3(pickles.m_20185_(), pickles.m_20186_() + 3.0, pickles.m_20189_()).m_82546_(eyes);
        // Aims at a point 3 blocks above the actor's feet, which makes the player look up at it.
        float yaw = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        // The pitch is negated, so a point above the eyes gives a negative pitch, which means
        // looking up.
        float pitch = (float) -Math.toDegrees(Math.atan2(to.f_82480_, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)));
        // Sent with the player's current position, so only the view turns.
        player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, pitch);
    }

    private static void say(performer pickles, SoundEvent line) {
        pickles.m_9236_().m_6263_(null, pickles.m_20185_(), pickles.m_20186_() + 2.8, pickles.m_20189_(), line, SoundSource.HOSTILE, 2.0f, 1.0f);
    }

    private static List<ServerPlayer> near(ServerLevel level, performer pickles, double radius) {
        // Players of this level within the radius, compared by squared distance.
        return level.m_6907_().stream()
                .filter(p -> p.m_20280_(pickles) < radius * radius)
                .toList();
    }

    private static void vanish(MinecraftServer server, Visit visit) {
        // Null when the visit ended before an actor was spawned.
        if (visit.pickles == null) {
            return;
        }
        // Every level is searched, because the actor may not share the player's current level.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(visit.pickles) instanceof performer pickles) {
                // Stop a mounted cat's maul before the actor goes.
                for (Entity rider : pickles.m_20197_()) {
                    if (rider instanceof tom cat) {
                        cat.maul(false);
                    }
                }
                pickles.m_20153_();
                pickles.m_146870_();
                return;
            }
        }
    }

    /** The guard comes off however the visit ended, including a player who left the world. */
    private static void release(MinecraftServer server, Visit visit) {
        // Runs for every finished visit. A guarded visit still frees its cat even if the actor is
        // already gone.
        vanish(server, visit);
        if (visit.guard == null) {
            return;
        }
        // Dismounts the cat if it is riding and stops its maul, in whichever level it is found.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(visit.guard) instanceof tom cat) {
                if (cat.m_20159_()) {
                    cat.m_8127_();
                }
                cat.maul(false);
                return;
            }
        }
    }

    /** Fire, smoke and sounds for a guarded arrival. */
    private static void flames(ServerLevel level, Vec3 at) {
        // Dense particles spread around the actor's body, thinner ones near the ground, then two
        // sounds, all centred on the arrival spot.
        level.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_ + 1.4, at.f_82481_, 420, 1.6, 1.5, 1.6, 0.12);
        level.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 120, 1.1, 0.2, 1.1, 0.02);
        level.m_8767_(ParticleTypes.f_123756_, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, 30, 1.0, 0.4, 1.0, 0.0);
        level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 1.6, at.f_82481_, 50, 1.1, 1.2, 1.1, 0.03);
        level.m_6263_(null, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, SoundEvents.f_11874_, SoundSource.HOSTILE, 1.6f, 0.6f);
        level.m_6263_(null, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, SoundEvents.f_11705_, SoundSource.HOSTILE, 1.2f, 0.5f);
    }
}
