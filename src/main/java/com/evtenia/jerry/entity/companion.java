/*
 * Defines a tameable companion whose state is split between values synced to clients through
 * entity data and fields kept only on the server, with most story behaviour handed to a mind
 * object and to static managers. The server tick first runs a long chain of recover and reconcile
 * calls, then the base tick, then per-tick settle calls. The AI step either runs only the routine
 * outside story mode, or counts down timers, advances the listening sequence and finally hands
 * control to the mind unless some scene manager claims the entity. Voice handling follows a fixed
 * order: beginListening records the speaker, finishListening queues an action, and
 * tickConsideration runs it once the listening sequence reports ready. Several clocks are synced
 * as whole ticks, and the client extrapolates smooth frames from the tick at which each value last
 * arrived, which the data-change callback records.
 */
package com.evtenia.jerry.entity;

import com.evtenia.jerry.ai.acclimation;
import com.evtenia.jerry.ai.activity;
import com.evtenia.jerry.ai.aftercare;
import com.evtenia.jerry.ai.aftermath;
import com.evtenia.jerry.ai.angling;
import com.evtenia.jerry.ai.bedside;
import com.evtenia.jerry.ai.captivity;
import com.evtenia.jerry.ai.carrying;
import com.evtenia.jerry.ai.caving;
import com.evtenia.jerry.ai.chronology;
import com.evtenia.jerry.ai.climax;
import com.evtenia.jerry.ai.company;
import com.evtenia.jerry.ai.cuddling;
import com.evtenia.jerry.ai.director;
import com.evtenia.jerry.ai.discovery;
import com.evtenia.jerry.ai.distortion;
import com.evtenia.jerry.ai.domain;
import com.evtenia.jerry.ai.earshot;
import com.evtenia.jerry.ai.embrace;
import com.evtenia.jerry.ai.emotion;
import com.evtenia.jerry.ai.evacuation;
import com.evtenia.jerry.ai.excavation;
import com.evtenia.jerry.ai.expressions;
import com.evtenia.jerry.ai.external.protocol;
import com.evtenia.jerry.ai.fatigue;
import com.evtenia.jerry.ai.gestures;
import com.evtenia.jerry.ai.housing;
import com.evtenia.jerry.ai.inspection;
import com.evtenia.jerry.ai.interruption;
import com.evtenia.jerry.ai.intrigue;
import com.evtenia.jerry.ai.liberation;
import com.evtenia.jerry.ai.listening;
import com.evtenia.jerry.ai.looking;
import com.evtenia.jerry.ai.mind;
import com.evtenia.jerry.ai.navigation;
import com.evtenia.jerry.ai.nestling;
import com.evtenia.jerry.ai.nightfall;
import com.evtenia.jerry.ai.obsession;
import com.evtenia.jerry.ai.order;
import com.evtenia.jerry.ai.perching;
import com.evtenia.jerry.ai.playstyle;
import com.evtenia.jerry.ai.preparation;
import com.evtenia.jerry.ai.puppies;
import com.evtenia.jerry.ai.recovery;
import com.evtenia.jerry.ai.request;
import com.evtenia.jerry.ai.residence;
import com.evtenia.jerry.ai.ritual;
import com.evtenia.jerry.ai.rolling;
import com.evtenia.jerry.ai.routine;
import com.evtenia.jerry.ai.rummaging;
import com.evtenia.jerry.ai.scouting;
import com.evtenia.jerry.ai.seizure;
import com.evtenia.jerry.ai.slumber;
import com.evtenia.jerry.ai.stash;
import com.evtenia.jerry.ai.strike;
import com.evtenia.jerry.ai.sunbathing;
import com.evtenia.jerry.ai.taunting;
import com.evtenia.jerry.ai.tickets;
import com.evtenia.jerry.ai.toy;
import com.evtenia.jerry.ai.traverse;
import com.evtenia.jerry.ai.whispers;
import com.evtenia.jerry.config;
import com.evtenia.jerry.internal.animation.animatable.GeoEntity;
import com.evtenia.jerry.internal.animation.core.animatable.instance.AnimatableInstanceCache;
import com.evtenia.jerry.internal.animation.core.animation.AnimatableManager;
import com.evtenia.jerry.internal.animation.core.animation.AnimationController;
import com.evtenia.jerry.internal.animation.core.animation.RawAnimation;
import com.evtenia.jerry.internal.animation.util.GeckoLibUtil;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.intelligence;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Salmon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

public class companion extends TamableAnimal implements GeoEntity {
    /**
     * Per-entity roll helper, begun from activity when a roll starts and advanced once per server
     * tick right after the base tick.
     */
    private final rolling rolling = new rolling(this);

    /**
     * Face numbers at the top of the 0..18 range that expression accepts; neither is in the set 0,
     * 3, 8, 9, 16 that keeps petting alive.
     */
    public static final int WATCHFUL_FACE = 17;

    public static final int TENDER_FACE = 18;

    /**
     * Holds the activity enum ordinal, so reordering the activity enum changes what synced and
     * saved values mean; load bounds-checks the saved index and falls back to IDLE.
     */
    private static final EntityDataAccessor<Integer> ACTIVITY = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> EXPRESSION = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Boolean> MONSTER = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> CRAWLING = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> HEARING = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> VOICE_RESPONSIVE = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135035_);

    /**
     * Story phase, defined as 1; respondsToVoice requires phase 1, and applyPhase derives STAGE
     * and the default expression from it.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Boolean> PETTED = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> MOUTH_BONE = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Integer> RITUAL_TICK = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> CELLAR_TICK = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> CUE = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> FUNNY_TICK = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> SCENE_POSE = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> SCENE_POSE_TICK = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    /**
     * Empty Optional means no chest; rummagingAt and hidingAt turn it into null for callers.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> RUMMAGE_CHEST = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135039_);

    private static final EntityDataAccessor<Optional<BlockPos>> HIDE_CHEST = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135039_);

    private static final EntityDataAccessor<Float> HIDE_REVEAL = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135029_);

    /**
     * Entity id of a carrying player, -1 when none; stored raw with no range check.
     */
    private static final EntityDataAccessor<Integer> PLAYER_CARRIER = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> RESCUE_TICK = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> ATTENTION = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> PUPPY_TARGET = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> PUPPY_TICK = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> WARNING_TARGET = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> CAT_RELEASE_AGE = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> CAT_RELEASE_LANDED = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> CAT_RELEASE_ACTOR = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> RESOURCE_GUIDE_TICK = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> SKULL_THROW_TICK = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Boolean> RUMMAGE_HIDDEN = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Integer> CONFRONTATION_TICK = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> SHORE_REST_TICK = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Boolean> QUIET_REST = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> SUN_WATCH = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> CAVE_GUIDE = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Integer> HUG_LOOK_TICK = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> HUG_LOOK_FROM = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Boolean> IMITATING_VOICE = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135035_);

    /**
     * Local tick at which the shore-rest value was last set or received; shoreRestFrame
     * extrapolates forward from it for at most 3 ticks.
     */
    private int shoreRestSyncTick;

    private static final EntityDataAccessor<Integer> GRIEF = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> PLEA = SynchedEntityData.m_135353_(companion.class, EntityDataSerializers.f_135028_);

    /* Synced shore-rest clock; -1 when inactive. */
    public int shoreRestTick() { return f_19804_.m_135370_(SHORE_REST_TICK); }

    /**
     * Clamps to -1..120 and restarts the extrapolation base, so the frame does not jump ahead by
     * ticks that passed before this new value.
     */
    public void shoreRestTick(int tick) {
        f_19804_.m_135381_(SHORE_REST_TICK, Math.max(-1, Math.min(120, tick)));
        shoreRestSyncTick = f_19797_;
    }

    /**
     * Returns -1 while inactive, otherwise the synced tick plus up to 3 ticks of local drift plus
     * the partial tick, capped at 120; e.g. tick 50 received 2 ticks ago with partial 0.4 gives
     * 52.4, and if 10 ticks passed the drift is still 3, giving 53.4.
     */
    public float shoreRestFrame(float partial) {
        return shoreRestTick() < 0 ? -1.0F : Math.min(120.0F,
                shoreRestTick() + Math.min(3, Math.max(0, f_19797_ - shoreRestSyncTick)) + partial);
    }

    /* Synced confrontation clock; on the client the rendered frame never runs backwards. */
    public int confrontationTick() { return f_19804_.m_135370_(CONFRONTATION_TICK); }

    /**
     * On the server no drift is added; on the client the result is the maximum of this frame and
     * every earlier one, so a slightly older sync cannot pull the animation back, until the change
     * callback resets the visual frame.
     */
    public float confrontationFrame(float partial) {
        int clock = confrontationTick();
        if (!m_9236_().f_46443_) return strike.renderClock(clock, 0, partial);
        float frame = strike.renderClock(clock, f_19797_ - confrontationSyncTick, partial);
        confrontationVisualFrame = Math.max(confrontationVisualFrame, frame);
        return confrontationVisualFrame;
    }

    /**
     * Clamped to -1..200; the change callback treats 200, a negative value or a drop in the clock
     * as the point to reset the client's monotonic frame.
     */
    public void confrontationTick(int tick) {
        f_19804_.m_135381_(CONFRONTATION_TICK, Math.max(-1, Math.min(200, tick)));
    }

    public int skullThrowTick() { return f_19804_.m_135370_(SKULL_THROW_TICK); }

    /**
     * Clamped to -1..34, with -1 meaning no throw in progress.
     */
    public void skullThrowTick(int tick) {
        f_19804_.m_135381_(SKULL_THROW_TICK, Math.max(-1, Math.min(34, tick)));
    }

    public int resourceGuideTick() { return f_19804_.m_135370_(RESOURCE_GUIDE_TICK); }

    /**
     * Clamped to -1..59, with -1 meaning inactive; load writes -1 when the tag is absent.
     */
    public void resourceGuideTick(int tick) {
        f_19804_.m_135381_(RESOURCE_GUIDE_TICK, Math.max(-1, Math.min(59, tick)));
    }

    public int catReleaseAge() { return f_19804_.m_135370_(CAT_RELEASE_AGE); }

    public int catReleaseLandedAge() { return f_19804_.m_135370_(CAT_RELEASE_LANDED); }

    public int catReleaseActor() { return f_19804_.m_135370_(CAT_RELEASE_ACTOR); }

    /**
     * Ages are clamped to -1..80 while the actor id is stored as given; load always passes -1 for
     * the actor because ids are not saved.
     */
    public void catReleaseState(int age, int landedAge, int actorId) {
        f_19804_.m_135381_(CAT_RELEASE_AGE, Math.max(-1, Math.min(80, age)));
        f_19804_.m_135381_(CAT_RELEASE_LANDED, Math.max(-1, Math.min(80, landedAge)));
        f_19804_.m_135381_(CAT_RELEASE_ACTOR, actorId);
    }

    public int warningTarget() { return f_19804_.m_135370_(WARNING_TARGET); }

    public void warningTarget(int value) { f_19804_.m_135381_(WARNING_TARGET, value); }

    public int puppyInteractionTarget() { return f_19804_.m_135370_(PUPPY_TARGET); }

    public int puppyInteractionTick() { return f_19804_.m_135370_(PUPPY_TICK); }

    /**
     * Target id and tick are written together so a reader never pairs a new target with an old
     * tick; both start at -1.
     */
    public void puppyInteraction(int target, int tick) {
        f_19804_.m_135381_(PUPPY_TARGET, target);
        f_19804_.m_135381_(PUPPY_TICK, tick);
    }

    /* Synced entity of interest; only returned while alive and within 20 blocks. */
    public Entity attention() {
        // Resolves the synced id each call; 400 is 20 squared because the distance compared is
        // squared, so a live entity 25 blocks away gives null while attentionId still returns its
        // id.
        var subject = m_9236_().m_6815_(f_19804_.m_135370_(ATTENTION));
        return subject != null && subject.m_6084_() && m_20280_(subject) <= 400.0D ? subject : null;
    }

    public int attentionId() { return f_19804_.m_135370_(ATTENTION); }

    /**
     * Only the server writes the value; a client call is ignored, and clients learn the id through
     * sync.
     */
    public void attention(int entityId) { if (!m_9236_().f_46443_) f_19804_.m_135381_(ATTENTION, entityId); }

    /* Scripted scene pose, clamped to 0..32; 0 means none. */
    public int scenePose() { return f_19804_.m_135370_(SCENE_POSE); }

    /**
     * Clamps to 0..32, e.g. 40 becomes 32; returning early on an unchanged pose keeps the running
     * age, while a real change resets the age to 0 and the extrapolation base.
     */
    public void scenePose(int pose) {
        int next = Math.max(0, Math.min(32, pose));
        if (next == scenePose()) return;
        f_19804_.m_135381_(SCENE_POSE, next);
        f_19804_.m_135381_(SCENE_POSE_TICK, 0);
        scenePoseSyncTick = f_19797_;
    }

    /**
     * Same extrapolation as the other clocks, capped at 3 ticks of drift; for poses owned by
     * distortion the client keeps the largest frame seen, which the change callback resets to 0
     * when the pose changes.
     */
    public float scenePoseFrame(float partial) {
        float frame = scenePose() == 0 ? 0.0F : f_19804_.m_135370_(SCENE_POSE_TICK)
                + Math.min(3, Math.max(0, f_19797_ - scenePoseSyncTick)) + partial;
        if (m_9236_().f_46443_ && distortion.owns(scenePose())) {
            strangeVisualFrame = Math.max(strangeVisualFrame, frame);
            return strangeVisualFrame;
        }
        return frame;
    }

    /**
     * Sets the pose before the age because scenePose resets the age to 0 on a change; the reverse
     * order would wipe the requested age. Negative ages become 0.
     */
    public void scenePerformance(int pose, int age) {
        scenePose(pose); f_19804_.m_135381_(SCENE_POSE_TICK, Math.max(0, age)); scenePoseSyncTick = f_19797_;
    }

    public BlockPos rummagingAt() { return f_19804_.m_135370_(RUMMAGE_CHEST).orElse(null); }

    public BlockPos hidingAt() { return f_19804_.m_135370_(HIDE_CHEST).orElse(null); }

    public void hidingAt(BlockPos pos) { f_19804_.m_135381_(HIDE_CHEST, Optional.ofNullable(pos)); }

    public float hidingReveal() { return f_19804_.m_135370_(HIDE_REVEAL); }

    /**
     * Reveal amount is kept in 0..1 by clamping.
     */
    public void hidingReveal(float amount) { f_19804_.m_135381_(HIDE_REVEAL, Mth.m_14036_(amount, 0.0F, 1.0F)); }

    /**
     * Clearing the chest also clears the hidden flag, so the flag never outlives its chest; load
     * repeats the same rule.
     */
    public void rummagingAt(BlockPos pos) { f_19804_.m_135381_(RUMMAGE_CHEST, Optional.ofNullable(pos)); if (pos == null) rummagingHidden(false); }

    public boolean rummagingHidden() { return f_19804_.m_135370_(RUMMAGE_HIDDEN); }

    public void rummagingHidden(boolean hidden) { f_19804_.m_135381_(RUMMAGE_HIDDEN, hidden); }

    public int playerCarrierId() { return f_19804_.m_135370_(PLAYER_CARRIER); }

    public void playerCarrierId(int id) { f_19804_.m_135381_(PLAYER_CARRIER, id); }

    public int rescueTick() { return f_19804_.m_135370_(RESCUE_TICK); }

    /**
     * Unlike the other clocks this one bottoms out at 0, not -1, and tops out at 120.
     */
    public void rescueTick(int tick) { f_19804_.m_135381_(RESCUE_TICK, Math.max(0, Math.min(120, tick))); }

    /**
     * Synced tick plus up to 3 ticks of local drift plus the partial tick, capped at 120;
     * rescueSyncTick is set only in the change callback.
     */
    public float rescueFrame(float partial) {
        return Math.min(120.0F, rescueTick() + Math.min(3, Math.max(0, f_19797_ - rescueSyncTick)) + partial);
    }

    public int funnyTick() { return f_19804_.m_135370_(FUNNY_TICK); }

    public void funnyTick(int tick) { f_19804_.m_135381_(FUNNY_TICK, tick); }

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Mind object that most public behaviour methods forward to; its state is saved under
     * JerryBrain.
     */
    private final mind brain = new mind(this);

    /**
     * Scanner that the AI step calls every second tick near the current companion player until it
     * returns a residence.
     */
    private final housing houses = new housing();

    /**
     * Null when there is no house; hasHouse also requires the saved dimension string to match the
     * current level.
     */
    public residence house;

    public BlockPos cellar;

    /**
     * Grows only while a house exists, a companion player is present and STORY is enabled;
     * nextIncident is measured against this count, not against game time.
     */
    public int livedTicks;

    public int jealousy;

    public int incidents;

    public int actionTicks;

    public int chaseTicks;

    /** Game time of the most recent voice directed at this companion. */
    public long lastVoiceTick = -100L;

    /**
     * Stored in livedTicks units; set to livedTicks + 2400 whenever a house is found.
     */
    public long nextIncident = 0L;

    /** Incremented on every new order, action or phase change. */
    public long actionRevision;

    public boolean bloodPlaced;

    public boolean buildingKitGiven;

    public boolean seenCellar;

    /**
     * Position and game time of the last noise that passed the range check in hearNoise.
     */
    public Vec3 lastHeard;

    public long lastHeardTick = -1000L;

    /**
     * Starts at -1, which no computed animation state equals, so the first animation frame always
     * forces a reset.
     */
    private int lastAnimation = -1;

    /**
     * Countdown from 100 set by pet; reaching 0 in the AI step clears PETTED.
     */
    private int petTicks;

    /**
     * Countdown for the carried bone, 160 when fed a bone; when it runs out the bone is removed
     * without dropping an item.
     */
    private int boneTicks;

    /**
     * Countdown after which the AI step clears CUE; updateListeningCue zeroes it so the listening
     * cue is not cleared by an older timer.
     */
    private int cueTicks;

    /**
     * Keeps HEARING true while positive; the AI step decrements it before writing HEARING.
     */
    private int listeningTicks;

    private int ritualSyncTick;

    /**
     * Last clock value seen in the change callback, used to spot the clock moving backwards.
     */
    private int confrontationSyncTick;
    private int confrontationLastClock = -1;
    private float confrontationVisualFrame = -1.0F;

    private int rescueSyncTick;

    private int scenePoseSyncTick;
    private float strangeVisualFrame;

    /**
     * Local tick at which the activity value last changed, giving activityFrame its start point.
     */
    private int activitySyncTick;

    /**
     * Last synced activity index, so a re-send of the same value does not restart activityFrame.
     */
    private int syncedActivity;

    /**
     * Long.MIN_VALUE means no interaction yet and is tested before subtracting, because now minus
     * MIN_VALUE would overflow.
     */
    private long lastInteraction = Long.MIN_VALUE;

    /**
     * Same sentinel as lastInteraction, used for the 20-tick acknowledge cooldown.
     */
    private long lastReplyTick = Long.MIN_VALUE;

    /**
     * Cue kinds written to CUE; cue clamps to 0..3 and 0 means no cue.
     */
    public static final int CUE_THINKING = 1;
    public static final int CUE_UNDERSTOOD = 2;
    public static final int CUE_LISTENING = 3;
    /**
     * Length of the attention window that callAttention opens, in game ticks.
     */
    public static final int ATTENTION_TICKS = 140;
    public static final int CONSIDER_TICKS = 34;

    /**
     * Installs the custom looking component and configures the inherited ground navigation through
     * the cast; the cast assumes the inherited getter returns a GroundPathNavigation.
     */
    public companion(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        this.f_21365_ = new looking(this);
        m_21530_();
        this.m_20331_(true);
        ((GroundPathNavigation) this.m_21573_()).m_26477_(true);
        this.m_274367_(1.0F);
    }

    /**
     * The 0.28 and 6.0 values here match what monster(false) writes back, so leaving monster form
     * restores these starting attributes.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.28)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 0.25);
    }

    /**
     * Registers only a float goal at priority 0; all other behaviour comes from the mind and the
     * managers called in the AI step.
     */
    protected void m_8099_() {
        // Floating is suspended while a traverse pose or a dive controls movement.
        this.f_21345_.m_25352_(0, new FloatGoal(this) {
            // True while a traverse pose is active or angling reports a dive; both checks gate
            // starting and continuing, so floating also stops mid-way once control passes.
            private boolean controlled() {
                return (traverse.activePose(scenePose()) || angling.diving(companion.this));
            }
            @Override public boolean m_8036_() { return !controlled() && super.m_8036_(); }
            @Override public boolean m_8045_() { return !controlled() && super.m_8045_(); }
        });
    }

    @Override
    protected void m_8097_() {
        // Every accessor must be defined here before any setter runs; -1 marks clocks and ids that
        // are inactive, and PHASE starts at 1 so a new entity responds to voice in story mode.
        super.m_8097_();
        this.f_19804_.m_135372_(ACTIVITY, 0);
        this.f_19804_.m_135372_(EXPRESSION, 0);
        this.f_19804_.m_135372_(STAGE, 0);
        this.f_19804_.m_135372_(MONSTER, false);
        this.f_19804_.m_135372_(CRAWLING, false);
        this.f_19804_.m_135372_(HEARING, false);
        this.f_19804_.m_135372_(IMITATING_VOICE, false);
        this.f_19804_.m_135372_(VOICE_RESPONSIVE, false);
        this.f_19804_.m_135372_(PHASE, 1);
        this.f_19804_.m_135372_(PETTED, false);
        this.f_19804_.m_135372_(RITUAL_TICK, 0);
        this.f_19804_.m_135372_(CELLAR_TICK, -1);
        this.f_19804_.m_135372_(MOUTH_BONE, false);
        this.f_19804_.m_135372_(CUE, 0);
        this.f_19804_.m_135372_(FUNNY_TICK, 0);
        this.f_19804_.m_135372_(SCENE_POSE, 0);
        this.f_19804_.m_135372_(SCENE_POSE_TICK, 0);
        this.f_19804_.m_135372_(RUMMAGE_CHEST, Optional.empty());
        this.f_19804_.m_135372_(HIDE_CHEST, Optional.empty());
        this.f_19804_.m_135372_(HIDE_REVEAL, 0.0F);
        this.f_19804_.m_135372_(PLAYER_CARRIER, -1);
        this.f_19804_.m_135372_(RESCUE_TICK, 0);
        this.f_19804_.m_135372_(ATTENTION, -1);
        this.f_19804_.m_135372_(PUPPY_TARGET, -1);
        this.f_19804_.m_135372_(PUPPY_TICK, -1);
        this.f_19804_.m_135372_(WARNING_TARGET, -1);
        this.f_19804_.m_135372_(CAT_RELEASE_AGE, -1);
        this.f_19804_.m_135372_(CAT_RELEASE_LANDED, -1);
        this.f_19804_.m_135372_(CAT_RELEASE_ACTOR, -1);
        this.f_19804_.m_135372_(RESOURCE_GUIDE_TICK, -1);
        this.f_19804_.m_135372_(SKULL_THROW_TICK, -1);
        this.f_19804_.m_135372_(RUMMAGE_HIDDEN, false);
        this.f_19804_.m_135372_(CONFRONTATION_TICK, -1);
        this.f_19804_.m_135372_(SHORE_REST_TICK, -1);
        this.f_19804_.m_135372_(QUIET_REST, false);
        this.f_19804_.m_135372_(SUN_WATCH, false);
        this.f_19804_.m_135372_(CAVE_GUIDE, false);
        this.f_19804_.m_135372_(HUG_LOOK_TICK, 0);
        this.f_19804_.m_135372_(HUG_LOOK_FROM, -1);
        this.f_19804_.m_135372_(GRIEF, -1);
        this.f_19804_.m_135372_(PLEA, -1);
    }

    @Override
    public Entity changeDimension(ServerLevel destination,
                                  ITeleporter teleporter) {
        // The rescue manager for the destination's server wraps the inherited travel, receiving it
        // as a callback it may run.
        return liberation.get(destination.m_7654_()).travel(this, destination, () -> super.changeDimension(destination, teleporter));
    }

    public boolean isImpostor() {
        return this.m_6095_() == jerry.IMPOSTOR.get();
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        // A mauling cat rides high and slightly behind in monster form; the offset follows body
        // yaw, e.g. yaw 0 puts it 0.32 back on the z axis at 1.42 up.
        if (this.monster() && passenger instanceof tom cat && cat.maulTick() > 0) {
            double yaw = Math.toRadians(this.f_20883_);
            move.m_20372_(cat, this.m_20185_() - Math.sin(yaw) * 0.32D, this.m_20186_() + 1.42D,
                    this.m_20189_() + Math.cos(yaw) * 0.32D);
            return;
        }
        // Outside monster form a mauling cat sits low in front instead, 0.42 out along the facing
        // and 0.30 up.
        if (!this.monster() && passenger instanceof tom cat && cat.maulTick() > 0) {
            double yaw = Math.toRadians(this.f_20883_);
            move.m_20372_(cat, this.m_20185_() + Math.sin(yaw) * 0.42D, this.m_20186_() + 0.30D,
                    this.m_20189_() - Math.cos(yaw) * 0.42D);
            return;
        }
        // Carrying gets the next chance to place the rider, ahead of the salmon and impostor cases
        // below.
        if (carrying.positionRider(this, passenger, move)) {
            return;
        }
        // A salmon is held at the mouth: 0.28 forward along the body plus 0.5 along the head
        // direction tilted by pitch, then turned 90 degrees from head yaw and levelled.
        if (!this.monster() && passenger instanceof Salmon fish) {
            double body = Math.toRadians(this.f_20883_);
            double head = Math.toRadians(this.f_20885_);
            double pitch = Math.toRadians(this.m_146909_());
            move.m_20372_(passenger, this.m_20185_() - Math.sin(body) * 0.28D - Math.sin(head) * Math.cos(pitch) * 0.5D,
                    this.m_20186_() + 0.39D - Math.sin(pitch) * 0.5D,
                    this.m_20189_() + Math.cos(body) * 0.28D + Math.cos(head) * Math.cos(pitch) * 0.5D);
            fish.m_146922_(this.f_20885_ + 90.0F);
            fish.f_20883_ = fish.m_146908_();
            fish.f_20885_ = fish.m_146908_();
            fish.m_146926_(0.0F);
            return;
        }
        // A monster-form impostor places a companion rider via climax offsets; poses 6 and 7
        // follow the ritual tick, pose 7 selecting the alternate path, and other poses use the
        // carried offset.
        if (this.isImpostor() && this.monster() && passenger instanceof companion) {
            boolean holding = this.scenePose() == climax.HOLDING || this.scenePose() == climax.LOWERING;
            Vec3 offset = holding ? climax.passengerOffset(this.f_20883_, this.ritualTick(), this.scenePose() == climax.LOWERING)
                    : climax.carriedOffset(this.f_20883_);
            move.m_20372_(passenger, this.m_20185_() + offset.f_82479_, this.m_20186_() + offset.f_82480_,
                    this.m_20189_() + offset.f_82481_);
            passenger.m_146922_(holding ? climax.passengerYaw(this.f_20883_, this.ritualTick(), this.scenePose() == climax.LOWERING)
                    : climax.carriedYaw(this.f_20883_));
            if (passenger instanceof companion dog) {
                dog.f_20883_ = dog.f_20885_ = passenger.m_146908_();
                dog.m_146926_(0.0F);
            }
            return;
        }
        super.m_19956_(passenger, move);
    }

    @Override
    public boolean shouldRiderSit() {
        // Riders stand rather than sit in pose 12 or when the first passenger is a tom.
        return this.scenePose() != carrying.CARRYING && !(this.m_146895_() instanceof tom) && super.shouldRiderSit();
    }

    @Override
    public LivingEntity m_6688_() {
        // A tom or a held companion is never reported here, so neither is treated as the steering
        // passenger.
        LivingEntity passenger = super.m_6688_();
        if (passenger instanceof tom) return null;
        return passenger instanceof companion dog && carrying.holding(this, dog) ? null : passenger;
    }

    /**
     * Reads as 0 for anything that does not respond to voice or is a monster, whatever the synced
     * value.
     */
    public int cue() { return this.respondsToVoice() && !this.monster() ? this.f_19804_.m_135370_(CUE) : 0; }

    public void cue(int kind, int ticks) {
        // While a speaker's words are pending the listening sequence owns CUE, so outside cue
        // requests are dropped.
        if (this.respondsToVoice() && this.pendingFrom != null) return;
        if (!this.respondsToVoice() || this.monster()) { kind = 0; ticks = 0; }
        this.f_19804_.m_135381_(CUE, Math.max(0, Math.min(3, kind)));
        this.cueTicks = Math.max(0, Math.min(120, ticks));
    }

    /**
     * Server-side timeline of one utterance; kind gives the cue to show and ready says when the
     * queued answer may run.
     */
    private final listening listeningSequence = new listening();

    /**
     * Game time when the attention window ends, -1 when none; attentiveTo compares against it.
     */
    private long attentiveUntil = -1L;

    private UUID attentiveTo;

    /* Player whose words are currently being considered. */
    private UUID pendingFrom;

    /* Runs once the listening sequence is ready to answer. */
    private Runnable pendingAction;

    /**
     * Set while a queued action runs so a cancelConsideration triggered from inside that action
     * cannot tear down state mid-answer.
     */
    private boolean answering;

    /* Drops any pending consideration unless an answer is currently running. */
    public void cancelConsideration() {
        if (this.answering) return;
        // Captured before the fields are cleared so finishThinking runs only if something was
        // actually pending.
        boolean waiting = this.pendingFrom != null || this.attentiveUntil >= 0;
        this.pendingAction = null;
        this.pendingFrom = null;
        this.attentiveUntil = -1L;
        this.attentiveTo = null;
        this.listeningSequence.cancel();
        this.cueTicks = 0;
        this.listeningTicks = 0;
        this.f_19804_.m_135381_(CUE, 0);
        this.f_19804_.m_135381_(HEARING, false);
        if (waiting) finishThinking();
    }

    /**
     * The attention fields are set after considerThen because considerThen cancels any earlier
     * consideration, which resets attentiveUntil and attentiveTo.
     */
    public void callAttention(Player player) {
        this.considerThen(player, "", () -> {});
        this.attentiveTo = player.m_20148_();
        this.attentiveUntil = this.m_9236_().m_46467_() + ATTENTION_TICKS;
    }

    /**
     * True only for the same player and only before the window's end time.
     */
    public boolean attentiveTo(Player player) {
        return player != null && player.m_20148_().equals(this.attentiveTo)
                && this.m_9236_().m_46467_() < this.attentiveUntil;
    }

    /**
     * Cancels any earlier consideration first, so a new utterance replaces an old one rather than
     * queueing behind it.
     */
    public void beginListening(Player player, String words) {
        if (this.m_9236_().f_46443_ || !this.canListenTo(player) || this.monster()) return;
        this.cancelConsideration();
        this.attend(player);
        this.pendingFrom = player.m_20148_();
        this.listeningSequence.begin(this.m_9236_().m_46467_(), words);
        this.lastVoiceTick = this.m_9236_().m_46467_();
        // Enters the thinking state for up to 600 ticks only when nothing else occupies the
        // companion; otherwise it still listens and looks at the speaker without changing
        // activity.
        if (!this.working() && this.activity() != activity.STAY && this.activity() != activity.SLEEP
                && this.scenePose() == 0 && this.funnyTick() == 0) this.thinkFor(600);
        this.m_21563_().m_24960_(player, 30.0F, 30.0F);
        this.updateListeningCue();
    }

    public void considerThen(Player player, Runnable action) { this.considerThen(player, "", action); }

    /**
     * Queues the action only if beginListening accepted the player, because finishListening checks
     * the recorded speaker.
     */
    public void considerThen(Player player, String words, Runnable action) {
        this.beginListening(player, words);
        this.finishListening(player, action);
    }

    public void finishListening(Player player, Runnable action) {
        // Ignored unless this player is the recorded speaker; a second call replaces the queued
        // action.
        if (!this.canListenTo(player) || this.monster() || !player.m_20148_().equals(this.pendingFrom)) return;
        this.pendingAction = action;
    }

    /**
     * True between beginListening and finishListening for the same player, i.e. words are heard
     * but no action is queued yet.
     */
    public boolean awaitingWordsFrom(Player player) {
        return player != null && player.m_20148_().equals(this.pendingFrom) && this.pendingAction == null;
    }

    /**
     * Sets listeningTicks to 2 because the AI step decrements it before writing HEARING, so a
     * value of 2 keeps hearing true through the next tick.
     */
    private void updateListeningCue() {
        int kind = this.listeningSequence.kind(this.m_9236_().m_46467_());
        this.f_19804_.m_135381_(CUE, kind);
        this.cueTicks = 0;
        this.listeningTicks = kind > 0 ? 2 : 0;
        this.f_19804_.m_135381_(HEARING, kind > 0);
    }

    /**
     * Runs every AI tick; aborts the whole consideration when the speaker left, lost permission,
     * the form changed or the sequence reports no cue.
     */
    private void tickConsideration() {
        if (this.pendingFrom == null) return;
        Player speaker = this.m_9236_().m_46003_(this.pendingFrom);
        if (speaker == null || !this.canListenTo(speaker) || this.monster()
                || this.listeningSequence.kind(this.m_9236_().m_46467_()) == 0) {
            this.cancelConsideration();
            return;
        }
        if (!this.working()) this.m_21563_().m_24960_(speaker, 30.0F, 30.0F);
        // Clears the queued action before running it so a re-entrant call cannot run it twice; the
        // finally resets answering even if the action throws.
        if (this.pendingAction != null && this.listeningSequence.ready(this.m_9236_().m_46467_())) {
            Runnable action = this.pendingAction;
            this.pendingAction = null;
            this.finishThinking();
            this.listeningSequence.answer(this.m_9236_().m_46467_());
            this.answering = true;
            try {
                action.run();
            } finally {
                this.answering = false;
            }
        }
        this.updateListeningCue();
    }

    /**
     * Emotions are ignored during a funny sequence.
     */
    public void interpret(emotion emotion, int intensity, int seconds, Player player) {
        if (this.funnyTick() > 0) return;
        this.brain.interpret(emotion, intensity, seconds, player);
    }

    public void settleFace() {
        if (this.funnyTick() > 0 || this.monster() || this.scenePose() != 0) return;
        this.brain.settleFace();
    }

    public void remember(String words) {
        if (this.respondsToVoice()) this.brain.remember(words);
    }

    public String emotionalContext() { return this.brain.emotionalContext(); }

    /**
     * Every listed condition must hold, including 240 ticks of silence since the last voice and an
     * IDLE or FOLLOW activity; on a client the ServerLevel test fails, so the result is always
     * false there.
     */
    public boolean canActNaturally(Player player) {
        return this.canListenTo(player) && !this.monster() && !this.working() && this.actionTicks <= 0 && !this.hearing()
                && !this.thinking() && this.scenePose() == 0 && this.funnyTick() == 0
                && !this.m_21827_() && !this.m_20159_() && !this.m_20160_() && this.m_5448_() == null
                && !player.m_5803_() && this.f_20916_ == 0 && this.lastVoiceTick + 240L <= this.m_9236_().m_46467_()
                && (this.activity() == activity.IDLE || this.activity() == activity.FOLLOW)
                && this.m_9236_() instanceof ServerLevel server && !intrigue.get(server.m_7654_()).blocksActions(this)
                && !ritual.owns(this) && !liberation.get(server.m_7654_()).isJourneyCompanion(this);
    }

    public boolean actNaturally(String action, Player player) {
        // The action word none and actions the protocol rejects for the current phase return false
        // without touching actionRevision.
        if (!this.canActNaturally(player) || action.equals("none") || !protocol.allowedInScene(action, this.phase(), true)) return false;
        this.actionRevision++;
        this.brain.actNaturally(action, player);
        return true;
    }

    public void feelNaturally(emotion emotion, int intensity, int seconds, Player player) {
        // Unprompted feelings are capped at intensity 40, e.g. a request of 75 arrives at the mind
        // as 40.
        if (this.canActNaturally(player)) this.brain.interpret(emotion, Math.min(40, intensity), seconds, player, false);
    }

    public boolean carriesBone() { return f_19804_.m_135370_(MOUTH_BONE); }

    public void holdBone() { if (!this.m_9236_().f_46443_) f_19804_.m_135381_(MOUTH_BONE, true); }

    /**
     * The flag is cleared before the bone item is spawned, and a client call or a call without a
     * bone does nothing, so one bone is never dropped twice.
     */
    public void dropBone() {
        if (this.m_9236_().f_46443_ || !this.carriesBone()) return;
        f_19804_.m_135381_(MOUTH_BONE, false);
        m_19983_(new ItemStack(Items.f_42500_));
    }

    public int ritualTick() { return f_19804_.m_135370_(RITUAL_TICK); }

    public int cellarTick() { return f_19804_.m_135370_(CELLAR_TICK); }

    public void cellarTick(int tick) { f_19804_.m_135381_(CELLAR_TICK, tick); }

    public void ritualTick(int tick) { f_19804_.m_135381_(RITUAL_TICK, tick); }

    /**
     * Allows up to 10 ticks of drift, more than the 3 used by the other clocks, plus the partial
     * tick, with no upper cap.
     */
    public float ritualFrame(float partial) {
        return ritualTick() + Math.min(10, Math.max(0, f_19797_ - ritualSyncTick)) + partial;
    }

    public activity activity() { return activity.values()[f_19804_.m_135370_(ACTIVITY)]; }

    /**
     * Ticks since the activity last changed plus a partial clamped to 0..1; it never goes below 0.
     */
    public float activityFrame(float partial) {
        return Math.max(0, f_19797_ - activitySyncTick) + Mth.m_14036_(partial, 0.0F, 1.0F);
    }

    public void activity(activity requested, int ticks) {
        // A roll on an ordinary face always lasts 26 ticks whatever was asked, and the roll helper
        // starts only on the server and only when not already rolling.
        if (requested == activity.ROLL && this.ordinaryFace() && this.scenePose() == 0) {
            ticks = 26;
            if (this.activity() != activity.ROLL && !this.m_9236_().f_46443_) this.rolling.begin();
        }
        f_19804_.m_135381_(ACTIVITY, requested.ordinal());
        this.actionTicks = ticks;
    }

    public int expression() {
        // A non-impostor in the domain dimension always shows face 6, whatever is stored.
        if (!this.isImpostor() && this.m_9236_().m_46472_().equals(domain.DIMENSION)) return 6;
        int face = f_19804_.m_135370_(EXPRESSION);
        return this.isImpostor() || this.phase() > 1 ? expressions.impostor(face, this.phase()) : face;
    }

    /**
     * Clamps to 0..18 and maps through the impostor table for impostors or phases above 1; any
     * face other than 0, 3, 8, 9 or 16 ends petting.
     */
    public void expression(int value) {
        int face = Math.max(0, Math.min(18, value));
        if (this.isImpostor() || this.phase() > 1) face = expressions.impostor(face, this.phase());
        f_19804_.m_135381_(EXPRESSION, face);
        if (face != 0 && face != 3 && face != 8 && face != 9 && face != 16) stopPetting();
    }

    public int stage() { return f_19804_.m_135370_(STAGE); }

    /**
     * Maps stage indices 0..3 to phases 1, 2, 4, 5 after clamping, e.g. stage 2 becomes phase 4
     * and stage 7 becomes phase 5.
     */
    public void stage(int value) { phase((new int[] {1, 2, 4, 5})[Math.max(0, Math.min(3, value))]); }

    public int phase() { return f_19804_.m_135370_(PHASE); }

    /**
     * Goes through the mind rather than writing PHASE directly; actionRevision is bumped first.
     */
    public void phase(int value) {
        this.actionRevision++;
        this.brain.setPhase(value);
    }

    public void applyPhase(int value) {
        // Read before PHASE changes because respondsToVoice depends on the phase; it decides
        // whether pending voice work must be cancelled.
        boolean listeningBefore = this.respondsToVoice();
        int phase = chronology.clampPhase(value);
        f_19804_.m_135381_(PHASE, phase);
        if (phase >= 5) stopPetting();
        // Stage is derived so it round-trips with stage(int): phase 1 gives 0, 2 or 3 give 1, 4
        // gives 2, 5 and above give 3.
        f_19804_.m_135381_(STAGE, phase == 1 ? 0 : phase <= 3 ? 1 : phase == 4 ? 2 : 3);
        expression(phase == 1 ? 0 : phase >= 5 ? 3 : 1);
        // On the server, losing voice response clears listening; requested actions and network
        // work are cancelled only if it responded before this change.
        if (!this.m_9236_().f_46443_ && !this.respondsToVoice()) {
            this.clearListening();
            if (listeningBefore && this.brain != null) {
                intelligence.cancelFor(this);
                this.brain.stopRequestedActions();
            }
        }
    }

    public boolean petted() { return f_19804_.m_135370_(PETTED); }

    /**
     * Petting needs a voice-responsive, non-monster phase below 5 and one of the calm faces 0, 3,
     * 8, 9 or 16; it lasts 100 AI ticks.
     */
    public void pet() {
        if (!this.respondsToVoice() || this.funnyTick() > 0) return;
        if (this.monster() || this.phase() >= 5) return;
        int face = expression();
        if (face != 0 && face != 3 && face != 8 && face != 9 && face != 16) return;
        this.petTicks = 100;
        f_19804_.m_135381_(PETTED, true);
    }

    public void stopPetting() {
        this.petTicks = 0;
        f_19804_.m_135381_(PETTED, false);
    }

    public String mood() { return this.brain.mood(); }

    public boolean working() { return this.brain.working(); }

    public boolean gathering() { return this.respondsToVoice() && this.brain.gathering(); }

    public int storyDay() { return this.brain.storyDay(); }

    public int storyCycle() { return this.brain.storyCycle(); }

    public int stress() { return this.brain.stress(); }

    public void reveal(Player player) { this.brain.reveal(player); }

    /**
     * Bumping actionRevision marks a new action before the mind takes over.
     */
    public void returnToOwner(Player player) { this.actionRevision++; this.brain.returnToOwner(player); }

    /**
     * Network work for this entity is cancelled before the mind joins the rescue.
     */
    public void joinRescue() { this.actionRevision++; intelligence.cancelFor(this); this.brain.joinRescue(); }

    public boolean monster() { return f_19804_.m_135370_(MONSTER); }

    public boolean hearing() { return this.respondsToVoice() && f_19804_.m_135370_(HEARING); }

    /**
     * Keeps hearing on for 20 AI ticks and refreshes lastVoiceTick, which restarts the 240-tick
     * wait in canActNaturally.
     */
    public void listenTo(Player player) {
        if (this.m_9236_().f_46443_ || !this.canListenTo(player) || this.monster()) return;
        this.listeningTicks = 20;
        this.lastVoiceTick = this.m_9236_().m_46467_();
        f_19804_.m_135381_(HEARING, true);
        this.m_21563_().m_24960_(player, 30.0F, 30.0F);
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Two companions count as friendly to each other when the rescue manager marks both
        // friendly; otherwise the inherited answer applies.
        if (other instanceof companion dog && this.m_9236_() instanceof ServerLevel level) {
            liberation rescue = liberation.get(level.m_7654_());
            if (rescue.friendly(this) && rescue.friendly(dog)) return true;
        }
        return super.m_7307_(other);
    }

    /**
     * True only for the non-impostor, non-monster companion in phase 1 outside a funny sequence;
     * it also decides roll timing and the tumble clip.
     */
    public boolean ordinaryFace() {
        return !this.isImpostor() && !this.monster() && this.phase() == 1 && this.funnyTick() == 0;
    }

    public boolean imitatingVoice() { return false; }

    public void imitatingVoice(boolean imitating) { this.f_19804_.m_135381_(IMITATING_VOICE, false); }

    /**
     * Only the original Jerry in phase 1 responds to voice, and on a server only in story mode.
     */
    public boolean respondsToVoice() {
        // On a client the story check is skipped, so the client relies only on impostor status and
        // phase.
        return !this.isImpostor()
                && this.phase() == 1
                && (!(this.m_9236_() instanceof ServerLevel server)
                || playstyle.get(server.m_7654_()).story());
    }

    public boolean quietRest() { return f_19804_.m_135370_(QUIET_REST); }

    public void quietRest(boolean value) { f_19804_.m_135381_(QUIET_REST, value); }

    public boolean sunWatching() { return f_19804_.m_135370_(SUN_WATCH); }

    public void sunWatching(boolean value) { f_19804_.m_135381_(SUN_WATCH, value); }

    public boolean caveGuiding() { return f_19804_.m_135370_(CAVE_GUIDE); }

    public void caveGuiding(boolean value) { f_19804_.m_135381_(CAVE_GUIDE, value); }

    public int hugLookTick() { return f_19804_.m_135370_(HUG_LOOK_TICK); }

    public int griefTick() { return f_19804_.m_135370_(GRIEF); }

    public void griefTick(int tick) { f_19804_.m_135381_(GRIEF, tick); }

    public int pleaTick() { return f_19804_.m_135370_(PLEA); }

    public void pleaTick(int tick) { f_19804_.m_135381_(PLEA, tick); }

    public int hugLookFrom() { return f_19804_.m_135370_(HUG_LOOK_FROM); }

    public void hugLook(int from, int tick) {
        f_19804_.m_135381_(HUG_LOOK_FROM, from);
        f_19804_.m_135381_(HUG_LOOK_TICK, tick);
    }

    /**
     * True only for a non-voice, non-monster companion at rest in one of the four calm activities
     * with no quiet rest, sun watching, cave guiding, scene pose or funny sequence.
     */
    public boolean watchfulGaze() {
        return !this.quietRest() && !this.sunWatching() && !this.caveGuiding()
                && !this.respondsToVoice() && !this.monster() && this.scenePose() == 0 && this.funnyTick() == 0
                && switch (this.activity()) {
                    case IDLE, STAY, WATCH, UPRIGHT -> true;
                    default -> false;
                };
    }

    /**
     * Stores true only while the companion actually responds to voice; otherwise all listening
     * state is cleared.
     */
    public void voiceResponsive(boolean value) {
        this.f_19804_.m_135381_(VOICE_RESPONSIVE, value && this.respondsToVoice());
        if (!this.respondsToVoice()) {
            this.clearListening();
        }
    }

    /**
     * Resets lastVoiceTick to -1000 so the 240-tick silence check in canActNaturally is already
     * satisfied.
     */
    private void clearListening() {
        this.listeningSequence.cancel();
        this.pendingAction = null;
        this.pendingFrom = null;
        this.cueTicks = 0;
        this.listeningTicks = 0;
        this.lastVoiceTick = -1000L;
        this.f_19804_.m_135381_(HEARING, false);
        this.f_19804_.m_135381_(CUE, 0);
        this.f_19804_.m_135381_(IMITATING_VOICE, false);
        this.f_19804_.m_135381_(VOICE_RESPONSIVE, false);
        this.stopPetting();
    }

    /**
     * Stops navigation and enters LISTEN for at least 1 tick, so a request of 0 still shows
     * thinking for a tick.
     */
    public void thinkFor(int ticks) {
        if (!this.respondsToVoice() || this.monster()) return;
        this.m_21573_().m_26573_();
        this.activity(activity.LISTEN, Math.max(1, ticks));
    }

    public boolean thinking() { return !this.monster() && this.activity() == activity.LISTEN && this.actionTicks > 0; }

    /**
     * Switches to FOLLOW only when currently thinking, leaving any other activity alone.
     */
    public void finishThinking() { if (this.thinking()) this.activity(activity.FOLLOW, 0); }

    /**
     * Enters or leaves the monster form, updating size, attack damage and movement speed.
     */
    public void monster(boolean value) {
        // Leaving monster form also resets the cellar clock and crawling; entering it ends
        // petting.
        f_19804_.m_135381_(MONSTER, value);
        if (!value) this.cellarTick(-1);
        if (value) this.stopPetting();
        if (!value) this.crawling(false);
        this.m_6210_();
        this.m_21051_(Attributes.f_22281_).m_22100_(value ? 7.0D : 6.0D);
        // Speed is 0.28 in normal form and 0.28 × 1.587 ≈ 0.444 in monster form; damage goes from
        // 6 to 7.
        this.m_21051_(Attributes.f_22279_).m_22100_(0.28D * (value ? 1.5869999999999997D : 1.0D));
    }

    @Override
    public PathNavigation m_21573_() {
        // While carried by a monster-form companion it returns its own navigation field instead of
        // the inherited result.
        return this.m_20159_() && this.m_20202_() instanceof companion carrier && carrier.monster() ? this.f_21344_ : super.m_21573_();
    }

    @Override
    public MoveControl m_21566_() {
        return this.m_20159_() && this.m_20202_() instanceof companion carrier && carrier.monster() ? this.f_21342_ : super.m_21566_();
    }

    @Override
    protected PathNavigation m_6037_(Level level) { return new navigation(this, level); }

    public boolean crawling() { return f_19804_.m_135370_(CRAWLING); }

    /**
     * Unchanged values return early; a change updates size and, if a path is in progress, updates
     * that path for the new body.
     */
    public void crawling(boolean value) {
        if (this.crawling() == value) return;
        f_19804_.m_135381_(CRAWLING, value);
        this.m_6210_();
        if (!this.m_21573_().m_26571_()) this.m_21573_().m_26569_();
    }

    /**
     * Cancels pending consideration, nightfall and bedside before the mind receives the order, so
     * older scripted behaviour cannot resume over it.
     */
    public void order(order given, Player player) {
        if (given == null || !this.canListenTo(player) || this.monster()) return;
        if (this.m_9236_() instanceof ServerLevel level && intrigue.get(level.m_7654_()).blocksActions(this)) return;
        this.cancelConsideration();
        nightfall.cancel(this);
        bedside.cancel(this);
        this.attend(player);
        this.actionRevision++;
        this.listenTo(player);
        this.brain.order(given, player);
        this.brain.rememberOrder();
        // SPEAK skips the acknowledge sound; LISTEN shows the thinking cue, and other orders show
        // understood, each for 35 ticks.
        if (given != order.SPEAK) {
            this.acknowledge(player);
        }
        this.cue(given == order.LISTEN ? CUE_THINKING : CUE_UNDERSTOOD, 35);
    }

    public boolean canListenTo(Player player) {
        return this.respondsToVoice() && this.belongsToPlayer(player);
    }

    /* In shared-companion mode any living player in the same level counts; otherwise only the owner. */
    public boolean belongsToPlayer(Player player) {
        // Impostors, untamed companions, dead or spectating players and players in another level
        // never belong.
        if (this.isImpostor() || !this.m_21824_() || player == null || !player.m_6084_()
                || player.m_5833_() || player.m_9236_() != this.m_9236_()) return false;
        return config.SHARED_COMPANION.get() || player.m_20148_().equals(this.m_21805_());
    }

    /* The current handler in shared-companion mode, otherwise the owner. */
    public UUID companionId() {
        // Falls back to the owner when shared mode is off or no handler has been recorded.
        return config.SHARED_COMPANION.get() && this.getPersistentData().m_128403_("JerryHandler")
                ? this.getPersistentData().m_128342_("JerryHandler") : this.m_21805_();
    }

    public LivingEntity companion() {
        // Outside shared mode this is simply the owner entity.
        if (!config.SHARED_COMPANION.get()) return this.m_269323_();
        UUID id = this.companionId();
        if (id == null) return null;
        Player nearby = this.m_9236_().m_46003_(id);
        if (nearby != null && nearby.m_6084_() && !nearby.m_5833_()) return nearby;
        /* When the handler is offline, the nearest player within 32 blocks takes over. */
        if (this.m_9236_() instanceof ServerLevel serverLevel
                && serverLevel.m_7654_().m_6846_().m_11259_(id) == null && !this.monster() && !ritual.owns(this)) {
            Player next = this.m_9236_().m_45930_(this, 32.0D);
            if (next != null && next.m_6084_() && !next.m_5833_()) {
                this.attend(next);
                return next;
            }
        }
        return null;
    }

    /**
     * Records the handler only on the server in shared mode for a belonging player, then lets
     * recovery remember the companion.
     */
    public void attend(Player player) {
        if (!this.m_9236_().f_46443_ && config.SHARED_COMPANION.get() && !this.isImpostor()
                && this.belongsToPlayer(player) && !this.monster()
                && !ritual.owns(this)) {
            this.getPersistentData().m_128362_("JerryHandler", player.m_20148_());
            recovery.get(((ServerLevel) this.m_9236_()).m_7654_()).remember(this);
        }
    }

    public void perform(request action, Player player) {
        if (action != null) this.perform(List.of(action), player);
    }

    public void perform(List<request> actions, Player player) {
        // A batch needs 1 to 4 requests, all non-null and valid; anything else is ignored as a
        // whole rather than partly run.
        if (actions.isEmpty() || actions.size() > 4 || actions.stream().anyMatch(action -> action == null || !action.valid())
                || !this.canListenTo(player) || this.monster()) return;
        if (this.m_9236_() instanceof ServerLevel level && intrigue.get(level.m_7654_()).blocksActions(this)) return;
        this.cancelConsideration();
        nightfall.cancel(this);
        bedside.cancel(this);
        this.attend(player);
        this.actionRevision++;
        this.listenTo(player);
        this.brain.perform(actions, player);
        this.brain.rememberOrder();
        // Only the first request decides the sound: a leading BARK skips acknowledge, but the
        // understood cue always shows.
        if (actions.get(0).kind() != request.Kind.BARK) {
            this.acknowledge(player);
        }
        this.cue(CUE_UNDERSTOOD, 35);
    }

    /**
     * Voice reaches hearNoise only while the companion responds to voice, footsteps only in
     * monster form.
     */
    public void hear(Player player, float loudness) {
        if (this.respondsToVoice()) this.hearNoise(player, loudness);
    }

    public void hearFootsteps(Player player, float loudness) {
        if (this.monster()) this.hearNoise(player, loudness);
    }

    /**
     * NaN, infinite, zero and negative loudness are ignored before any range work.
     */
    private void hearNoise(Player player, float loudness) {
        if (player == null || player.m_9236_() != this.m_9236_() || !player.m_6084_()
                || !Float.isFinite(loudness) || loudness <= 0.0F) return;
        if (player.m_5833_()) return;
        // A monster reacts only to a player it belongs to or a ritual participant.
        if (this.monster() && !this.belongsToPlayer(player) && !ritual.participant(this, player)) return;
        boolean obstructed = !this.m_142582_(player);
        // The range comes from the configured hearing range, the loudness and whether line of
        // sight is blocked.
        if (this.m_20270_(player) > earshot.range(config.HEARING_RANGE.get(), loudness, obstructed)) return;
        long now = this.m_9236_().m_46467_();
        this.lastHeard = player.m_20182_();
        this.lastHeardTick = now;
        if (this.monster() && !player.m_7500_() && !player.m_5833_()) this.m_6710_(player);
        // Only loudness above 0.8 from a player it listens to makes the mind notice the noise.
        if (!this.m_9236_().f_46443_ && this.canListenTo(player) && loudness > 0.8F) {
            this.brain.noticeNoise();
        }
    }

    public void acknowledge(Player player) {
        if (this.m_9236_().f_46443_ || !this.canListenTo(player) || this.monster() || this.funnyTick() > 0) return;
        if (this.m_9236_() instanceof ServerLevel server && intrigue.get(server.m_7654_()).blocksActions(this)) return;
        long now = this.m_9236_().m_46467_();
        // Cooldown of 20 ticks; if game time went backwards the cooldown is skipped rather than
        // blocking replies.
        if (this.lastReplyTick != Long.MIN_VALUE && now >= this.lastReplyTick && now - this.lastReplyTick < 20L) return;
        this.lastReplyTick = now;
        // Pitch varies randomly between 1.05 and 1.15.
        this.m_5496_(SoundEvents.f_12617_, 0.5F, 1.05F + this.f_19796_.m_188501_() * 0.1F);
    }

    public boolean hasHouse() {
        // The saved dimension is compared as a string, so a house saved in another dimension
        // counts as missing without being cleared.
        return this.house != null && this.house.dimension().equals(this.m_9236_().m_46472_().m_135782_().toString());
    }

    @Override
    public void m_8119_() {
        // Clients always count as story, but each call in the story block checks for the server
        // itself; the cast assumes a ServerLevel on the server.
        boolean story = this.m_9236_().f_46443_ || playstyle.get(((ServerLevel) this.m_9236_()).m_7654_()).story();

        // Stash reconciliation runs in every playstyle, before the story-only recoveries.
        if (!this.m_9236_().f_46443_) stash.reconcile(this);

        /* Story-only recoveries. */
        if (story) {
        if (!this.m_9236_().f_46443_) nightfall.reconcile(this);
        if (!this.m_9236_().f_46443_) bedside.reconcile(this, config.STORY.get());
        if (!this.m_9236_().f_46443_) taunting.reconcile(this);
        if (!this.m_9236_().f_46443_) preparation.recover(this);
        if (!this.m_9236_().f_46443_) evacuation.recover(this);
        if (!this.m_9236_().f_46443_) fatigue.recover(this);
        if (!this.m_9236_().f_46443_) carrying.recover(this);
        if (!this.m_9236_().f_46443_) aftermath.recover(this);
        if (!this.m_9236_().f_46443_) company.recover(this);
        if (!this.m_9236_().f_46443_) nestling.recover(this);
        if (!this.m_9236_().f_46443_) liberation.recover(this);
        if (!this.m_9236_().f_46443_) director.recover(this);

        if (!this.isImpostor() && this.m_9236_() instanceof ServerLevel world) {
            intrigue.get(world.m_7654_()).recoverCompanion(this);
        }

        /* A retired impostor is discarded unless the rescue still controls it. */
        if (this.isImpostor() && this.m_9236_() instanceof ServerLevel world
                && !liberation.controls(this)
                && intrigue.get(world.m_7654_()).retired(this)) {
            this.m_146870_();
        }
        // Returning here skips the base tick for an entity removed earlier in this same tick.
        if (this.m_213877_()) return;
        if (!this.m_9236_().f_46443_) seizure.recover(this);
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel server) {
            interruption.get(server.m_7654_()).apply(this);
        }

        }
        // The base tick runs after all recoveries so it sees their corrected state.
        super.m_8119_();
        if (!this.m_9236_().f_46443_) rolling.tick();

        if (!this.m_9236_().f_46443_) tickets.keepWorking(this);

        // These settle calls run only on the server for a living companion, after the base tick.
        if (!this.m_9236_().f_46443_ && this.m_6084_()) {
            obsession.settle(this);
            acclimation.settle(this);
            sunbathing.settle(this);
            caving.settle(this);
            embrace.reconcile(this);
            discovery.react(this);
            puppies.portrait(this);
        }

        // Only the server advances the scene age; clients extrapolate from the last synced age.
        if (!this.m_9236_().f_46443_ && this.scenePose() != 0) {
            int age = f_19804_.m_135370_(SCENE_POSE_TICK);
            /* Stop at Integer.MAX_VALUE instead of overflowing. */
            f_19804_.m_135381_(SCENE_POSE_TICK, age == Integer.MAX_VALUE ? age : age + 1);
        }
        // While holding a companion in pose 12 the body turns with the head's yaw immediately.
        if (this.scenePose() == carrying.CARRYING
                && this.m_20197_().stream().anyMatch(passenger -> passenger instanceof companion dog
                && carrying.holding(this, dog))) this.f_20883_ = this.m_146908_();
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();

        // Outside story mode a normal-mode companion that recovery refuses is discarded at once.
        if (!playstyle.get(((ServerLevel) this.m_9236_()).m_7654_()).story()) {
            // The recovery check is skipped in non-normal modes, so such companions keep running
            // the routine.
            if (playstyle.get(((ServerLevel) this.m_9236_()).m_7654_()).normal() && !recovery.get(((ServerLevel) this.m_9236_()).m_7654_()).admit(this)) {
                this.m_146870_();
                return;
            }
            /* Outside story mode only the routine runs. */
            this.clearListening();
            interruption.get(((ServerLevel) this.m_9236_()).m_7654_()).apply(this);
            if (this.actionTicks > 0) this.actionTicks--;
            if (this.cueTicks > 0 && --this.cueTicks == 0) this.f_19804_.m_135381_(CUE, 0);
            if (this.f_19797_ % 20 == 0) {
                recovery.get(((ServerLevel) this.m_9236_()).m_7654_()).remember(this);
            }
            routine.tick(this, this.brain);
            return;
        }

        // Inspection, excavation and whispers run before the liveness check.
        inspection.recover(this);
        excavation.recover(this);
        whispers.tick(this);
        if (!this.m_6084_()) return;
        traverse.recoverIfAbandoned(this);
        toy.recoverIfAbandoned(this);
        // Companions that recovery refuses are discarded before any state advances; admitted ones
        // are re-remembered every 20 ticks.
        if (!recovery.get(((ServerLevel) this.m_9236_()).m_7654_()).admit(this)) {
            this.m_146870_();
            return;
        }
        if (this.f_19797_ % 20 == 0) {
            recovery.get(((ServerLevel) this.m_9236_()).m_7654_()).remember(this);
        }
        // livedTicks advances only with a house, a companion player and STORY enabled.
        if (this.hasHouse() && this.companion() != null && config.STORY.get()) {
            this.livedTicks++;
        }
        // Decremented before HEARING is written, so a value of 1 turns hearing off in this same
        // tick.
        if (this.listeningTicks > 0) this.listeningTicks--;
        if (!this.respondsToVoice()) {
            this.clearListening();
            this.pendingAction = null;
            this.attentiveUntil = -1L;
        }
        // HEARING is rewritten every tick from respondsToVoice and the countdown.
        this.f_19804_.m_135381_(HEARING, this.respondsToVoice() && this.listeningTicks > 0);
        if (this.actionTicks > 0) this.actionTicks--;
        if (this.cueTicks > 0 && --this.cueTicks == 0) f_19804_.m_135381_(CUE, 0);
        // Consideration runs after the cue countdown, so its fresh cue is not cleared in the same
        // tick.
        this.tickConsideration();
        if (this.petTicks > 0 && --this.petTicks == 0) f_19804_.m_135381_(PETTED, false);
        // When the bone countdown ends the bone vanishes with a sound instead of being dropped as
        // an item.
        if (this.carriesBone() && --this.boneTicks <= 0) {
            f_19804_.m_135381_(MOUTH_BONE, false);
            this.boneTicks = 0;
            m_5496_(SoundEvents.f_11912_, 0.35F, 1.1F);
        }
        // Searches for a house every second tick around the companion player's position; finding
        // one schedules the next incident 2400 lived ticks later.
        if (this.companion() != null && this.f_19797_ % 2 == 0 && !this.hasHouse()) {
            residence found = this.houses.tick((ServerLevel) this.m_9236_(), this.companion().m_20183_(),
                    this.m_9236_().m_46467_());
            if (found != null) { this.house = found; this.nextIncident = this.livedTicks + 2400; }
        }
        // Every 200 ticks a house whose bed spot is loaded but no longer holds a bed is forgotten,
        // unless a puppy home keeps it.
        if (this.hasHouse() && this.f_19797_ % 200 == 0
                && this.m_9236_().m_46805_(this.house.bed()) && !(this.m_9236_().m_8055_(this.house.bed()).m_60734_() instanceof BedBlock)
                && !this.puppyHome()) this.house = null;
        // A monster never keeps a bone.
        if (this.monster()) this.dropBone();
        // Any manager claiming control ends the step here, so the mind does not act on top of a
        // scripted scene.
        if (company.controls(this) || nestling.controls(this)
                || inspection.releasing(this) || carrying.controls(this) || liberation.controls(this)
                || director.controls(this) || embrace.active(this) || caving.tick(this)
                || intrigue.get(((ServerLevel) this.m_9236_()).m_7654_()).control(this)) return;
        // A non-monster impostor is frozen in place with no target and, outside a scene pose, set
        // to IDLE.
        if (this.isImpostor()) {
            if (!this.monster()) {
                this.m_21573_().m_26573_();
                this.m_6710_(null);
                if (this.scenePose() == 0) this.activity(activity.IDLE, 0);
            }
            return;
        }
        this.brain.tick();
    }

    private boolean puppyHome() {
        // Counts as a puppy home only in story mode, after incidents, when the companion no longer
        // responds to voice and the saved discovery data matches this owner and dimension with at
        // least one puppy.
        if (config.STORY.get() && this.incidents != 0 && !this.respondsToVoice() && this.m_21805_() != null) {
            CompoundTag puppies = this.getPersistentData().m_128469_("PuppyDiscoveries");
            /* 10 is the compound tag type id. */
            return puppies.m_128403_("Owner") && puppies.m_128342_("Owner").equals(this.m_21805_())
                    && puppies.m_128461_("Dimension").equals(this.m_9236_().m_46472_().m_135782_().toString())
                    && !puppies.m_128437_("Puppies", 10).isEmpty();
        }
        return false;
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Rescue, intrigue and director offers are tried first and in this order; the first that
        // accepts ends the interaction.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer rescuer
                && liberation.get(rescuer.f_8924_).freeDog(rescuer, this)) return InteractionResult.SUCCESS;
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer rescuer
                && liberation.get(rescuer.f_8924_).helpDog(rescuer, this)) return InteractionResult.SUCCESS;

        if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer
                && intrigue.get(serverPlayer.f_8924_).offer(serverPlayer, this)) return InteractionResult.SUCCESS;
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer owner
                && director.get(owner.f_8924_).offer(owner, this)) return InteractionResult.SUCCESS;

        // Past this point only a voice-responsive companion handles the click.
        if (!this.respondsToVoice()) return InteractionResult.m_19078_(this.m_9236_().f_46443_);

        if (this.m_9236_() instanceof ServerLevel level && intrigue.get(level.m_7654_()).blocksActions(this)) {
            return InteractionResult.SUCCESS;
        }
        // A main-hand click from an allowed player cancels any bedside sequence.
        if (!this.m_9236_().f_46443_ && hand == InteractionHand.MAIN_HAND && this.canListenTo(player)) bedside.cancel(this);

        // During a funny sequence only a main-hand server click from an allowed player continues,
        // cancelling nightfall first.
        if (this.funnyTick() > 0) {
            if (this.m_9236_().f_46443_ || hand != InteractionHand.MAIN_HAND || !this.canListenTo(player)) {
                return InteractionResult.m_19078_(this.m_9236_().f_46443_);
            }
            nightfall.cancel(this);
        }

        ItemStack stack = player.m_21120_(hand);

        // Only the bone-feeding and food branches set lastInteraction, so only they arm the
        // 12-tick debounce.
        if (this.canListenTo(player) && !this.m_9236_().f_46443_ && this.lastInteraction != Long.MIN_VALUE
                && this.m_9236_().m_46467_() - this.lastInteraction < 12L) {
            /* Ignore repeated interactions within 12 ticks of the last one. */
            return InteractionResult.CONSUME;
        }

        // A bone tames an untamed companion for this player, names it, starts following and marks
        // JerryAdopted in the player's persisted data.
        if (stack.m_150930_(Items.f_42500_) && !this.m_21824_()) {
            if (!this.m_9236_().f_46443_) {
                this.m_21828_(player);
                this.m_6593_(Component.m_237113_("Jerry"));
                this.activity(activity.FOLLOW, 0);
                CompoundTag data = player.getPersistentData().m_128469_("PlayerPersisted");
                data.m_128379_("JerryAdopted", true);
                player.getPersistentData().m_128365_("PlayerPersisted", data);

                // One item is consumed unless the player's ability flag says otherwise.
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }

                this.m_9236_().m_7605_(this, (byte) 7);
            }

            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        } else if (this.canListenTo(player) && stack.m_150930_(Items.f_42500_) && !this.monster()) {
            if (!this.m_9236_().f_46443_ && !this.carriesBone() && !this.working()) {
                this.lastInteraction = this.m_9236_().m_46467_();
                f_19804_.m_135381_(MOUTH_BONE, true);
                this.boneTicks = 160;

                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }

                this.brain.fed();
                m_5496_(SoundEvents.f_12617_, 0.5F, 1.1F);
            }

            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        } else if (this.canListenTo(player) && stack.m_41614_() && stack.m_41720_().m_41473_() != null && stack.m_41720_().m_41473_().m_38746_()) {
            if (!this.m_9236_().f_46443_) {
                this.lastInteraction = this.m_9236_().m_46467_();
                this.actionRevision++;
                this.m_5634_(6.0F);
                this.jealousy = Math.max(0, this.jealousy - 3);
                this.brain.fed();
                m_5496_(SoundEvents.f_11912_, 0.7F, 1.0F);

                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
            }

            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        } else {
            // An allowed player with an empty hand gets a result without reaching the inherited
            // handler.
            if (this.canListenTo(player) && stack.m_41619_())
                return InteractionResult.m_19078_(this.m_9236_().f_46443_);
            return super.m_6071_(player, hand);
        }
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return false;
    }

    @Nullable
    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) {
        return null;
    }

    public void m_7601_(BlockState state, Vec3 slow) {
        // A monster ignores this block's slowdown; every other state defers to the inherited
        // handling.
        if (this.monster() && state.m_60713_(Blocks.f_50033_)) return;
        super.m_7601_(state, slow);
    }

    @Override
    public double m_6048_() {
        // Monster form uses a fixed 2.29 value instead of the inherited one.
        return this.monster() ? 2.29D : super.m_6048_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Size by state: monster 0.6 wide and 1.8 tall, or 1.4 while crawling; pose 22 is 0.45 ×
        // 0.5; pose 12 is 0.60 × 0.85.
        return this.monster() ? monsterDimensions(this.crawling()) : this.scenePose() == cuddling.POSE
                ? EntityDimensions.m_20395_(0.45F, 0.5F)
                : this.scenePose() == carrying.CARRYING ? EntityDimensions.m_20395_(0.60F, 0.85F) : super.m_6972_(pose);
    }

    public static EntityDimensions monsterDimensions(boolean crawling) {
        return EntityDimensions.m_20395_(0.6F, crawling ? 1.4F : 1.8F);
    }

    /* Larger culling box for the monster form and scene pose 25. */
    @Override
    public AABB m_6921_() {
        // Monster form widens by 0.8 each side and extends 1.6 upward; pose 25 widens by 0.6 and
        // extends 2.3 upward.
        return this.monster() ? this.m_20191_().m_82377_(0.8D, 0.0D, 0.8D).m_82363_(0.0D, 1.6D, 0.0D)
                : this.scenePose() == distortion.STRETCH
                ? this.m_20191_().m_82377_(0.6D, 0.0D, 0.6D).m_82363_(0.0D, 2.3D, 0.0D)
                : super.m_6921_();
    }

    /* On the client, snap instead of interpolating across teleports farther than 16 blocks. */
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // The squared distance is compared with 256, i.e. 16 blocks; a 20-block jump snaps while a
        // 10-block jump still interpolates.
        if (this.m_9236_().f_46443_ && teleport && this.m_20275_(x, y, z) > 256.0D) {
            this.m_7678_(x, y, z, yaw, pitch);
            super.m_6453_(x, y, z, yaw, pitch, 0, true);
            return;
        }
        super.m_6453_(x, y, z, yaw, pitch, steps, teleport);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Form, crawling and scene-pose changes update the size on the receiving side as well.
        if (MONSTER.equals(key) || CRAWLING.equals(key) || SCENE_POSE.equals(key)) this.m_6210_();
        if (RITUAL_TICK.equals(key)) this.ritualSyncTick = this.f_19797_;
        if (CONFRONTATION_TICK.equals(key)) {
            int clock = this.confrontationTick();
            // A backwards clock, the 200 end value or an inactive clock resets the monotonic frame
            // to the clock value.
            if (clock < this.confrontationLastClock || clock == 200 || clock < 0) {
                this.confrontationVisualFrame = clock;
            }
            this.confrontationLastClock = clock;
            this.confrontationSyncTick = this.f_19797_;
        }
        if (RESCUE_TICK.equals(key)) this.rescueSyncTick = this.f_19797_;
        if (SHORE_REST_TICK.equals(key)) this.shoreRestSyncTick = this.f_19797_;
        if (SCENE_POSE_TICK.equals(key)) this.scenePoseSyncTick = this.f_19797_;
        if (SCENE_POSE.equals(key)) this.strangeVisualFrame = 0.0F;
        // Only a real change of activity restarts activityFrame; a duplicate update is ignored.
        if (ACTIVITY.equals(key) && this.syncedActivity != this.f_19804_.m_135370_(ACTIVITY)) {
            this.syncedActivity = this.f_19804_.m_135370_(ACTIVITY);
            this.activitySyncTick = this.f_19797_;
        }
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12621_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12618_;
    }

    @Override
    protected SoundEvent m_7515_() {
        // Silent in monster form, during a funny sequence and in sleeping, watching, upright or
        // washing activities.
        if (this.monster() || this.funnyTick() > 0 || this.activity() == activity.SLEEP || this.activity() == activity.WATCH
                || this.activity() == activity.UPRIGHT || this.activity() == activity.WASH) return null;
        if (this.stress() >= 70) return this.phase() >= 4 ? SoundEvents.f_12619_ : SoundEvents.f_12625_;
        // From phase 3 on, two out of three calls are silent; a surviving call picks the first
        // sound with chance 1/3, so in those phases it plays with chance 1/9.
        if (this.phase() >= 3 && this.m_217043_().m_188503_(3) != 0) return null;
        return this.m_217043_().m_188503_(3) == 0 ? SoundEvents.f_12622_ : SoundEvents.f_12617_;
    }

    @Override
    public int m_8100_() { return 160; }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Outside monster form steps make a quiet fixed sound instead of the inherited one.
        if (!this.monster()) {
            m_5496_(SoundEvents.f_12624_, 0.15F, 1.0F);
        } else {
            super.m_7355_(pos, state);
        }
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return true;
    }

    @Override
    public boolean m_6087_() { return !this.m_20145_() && super.m_6087_(); }

    @Override
    public boolean m_6094_() { return this.scenePose() != fatigue.COLLAPSED && !this.m_20145_() && (!this.monster() || !this.m_20160_()) && super.m_6094_(); }

    /* Never takes damage. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    /**
     * Friendly rescue companions and obsession-handled hits end here; monsters, scene poses, funny
     * sequences and ritual-owned companions ignore hits.
     */
    public void reactToHit(ServerPlayer player) {
        if (liberation.get(player.f_8924_).friendly(this)) return;
        if (!this.respondsToVoice() && obsession.hit(this, player)) return;
        if (this.monster() || this.scenePose() != 0 || this.funnyTick() > 0
                || ritual.owns(this)) return;

        if (!this.respondsToVoice()) {
            obsession.hear(this, player, "bad dog");
            return;
        }
        // A hurt reaction needs the 40-tick cooldown in persistent data to have passed; an absent
        // tag reads as 0, so the first hit always reacts.
        if (this.canListenTo(player)
                && this.m_9236_().m_46467_() >= this.getPersistentData().m_128454_("NextHurtReaction")) {
            this.getPersistentData().m_128356_("NextHurtReaction", this.m_9236_().m_46467_() + 40L);
            this.clearListening();
            this.stopPetting();
            this.brain.interpret(emotion.SAD, 75, 6, player);
            if (this.activity() == activity.LISTEN) this.activity(activity.IDLE, 0);
            this.expression(6);
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Supplies are released on the server before the inherited death handling runs.
        if (!this.m_9236_().f_46443_) this.brain.releaseSupplies();
        super.m_6667_(source);
        if (this.f_20890_) whispers.cancel(this);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Whispers are cancelled for kills, discards and dimension changes; other removal reasons
        // keep them.
        if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED ||
                reason == Entity.RemovalReason.CHANGED_DIMENSION) whispers.cancel(this);
        super.m_142687_(reason);
    }

    @Override
    public boolean m_6060_() {
        return false;
    }

    public boolean m_5825_() {
        return true;
    }

    /**
     * Empty body, so every call with these arguments has no effect.
     */
    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Inactive optional values are left out, and the shore-rest tick is written only when
        // running.
        super.m_7380_(tag);
        tag.m_128405_("ScenePose", this.scenePose()); tag.m_128405_("ScenePoseTick", f_19804_.m_135370_(SCENE_POSE_TICK));
        if (this.rummagingAt() != null) tag.m_128356_("RummageChest", this.rummagingAt().m_121878_());
        if (this.hidingAt() != null) tag.m_128356_("HidingChest", this.hidingAt().m_121878_());
        tag.m_128350_("HidingReveal", this.hidingReveal());
        if (this.rummagingHidden()) tag.m_128379_("RummageHidden", true);
        tag.m_128405_("ResourceGuideTick", this.resourceGuideTick());
        tag.m_128405_("ConfrontationTick", this.confrontationTick());
        if (this.shoreRestTick() >= 0) tag.m_128405_("ShoreRestTick", this.shoreRestTick());
        tag.m_128405_("CatReleaseAge", this.catReleaseAge());
        tag.m_128405_("CatReleaseLandedAge", this.catReleaseLandedAge());
        tag.m_128356_("ActionRevision", this.actionRevision);
        tag.m_128405_("RescueTick", this.rescueTick());
        tag.m_128405_("JerryStage", this.stage());
        tag.m_128405_("JerryPhase", this.phase());
        tag.m_128405_("Expression", this.expression());
        tag.m_128405_("LivedTicks", this.livedTicks);
        tag.m_128405_("Jealousy", this.jealousy);
        tag.m_128405_("Incidents", this.incidents);
        tag.m_128356_("NextIncident", this.nextIncident);
        tag.m_128379_("BloodPlaced", this.bloodPlaced);
        tag.m_128379_("Monster", this.monster());
        tag.m_128405_("CellarTick", this.cellarTick());
        // Stores the derived respondsToVoice value rather than the synced flag.
        tag.m_128379_("VoiceResponsive", this.respondsToVoice());
        tag.m_128405_("ChaseTicks", this.chaseTicks);
        tag.m_128405_("Activity", this.activity().ordinal());
        tag.m_128405_("ActionTicks", this.actionTicks);
        tag.m_128379_("BuildingKitGiven", this.buildingKitGiven);
        tag.m_128379_("SeenCellar", this.seenCellar);
        tag.m_128379_("MouthBone", this.carriesBone());
        tag.m_128405_("BoneTicks", this.boneTicks);
        tag.m_128365_("JerryBrain", this.brain.save());
        if (this.house != null) tag.m_128365_("House", this.house.save());
        if (this.cellar != null) tag.m_128356_("Cellar", this.cellar.m_121878_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // Load order matters: each setter clamps, and later setters depend on phase and form set
        // earlier.
        super.m_7378_(tag);
        // scenePose resets the age to 0, so the saved age is written afterwards.
        this.scenePose(tag.m_128451_("ScenePose"));
        f_19804_.m_135381_(SCENE_POSE_TICK, Math.max(0, tag.m_128451_("ScenePoseTick"))); this.scenePoseSyncTick = this.f_19797_;
        this.rummagingAt(tag.m_128441_("RummageChest") ? BlockPos.m_122022_(tag.m_128454_("RummageChest")) : null);
        this.hidingAt(tag.m_128441_("HidingChest") ? BlockPos.m_122022_(tag.m_128454_("HidingChest")) : null);
        this.hidingReveal(tag.m_128457_("HidingReveal"));
        // The hidden flag is restored only when a rummage chest was restored.
        this.rummagingHidden(this.rummagingAt() != null && tag.m_128471_("RummageHidden"));
        this.resourceGuideTick(tag.m_128441_("ResourceGuideTick") ? tag.m_128451_("ResourceGuideTick") : -1);
        this.confrontationTick(tag.m_128441_("ConfrontationTick") ? tag.m_128451_("ConfrontationTick") : -1);
        this.shoreRestTick(tag.m_128441_("ShoreRestTick") ? tag.m_128451_("ShoreRestTick") : -1);
        this.catReleaseState(tag.m_128441_("CatReleaseAge") ? tag.m_128451_("CatReleaseAge") : -1,
                tag.m_128441_("CatReleaseLandedAge") ? tag.m_128451_("CatReleaseLandedAge") : -1, -1);
        this.actionRevision = tag.m_128454_("ActionRevision");
        // Clamped by the setter to 0..120.
        this.rescueTick(tag.m_128451_("RescueTick"));
        this.m_20331_(true);
        // Falls back to the older stage tag through the same 1, 2, 4, 5 mapping when no phase tag
        // exists.
        this.applyPhase(tag.m_128441_("JerryPhase") ? tag.m_128451_("JerryPhase")
                : (new int[] {1, 2, 4, 5})[Math.max(0, Math.min(3, tag.m_128451_("JerryStage")))]);
        // Applied after the phase because expression maps faces through the phase.
        this.expression(tag.m_128451_("Expression"));
        this.livedTicks = tag.m_128451_("LivedTicks");
        this.jealousy = tag.m_128451_("Jealousy");
        this.incidents = tag.m_128451_("Incidents");
        this.nextIncident = tag.m_128454_("NextIncident");
        this.bloodPlaced = tag.m_128471_("BloodPlaced");
        // monster(false) resets the cellar clock, so the cellar clock is restored only afterwards
        // and only for a monster.
        this.monster(tag.m_128471_("Monster"));
        this.cellarTick(this.monster() && tag.m_128441_("CellarTick") ? tag.m_128451_("CellarTick") : -1);
        this.voiceResponsive(tag.m_128471_("VoiceResponsive"));
        this.chaseTicks = tag.m_128451_("ChaseTicks");
        int activityIndex = tag.m_128451_("Activity");
        // Out-of-range saved indices fall back to IDLE instead of failing.
        this.activity(activityIndex >= 0 && activityIndex < activity.values().length ? activity.values()[activityIndex] : activity.IDLE, tag.m_128451_("ActionTicks"));
        this.buildingKitGiven = tag.m_128471_("BuildingKitGiven");
        this.seenCellar = tag.m_128471_("SeenCellar");
        if (tag.m_128441_("House")) this.house = residence.load(tag.m_128469_("House"));
        if (tag.m_128441_("Cellar")) this.cellar = BlockPos.m_122022_(tag.m_128454_("Cellar"));
        f_19804_.m_135381_(MOUTH_BONE, tag.m_128471_("MouthBone"));
        // A restored bone lasts 1..160 ticks, or 100 when the count is missing; without a bone the
        // count is 0.
        this.boneTicks = this.carriesBone()
                ? tag.m_128441_("BoneTicks") ? Math.max(1, Math.min(160, tag.m_128451_("BoneTicks"))) : 100 : 0;

        // In normal playstyle the mind is never loaded; requested actions, scene state, petting
        // and listening are reset instead.
        if (this.m_9236_() instanceof ServerLevel server && playstyle.get(server.m_7654_()).normal()) {
            this.brain.stopRequestedActions();
            if (!ritual.owns(this)) {
                routine.restoreForm(this);
                this.scenePose(0);
            }
            this.funnyTick(0);
            this.stopPetting();
            this.clearListening();
            return;
        }

        if (tag.m_128441_("JerryBrain")) this.brain.load(tag.m_128469_("JerryBrain"));
        // An impostor drops companion orders and any friendly faces outside a scene pose.
        if (this.isImpostor()) {
            this.brain.retireCompanionOrders();
            this.stopPetting();
            this.listeningTicks = 0;
            if (!this.monster() && this.scenePose() == 0
                    && (this.expression() == 8 || this.expression() == 9
                    || this.expression() >= 13 && this.expression() <= 16)) {
                this.expression(0);
            }
        } else if (!this.respondsToVoice()) {
            this.brain.stopRequestedActions();
        }
        // These recover hooks run last, after the mind and all fields are restored.
        traverse.recoverAfterLoad(this);
        toy.recoverAfterLoad(this);
        nightfall.recoverAfterLoad(this);
        bedside.recoverAfterLoad(this);
        taunting.recoverAfterLoad(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single body controller with a 5-tick transition chooses one clip per frame.
        controllers.add(new AnimationController<>(this, "body", 5, state -> {
            activity current = this.activity();
            /* Any change of activity or scene pose restarts the controller. */
            int animationState = current.ordinal() + activity.values().length * this.scenePose();
            // The key is unique per activity and pose pair; with N activities, activity 3 in pose
            // 2 gives 3 + 2N.
            if (this.lastAnimation != animationState) {
                state.getController().forceAnimationReset();
                this.lastAnimation = animationState;
            }
            // Counts as moving above 0.015 of walk speed at the partial tick.
            boolean moving = this.f_267362_.m_267711_(state.getPartialTick()) > 0.015F;
            // Listed poses, captive or distortion poses and an impostor resting upright on the
            // shore show idle; otherwise pose 5 is upright, an unsupported sleeper walks or idles,
            // moving runs or walks when allowed, and follow, home and listening idle.
            String clip = !traverse.activePose(this.scenePose())
                    && this.scenePose() != climax.CAPTIVE && this.scenePose() != inspection.RELEASING
                    && !scouting.pointingPose(this.scenePose()) && !carrying.activePose(this.scenePose())
                    && !gestures.activePose(this.scenePose())
                    && this.scenePose() != fatigue.COLLAPSED
                    && this.scenePose() != aftercare.POSE && this.scenePose() != company.POSE
                    && this.scenePose() != cuddling.POSE && this.scenePose() != perching.POSE
                    && !captivity.owns(this.scenePose()) && !distortion.owns(this.scenePose())
                    && !(this.isImpostor() && this.shoreRestTick() >= 0 && current == activity.UPRIGHT)
                    && this.scenePose() != rummaging.POSE
                    ? (this.scenePose() == toy.UPRIGHT_POSE ? "upright"
                    : (slumber.needsBed(this) && !slumber.supported(this))
                    ? (moving ? "walk" : "idle")
                    : ((moving && current.allowsWalking()) ? (this.m_20142_() ? "run" : "walk")
                    : ((current == activity.FOLLOW || current == activity.HOME) ? "idle"
                    : (current == activity.LISTEN && !this.isImpostor() ? "idle" : current.animation))))
                    : "idle";
            // These activities play their clip once; all others loop.
            boolean once = current == activity.FUNNY || current == activity.ROLL || current == activity.SPEAK || current == activity.MARK
                    || current == activity.HUG || current == activity.REFUSE || current == activity.ATTACK;
            // The ordinary face uses the tumble clip in place of roll, matching the fixed 26-tick
            // roll.
            if (clip.equals("roll") && this.ordinaryFace()) {
                clip = "tumble";
            }
            return state.setAndContinue((once ? RawAnimation.begin().thenPlay("animation.jerry." + clip)
                    : RawAnimation.begin().thenLoop("animation.jerry." + clip)));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
