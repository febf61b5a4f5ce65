/*
 * Runs a mob that moves and attacks only when no player can see it, guarding a home point recorded
 * on its first server tick. Each server tick it decides whether it is frozen: the pile style
 * always freezes, and so does any living, non-spectating player within 32 blocks who has the hound
 * in view. While frozen, motion and rotation are pinned. The AI step keeps the hound only while
 * the liberation manager treats it as a rescue actor. It then hunts the nearest eligible player,
 * counts alert ticks until it is awake, and strikes on a cooldown. It is invulnerable to ordinary
 * damage and ignores pushes, knockback and vanilla combat hooks.
 */
package com.evtenia.jerry.entity;

import com.evtenia.jerry.ai.liberation;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class hound extends PathfinderMob {

    public static final int GREY = 0;
    public static final int DARK = 1;
    public static final int UPRIGHT = 2;
    public static final int PILE = 3;

    private static final EntityDataAccessor<Integer> STYLE = SynchedEntityData.m_135353_(hound.class, EntityDataSerializers.f_135028_);

    /**
     * Climbs by one per AI step while prey exists, capped at 20; at 20 the hound is awake and a
     * cue sound plays once.
     */
    private int alertTicks;
    /**
     * Ticks left before another strike; set to 35 after each attempt.
     */
    private int strikeDelay;
    private boolean frozen = true;
    /**
     * Position on the first server tick. Prey must be within 28 blocks of it, and it is saved so a
     * reload keeps the same guard area.
     */
    private Vec3 home;

    public hound(EntityType<? extends hound> type, Level level) {
        super(type, level);
        // Persistent, invulnerable, and worth no experience.
        m_21530_();
        m_20331_(true);
        f_21364_ = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        return m_21552_()
                .m_22268_(Attributes.f_22276_, 12.0D)
                .m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 24.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(STYLE, GREY);
    }

    public int style() {
        return f_19804_.m_135370_(STYLE);
    }

    public void style(int style) {
        // Out-of-range styles clamp to the nearest end: style(7) gives PILE, style(-2) gives GREY.
        f_19804_.m_135381_(STYLE, Math.max(GREY, Math.min(PILE, style)));
    }

    /**
     * No goals are registered; all behaviour comes from the server AI step below.
     */
    @Override
    protected void m_8099_() {
    }

    public boolean awake() {
        return alertTicks >= 20;
    }

    public boolean observed() {
        if (!(m_9236_() instanceof ServerLevel server)) {
            // On clients it always reports being watched; only the server's answer drives
            // freezing.
            return true;
        }
        // 1024 is 32 squared, so only players within 32 blocks count.
        return server.m_6907_().stream().anyMatch(p -> p.m_6084_()
                && !p.m_5833_()
                && m_20280_(p) < 1024.0D
                && sees(p));
    }

    // Samples points at the bottom, middle and top of the hound against the player's view cone and line of sight.
    private boolean sees(Player player) {
        Vec3 eye = player.m_146892_();
        Vec3 gaze = player.m_20252_(1.0F);
        for (double height : new double[]{0.25D, 0.75D, 1.0D}) {
            Vec3 point = m_20182_().m_82520_(0.0D, m_20206_() * height, 0.0D);
            Vec3 offset = point.m_82546_(eye);
            // The dot product of the look vector with the unit direction must be at least 0.25,
            // roughly within 75 degrees of the gaze, before a raycast is spent on that point.
            if (gaze.m_82526_(offset.m_82541_()) < 0.25D) {
                continue;
            }
            // The ray tests block colliders only and ignores fluids, so water never hides the
            // hound.
            if (m_9236_().m_45547_(new ClipContext(eye, point, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_8119_() {
        if (!m_9236_().f_46443_) {
            if (home == null) {
                home = m_20182_();
            }
            // Freezing is decided fresh every server tick, before the parent tick runs movement
            // and AI.
            frozen = style() == PILE || observed();
            if (strikeDelay > 0) {
                strikeDelay--;
            }
            if (frozen) {
                m_21573_().m_26573_();
                m_7910_(0.0F);
                m_21570_(0.0F);
                m_21564_(0.0F);
                // Horizontal velocity is zeroed and upward velocity dropped, so a frozen hound can
                // still fall but never rise.
                m_20334_(0.0D, Math.min(0.0D, m_20184_().f_82480_), 0.0D);
            }
        }
        // Yaw is captured before the parent tick and written back to every body, head and rotation
        // field afterwards, so the look control cannot turn a frozen hound.
        float yaw = m_146908_();
        super.m_8119_();
        if (!m_9236_().f_46443_ && frozen) {
            m_146922_(yaw);
            f_20886_ = yaw;
            f_20885_ = yaw;
            f_20884_ = yaw;
            f_20883_ = yaw;
            m_146926_(0.0F);
            m_20334_(0.0D, Math.min(0.0D, m_20184_().f_82480_), 0.0D);
        }
    }

    @Override
    protected void m_8024_() {
        ServerLevel server = (ServerLevel) m_9236_();
        if (!liberation.get(server.m_7654_()).isRescueActor(this)) {
            // A hound the liberation manager no longer treats as a rescue actor removes itself.
            m_146870_();
            return;
        }
        // Target and last attacker are cleared every step so vanilla targeting never takes over.
        m_6710_(null);
        m_6703_(null);
        if (frozen || style() == PILE) {
            return;
        }

        // Prey must be alive, not spectating, not in creative, within 24 blocks (576 squared), and
        // within 28 blocks of home (784 squared); the nearest wins.
        Player prey = server.m_6907_().stream()
                .filter(p -> p.m_6084_() && !p.m_5833_() && !p.m_7500_())
                .filter(p -> m_20280_(p) < 576.0D)
                .filter(p -> home == null || home.m_82557_(p.m_20182_()) < 784.0D)
                .min(Comparator.comparingDouble(this::m_20280_))
                .orElse(null);
        if (prey == null) {
            m_21573_().m_26573_();
            return;
        }

        if (!awake()) {
            alertTicks = Math.min(20, alertTicks + 1);
            if (awake()) {
                m_5496_(SoundEvents.f_12619_, 0.4F, 0.6F);
            }
        }
        m_21563_().m_24960_(prey, 20.0F, 20.0F);
        // The path is refreshed every 10 ticks or as soon as navigation runs out.
        if (f_19797_ % 10 == 0 || m_21573_().m_26571_()) {
            m_21573_().m_5624_(prey, 1.15D);
        }
        // A strike needs the cooldown at zero, prey within 1.5 blocks (2.25 squared) and line of
        // sight. The 35-tick cooldown starts even when the hit is rejected; knockback and sound
        // follow only a hit that lands.
        if (strikeDelay == 0 && m_20280_(prey) < 2.25D && m_142582_(prey)) {
            strikeDelay = 35;
            if (prey.m_6469_(m_269291_().m_269333_(this), 1.0F)) {
                prey.m_147240_(0.22D, m_20185_() - prey.m_20185_(), m_20189_() - prey.m_20189_());
                m_5496_(SoundEvents.f_12619_, 0.55F, 0.7F);
            }
        }
    }

    /**
     * Never despawns with distance; removal comes only from the rescue check.
     */
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    /**
     * Push, knockback and attack overrides from here down do nothing or return false, so neither
     * outside forces nor vanilla combat paths move the hound or act through it.
     */
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    public boolean m_6097_() {
        return false;
    }

    // Only damage that bypasses invulnerability can hurt the hound.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return source.m_269533_(DamageTypeTags.f_268738_) && super.m_6469_(source, amount);
    }

    @Override
    public boolean m_7327_(Entity entity) {
        return false;
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        return false;
    }

    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {
    }

    // Only self-driven movement is applied; while frozen the hound keeps just its vertical motion.
    @Override
    public void m_6478_(MoverType type, Vec3 movement) {
        if (type == MoverType.SELF) {
            super.m_6478_(type,
                    !m_9236_().f_46443_ && (frozen || style() == PILE) ? new Vec3(0.0D, movement.f_82480_, 0.0D) : movement);
        }
    }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12618_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("AlertTicks", alertTicks);
        tag.m_128405_("StrikeDelay", strikeDelay);
        if (home != null) {
            tag.m_128347_("HomeX", home.f_82479_);
            tag.m_128347_("HomeY", home.f_82480_);
            tag.m_128347_("HomeZ", home.f_82481_);
        }
        tag.m_128405_("Style", style());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Loaded counters are clamped to their ranges: alert 0..20, strike delay 0..35.
        alertTicks = Math.max(0, Math.min(20, tag.m_128451_("AlertTicks")));
        style(tag.m_128451_("Style"));
        strikeDelay = Math.max(0, Math.min(35, tag.m_128451_("StrikeDelay")));
        // Only HomeX is checked; the Y and Z keys are assumed to be saved alongside it.
        if (tag.m_128441_("HomeX")) {
            home = new Vec3(tag.m_128459_("HomeX"), tag.m_128459_("HomeY"), tag.m_128459_("HomeZ"));
        }
    }
}
