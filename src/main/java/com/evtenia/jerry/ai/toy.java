/*
 * Runs a two-round game of catch between two companion dogs as a per-tick state machine whose
 * whole state lives in a nested tag under the SkullPlay key of the document passed in. tick is
 * called once per server tick: it waits for both dogs to have empty hands, gives the first dog a
 * skull stamped with a random token, then drives HOLD, FLIGHT and RETURN until both rounds end or
 * a limit cancels the scene. findThrow and throwTo pick a landing the catcher can path to, and Arc
 * turns the offset into a launch velocity whose sampled flight path is checked for obstructions.
 * The token ties every held or flying skull to one scene, so cancel and the recoverAfterLoad
 * methods remove any tagged skull the stored state does not account for.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class toy {
    // Scripted game of catch with a tagged skull between the real dog and its impostor.
    public static final int UPRIGHT_POSE = 5;
    /**
     * Name of the nested tag in the caller's document that holds Token, Phase, Tick, Total, Round,
     * Holder, Item, Aim and the other scene fields.
     */
    private static final String KEY = "SkullPlay";
    /**
     * Tag written onto the skull stack itself; its UUID must equal the scene's Token for owns to
     * accept the stack.
     */
    private static final String TOKEN = "JerrySkullPlay";
    /**
     * Key in the impostor's persistent data holding the level time of the last upright-pose
     * refresh, read by recoverIfAbandoned.
     */
    private static final String POSE_TICK = "SkullPlayPoseTick";
    /**
     * Phases run HOLD, FLIGHT, RETURN, back to HOLD for round 1, then DONE; phase() is the only
     * writer besides the initial HOLD.
     */
    private static final int HOLD = 0;
    private static final int FLIGHT = 1;
    private static final int RETURN = 2;
    private static final int DONE = 3;

    private toy() {}

    /**
     * A scene counts as running only once a Token exists; the busy-hands wait before it is not
     * active, and DONE keeps the Token but reports inactive.
     */
    public static boolean active(CompoundTag doc) {
        return doc.m_128469_(KEY).m_128403_("Token")
            && doc.m_128469_(KEY).m_128451_("Phase") != DONE;
    }

    /**
     * Set only after the second round's offer finishes, not by timeouts or the busy-hands abort.
     */
    public static boolean completed(CompoundTag doc) {
        return doc.m_128469_(KEY).m_128471_("Completed");
    }

    // The scene can begin only when a clear throw lane exists.
    static boolean canBegin(ServerLevel level, companion real, companion old, ServerPlayer player) {
        // Runs the same lane search tick uses for the first throw, so a true result means a
        // landing was found at that moment; tick searches again when the throw happens.
        return findThrow(level, real, old, player) != null;
    }

    /**
     * Returns true when the scene has ended this tick (completed, cancelled or given up), false
     * while it should keep being called.
     */
    public static boolean tick(ServerLevel level, CompoundTag doc, companion real,
                               companion old, ServerPlayer player) {
        CompoundTag state = doc.m_128469_(KEY);
        // A DONE scene still runs cancel so leftover tagged skulls are removed even when
        // cancellation happened elsewhere.
        if (state.m_128451_("Phase") == DONE) { cancel(level, doc, real, old); return true; }
        if (!state.m_128403_("Token")) {
            // Wait until both dogs have free hands; give up after 200 ticks.
            if (!real.m_21205_().m_41619_() || !old.m_21205_().m_41619_()
                    || real.carriesBone() || old.carriesBone()) {
                // BusyTicks counts only the waiting before the scene starts; at 200 the scene ends
                // with HandsBusy set and no Token ever created.
                int busyTicks = state.m_128451_("BusyTicks") + 1;
                state.m_128405_("BusyTicks", busyTicks);
                // Writes the nested tag back into the document so a freshly created state is kept;
                // later edits act on that same stored tag.
                doc.m_128365_(KEY, state);
                if (busyTicks >= 200) { state.m_128379_("HandsBusy", true); phase(state, DONE); return true; }
                return false;
            }
            // Start the scene by giving the real dog a skull tagged with this scene's token.
            state.m_128362_("Token", UUID.randomUUID());
            state.m_128405_("Phase", HOLD);
            state.m_128362_("Holder", real.m_20148_());
            doc.m_128365_(KEY, state);
            // Holder is recorded before the skull is equipped, so load recovery accepts this dog
            // as the legitimate holder from the first tick.
            ItemStack equipped = new ItemStack(Items.f_42678_);
            equipped.m_41784_().m_128362_(TOKEN, state.m_128342_("Token"));
            real.m_8061_(EquipmentSlot.MAINHAND, equipped);
        }
        // Total counts the whole scene while Tick (beat) restarts at 0 on every phase change, so
        // the 1200 cap bounds the scene and 360 bounds a single phase.
        int total = state.m_128451_("Total") + 1;
        int beat = state.m_128451_("Tick") + 1;
        state.m_128405_("Total", total);
        state.m_128405_("Tick", beat);
        // The 1024 limits are squared distances, as with the 144 in throwTo, so either dog
        // straying more than 32 blocks from the player ends the scene.
        if (total > 1200 || beat > 360 || !real.m_6084_() || !old.m_6084_()
            || real.monster() || old.monster() || player.m_20280_(real) > 1024 || player.m_20280_(old) > 1024) {
            cancel(level, doc, real, old); return true;
        }
        // Keep the impostor upright and stamp when the pose was last refreshed.
        old.scenePose(UPRIGHT_POSE);
        // Refreshed every tick so recoverIfAbandoned can tell a running scene from one whose ticks
        // stopped.
        old.getPersistentData().m_128356_(POSE_TICK, level.m_46467_());
        real.expression(0); old.expression(1);
        // Round 0: the real dog throws; round 1: the roles swap.
        companion fetcher = state.m_128451_("Round") == 0 ? real : old;
        companion watcher = fetcher == real ? old : real;
        // Reset the throw animation; the phases below set it again when needed.
        old.skullThrowTick(-1);
        fetcher.m_6710_(null); watcher.m_6710_(null);
        fetcher.m_21563_().m_24960_(watcher, 20.0F, 15.0F); watcher.m_21563_().m_24960_(fetcher, 20.0F, 15.0F);

        // Outside FLIGHT no skull should exist as a dropped item, so any entity still recorded
        // under Item and carrying this token is removed.
        if (state.m_128451_("Phase") != FLIGHT) {
            ItemEntity leftOver = ball(level, state);
            if (leftOver != null) leftOver.m_146870_();
        }
        switch (state.m_128451_("Phase")) {
            // The catcher closes in, then the thrower aims and launches the skull.
            case HOLD -> {
                // clearHeld on the watcher strips a tagged skull from the catcher, so only the
                // thrower can hold it in this phase.
                clearHeld(watcher, state); fetcher.m_21573_().m_26573_();
                fetcher.activity(fetcher == old ? activity.UPRIGHT : activity.IDLE, 10);
                // 16 is a squared distance: the catcher follows until within 4 blocks, re-pathing
                // every 10 beats instead of every tick.
                if (watcher.m_20280_(fetcher) > 16) {
                    watcher.activity(activity.FOLLOW, 10);
                    if (beat % 10 == 0) watcher.m_21573_().m_5624_(fetcher, 1.1);
                    return false;
                }
                watcher.m_21573_().m_26573_(); watcher.activity(activity.IDLE, 10);
                // Reuse the stored landing if there is one, otherwise search a new lane.
                Throw plan = state.m_128441_("Aim")
                    ? throwTo(level, fetcher, watcher, BlockPos.m_122022_(state.m_128454_("Aim")))
                    : findThrow(level, fetcher, watcher, player);
                // With no lane the beat is reset, so the 30-beat wind-up restarts and the
                // per-phase cap cannot fire; only the 1200-tick total can end the wait.
                if (plan == null) { state.m_128473_("Aim"); state.m_128405_("Tick", 0); return false; }
                state.m_128356_("Aim", plan.landing.m_121878_());
                faceThrow(fetcher, plan.landing);
                // Wind-up animation before the release.
                if (fetcher == old && beat >= 16) old.skullThrowTick(Math.min(14, beat - 16));
                if (beat < 30) return false;
                // Abort if the tagged skull is no longer in the thrower's hand.
                if (!owns(fetcher.m_21205_(), state)) { cancel(level, doc, real, old); return true; }
                ItemEntity ball = new ItemEntity(level, plan.start.f_82479_,
                    plan.start.f_82480_, plan.start.f_82481_, fetcher.m_21205_().m_41777_());
                ball.m_32010_(Short.MAX_VALUE); ball.m_20331_(true);
                ball.m_20334_(plan.arc.vx(), plan.arc.vy(), plan.arc.vz());
                // If spawning fails the skull stays in hand and the release is retried next tick;
                // the hand is emptied only after a successful spawn, so the skull is never
                // duplicated or lost.
                if (!level.m_7967_(ball)) return false;
                fetcher.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                state.m_128362_("Item", ball.m_20148_());
                // ItemPos is the last known block of the flying skull, used by ball() to look the
                // entity up again when it cannot be found directly.
                state.m_128356_("ItemPos", ball.m_20183_().m_121878_());
                state.m_128356_("Landing", plan.landing.m_121878_());
                state.m_128405_("FlightTicks", plan.arc.ticks());
                // Holder is removed because during flight no dog may legitimately carry the skull;
                // load recovery strips it from any dog that does.
                state.m_128473_("Holder"); phase(state, FLIGHT);
                fetcher.m_21563_().m_24950_(plan.landing.m_123341_() + 0.5,
                    plan.landing.m_123342_(), plan.landing.m_123343_() + 0.5, 30.0F, 20.0F);
                watcher.activity(activity.FOLLOW, 10); retrieve(watcher, plan.landing);
            }
            // The skull flies as an item entity; the catcher tracks it and picks it up near the landing.
            case FLIGHT -> {
                // Follow-through animation for the first 20 ticks.
                if (beat <= 20) faceThrow(fetcher, BlockPos.m_122022_(state.m_128454_("Landing")));
                if (fetcher == old && beat <= 20) old.skullThrowTick(14 + beat);
                // Both hands are cleared because the only valid copy in this phase is the flying
                // entity.
                clearHeld(real, state); clearHeld(old, state); fetcher.m_21573_().m_26573_();
                fetcher.activity(fetcher == old ? activity.UPRIGHT : activity.IDLE, 10);
                ItemEntity skull = ball(level, state);
                if (skull == null) {
                    // Up to 40 consecutive ticks without finding the skull entity are tolerated;
                    // Missing resets as soon as it is found again.
                    if (state.m_128451_("Missing") >= 40) { cancel(level, doc, real, old); return true; }
                    state.m_128405_("Missing", state.m_128451_("Missing") + 1); return false;
                }
                state.m_128473_("Missing"); state.m_128356_("ItemPos", skull.m_20183_().m_121878_()); skull.m_32010_(Short.MAX_VALUE);
                watcher.activity(activity.FOLLOW, 10);
                watcher.m_21563_().m_24960_(skull, 30.0F, 20.0F);
                if (beat % 10 == 0) {
                    // Before the flight time has elapsed the catcher runs to the planned landing;
                    // afterwards it chases the skull's actual position in case it ended elsewhere.
                    BlockPos target = beat < state.m_128451_("FlightTicks")
                        ? BlockPos.m_122022_(state.m_128454_("Landing")) : skull.m_20183_();
                    retrieve(watcher, target);
                }
                // A catch needs at least FlightTicks minus 8 beats (22 with the 30-tick arc), a
                // squared distance under 2.25 (1.5 blocks), line of sight and an empty hand.
                if (beat >= state.m_128451_("FlightTicks") - 8
                    && watcher.m_20280_(skull) < 2.25 && watcher.m_142582_(skull)
                    && watcher.m_21205_().m_41619_()) {
                    // The entity's stack is copied into the catcher's hand and the entity removed,
                    // so exactly one tagged skull exists after the catch.
                    watcher.m_8061_(EquipmentSlot.MAINHAND, skull.m_32055_().m_41777_());
                    skull.m_146870_(); state.m_128362_("Holder", watcher.m_20148_());
                    watcher.expression(watcher == old ? 1 : 0);
                    phase(state, RETURN);
                }
            }
            // The catcher brings the skull back to the thrower and offers it for 30 ticks.
            case RETURN -> {
                clearHeld(fetcher, state); fetcher.m_21573_().m_26573_();
                fetcher.activity(fetcher == old ? activity.UPRIGHT : activity.IDLE, 10);
                // The catcher must still hold this scene's skull; losing it cancels the scene.
                if (!owns(watcher.m_21205_(), state)) { cancel(level, doc, real, old); return true; }
                watcher.activity(activity.FOLLOW, 10);
                if (beat % 10 == 0) watcher.m_21573_().m_5624_(fetcher, 1.15);
                // Within 2.5 blocks (6.25 squared) the catcher stops and counts Offered beats; 30
                // of them finish the round.
                if (watcher.m_20280_(fetcher) < 6.25) {
                    watcher.m_21573_().m_26573_(); watcher.activity(watcher == old ? activity.UPRIGHT : activity.IDLE, 10);
                    int waited = state.m_128451_("Offered") + 1;
                    state.m_128405_("Offered", waited);
                    if (waited < 30) return false;
                    // After the first round the roles swap; after the second the game is complete.
                    state.m_128473_("Offered");
                    // In round 1 the fetcher becomes the old dog, which is already holding the
                    // skull from its catch, so HOLD's ownership check passes for the new thrower.
                    if (state.m_128451_("Round") == 0) { state.m_128405_("Round", 1); phase(state, HOLD); }
                    else { cancel(level, doc, real, old); state.m_128379_("Completed", true); return true; }
                }
            }
            // Any unknown Phase value ends the scene instead of leaving it stuck.
            default -> { cancel(level, doc, real, old); return true; }
        }
        return false;
    }

    // Ends the scene and removes the tagged skull wherever it is.
    public static void cancel(ServerLevel level, CompoundTag doc, companion real, companion old) {
        cancel(level, doc, real, old, false);
    }

    // With preserveRealAction the real dog's navigation and activity are left untouched.
    static void cancel(ServerLevel level, CompoundTag doc, companion real, companion old,
                       boolean preserveRealAction) {
        // Animation reset runs even when no scene was ever started, so calling cancel is always
        // enough to clear poses.
        recoverAfterLoad(real); recoverAfterLoad(old);
        CompoundTag state = doc.m_128469_(KEY);
        if (!state.m_128403_("Token")) return;
        // Already finished: only remove leftovers carrying this scene's token.
        if (state.m_128451_("Phase") == DONE) {
            // A DONE scene has already stopped navigation, so only token-matching leftovers are
            // removed and the dogs' actions stay as they are.
            Entity finished = state.m_128403_("Item")
                ? level.m_8791_(state.m_128342_("Item")) : null;
            if (finished instanceof ItemEntity item && owns(item.m_32055_(), state)) item.m_146870_();
            clearHeld(real, state); clearHeld(old, state); return;
        }
        ItemEntity ball = ball(level, state); if (ball != null) ball.m_146870_();
        clearHeld(real, state); clearHeld(old, state);
        // Send the dogs back to following.
        for (companion dog : new companion[]{real, old}) if (dog != null
            && (dog != real || !preserveRealAction)) {
            dog.m_21573_().m_26573_(); dog.activity(activity.FOLLOW, 0);
        }
        // Token is kept while Phase becomes DONE, so active turns false and a later cancel takes
        // the leftovers-only branch.
        phase(state, DONE);
    }

    // Clears the scene's animation state from a dog.
    public static void recoverAfterLoad(companion dog) {
        if (dog == null) return;
        dog.skullThrowTick(-1);
        // Only the scene's own upright pose is cleared; any other pose value is left alone.
        if (dog.scenePose() == UPRIGHT_POSE) dog.scenePose(0);
        dog.getPersistentData().m_128473_(POSE_TICK);
    }

    // Removes tagged skulls that no longer belong to a running scene.
    public static void recoverAfterLoad(Entity loaded, CompoundTag doc) {
        recoverAfterLoad(loaded, doc, new CompoundTag());
    }

    public static void recoverAfterLoad(Entity loaded, CompoundTag doc, CompoundTag play) {
        // A roaming company encounter waiting for the cat in this dimension carries its own scene.
        boolean remote = playtime.active(play)
            && "COMPANY".equals(play.m_128461_("Kind"))
            && "cat".equals(play.m_128461_("WaitingFor"))
            && play.m_128461_("Dimension").equals(loaded.m_9236_().m_46472_().m_135782_().toString());
        if (remote) doc = play;
        if (loaded instanceof companion dog) {
            recoverAfterLoad(dog);
            // A dog may keep the skull only as the recorded holder in the hold or return phase.
            CompoundTag state = doc.m_128469_(KEY);
            ItemStack carried = dog.m_21205_();
            // Every condition must hold: story enabled, the right stage or a remote scene,
            // matching dimension, HOLD or RETURN, this dog recorded as Holder and the stack
            // carrying the current token.
            boolean verified = config.STORY.get()
                && (remote || doc.m_128451_("Stage") == intrigue.Stage.BOND.ordinal())
                && doc.m_128461_("Dimension").equals(loaded.m_9236_().m_46472_().m_135782_().toString())
                && state.m_128403_("Token") && state.m_128451_("Phase") != DONE
                && (state.m_128451_("Phase") == HOLD || state.m_128451_("Phase") == RETURN)
                && state.m_128403_("Holder") && state.m_128342_("Holder").equals(dog.m_20148_())
                && owns(carried, state);
            // Untagged skulls are never touched; a tagged one is stripped whenever verification
            // fails, including one left over from an older scene.
            if (staged(carried) && !verified) dog.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        } else if (loaded instanceof ItemEntity item) {
            CompoundTag state = doc.m_128469_(KEY);
            // A dropped skull may stay only as the scene's current flight item.
            boolean verified = config.STORY.get()
                && (remote || doc.m_128451_("Stage") == intrigue.Stage.BOND.ordinal())
                && doc.m_128461_("Dimension").equals(loaded.m_9236_().m_46472_().m_135782_().toString())
                && state.m_128451_("Phase") == FLIGHT && state.m_128403_("Item")
                && state.m_128342_("Item").equals(item.m_20148_()) && owns(item.m_32055_(), state);
            if (staged(item.m_32055_()) && !verified) item.m_146870_();
        }
    }

    // Drops a stale upright pose: on non-impostors, with the story off, or once the pose stamp is
    // more than 5 ticks old.
    public static void recoverIfAbandoned(companion dog) {
        // The story or impostor check comes first, so without them the pose is dropped at once
        // with no grace period.
        if (dog.scenePose() != UPRIGHT_POSE) return;
        if (!dog.isImpostor() || !config.STORY.get()) { recoverAfterLoad(dog); return; }
        // tick stamps POSE_TICK every tick, so more than 5 ticks without a stamp means the scene
        // stopped driving this dog.
        long quietFor = dog.m_9236_().m_46467_()
            - dog.getPersistentData().m_128454_(POSE_TICK);
        if (quietFor > 5) recoverAfterLoad(dog);
    }

    private static void phase(CompoundTag state, int next) {
        // Resetting Tick restarts the per-phase beat counter, and removing Aim forces a fresh lane
        // search the next time HOLD runs.
        state.m_128405_("Phase", next); state.m_128405_("Tick", 0); state.m_128473_("Aim");
    }

    /**
     * Turns the thrower toward the landing block and points its head there, so the wind-up and
     * release face the throw.
     */
    private static void faceThrow(companion fetcher, BlockPos landing) {
        Vec3 forward = Vec3.m_82539_(landing).m_82546_(fetcher.m_20182_());
        // Yaw uses atan2(-dx, dz) in degrees; a landing 7 blocks along +x with no z offset gives
        // atan2(-7, 0) = -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
        // The new yaw moves from the current one with a 12-degree limit, so the turn spreads over
        // several ticks; body rotation is set to match.
        fetcher.m_146922_(Mth.m_14148_(fetcher.m_146908_(), yaw, 12.0F));
        fetcher.f_20883_ = fetcher.m_146908_();
        fetcher.m_21563_().m_24950_(landing.m_123341_() + 0.5, fetcher.m_20188_(), landing.m_123343_() + 0.5, 30.0F, 15.0F);
    }
    private static void retrieve(companion dog, BlockPos target) {
        // Any finished path is stopped first, then a new path to the exact target is followed at
        // speed 1.25 only if it passes the same path check throwTo uses.
        PathNavigation nav = dog.m_21573_(); if (nav.m_26571_()) nav.m_26573_();
        Path path = nav.m_7864_(target, 0); if (path != null && path.m_77403_()) nav.m_26536_(path, 1.25);
    }

    private static boolean owns(ItemStack stack, CompoundTag state) {
        // Ownership needs both the tag and a matching UUID, so a skull from an earlier scene with
        // a different Token is never accepted.
        return staged(stack) && state.m_128403_("Token")
            && stack.m_41783_().m_128342_(TOKEN).equals(state.m_128342_("Token"));
    }
    private static boolean staged(ItemStack stack) {
        // True for any token-tagged skull whatever its token; recovery uses this to decide which
        // stacks belong to some scene at all.
        return stack.m_150930_(Items.f_42678_) && stack.m_41782_() && stack.m_41783_().m_128403_(TOKEN);
    }
    private static void clearHeld(companion dog, CompoundTag state) {
        if (dog != null && owns(dog.m_21205_(), state)) dog.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
    }
    /**
     * Returns the flying skull only if it still exists and carries this scene's token; a stale
     * UUID or foreign stack yields null.
     */
    private static ItemEntity ball(ServerLevel level, CompoundTag state) {
        if (!state.m_128403_("Item")) return null;
        Entity found = level.m_8791_(state.m_128342_("Item"));
        // When the UUID lookup fails, the level at the last recorded ItemPos is accessed and the
        // lookup repeated once.
        if (found == null && state.m_128441_("ItemPos")) {
            level.m_46865_(BlockPos.m_122022_(state.m_128454_("ItemPos")));
            found = level.m_8791_(state.m_128342_("Item"));
        }
        return found instanceof ItemEntity item && owns(item.m_32055_(), state) ? item : null;
    }

    /**
     * start is the release point in world space, landing the block the skull should come to rest
     * in, and arc the velocity and tick count needed to reach it.
     */
    private record Throw(Vec3 start, BlockPos landing, Arc arc) {}
    private static Throw findThrow(ServerLevel level, companion real, companion old, ServerPlayer player) {
        Vec3 playerAim = player.m_20154_().m_82542_(1, 0, 1).m_82541_(); // Player's horizontal look direction.
        if (playerAim.m_82556_() < 0.5) playerAim = new Vec3(0, 0, 1); // Looking straight down gives one stable lane.
        // Up to 50 candidates: range 7 then 5, each at 0, ±45 and ±90 degrees from the player's
        // view, each tried at height offsets 0, +1, -1, +2, -2; the first valid one wins.
        for (int range : new int[]{7, 5}) for (double angle : new double[]{0, Math.PI / 4, -Math.PI / 4, Math.PI / 2, -Math.PI / 2}) { // Two ranges, five angles each.
            Vec3 lane = playerAim.m_82524_((float) angle); // Fixed candidate order keeps the search deterministic.
            Vec3 center = real.m_20182_().m_82549_(lane.m_82490_(range)); // Candidate landing measured from the thrower.
            BlockPos base = BlockPos.m_274446_(center);
            for (int dy : new int[]{0, 1, -1, 2, -2}) {
                BlockPos feet = base.m_7918_(0, dy, 0);
                // The second dog is passed as the catcher, so its navigation must be able to reach
                // the landing.
                Throw plan = throwTo(level, real, old, feet);
                if (plan != null) return plan;
            }
        }
        return null;
    }

    /**
     * Returns null unless the landing can take the skull and the catcher, and the whole sampled
     * arc from the thrower's release point is free.
     */
    private static Throw throwTo(ServerLevel level, companion real, companion old, BlockPos landing) {
        // The landing must pass level checks, have a block below whose upward face passes the
        // support test, two free cells for the skull and no block entity underneath.
        if (!level.m_46805_(landing) || !level.m_6857_().m_61937_(landing) || level.m_151570_(landing)
            || !level.m_8055_(landing.m_7495_()).m_60783_(level, landing.m_7495_(), Direction.UP)
            || !level.m_8055_(landing).m_60795_() || !level.m_8055_(landing.m_7494_()).m_60795_()
            || level.m_7702_(landing.m_7495_()) != null) return null;
        // Uses the catcher's navigation; a landing it cannot path to would leave the skull
        // unretrievable.
        Path route = old.m_21573_().m_7864_(landing, 0);
        if (route == null || !route.m_77403_()) return null;
        Vec3 target = Vec3.m_82539_(landing).m_82520_(0, 0.18, 0);
        Vec3 forward = target.m_82546_(real.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        // Release is 0.55 blocks toward the target, at 1.15 high when upright, otherwise 65% of
        // the thrower's height but never below 0.5 (height 0.85 gives 0.5525).
        Vec3 start = real.m_20182_().m_82549_(forward.m_82490_(0.55))
            .m_82520_(0, real.scenePose() == UPRIGHT_POSE ? 1.15 : Math.max(0.5, real.m_20206_() * 0.65), 0);
        Vec3 delta = target.m_82546_(start);
        // Stay within the 12-block horizontal / 4-block vertical range that Arc accepts.
        if (delta.m_165925_() > 144 || Math.abs(delta.f_82480_) > 4) return null;
        // A fixed 30-tick flight; within Arc's 20 to 40 bounds, and the offset checks above mean
        // between never throws here.
        Arc arc = Arc.between(delta.f_82479_, delta.f_82480_, delta.f_82481_, 30);
        // Every point of the arc must be clear of blocks and fluids and not above a hopper.
        for (int tick = 0; tick <= arc.ticks(); tick++) {
            Vec3 point = start.m_82520_(arc.x(tick), arc.y(tick), arc.z(tick));
            if (!level.m_45772_(new AABB(point, point).m_82400_(0.13))
                || !level.m_6425_(BlockPos.m_274446_(point)).m_76178_()
                || level.m_7702_(BlockPos.m_274446_(point).m_7495_()) instanceof HopperBlockEntity) return null;
        }
        return new Throw(start, landing, arc);
    }

    /**
     * Launch velocity per tick for an object whose velocity is multiplied by DRAG each tick while
     * GRAVITY is subtracted vertically; ticks is the flight length.
     */
    public record Arc(double vx, double vy, double vz, int ticks) {
        private static final double DRAG = 0.98;
        private static final double GRAVITY = 0.04;
        public static Arc between(double dx, double dy, double dz, int ticks) {
            // Rejects non-finite offsets, more than 12 blocks horizontally, more than 4 vertically
            // and durations outside 20 to 40 ticks.
            if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz) || dx * dx + dz * dz > 144
                || Math.abs(dy) > 4 || ticks < 20 || ticks > 40) throw new IllegalArgumentException("Unbounded skull throw");
            // sum(n) is the geometric series 1 + 0.98 + … + 0.98^(n-1); for 30 ticks 0.98^30 ≈
            // 0.545, giving about 22.73, so a 7-block dx needs vx ≈ 0.308.
            double horizontal = sum(ticks);
            // vy is chosen so y(ticks) equals dy: with dy = 0 and 30 ticks the gravity term is 2 ×
            // (30 − 0.98 × 22.73) ≈ 15.45, so vy ≈ 0.680 and y(30) = 0.
            return new Arc(dx / horizontal, (dy + GRAVITY / (1 - DRAG) * (ticks - DRAG * horizontal)) / horizontal, dz / horizontal, ticks);
        }
        private static double sum(int duration) { return (1 - Math.pow(DRAG, duration)) / (1 - DRAG); }
        /**
         * Clamping to 0..ticks makes positions before launch equal the start and positions after
         * landing stay at the landing offset.
         */
        private int bounded(int tick) { return Math.max(0, Math.min(ticks, tick)); }
        public double x(int tick) { return vx * sum(bounded(tick)); }
        public double z(int tick) { return vz * sum(bounded(tick)); }
        public double y(int tick) {
            int bounded = bounded(tick);
            double horizontal = sum(bounded);
            // Closed form of summing per-tick vertical velocity: launch contribution vy × sum(n)
            // minus accumulated gravity, which grows toward 2 blocks of drop per tick at terminal
            // speed.
            return vy * horizontal - GRAVITY / (1 - DRAG) * (bounded - DRAG * horizontal);
        }
    }
}
