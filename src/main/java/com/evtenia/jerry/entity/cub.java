/*
 * Defines a wolf that the server keeps as a puppy, with synced mood, growth, runt, grown and
 * posture values that drive the client animation. Each server tick runs in a fixed order: lock the
 * age, count down mood and growth, drop any target, keep an untamed free puppy near a stored home,
 * react to a threat recorded in persistent data, and then derive and publish a rest posture. The
 * keys "PuppyThreat", "PuppyFrightAt" and "JerryChallengeHeld" are read from persistent data but
 * never set here; this class only clears them. registerControllers combines grown, growth, mood,
 * sitting, movement and posture into one looping animation name.
 */
package com.evtenia.jerry.entity;

import com.evtenia.jerry.internal.animation.animatable.GeoEntity;
import com.evtenia.jerry.internal.animation.core.animatable.instance.AnimatableInstanceCache;
import com.evtenia.jerry.internal.animation.core.animation.AnimatableManager;
import com.evtenia.jerry.internal.animation.core.animation.AnimationController;
import com.evtenia.jerry.internal.animation.core.animation.RawAnimation;
import com.evtenia.jerry.internal.animation.util.GeckoLibUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/// The story puppy: a wolf that cannot be hurt and never grows up. While untamed and free he stays
/// near a home spot, he shies away from a recorded threat, and he shows his state through his
/// animation.
@Mod.EventBusSubscriber(modid = "jerry", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class cub extends Wolf implements GeoEntity {
    /**
     * Assigned only inside register, so attributes and every other reader must run after the
     * entity types are registered.
     */
    public static EntityType<cub> TYPE;

    /**
     * A value of 2 marks fright in the tick and selects the sprinting and sleepy animations;
     * moodTicks returns it to 0.
     */
    private static final EntityDataAccessor<Integer> MOOD =
            SynchedEntityData.m_135353_(cub.class, EntityDataSerializers.f_135028_);
    /// Counts down by one each tick unless a challenge holds it.
    private static final EntityDataAccessor<Integer> GROWTH =
            SynchedEntityData.m_135353_(cub.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> RUNT =
            SynchedEntityData.m_135353_(cub.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> GROWN =
            SynchedEntityData.m_135353_(cub.class, EntityDataSerializers.f_135035_);
    /// The pose shown by the animation, one of the constants below.
    private static final EntityDataAccessor<Integer> POSTURE =
            SynchedEntityData.m_135353_(cub.class, EntityDataSerializers.f_135028_);
    /**
     * AWAKE, DROWSY, ASLEEP and SWIPING are the only values the tick ever writes into POSTURE.
     */
    public static final int AWAKE = 0;
    public static final int DROWSY = 1;
    public static final int ASLEEP = 2;
    public static final int SWIPING = 3;
    public static final int AREA = 5;

    /// Persistent-data key of the spot he stays near while untamed and free.
    public static final String HOME = "PuppyHome";

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /// Ticks until the mood falls back to 0.
    private int moodTicks;
    /**
     * Counts consecutive settled ticks. One unsettled tick resets it to 0, and it is not saved, so
     * a reloaded puppy starts again from 0.
     */
    private int restTicks;

    public cub(final EntityType<? extends Wolf> type, final Level level) {
        super(type, level);
        // Never despawns.
        m_21530_();
        // Sets the flag at construction, so it is present even before the first save.
        getPersistentData().m_128379_("JerryStoryPuppy", true);
    }

    /// Registers the puppy entity type.
    @SubscribeEvent
    public static void register(final RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            // TYPE is set as a side effect of this callback; the built id "jerry:puppy" and the
            // registered name "puppy" must stay in step.
            TYPE = EntityType.Builder
                    .<cub>m_20704_(cub::new, MobCategory.CREATURE)
                    .m_20699_(0.65F, 0.85F)
                    .m_20702_(10)
                    .m_20712_("jerry:puppy");
            helper.register("puppy", TYPE);
        });
    }

    // Plain wolf attributes.
    @SubscribeEvent
    public static void attributes(final EntityAttributeCreationEvent event) {
        event.put(TYPE, Wolf.m_30425_().m_22265_());
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(MOOD, 0);
        f_19804_.m_135372_(GROWTH, 0);
        f_19804_.m_135372_(RUNT, false);
        f_19804_.m_135372_(GROWN, false);
        f_19804_.m_135372_(POSTURE, 0);
    }

    public int mood() {
        return f_19804_.m_135370_(MOOD);
    }

    /**
     * A ticks value of 0 or less is never counted down, so that mood lasts until it is set again;
     * mood(2, 20) lasts 20 ticks unless it is renewed.
     */
    public void mood(final int value, final int ticks) {
        f_19804_.m_135381_(MOOD, value);
        moodTicks = ticks;
    }

    public int growth() {
        return f_19804_.m_135370_(GROWTH);
    }

    /**
     * Stored as given, with no lower bound; the tick only counts down values above 0.
     */
    public void growth(final int value) {
        f_19804_.m_135381_(GROWTH, value);
    }

    public boolean grown() {
        return f_19804_.m_135370_(GROWN);
    }

    public int posture() {
        return f_19804_.m_135370_(POSTURE);
    }

    public boolean runt() {
        return f_19804_.m_135370_(RUNT);
    }

    public void runt(final boolean runt) {
        f_19804_.m_135381_(RUNT, runt);
    }

    @Override
    public boolean m_6469_(final DamageSource source, final float amount) {
        return false;
    }

    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6785_(final double distanceToClosestPlayer) {
        return false;
    }

    /// A bone tames an untamed puppy on the spot and sits him down.
    @Override
    public InteractionResult m_6071_(final Player player, final InteractionHand hand) {
        final ItemStack held = player.m_21120_(hand);
        if (!m_9236_().f_46443_ && !m_21824_() && held.m_150930_(Items.f_42500_)) {
            // onAnimalTame returning true cancels the taming: the puppy stays untamed, the item is
            // kept, and event 6 is broadcast instead of 7.
            if (
                    ForgeEventFactory.onAnimalTame(this, player)
            ) {
                m_9236_().m_7605_(this, (byte) 6);
                return InteractionResult.SUCCESS;
            }
            if (!player.m_150110_().f_35937_) {
                held.m_41774_(1);
            }
            // Once the owner is set, the path and target are dropped so that he does not keep
            // walking or chasing before he is sat down.
            m_21828_(player);
            m_21573_().m_26573_();
            m_6710_(null);
            m_21839_(true);
            m_9236_().m_7605_(this, (byte) 7);
            return InteractionResult.SUCCESS;
        }
        return super.m_6071_(player, hand);
    }

    /// Keeps an untamed, unleashed, unridden puppy with AI near the spot he was first seen at.
    /// Anything else clears the restriction and forgets that spot.
    private void stayNearHome() {
        final CompoundTag memory = getPersistentData();
        // If any of the excluded states holds, home-keeping ends and the home is forgotten, so a
        // puppy that is later released takes his new spot as home.
        if (m_21824_() || m_21523_() || m_20159_() || m_21525_()) {
            if (m_21536_()) {
                m_147271_();
            }
            memory.m_128473_(HOME);
            return;
        }
        if (!memory.m_128441_(HOME)) {
            // The first spot he is seen at becomes home.
            memory.m_128356_(HOME, m_20183_().m_121878_());
        }
        // The home is packed into one long with m_121878_ and unpacked with m_122022_, so these
        // two calls must stay a matching pair.
        final BlockPos home = BlockPos.m_122022_(memory.m_128454_(HOME));
        // Only re-set when the home actually changes.
        if (!m_21536_() || !m_21534_().equals(home)) {
            m_21446_(home, 5);
        }
        // Too far away and no path home: teleport back.
        if (f_19797_ % 10 == 0 && m_20238_(Vec3.m_82539_(home)) > 25.0
                && !m_21573_().m_26519_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5, 1.0)) {
            // The check runs on every 10th tick, and 25.0 is a squared distance: he must be more
            // than 5 blocks away, which matches the radius of 5, and the path attempt to the block
            // centre must also fail.
            m_6021_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        // Stays a puppy for good.
        m_146762_(-24000);
        // The count decrements only while positive and clears MOOD on the tick it reaches 0, so
        // mood(2, 20) returns MOOD to 0 twenty ticks later.
        if (moodTicks > 0 && --moodTicks == 0) {
            f_19804_.m_135381_(MOOD, 0);
        }
        // Growth drains by one on each tick while the challenge flag is false or absent; a growth
        // of 40 reaches 0 after 40 such ticks.
        if (growth() > 0 && !getPersistentData().m_128471_("JerryChallengeHeld")) {
            growth(Math.max(0, growth() - 1));
        }
        // Never targets or holds anger.
        m_6710_(null);
        m_7870_(0);
        stayNearHome();
        // A sitting puppy has any unfinished path stopped on every tick.
        if (m_21827_() && !m_21573_().m_26571_()) {
            m_21573_().m_26573_();
        }

        final CompoundTag memory = getPersistentData();
        // Posture is rebuilt from AWAKE on every tick, so a swipe or a doze lasts only while its
        // condition still holds.
        int posture = AWAKE;
        // A missing "PuppyFrightAt" reads as 0 from the tag, which places the fright moment at
        // game time 0.
        if (memory.m_128403_("PuppyThreat") && !memory.m_128471_("JerryChallengeHeld") && !m_21525_()) {
            // Remember whether he was sitting, and stand him up while frightened.
            if (!memory.m_128441_("FrightenedSit")) {
                memory.m_128379_("FrightenedSit", m_21827_());
                m_21839_(false);
                m_21837_(false);
            }
            // If the threat is not found in this level, frightener is null, the watch branch is
            // skipped and sighted stays false.
            final Entity frightener = ((ServerLevel) m_9236_()).m_8791_(memory.m_128342_("PuppyThreat"));
            // untilTime is the game time minus the fright moment, so a negative value means the
            // moment is still ahead. With the moment at 1000, time 900 gives -100 (watching) and
            // time 1100 gives 100 (frightened).
            final long untilTime = m_9236_().m_46467_() - memory.m_128454_("PuppyFrightAt");
            // Sighted requires a visible threat within 4 blocks (16.0 squared) and in line of
            // sight.
            final boolean sighted = frightener != null && !frightener.m_20145_()
                    && m_20280_(frightener) < 16.0 && m_142582_(frightener);
            // Fright lasts 240 ticks past the moment, and longer while the threat stays sighted;
            // refreshing mood(2, 20) on each of those ticks keeps MOOD at 2 until about 20 ticks
            // after the fright ends.
            if (untilTime < 0 && frightener != null) {
                // Before the fright: watch the threat and swipe at it when close.
                if (m_20280_(frightener) < 144.0) {
                    // 144.0 and 6.25 are squared distances, so he watches the threat within 12
                    // blocks and swipes within 2.5.
                    m_21563_().m_24960_(frightener, 30.0f, 30.0f);
                }
                if (m_20280_(frightener) < 6.25) {
                    posture = SWIPING;
                }
            } else if (untilTime >= 0 && (untilTime < 240 || sighted)) {
                // Mood 2 while frightened.
                mood(2, 20);
                // Once a second, back away from a threat in sight.
                if (sighted && f_19797_ % 20 == 0 && !m_21827_()) {
                    // The vertical part is zeroed before normalising, so the goal lies 2 blocks
                    // straight away on the horizontal plane.
                    final Vec3 away = m_20182_().m_82546_(frightener.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
                    final Vec3 goal = m_20182_().m_82549_(away.m_82490_(2.0));
                    final Path path = m_21573_().m_7864_(BlockPos.m_274446_(goal), 0);
                    // Only a path that actually reaches the goal is followed, at a speed factor of
                    // 1.15.
                    if (path != null && path.m_77403_()) {
                        m_21573_().m_26536_(path, 1.15);
                    }
                }
            } else if (untilTime >= 240 && !sighted) {
                // The fright is over: sit him back down if he was sitting, and forget the threat.
                if (memory.m_128471_("FrightenedSit")) {
                    // Both keys are removed after the sit is restored, so the next threat records
                    // a fresh sit state.
                    m_21839_(true);
                    m_21837_(true);
                }
                memory.m_128473_("FrightenedSit");
                memory.m_128473_("PuppyThreat");
            }
        }

        // Calm, still and at night he grows drowsy, then falls asleep.
        final boolean settled = mood() == 0 && !grown() && !m_9236_().m_46461_()
                && !m_21525_() && m_21573_().m_26571_()
                && m_20184_().m_165925_() < 1.0E-3;
        // Settled must hold on every tick in a row; one failing condition sends restTicks back to
        // 0.
        restTicks = settled ? restTicks + 1 : 0;
        // Spread out per puppy so several do not doze off on the same tick.
        final int drift = Math.floorMod(m_20148_().hashCode(), 60);
        // Only an AWAKE posture can turn drowsy or asleep, so a swipe set earlier in this tick
        // takes precedence.
        if (posture == AWAKE && restTicks > 180 + drift) {
            posture = ASLEEP;
        } else if (posture == AWAKE && restTicks > 100 + drift) {
            posture = DROWSY;
        }
        // An owner far away keeps him awake; otherwise he stops walking to sleep.
        if (posture == ASLEEP && !m_21827_()) {
            final LivingEntity keeper = m_269323_();
            // More than 12 blocks (144.0 squared) from the owner wakes him and restarts the rest
            // count; a puppy without an owner only has his path stopped.
            if (keeper != null && m_20280_(keeper) > 144.0) {
                restTicks = 0;
                posture = AWAKE;
            } else {
                m_21573_().m_26573_();
            }
        }
        f_19804_.m_135381_(POSTURE, posture);
    }

    @Override
    public void m_7380_(final CompoundTag tag) {
        super.m_7380_(tag);
        // Mood is saved together with its remaining ticks, so a mood resumes its countdown after a
        // reload; restTicks and posture are not saved.
        tag.m_128405_("PuppyMood", mood());
        tag.m_128405_("MoodTicks", moodTicks);
        tag.m_128405_("PuppyGrowth", growth());
        tag.m_128379_("Runt", runt());
        tag.m_128379_("Grown", grown());
    }

    @Override
    public void m_7378_(final CompoundTag tag) {
        super.m_7378_(tag);
        mood(tag.m_128451_("PuppyMood"), tag.m_128451_("MoodTicks"));
        growth(tag.m_128451_("PuppyGrowth"));
        runt(tag.m_128471_("Runt"));
        // GROWN is cleared and the age locked again on every load, so a reloaded puppy is never
        // grown.
        f_19804_.m_135381_(GROWN, false);
        m_146762_(-24000);
        // A held challenge does not survive a reload.
        getPersistentData().m_128473_("JerryChallengeHeld");
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // The branches are checked in order: grown, then sitting, then moving, then posture. A
        // still, ungrown puppy plays "swipe" when swiping even with mood 2, and plays
        // "sleepy-idle" when asleep, since ASLEEP has no animation of its own.
        controllers.add(new AnimationController<>(this, "puppy", 5, state -> {
            final var anim = grown()
                    ? ((growth() > 0 && mood() != 2) ? "animation.jerry.attack"
                    : state.isMoving() ? "animation.jerry.walk" : "animation.jerry.idle")
                    : m_21825_() ? "sit"
                    : state.isMoving()
                    ? (mood() == 2 ? "sprinting" : "running")
                    : switch (posture()) {
                        case SWIPING -> "swipe";
                        default -> (mood() == 2 || posture() == DROWSY || posture() == ASLEEP) ? "sleepy-idle" : "idle";
                    };
            return state.setAndContinue(RawAnimation.begin().thenLoop(anim));
        }));
    }
}
