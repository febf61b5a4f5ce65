/*
 * Drives one scripted scene actor whose kind (cat, mutant cat, PICKLES, or the non-physical
 * WRITING and CAMERA props) picks its size, speed, name, sounds and rider placement. Scene code
 * sets a named clip through clip(), performance() or seatedWarning(), and the clip, its age and
 * related values live in synced entity data so the client can animate them. When a synced value
 * changes, the data callback records the outgoing clip and climb time so the client can blend
 * between old and new poses. Each server tick ages the clip and speech, fades the arrival light
 * and removes actors the story objects no longer admit.
 */
package com.evtenia.jerry.entity;

import com.evtenia.jerry.ai.climax;
import com.evtenia.jerry.ai.clutch;
import com.evtenia.jerry.ai.dialogue;
import com.evtenia.jerry.ai.director;
import com.evtenia.jerry.ai.inspection;
import com.evtenia.jerry.ai.intrigue;
import com.evtenia.jerry.ai.joke;
import com.evtenia.jerry.ai.liberation;
import com.evtenia.jerry.ai.seizure;
import com.evtenia.jerry.sounds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The kind constants double as the KIND range (0 to 4), and ordering matters: anything below
 * WRITING is pushable and subject to story admission, and WRITING and above gets no gravity or
 * physics.
 */
public final class performer extends PathfinderMob {
    public static final int CAT = 0;
    public static final int MUTANT_CAT = 1;
    public static final int PICKLES = 2;
    public static final int WRITING = 3;
    public static final int CAMERA = 4;
    public static final float MUTANT_SCALE = 1.2F;
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(performer.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.m_135353_(performer.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> CLIP = SynchedEntityData.m_135353_(performer.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> WORDS = SynchedEntityData.m_135353_(performer.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> INSPECTION_FOCUS = SynchedEntityData.m_135353_(performer.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ARRIVAL_LIGHT = SynchedEntityData.m_135353_(performer.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> SPEECH = SynchedEntityData.m_135353_(performer.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> SPEECH_AGE = SynchedEntityData.m_135353_(performer.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CAGE_WATER_AT = SynchedEntityData.m_135353_(performer.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CAGE_VISIT_AGE = SynchedEntityData.m_135353_(performer.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> CLIMB_TIME = SynchedEntityData.m_135353_(performer.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> STILL = SynchedEntityData.m_135353_(performer.class, EntityDataSerializers.f_135035_);
    /**
     * Integer.MIN_VALUE marks that no scene age has been performed since the last clip change, so
     * the first performance() after a change is not flagged still.
     */
    private int lastPerformed = Integer.MIN_VALUE;
    /**
     * previousClimbTime and observedClimbTime are the two ends that climbFrame() blends between
     * over three ticks after each CLIMB_TIME sync.
     */
    private float previousClimbTime;
    private float observedClimbTime;
    private int climbChangedAt;
    private String observedClip = "idle";
    private String previousClip = "idle";
    private int clipChangedAt;
    private int previousClipAge;
    private int observedAge;
    private long nextCatSound;
    private long nextCatWarning;
    private boolean catHasMeowed;

    /**
     * Marks the actor persistent and invulnerable on construction, so it stays loaded and is
     * protected before the damage override below is even reached.
     */
    public performer(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_21530_();
        m_20331_(true);
    }

    /**
     * Base speed 0.23 matches the non-cat speed that kind(int) sets; knockback resistance 1.0
     * keeps hits from shoving the actor.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 40.0D).m_22268_(Attributes.f_22279_, 0.23D).m_22268_(Attributes.f_22277_, 48.0D).m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8099_() {
        // Floating is the only goal, so movement and facing come from scene code and the tick
        // logic rather than from AI goals.
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(KIND, 0);
        f_19804_.m_135372_(AGE, 0);
        f_19804_.m_135372_(CLIP, "idle");
        f_19804_.m_135372_(WORDS, "");
        f_19804_.m_135372_(INSPECTION_FOCUS, -1);
        f_19804_.m_135372_(ARRIVAL_LIGHT, 0);
        f_19804_.m_135372_(SPEECH, "");
        f_19804_.m_135372_(SPEECH_AGE, 0);
        f_19804_.m_135372_(CAGE_WATER_AT, -1);
        f_19804_.m_135372_(CAGE_VISIT_AGE, -1);
        f_19804_.m_135372_(CLIMB_TIME, 0.0F);
        f_19804_.m_135372_(STILL, false);
    }

    public int kind() {
        return f_19804_.m_135370_(KIND);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Size depends on kind and on clip, so dimensions are refreshed after either changes.
        if (KIND.equals(key)) m_6210_();
        if (CLIMB_TIME.equals(key)) {
            // The start point is the current blended frame, not the last synced value, so a new
            // update arriving mid-blend continues smoothly from where the pose actually is.
            previousClimbTime = climbFrame(0.0F);
            observedClimbTime = f_19804_.m_135370_(CLIMB_TIME);
            // The climb cycle wraps at 960, so keep interpolation moving forward across the wrap
            if (observedClimbTime < previousClimbTime) previousClimbTime -= 960.0F;
            climbChangedAt = f_19797_;
        }
        if (CLIP.equals(key) && !clip().equals(observedClip)) {
            previousClip = observedClip;
            // On the server this callback runs inside clip() before AGE is reset, so clipAge()
            // still holds the outgoing clip's age; the client uses the age it recorded at its last
            // tick.
            previousClipAge = m_9236_().f_46443_ ? observedAge : clipAge();
            observedClip = clip();
            clipChangedAt = f_19797_;
            // Entering "climb" snaps both blend ends to zero so the climb starts at frame 0
            // instead of blending from an old cycle position.
            if (clip().equals("climb")) {
                observedClimbTime = previousClimbTime = 0.0F;
                climbChangedAt = f_19797_;
            }
            m_6210_();
        }
    }

    @Override
    protected Component m_5677_() {
        return switch (kind()) {
            case CAT -> Component.m_237115_("entity.jerry.actor.cat");
            case MUTANT_CAT -> Component.m_237115_("entity.jerry.actor.mutant_cat");
            case PICKLES -> Component.m_237115_("entity.jerry.actor.pickles");
            default -> super.m_5677_();
        };
    }

    public void kind(int kind) {
        // The stored kind is clamped to 0..4; for example, 7 is stored as CAMERA.
        f_19804_.m_135381_(KIND, Math.max(CAT, Math.min(CAMERA, kind)));
        AttributeInstance speed = m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22100_(kind == CAT || kind == MUTANT_CAT ? 0.32D : 0.23D);
        // Switching kind clears state that only one kind uses: cage visits belong to PICKLES, and
        // focus, cage water and speech belong to MUTANT_CAT.
        if (kind != PICKLES) cageVisitAge(-1);
        if (kind != MUTANT_CAT) {
            f_19804_.m_135381_(INSPECTION_FOCUS, -1);
            f_19804_.m_135381_(CAGE_WATER_AT, -1);
            stopSpeech();
        }
        m_6210_();
    }

    public String clip() {
        return f_19804_.m_135370_(CLIP);
    }

    public void clip(String clip) {
        // The side values are cleared on every call, even when the clip is unchanged, so calling
        // clip("idle") while idle still drops a stale focus or cage water start.
        if (!clip.equals("contained")) cageVisitAge(-1);
        if (!clip.equals("inspect")) f_19804_.m_135381_(INSPECTION_FOCUS, -1);
        if (!clip.equals("seated") && !clip.equals("seated_block")) f_19804_.m_135381_(CAGE_WATER_AT, -1);
        // Only a real change resets age, climb time and the still flag, so repeating the same clip
        // keeps its running age.
        if (!clip().equals(clip)) {
            f_19804_.m_135381_(CLIP, clip);
            f_19804_.m_135381_(AGE, 0);
            f_19804_.m_135381_(CLIMB_TIME, 0.0F);
            f_19804_.m_135381_(STILL, false);
            lastPerformed = Integer.MIN_VALUE;
        }
    }

    public void climbAdvance(double travel) {
        // Climbing advances only on the server, only in "climb", and only for finite positive
        // travel; each step is capped at 0.4, so 0.3 adds 5.0 frames and 1.0 adds about 6.67.
        if (m_9236_().f_46443_ || !clip().equals("climb") || !Double.isFinite(travel) || travel <= 0.0D) return;
        // Wrapping at 960 keeps the cycle bounded; for example, 958 plus 5 becomes 3.
        f_19804_.m_135381_(CLIMB_TIME, (f_19804_.m_135370_(CLIMB_TIME) + (float) Math.min(0.4D, travel) * 16.666666F) % 960.0F);
    }

    public float climbFrame(float partial) {
        // Blends linearly from previousClimbTime to observedClimbTime over three ticks; 1.5 ticks
        // after a change the result is halfway, and from three ticks on it is the synced value.
        return Mth.m_14179_(Mth.m_14036_((f_19797_ + partial - climbChangedAt) / 3.0F, 0.0F, 1.0F), previousClimbTime, observedClimbTime);
    }

    public int clipAge() {
        return f_19804_.m_135370_(AGE);
    }

    public int cageVisitAge() {
        return f_19804_.m_135370_(CAGE_VISIT_AGE);
    }

    public void cageVisitAge(int ticks) {
        // Stored only while a PICKLES actor is "contained" and the ticks are non-negative, capped
        // at 219; for example, 300 stores 219, and any other state stores -1.
        f_19804_.m_135381_(CAGE_VISIT_AGE, ticks >= 0 && kind() == PICKLES && clip().equals("contained") ? Math.min(219, ticks) : -1);
    }

    public float cageVisitFrame(float partial) {
        int age = cageVisitAge();
        // Adds the clamped partial tick but never exceeds 219, and returns -1 when no visit is
        // running.
        return age < 0 ? -1.0F : Math.min(219.0F, age + Mth.m_14036_(partial, 0.0F, 1.0F));
    }

    public void seatedWarning(int ticks, int waterStart) {
        // performance() runs first because its clip() call clears CAGE_WATER_AT for clips other
        // than the seated ones; writing the start afterwards keeps it.
        performance("seated", ticks);
        f_19804_.m_135381_(CAGE_WATER_AT, Math.max(-1, waterStart));
    }

    public float cageWaterFrame(float partial) {
        if (kind() != MUTANT_CAT) return -1.0F;
        // "seated_block" counts from the start of the clip, while "seated" counts from the stored
        // start; with age 50, start 30 and partial 0.5 it gives 20.5, and it goes negative before
        // the start tick.
        if (clip().equals("seated_block")) return clipAge() + partial;
        int start = f_19804_.m_135370_(CAGE_WATER_AT);
        return clip().equals("seated") && start >= 0 ? clipAge() + partial - start : -1.0F;
    }

    public String speech() {
        return f_19804_.m_135370_(SPEECH);
    }

    public int speechAge() {
        return f_19804_.m_135370_(SPEECH_AGE);
    }

    public void startSpeech(String phrase) {
        // The phrase is normalized before the duration lookup, so the stored SPEECH is always the
        // normalized name.
        String normalized = sounds.name(phrase);
        // Speech is ignored on the client, on any kind but MUTANT_CAT, and for phrases with zero
        // duration; a valid call restarts the age at 0 even when the same phrase is already
        // playing.
        if (m_9236_().f_46443_ || kind() != MUTANT_CAT || dialogue.duration(normalized) == 0) return;
        f_19804_.m_135381_(SPEECH_AGE, 0);
        f_19804_.m_135381_(SPEECH, normalized);
    }
    private void stopSpeech() {
        f_19804_.m_135381_(SPEECH, "");
        f_19804_.m_135381_(SPEECH_AGE, 0);
    }

    public void quiet() {
        if (!m_9236_().f_46443_) stopSpeech();
    }
    /**
     * NaN means no inspect yaw has been captured; the tick captures it once on entering "inspect"
     * and resets it to NaN otherwise.
     */
    private float heldYaw = Float.NaN;

    public String previousClip() {
        return previousClip;
    }

    public int previousClipAge() {
        return previousClipAge;
    }

    public float clipTransitionFrame(float partial) {
        // Ticks since the client last saw the clip change plus the clamped partial, floored at 0
        // so the result never goes negative.
        return Math.max(0, f_19797_ - clipChangedAt) + Mth.m_14036_(partial, 0.0F, 1.0F);
    }

    public int inspectionFocus() {
        return f_19804_.m_135370_(INSPECTION_FOCUS);
    }

    public float arrivalLight(float partial) {
        // Only a visible, living PICKLES actor glows.
        if (kind() != PICKLES || m_20145_() || !m_6084_()) return 0.0F;
        // ARRIVAL_LIGHT counts down from 20 once per server tick, so this maps it to 0..1; in
        // "rise" the smaller of that and the clip's own ramp wins, so light 15, age 5 and partial
        // 0.5 give min(0.725, 0.275) = 0.275.
        float retained = Math.max(0.0F, f_19804_.m_135370_(ARRIVAL_LIGHT) - partial) / 20.0F;
        return clip().equals("rise") ? Math.min(retained, (clipAge() + partial) / 20.0F) : retained;
    }

    public void arrivalLight() {
        if (!m_9236_().f_46443_ && kind() == PICKLES) f_19804_.m_135381_(ARRIVAL_LIGHT, 20);
    }

    public void inspectionFocus(LivingEntity focus) {
        // Stores the entity id only for a living focus in the same level, otherwise -1; the tick
        // clears it again if the focus dies or inspecting ends.
        f_19804_.m_135381_(INSPECTION_FOCUS, focus != null && focus.m_6084_() && focus.m_9236_() == m_9236_() ? focus.m_19879_() : -1);
    }

    public boolean still() {
        return f_19804_.m_135370_(STILL);
    }

    public void performance(String clip, int sceneAge) {
        // clip() runs first so that a clip change resets lastPerformed before the comparison,
        // making the first frame of a new clip never still.
        clip(clip);
        // STILL becomes true when the same scene age is passed twice in a row, so the client can
        // tell a paused scene from a running one.
        f_19804_.m_135381_(STILL, sceneAge == lastPerformed);
        lastPerformed = sceneAge;
        // Negative scene ages are stored as 0.
        f_19804_.m_135381_(AGE, Math.max(0, sceneAge));
    }

    public String words() {
        return f_19804_.m_135370_(WORDS);
    }

    public void words(String words) {
        // Text longer than 160 characters is cut to its first 160.
        f_19804_.m_135381_(WORDS, words.substring(0, Math.min(160, words.length())));
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Actors tagged JerryVisit ignore hits entirely, with none of the side effects below.
        if (getPersistentData().m_128471_("JerryVisit")) return false;
        if (kind() == PICKLES && source.m_7639_() instanceof ServerPlayer player)
            liberation.get(player.f_8924_).strikePickles(player, this);
        if (kind() == CAT && m_9236_() instanceof ServerLevel level) {
            warnAsCat();
            intrigue.get(level.m_7654_()).disturb(this);
        }
        // The poke counts only when the causing entity is also the direct entity, so projectiles
        // fired by a player do not trigger it.
        if (kind() == MUTANT_CAT && clip().equals("inspect") && source.m_7639_() instanceof ServerPlayer player && source.m_7640_() == player) joke.poked(this, player);
        // Performers never take damage
        return false;
    }

    public void warnAsCat() {
        // Cooldowns use level game time; a warning blocks further warnings for 160 ticks and
        // pushes the next ambient cat sound out by 100.
        if (m_9236_().f_46443_ || kind() != CAT || !m_6084_() || m_20067_() || m_20145_() || m_9236_().m_46467_() < nextCatWarning) return;
        m_5496_(SoundEvents.f_11789_, 0.7F, 0.95F);
        nextCatWarning = m_9236_().m_46467_() + 160L;
        nextCatSound = m_9236_().m_46467_() + 100L;
    }
    private void catSounds() {
        if (kind() != CAT || !m_6084_() || m_20067_() || m_20145_() || m_9236_().m_46467_() < nextCatSound) return;
        // The listener must be a living, non-spectator player within 16 blocks.
        Player listener = m_9236_().m_45930_(this, 16.0D);
        if (listener == null || !listener.m_6084_() || listener.m_5833_()) return;
        // Purring needs an earlier meow, a finished path and a squared distance under 16, which
        // means the listener is within 4 blocks.
        boolean purr = catHasMeowed && m_21573_().m_26571_() && m_20280_(listener) < 16.0D;
        m_5496_(purr ? SoundEvents.f_11792_ : SoundEvents.f_11785_, purr ? 0.45F : 0.7F, 0.95F + m_217043_().m_188501_() * 0.1F);
        catHasMeowed = true;
        // nextInt(101) makes the next sound wait 160 to 260 ticks.
        nextCatSound = m_9236_().m_46467_() + 160L + m_217043_().m_188503_(101);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The actor never lands attacks itself; any harm comes from scene code.
        return false;
    }

    @Override
    public boolean m_6094_() {
        // Props never take pushes, and PICKLES also stops taking them while contained, unravelling
        // or guiding a capture.
        return kind() < WRITING && !guidedCapture() && (kind() != PICKLES || (!clip().equals("contained") && !clip().equals("unravel")));
    }
    private boolean guidedCapture() {
        // The server asks the liberation state, while the client, which has no such state, infers
        // a guided capture from the "domain_grip" clip.
        return kind() == PICKLES && (m_9236_() instanceof ServerLevel level ? liberation.get(level.m_7654_()).guidingCapture(this) : clip().equals("domain_grip"));
    }

    @Override
    public void m_7334_(Entity entity) {
        // During a guided capture players neither push nor are pushed, so the scripted hold is not
        // knocked apart.
        if (entity instanceof Player && guidedCapture()) return;
        super.m_7334_(entity);
    }

    @Override
    protected void m_7324_(Entity entity) {
        if (entity instanceof Player && guidedCapture()) return;
        super.m_7324_(entity);
    }

    @Override
    protected void m_19956_(Entity rider, MoveFunction move) {
        // Checks run in order and the first match places the rider; any other passenger falls
        // through to the default placement.
        if (m_20363_(rider) && rider instanceof tom cat && cat.maulTick() > 0) {
            double radians = Math.toRadians(f_20883_);
            // A PICKLES maul reaches 1.0, giving forward 0.97 and lift 1.75; any other maul
            // reaches 0.8, giving forward 0.776 and lift 1.67.
            double reach = kind() == PICKLES && clip().equals("maul") ? 1.0D : 0.8D;
            double forward = 0.97D * reach;
            double gripLift = 1.75D + (reach - 1.0D) * 0.4D;
            m_20372_Call(move, rider, radians, forward, gripLift);
        } else if (m_20363_(rider) && kind() == PICKLES && clip().equals("domain_grip") && rider instanceof companion fake && fake.isImpostor() && fake.scenePose() == climax.CAPTIVE) {
            // Scripted placement comes from clutch for the current body yaw and clip age, and the
            // rider's yaw and body yaw are locked to the actor's with pitch levelled.
            Vec3 offset = clutch.passengerOffset(f_20883_, clipAge());
            move.m_20372_(rider, m_20185_() + offset.f_82479_, m_20186_() + offset.f_82480_, m_20189_() + offset.f_82481_);
            fake.m_146922_(f_20883_);
            fake.f_20883_ = fake.f_20885_ = f_20883_;
            fake.m_146926_(0.0F);
        } else if (m_20363_(rider) && kind() == PICKLES && clip().equals("claim") && rider instanceof companion fake && fake.isImpostor() && fake.scenePose() == climax.CAPTIVE) {
            Vec3 offset = seizure.passengerOffset(f_20883_, clipAge());
            move.m_20372_(rider, m_20185_() + offset.f_82479_, m_20186_() + offset.f_82480_, m_20189_() + offset.f_82481_);
            // The rider is turned to the yaw seizure computes for this age rather than to the
            // actor's own yaw.
            float bound = seizure.passengerYaw(f_20883_, clipAge());
            fake.m_146922_(bound);
            fake.f_20885_ = bound;
            fake.f_20883_ = bound;
            fake.m_146926_(0.0F);
        } else if (m_20363_(rider) && kind() == PICKLES && clip().equals("claim") && rider instanceof decoy prop) {
            Vec3 offset = seizure.passengerOffset(f_20883_, clipAge());
            move.m_20372_(rider, m_20185_() + offset.f_82479_, m_20186_() + offset.f_82480_, m_20189_() + offset.f_82481_);
            prop.m_146922_(seizure.passengerYaw(f_20883_, clipAge()));
            prop.m_146926_(0.0F);
        } else if (m_20363_(rider) && kind() == MUTANT_CAT && clip().equals("inspect") && rider instanceof companion fake && fake.scenePose() == climax.CAPTIVE) {
            Vec3 relative = inspection.passengerOffset(f_20883_, clipAge());
            move.m_20372_(rider, m_20185_() + relative.f_82479_, m_20186_() + relative.f_82480_, m_20189_() + relative.f_82481_);
            float bound = inspection.passengerYaw(f_20883_, clipAge());
            fake.m_146922_(bound);
            fake.f_20883_ = bound;
            fake.f_20885_ = bound;
            fake.m_146926_(0.0F);
        } else
            super.m_19956_(rider, move);
    }

    // Holds a mauling cat in front of the performer, at grip height
    private void m_20372_Call(MoveFunction move, Entity rider, double radians, double forward, double gripLift) {
        // The sin and cos of the body yaw give the facing direction, so the rider is placed
        // forward units ahead and gripLift above the actor's feet.
        move.m_20372_(rider, m_20185_() - Math.sin(radians) * forward, m_20186_() + gripLift, m_20189_() + Math.cos(radians) * forward);
    }

    @Override
    public boolean shouldRiderSit() {
        // Riders stay upright during inspect, claim, grip, and whenever the first passenger is a
        // tom.
        return (kind() != MUTANT_CAT || !clip().equals("inspect"))
                && (kind() != PICKLES || (!clip().equals("claim") && !clip().equals("domain_grip") && !(m_146895_() instanceof tom)));
    }

    @Override
    public LivingEntity m_6688_() {
        // A tom riding as first passenger never takes control of movement.
        return m_146895_() instanceof tom ? null : super.m_6688_();
    }

    @Override
    public AABB m_6921_() {
        // PICKLES uses a box grown by 1.5 horizontally and 2 vertically, for example to keep
        // passengers and effects around it covered.
        return kind() == PICKLES ? m_20191_().m_82377_(1.5D, 2.0D, 1.5D) : super.m_6921_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return switch (kind()) {
            case MUTANT_CAT -> EntityDimensions.m_20395_(MUTANT_SCALE, 4.2000003F);
            case PICKLES -> EntityDimensions.m_20395_(0.6F, 1.8F);
            // Props get a fixed 0.1 box that does not scale; the other kinds use scalable sizes.
            case WRITING, CAMERA -> EntityDimensions.m_20398_(0.1F, 0.1F);
            default -> EntityDimensions.m_20395_(0.6F, 0.7F);
        };
    }

    @Override
    public void m_8119_() {
        // Recovery hooks run before the removal check, so each of them gets a chance at a removed
        // actor as well.
        if (!m_9236_().f_46443_) liberation.recover(this);
        if (!m_9236_().f_46443_) director.recover(this);
        if (!m_9236_().f_46443_) seizure.recover(this);
        if (m_213877_()) return;
        super.m_8119_();
        // Recorded after the base tick so the data callback can use it as the outgoing clip age on
        // the client.
        observedAge = clipAge();
        // On the client the body yaw is pinned to the yaw while a companion is held, so the held
        // pose does not drift.
        if (m_9236_().f_46443_ && ((kind() == MUTANT_CAT && clip().equals("inspect")) || (kind() == PICKLES && (clip().equals("claim") || clip().equals("domain_grip")))) && m_146895_() instanceof companion) f_20883_ = m_146908_();
        if (!m_9236_().f_46443_) {
            if (!speech().isEmpty()) {
                int next = speechAge() + 1;
                // Speech runs for its duration plus two ticks before clearing.
                if (next > dialogue.duration(speech()) + 2) stopSpeech();
                else f_19804_.m_135381_(SPEECH_AGE, next);
            }
            if (f_19804_.m_135370_(ARRIVAL_LIGHT) > 0) f_19804_.m_135381_(ARRIVAL_LIGHT, f_19804_.m_135370_(ARRIVAL_LIGHT) - 1);
            // The focus is dropped when the id no longer resolves to a living entity, or when the
            // actor is no longer a mutant cat inspecting.
            if (inspectionFocus() != -1 && (!(m_9236_().m_6815_(inspectionFocus()) instanceof LivingEntity entity) || !entity.m_6084_() || kind() != MUTANT_CAT || !clip().equals("inspect"))) f_19804_.m_135381_(INSPECTION_FOCUS, -1);
            intrigue story = intrigue.get(((ServerLevel) m_9236_()).m_7654_());
            boolean rehearsal = getPersistentData().m_128471_("JerryVisit");
            // JerryVisit actors skip both removal checks.
            if (!rehearsal && story.retired(this)) { m_146870_(); return; }
            // While a story is active, a non-prop actor survives only if the story, the rescue
            // state or the director admits it.
            if (!rehearsal && kind() < WRITING && story.active() && !story.admitsActor(this) && !liberation.get(((ServerLevel) m_9236_()).m_7654_()).isRescueActor(this)
                    && !director.get(((ServerLevel) m_9236_()).m_7654_()).admits(this)) {
                m_146870_();
                return;
            }
            catSounds();
            // AGE still advances every tick, even when performance() sets it explicitly.
            f_19804_.m_135381_(AGE, clipAge() + 1);
            // Any target picked up is dropped every tick.
            m_6710_(null);
            if (kind() == MUTANT_CAT && clip().equals("inspect")) {
                if (Float.isNaN(heldYaw)) heldYaw = m_146908_();
                joke.tick(this);
                float bearing = joke.facing(this, heldYaw);
                // The turn is capped at 11 degrees per tick while the joke is active and 30
                // otherwise, starting from the yaw captured on entering "inspect".
                m_146922_(Mth.m_14148_(m_146908_(), bearing, joke.active(this) ? joke.TURN_SPEED : 30.0F));
                f_20883_ = m_146908_();
            } else {
                heldYaw = Float.NaN;
                if ((kind() == MUTANT_CAT || kind() == PICKLES) && m_21573_().m_26571_()) {
                    // Idle cats and PICKLES ease the body toward the head yaw at up to 4 degrees
                    // per tick once pathing is finished.
                    m_146922_(Mth.m_14148_(m_146908_(), f_20885_, 4.0F));
                    f_20883_ = m_146908_();
                }
            }
            if (kind() >= WRITING) {
                // Re-applied every tick so props stay weightless and pass through blocks.
                m_20242_(true);
                f_19794_ = true;
            }
            // An Expires value in game time removes the actor once that time has passed.
            if (getPersistentData().m_128441_("Expires") && m_9236_().m_46467_() > getPersistentData().m_128454_("Expires")) m_146870_();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Kind", kind());
        tag.m_128405_("ClipAge", clipAge());
        tag.m_128350_("ClimbTime", f_19804_.m_135370_(CLIMB_TIME));
        tag.m_128359_("Clip", clip());
        tag.m_128359_("Words", words());
        tag.m_128405_("ArrivalLight", f_19804_.m_135370_(ARRIVAL_LIGHT));
        tag.m_128356_("NextCatSound", nextCatSound);
        tag.m_128356_("NextCatWarning", nextCatWarning);
        tag.m_128379_("CatHasMeowed", catHasMeowed);
        // The cage water start is saved only when one is set; reading treats a missing value as
        // -1.
        if (f_19804_.m_135370_(CAGE_WATER_AT) >= 0) tag.m_128405_("CageWaterAt", f_19804_.m_135370_(CAGE_WATER_AT));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Speech and cage visit age are never saved, so loading always starts them cleared.
        stopSpeech();
        // kind() then clip() run before the raw values below, because both clear or reset data;
        // AGE in particular must be written after clip() resets it to 0.
        kind(tag.m_128451_("Kind"));
        clip(tag.m_128461_("Clip"));
        f_19804_.m_135381_(AGE, tag.m_128451_("ClipAge"));
        // Negative climb times load as 0 and large ones wrap into the 0..960 cycle.
        f_19804_.m_135381_(CLIMB_TIME, Math.max(0.0F, tag.m_128457_("ClimbTime")) % 960.0F);
        words(tag.m_128461_("Words"));
        // Clamped to 0..20 so arrivalLight(float) stays within 0..1.
        f_19804_.m_135381_(ARRIVAL_LIGHT, Math.max(0, Math.min(20, tag.m_128451_("ArrivalLight"))));
        nextCatSound = Math.max(0L, tag.m_128454_("NextCatSound"));
        nextCatWarning = Math.max(0L, tag.m_128454_("NextCatWarning"));
        catHasMeowed = tag.m_128471_("CatHasMeowed");
        // The cage water start is restored only for a seated mutant cat; otherwise it is -1.
        f_19804_.m_135381_(CAGE_WATER_AT, kind() == MUTANT_CAT && clip().equals("seated") && tag.m_128441_("CageWaterAt") ? Math.max(-1, tag.m_128451_("CageWaterAt")) : -1);
        cageVisitAge(-1);
    }
}
