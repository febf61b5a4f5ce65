/*
 * A tamed Wolf subclass that listens to players, runs short ordered task lists, gathers, nuzzles a
 * companion and shows facial expressions, with most visible state mirrored through synced entries.
 * Work enters through public calls (beginListening and finishListening, perform, gather, hug,
 * maul) and through the per-tick step, which drives hear(), expression choice, countdowns and the
 * hug sequence one stage per tick. The four goals added in the constructor read the same fields
 * (friend, speaker, taskTicks, the tasks and gathering helpers), so setting one of these opens or
 * closes a goal. actionRevision rises on every new or cancelled order, so a pending reply tied to
 * an older revision is dropped. Tasks, gathering, the scarred flag and the handler are saved and
 * loaded.
 */
package com.evtenia.jerry.entity;

import com.evtenia.jerry.ai.activity;
import com.evtenia.jerry.ai.bereavement;
import com.evtenia.jerry.ai.embrace;
import com.evtenia.jerry.ai.emotion;
import com.evtenia.jerry.ai.expressions;
import com.evtenia.jerry.ai.fetching;
import com.evtenia.jerry.ai.friendship;
import com.evtenia.jerry.ai.listening;
import com.evtenia.jerry.ai.nuzzling;
import com.evtenia.jerry.ai.order;
import com.evtenia.jerry.ai.recovery;
import com.evtenia.jerry.ai.request;
import com.evtenia.jerry.ai.tasks;
import com.evtenia.jerry.config;
import com.evtenia.jerry.internal.animation.animatable.GeoEntity;
import com.evtenia.jerry.internal.animation.core.animatable.instance.AnimatableInstanceCache;
import com.evtenia.jerry.internal.animation.core.animation.AnimatableManager;
import com.evtenia.jerry.internal.animation.core.animation.AnimationController;
import com.evtenia.jerry.internal.animation.core.animation.RawAnimation;
import com.evtenia.jerry.internal.animation.util.GeckoLibUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class tom extends Wolf implements GeoEntity {

    /**
     * Synced entries whose defaults are set in m_8097_: HUG counts contact ticks of a hug,
     * HUG_SIDE is always -1 or 1, EXPRESSION is a face number, TASK holds an activity ordinal and
     * MAUL counts ticks while held.
     */
    private static final EntityDataAccessor<Integer> HUG =
            SynchedEntityData.m_135353_(tom.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> HUG_SIDE =
            SynchedEntityData.m_135353_(tom.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPRESSION =
            SynchedEntityData.m_135353_(tom.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> LISTENING =
            SynchedEntityData.m_135353_(tom.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CUE =
            SynchedEntityData.m_135353_(tom.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TASK =
            SynchedEntityData.m_135353_(tom.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> SCARRED =
            SynchedEntityData.m_135353_(tom.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> MAUL =
            SynchedEntityData.m_135353_(tom.class, EntityDataSerializers.f_135028_);

    /**
     * A non-null friend marks a hug in progress; it blocks TaskGoal and FollowHandlerGoal and
     * starts HugGoal.
     */
    private UUID friend;
    /**
     * The companion's actionRevision at hug start; if the companion is given new orders, the
     * numbers differ and the hug ends.
     */
    private long friendRevision;
    /**
     * Ticks since the hug began, contact included; the hug aborts after 320.
     */
    private int approaching;
    /**
     * Zero while still approaching; counts up once contact and facing are reached, ending the hug
     * at 100.
     */
    private int hugging;
    private final tasks tasks = new tasks(this);
    private final fetching gathering = new fetching(this);
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private activity task = activity.FOLLOW;
    /**
     * Countdown for the current activity; when it reaches zero with no task list running, the
     * activity falls back to FOLLOW.
     */
    private int taskTicks;
    private int taskFace;
    private int listeningTicks;
    /**
     * Player who last started listening, an order or gathering; kept through save and load.
     */
    private UUID handler;
    private final listening listening = new listening();
    private UUID speaker;
    /**
     * Action queued by finishListening and run once when listening.ready reports true;
     * replyRevision is the actionRevision it was queued under.
     */
    private Runnable reply;
    private long replyRevision;
    /**
     * While positive, the expression step shows taskFace even when no task list runs.
     */
    private int emotionTicks;
    public long actionRevision;

    public tom(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        m_20331_(true);
        // Lower numbers win, so a hug outranks tasks, tasks outrank listening, and following the
        // handler comes last.
        f_21345_.m_25352_(1, new HugGoal());
        f_21345_.m_25352_(2, new TaskGoal());
        f_21345_.m_25352_(3, new ListeningGoal());
        // the handler-aware follow goal replaces the vanilla owner following
        f_21345_.m_148105_().removeIf(goal -> goal.m_26015_() instanceof FollowOwnerGoal);
        f_21345_.m_25352_(6, new FollowHandlerGoal());
    }

    public boolean 
        canListenTo(Player player) {
        // A null player yields false because the null check comes before any use of player;
        // ownership is required unless the shared-companion setting is on.
        return m_6084_() && m_21824_() && !m_21525_() && !m_20159_()
                && !f_19794_ && player != null && player.m_6084_()
                && !player.m_5833_() && player.m_9236_() == m_9236_()
                && (m_21830_(player) || config.SHARED_COMPANION.get());
    }

    public boolean 
        takesCompanionRole() {
        return friendship.takesCompanionRole(this);
    }

    public boolean 
        m_6097_() {
        return false;
    }

    @Override
    public boolean 
        m_6469_(DamageSource source, float amount) {
        // Every damage call is refused with false, and super is never consulted.
        return false;
    }

    public int 
        listeningTicks() {
        return f_19804_.m_135370_(LISTENING);
    }

    public int 
        cue() {
        return f_19804_.m_135370_(CUE);
    }

    public void 
        listenTo(Player player) {
        // Queues a no-op reply under empty words, so the listening cycle runs to its answer and
        // does nothing.
        beginListening(player, "");
        finishListening(player, () -> {
        });
    }

    public void 
        beginListening(Player player, String words) {
        if (!canListenTo(player)) {
            return;
        }
        // Handler and speaker both become this player; replyRevision snapshots the order counter
        // so any later perform or cancelTask before the reply cancels the listening in hear().
        handler = player.m_20148_();
        speaker = player.m_20148_();
        reply = null;
        replyRevision = actionRevision;
        listening.begin(m_9236_().m_46467_(), words);
        // Two ticks of listening that hear() renews each tick while listening.kind is positive, so
        // the value drops to zero one tick after listening ends.
        listeningTicks = 2;
        f_19804_.m_135381_(LISTENING, listeningTicks);
        f_19804_.m_135381_(CUE, 1);
        f_19804_.m_135381_(EXPRESSION, 16);
        m_30444_(true);
        m_21563_().m_24960_(player, 30F, 30F);
        m_5496_(SoundEvents.f_12617_, .45F, 1.15F);
    }

    public void 
        finishListening(Player player, Runnable action) {
        // A finish from anyone but the player who began listening is ignored.
        if (canListenTo(player) && player.m_20148_().equals(speaker)) {
            reply = action;
        }
    }

    public void 
        cancelListening() {
        listening.cancel();
        speaker = null;
        reply = null;
        listeningTicks = 0;
        f_19804_.m_135381_(CUE, 0);
        f_19804_.m_135381_(LISTENING, 0);
        m_30444_(false);
    }

    private void 
        hear() {
        // Runs every tick; the cycle cancels when the speaker is no longer valid, the listening
        // state has lapsed, or an order changed actionRevision since the reply was queued.
        if (speaker == null) {
            return;
        }
        Player player = m_9236_().m_46003_(speaker);
        long now = m_9236_().m_46467_();
        if (!canListenTo(player) || listening.kind(now) == 0 || actionRevision != replyRevision) {
            cancelListening();
            return;
        }
        if (!working()) {
            m_21563_().m_24960_(player, 30F, 30F);
        }
        if (reply != null && listening.ready(now)) {
            // The reply is cleared before it runs so it fires only once; replyRevision is resynced
            // afterwards because the action may itself call perform or cancelTask, which would
            // otherwise cancel listening on the next tick.
            Runnable action = reply;
            reply = null;
            listening.answer(now);
            action.run();
            replyRevision = actionRevision;
        }
        f_19804_.m_135381_(CUE, listening.kind(now));
        listeningTicks = listening.kind(now) > 0 ? 2 : 0;
        f_19804_.m_135381_(LISTENING, listeningTicks);
    }

    public void 
        interpret(emotion emotion, int seconds) {
        taskFace = expressions.ordinary(emotion.face(1), false, false, activity.IDLE);
        // Seconds become ticks clamped to 20..600: 0 gives 20, 10 gives 200, and 45 gives 900
        // which is cut to 600.
        emotionTicks = Math.max(20, Math.min(600, seconds * 20));
        f_19804_.m_135381_(EXPRESSION, taskFace);
    }

    public void 
        perform(List<request> actions, Player player) {
        // All or nothing: an empty list, more than four entries, or any null or invalid entry
        // rejects the whole order.
        if (!canListenTo(player) || actions.isEmpty() || actions.size() > 4 || actions.stream().anyMatch(action -> action == null || !action.valid())) {
            return;
        }
        cancelHug();
        gathering.cancel();
        handler = player.m_20148_();
        // Bumping the counter here makes hear() drop a reply that was queued before this order,
        // unless this order comes from that reply.
        actionRevision++;
        tasks.start(actions);
    }

    public void 
        cancelTask() {
        // Also ends the current activity at once by resetting it to FOLLOW with no countdown.
        actionRevision++;
        tasks.cancel();
        gathering.cancel();
        taskActivity(activity.FOLLOW, 0);
    }

    public void 
        gather(order order, Player player) {
        if (!canListenTo(player)) {
            return;
        }
        cancelHug();
        // cancelTask resets the activity and revision before gathering starts, so the old task
        // list cannot resume.
        cancelTask();
        handler = player.m_20148_();
        m_21839_(false);
        gathering.start(order);
    }

    public activity 
        taskActivity() {
        // Depends on TASK holding an ordinal written by taskActivity or the default from m_8097_.
        return activity.values()[f_19804_.m_135370_(TASK)];
    }

    public int 
        taskTicks() {
        return taskTicks;
    }

    public int 
        taskFace() {
        return taskFace;
    }

    public int 
        expression() {
        return f_19804_.m_135370_(EXPRESSION);
    }

    public void 
        taskActivity(activity activity, int ticks) {
        task = activity;
        f_19804_.m_135381_(TASK, activity.ordinal());
        taskTicks = ticks;
        // The first flag is raised only for a STAY outside a running task list, so a STAY step
        // inside a list leaves it clear.
        m_21839_(activity == activity.STAY && tasks.current() == null);
        m_21837_(activity == activity.STAY);
    }

    public void 
        taskFace(int face) {
        taskFace = face;
        // Keeps the flag beginListening raises while face 2 or 7 is shown or listening is still
        // active.
        m_30444_(face == 2 || face == 7 || listeningTicks > 0);
    }

    // the player who gave the last order, falling back to the owner
    private LivingEntity 
        handler() {
        // An offline player, or one failing canListenTo, falls back to m_269323_(), which callers
        // must expect to be null.
        Player player = handler == null ? null : m_9236_().m_46003_(handler);
        return player != null && canListenTo(player) ? player : m_269323_();
    }

    /**
     * Walks toward the handler only while nothing else occupies the entity.
     */
    private final class FollowHandlerGoal extends Goal {

        FollowHandlerGoal() {
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        private boolean 
            available() {
            LivingEntity owner = handler();
            return tasks.current() == null && !gathering.active() && taskTicks == 0 && friend == null
                    && !m_21827_() && !m_20159_() && !f_19794_ && m_5448_() == null
                    && owner != null && owner.m_6084_()
                    && (!(owner instanceof Player player) || !player.m_5833_());
        }

        public boolean 
            m_8036_() {
            // Start and continue thresholds differ to avoid flicker: with followDistance 6 it
            // starts beyond 8 blocks (squared 64) and keeps going until within 6 (squared 36).
            return available() && m_20280_(handler()) > Math.pow(tasks.followDistance() + 2D, 2D);
        }

        public boolean 
            m_8045_() {
            return available() && m_20280_(handler()) > Math.pow(tasks.followDistance(), 2D);
        }

        @Override
        public void 
            m_8037_() {
            LivingEntity owner = handler();
            if (owner == null) {
                return;
            }
            m_21563_().m_24960_(owner, 30F, 30F);
            m_21573_().m_5624_(owner, 1.1D);
        }

        @Override
        public void 
            m_8041_() {
            // Clears the path so the entity does not keep walking after the goal ends.
            m_21573_().m_26573_();
        }
    }

    private final class ListeningGoal extends Goal {

        ListeningGoal() {
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        public boolean 
            m_8036_() {
            // Starts only while a speaker exists, the cue is 1 or 3, and no task, gathering, hug
            // or countdown is active.
            return speaker != null && (cue() == 1 || cue() == 3) && !working() && taskTicks == 0
                    && canListenTo(m_9236_().m_46003_(speaker));
        }

        public boolean 
            m_183429_() {
            return true;
        }

        public void 
            m_8037_() {
            // Stands still every tick and keeps looking at the speaker.
            m_21573_().m_26573_();
            Player player = speaker == null ? null : m_9236_().m_46003_(speaker);
            if (player != null) {
                m_21563_().m_24960_(player, 30F, 20F);
            }
        }
    }

    private final class TaskGoal extends Goal {

        TaskGoal() {
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP, Flag.TARGET));
        }

        public boolean 
            m_8036_() {
            // Runs while a task list, gathering or activity countdown exists; an ongoing hug keeps
            // it from starting.
            return (tasks.current() != null || gathering.active() || taskTicks > 0) && friend == null
                    && !m_21525_() && !m_20159_() && !f_19794_;
        }

        public boolean 
            m_183429_() {
            return true;
        }

        public void 
            m_8037_() {
            // Gathering takes precedence over the task list; with only a countdown left, the
            // entity stands and, for WATCH, faces the handler.
            if (gathering.active()) {
                gathering.tick(handler());
            } else if (tasks.current() != null) {
                tasks.tick(handler());
            } else {
                m_21573_().m_26573_();
                if (task == activity.WATCH && handler() != null) {
                    m_21563_().m_24960_(handler(), 30F, 20F);
                }
            }
        }

        @Override
        public void 
            m_8041_() {
            // If the goal stops for any reason, the task list and gathering are dropped, not
            // paused.
            tasks.cancel();
            gathering.cancel();
        }
    }

    private final class HugGoal extends Goal {

        /**
         * Holds MOVE, LOOK and JUMP at top priority so no lower goal moves the entity while the
         * per-tick hug step steers it; it has no tick of its own.
         */
        HugGoal() {
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        public boolean 
            m_8036_() {
            return friend != null && m_6084_() && !m_20159_();
        }

        public boolean 
            m_8045_() {
            return m_8036_();
        }
    }

    @Override
    protected void 
        m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(HUG, 0);
        // Side 1 selects the plain hug clip; -1 selects the left one.
        f_19804_.m_135372_(HUG_SIDE, 1);
        f_19804_.m_135372_(EXPRESSION, 0);
        f_19804_.m_135372_(LISTENING, 0);
        f_19804_.m_135372_(CUE, 0);
        f_19804_.m_135372_(TASK, activity.FOLLOW.ordinal());
        f_19804_.m_135372_(SCARRED, false);
        f_19804_.m_135372_(MAUL, 0);
    }

    public int 
        maulTick() {
        return f_19804_.m_135370_(MAUL);
    }

    public void 
        maul(boolean holding) {
        // Does nothing when the state does not change: holding while the counter is already
        // positive, or releasing while it is zero.
        if (holding == maulTick() > 0) {
            return;
        }
        f_19804_.m_135381_(MAUL, holding ? 1 : 0);
        if (holding) {
            // Taking hold ends any hug, order and both sitting flags; releasing only zeroes the
            // counter.
            cancelHug();
            cancelTask();
            m_21839_(false);
            m_21837_(false);
        }
    }

    @Override
    public void 
        m_6083_() {
        super.m_6083_();
        // while mauled, keep the body locked to the vehicle's facing
        if (maulTick() > 0 && m_20202_() != null) {
            // A non-monster companion vehicle keeps its body facing, any other living vehicle is
            // faced away from (180 added), and a non-living vehicle uses its own yaw plus 180; for
            // a monster host at 90 the result is 270.
            float turn = m_20202_() instanceof companion dog && !dog.monster() ? 0 : 180;
            float yaw = m_20202_() instanceof LivingEntity host ? host.f_20883_ + turn : m_20202_().m_146908_() + 180F;
            m_146922_(yaw);
            f_20885_ = yaw;
            f_20883_ = yaw;
            m_146926_(0);
        }
    }

    public boolean 
        scarred() {
        return f_19804_.m_135370_(SCARRED);
    }

    public void 
        scarred(boolean value) {
        f_19804_.m_135381_(SCARRED, value);
    }

    public int 
        hugTick() {
        return f_19804_.m_135370_(HUG);
    }

    public int 
        hugSide() {
        return f_19804_.m_135370_(HUG_SIDE);
    }

    public void 
        hugSide(int side) {
        // Any negative side becomes -1, and zero or positive becomes 1.
        f_19804_.m_135381_(HUG_SIDE, side < 0 ? -1 : 1);
    }

    public boolean 
        hugging(companion dog) {
        // True only after contact began, not during the approach.
        return hugging > 0 && dog.m_20148_().equals(friend);
    }

    public void 
        cancelHug() {
        if (friend != null) {
            endHug();
        }
    }

    public boolean working() { return tasks.current() != null || gathering.active() || friend != null; }

    public boolean 
        hug(companion jerry) {
        // Because && binds tighter, an impostor skips the companion check; a hug already in
        // progress always refuses a second one.
        if (!m_21824_() || !jerry.isImpostor() && !friendship.companions(this, jerry)
                || !nuzzling.available(this, jerry) || friend != null) {
            return false;
        }
        cancelTask();
        friend = jerry.m_20148_();
        friendRevision = jerry.actionRevision;
        hugging = 0;
        approaching = 0;
        nuzzling.begin(this, jerry);
        m_21839_(false);
        m_6710_(null);
        return true;
    }

    @Override
    protected void 
        m_8024_() {
        // bereavement.tick runs before the m_213877_ check, so it still acts on the tick the step
        // stops early.
        super.m_8024_();
        bereavement.tick(this);
        if (m_213877_()) {
            return;
        }
        hear();
        if (maulTick() > 0) {
            // The maul counter climbs each tick while riding and resets to zero once the entity no
            // longer rides.
            if (!m_20159_()) {
                f_19804_.m_135381_(MAUL, 0);
            } else {
                f_19804_.m_135381_(MAUL, maulTick() + 1);
            }
        }
        if (f_19797_ % 20 == 0 && !scarred()) {
            // Run for its effect every 20 ticks, and only while unscarred.
            takesCompanionRole();
        }
        if (f_19797_ % 10 == 0) {
            // Priority: 16 during a hug or listening, then taskFace during a task or emotion; only
            // if that gives 0 are visible companions within 8 blocks scanned, where any monster
            // gives 5, a warning aimed at this entity gives 4, and an unresponsive one or
            // m_30429_() gives 10.
            int expression = hugging > 0 || listeningTicks > 0 ? 16
                    : tasks.current() != null || emotionTicks > 0 ? taskFace : 0;
            if (expression == 0) {
                List<companion> nearby = m_9236_().m_6443_(companion.class,
                        m_20191_().m_82400_(8D),
                        dog -> dog.m_6084_() && m_142582_(dog));
                if (nearby.stream().anyMatch(companion::monster)) {
                    expression = 5;
                } else if (nearby.stream().anyMatch(dog -> dog.warningTarget() == m_19879_())) {
                    expression = 4;
                } else if (nearby.stream().anyMatch(dog -> !dog.respondsToVoice())) {
                    expression = 10;
                } else if (m_30429_()) {
                    expression = 10;
                }
            }
            f_19804_.m_135381_(EXPRESSION, expression);
        }
        if (emotionTicks > 0) {
            emotionTicks--;
        }
        // The countdown ends the activity only when no task list is running; a list manages its
        // own activity.
        if (taskTicks > 0 && --taskTicks == 0 && tasks.current() == null) {
            taskActivity(activity.FOLLOW, 0);
        }
        // A task list is dropped while riding or while f_19794_ is set.
        if (tasks.current() != null && (m_20159_() || f_19794_)) { tasks.cancel(); }
        if (friend == null) {
            return;
        }
        Entity entity = ((ServerLevel) m_9236_()).m_8791_(friend);
        // The hug aborts if the companion is gone or unavailable, got new orders, this entity has
        // a target or no owner, or the total exceeds 320 ticks.
        if (!(entity instanceof companion jerry)
                || !nuzzling.available(this, jerry)
                || jerry.actionRevision != friendRevision
                || m_5448_() != null || m_269323_() == null
                || ++approaching > 320) {
            endHug();
            return;
        }
        nuzzling.align(this, jerry);
        // After contact, the hug ends when the companion shows an ordinary face while not
        // watching, or when contact is lost.
        if (hugging > 0
                && (jerry.ordinaryFace() && jerry.activity() != activity.WATCH
                        || !nuzzling.touching(this, jerry))) {
            endHug();
            return;
        }
        if (hugging > 0 && !jerry.ordinaryFace()) {
            jerry.m_21573_().m_26573_();
        }
        // Until touching, each tick only moves closer, passing the elapsed ticks to the approach.
        if (!nuzzling.touching(this, jerry)) {
            nuzzling.approach(this, jerry, approaching);
            return;
        }
        nuzzling.stop(this);
        nuzzling.turn(this, jerry);
        // Contact counts only once facing the companion; after the first contact tick, facing is
        // no longer checked.
        if (hugging == 0 && !nuzzling.facing(this, jerry)) {
            return;
        }
        hugging++;
        f_19804_.m_135381_(HUG, hugging);
        if (!jerry.ordinaryFace()) {
            embrace.hold(jerry, this, hugging);
        }
        // First contact tick: a companion without an ordinary face is held still with expression
        // 1, while an ordinary one reacts curiously, watches for 120 ticks and records the nuzzle.
        if (hugging == 1 && !jerry.ordinaryFace()) {
            jerry.m_21573_().m_26573_();
            jerry.expression(1);
            m_5496_(SoundEvents.f_12622_, .5F, 1.10F);
        } else if (hugging == 1) {
            jerry.interpret(emotion.CURIOUS, 55, 8, (Player) m_269323_());
            jerry.expression(7);
            jerry.cue(2, 40);
            jerry.m_21573_().m_26573_();
            jerry.activity(activity.WATCH, 120);
            jerry.remember("Tom came over and nuzzled me.");
            m_5496_(SoundEvents.f_12622_, .5F, 1.10F);
        }
        // After 100 contact ticks the hug ends, and an ordinary companion also feels affection.
        if (hugging >= 100) {
            if (jerry.ordinaryFace()) {
                jerry.interpret(emotion.AFFECTIONATE, 65, 20, (Player) m_269323_());
            }
            endHug();
        }
    }

    private void 
        endHug() {
        // The companion's look is released only if this entity is its current look source.
        if (friend != null && m_9236_() instanceof ServerLevel world && world.m_8791_(friend) instanceof companion dog && dog.hugLookFrom() == m_19879_()) {
            dog.hugLook(-1, 0);
        }
        // Returns the companion to FOLLOW only after real contact, if it got no new orders, is
        // still in the WATCH set at contact, has no scene pose and is not a monster, so later
        // orders are never overwritten.
        if (friend != null && hugging > 0 && m_9236_() instanceof ServerLevel level && level.m_8791_(friend) instanceof companion jerry
                && jerry.actionRevision == friendRevision && jerry.activity() == activity.WATCH
                && jerry.scenePose() == 0 && !jerry.monster()) {
            jerry.activity(activity.FOLLOW, 0);
        }
        friend = null;
        approaching = 0;
        hugging = 0;
        f_19804_.m_135381_(HUG, 0);
        nuzzling.stop(this);
    }

    @Override
    public void 
        m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The handler tag is written only when set, and loading treats its absence as no handler.
        tag.m_128365_("CompanionTasks", tasks.save());
        tag.m_128365_("Gathering", gathering.save());
        tag.m_128379_("Scarred", scarred());
        if (handler != null) {
            tag.m_128362_("TaskHandler", handler);
        }
    }

    @Override
    public void 
        m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Invulnerability is set again as in the constructor, and m_20340_ is cleared, on every
        // load.
        m_20331_(true);
        m_20340_(false);
        tasks.load(tag.m_128469_("CompanionTasks"));
        gathering.load(tag.m_128469_("Gathering"));
        scarred(tag.m_128471_("Scarred"));
        // A restored task list or gathering clears the sit order flag so the entity can move.
        if (tasks.current() != null || gathering.active()) {
            m_21839_(false);
        }
        handler = tag.m_128403_("TaskHandler") ? tag.m_128342_("TaskHandler") : null;
    }

    @Override
    public void 
        m_6667_(DamageSource source) {
        // On the server, tasks and gathering stop before the normal death handling.
        if (!m_9236_().f_46443_) {
            tasks.cancel();
            gathering.cancel();
        }
        super.m_6667_(source);
        // Only an unscarred death is reported to the server-wide recovery record, keyed by
        // m_21805_() and this entity's UUID.
        if (f_20890_ && !scarred() && m_9236_() instanceof ServerLevel level) {
            recovery.get(level.m_7654_()).tomDied(m_21805_(), m_20148_());
        }
    }

    @Override
    public void 
        registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "body", 5, state -> {
            // Clip priority: upright while mauled, then hug, then sit, then the activity's own
            // clip if it forbids walking, then run or walk when movement exceeds .015, else idle.
            String clip = maulTick() > 0 ? "upright" : hugTick() > 0 ? "hug" : m_21825_() ? "sit"
                    : !taskActivity().allowsWalking() ? taskActivity().animation
                            : f_267362_.m_267711_(state.getPartialTick()) > .015F
                                    ? m_20142_() ? "run" : "walk"
                                    : "idle";
            // A hug, unless mauled, plays its side-chosen clip once instead of looping.
            return state.setAndContinue(hugTick() > 0 && maulTick() == 0
                    ? RawAnimation.begin().thenPlay("animation.jerry." + (hugSide() < 0 ? "hugleft" : "hug"))
                    : RawAnimation.begin().thenLoop("animation.jerry." + clip));
        }));
    }

    @Override
    public AnimatableInstanceCache 
        getAnimatableInstanceCache() {
        return animationCache;
    }
}
