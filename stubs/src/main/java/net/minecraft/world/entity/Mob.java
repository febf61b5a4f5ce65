// Stand-in for Minecraft's Mob: goals, navigation, move, look and jump control, target, leash and restriction, for running the mod without the game.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Keeps target, AI flags, leash and restriction in plain fields, and runs goals, navigation and
 * controls in the AI step.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected LookControl f_21365_;
    protected MoveControl f_21342_;
    protected JumpControl f_21343_;
    protected PathNavigation f_21344_;
    protected int f_21364_;
    public int f_21363_;
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private Entity leashHolder;
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.f_21344_ = m_6037_(level);
        if (level != null && !level.f_46443_) {
            m_8099_();
        }
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D).m_22266_(Attributes.f_22282_);
    }

    protected void m_8099_() {
    }

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    // A mob riding another mob is steered by its vehicle's navigation and move control.
    public PathNavigation m_21573_() {
        return m_20202_() instanceof Mob vehicle ? vehicle.m_21573_() : f_21344_;
    }

    public LookControl m_21563_() {
        return f_21365_;
    }

    public MoveControl m_21566_() {
        return m_20202_() instanceof Mob vehicle ? vehicle.m_21566_() : f_21342_;
    }

    public JumpControl m_21569_() {
        return f_21343_;
    }

    // ---- target ----

    public LivingEntity m_5448_() {
        return target;
    }

    // Forge's change-target event may replace the target or cancel the change.
    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            this.target = event.getNewTarget();
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Only the attribute value is dealt; Minecraft also applies weapon enchantment damage,
        // knockback and fire.
        float damage = (float) m_21133_(Attributes.f_22281_);
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hit) {
            m_21335_(target);
        }
        return hit;
    }

    // ---- AI switches ----

    public boolean m_21525_() {
        return noAi;
    }

    @Override
    public boolean m_21515_() {
        return !noAi;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public void m_21530_() {
        persistenceRequired = true;
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return true;
    }

    // Setting the walking speed also sets the forward input, as the move control expects.
    @Override
    public void m_7910_(float speed) {
        super.m_7910_(speed);
        m_21564_(speed);
    }

    public int m_8132_() {
        return 40;
    }

    public int m_8085_() {
        return 75;
    }

    public void m_21564_(float zza) {
        f_20902_ = zza;
    }

    public void m_21570_(float xxa) {
        f_20900_ = xxa;
    }

    // ---- leash ----

    public boolean m_21523_() {
        return leashHolder != null;
    }

    public Entity m_21524_() {
        return leashHolder;
    }

    /**
     * The broadcast flag is ignored, whereas Minecraft sends the leash change to clients.
     */
    public void m_21463_(Entity holder, boolean broadcast) {
        leashHolder = holder;
    }

    /**
     * Both flags are ignored, whereas Minecraft sends the removal to clients and may drop a lead
     * item.
     */
    public void m_21455_(boolean broadcast, boolean dropLead) {
        leashHolder = null;
    }

    // ---- restriction ----

    public void m_21446_(BlockPos center, int radius) {
        restrictCenter = center;
        restrictRadius = radius;
    }

    public BlockPos m_21534_() {
        return restrictCenter;
    }

    public boolean m_21536_() {
        return restrictRadius != -1.0F;
    }

    public void m_147271_() {
        restrictRadius = -1.0F;
    }

    // ---- spawning ----

    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            SpawnGroupData group, CompoundTag tag) {
        // Returns the group untouched; Minecraft also adds a random follow-range modifier and may
        // make the mob left-handed.
        return group;
    }

    // ---- sounds ----

    protected SoundEvent m_7515_() {
        return null;
    }

    public int m_8100_() {
        return 80;
    }

    public void m_8032_() {
        SoundEvent sound = m_7515_();
        if (sound != null) {
            m_5496_(sound, m_6121_(), m_6100_());
        }
    }

    // ---- interaction ----

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!m_6084_()) {
            return InteractionResult.PASS;
        }
        return m_6071_(player, hand);
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- ticking ----

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && m_6084_() && f_19796_.m_188503_(1000) < f_21363_++) {
            f_21363_ = -m_8100_();
            m_8032_();
        }
    }

    // Goals, then navigation, then the controls, then the mob's own step.
    @Override
    protected void m_6140_() {
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        m_8024_();
        f_21342_.m_8126_();
        f_21365_.m_8128_();
        f_21343_.m_8124_();
    }

    protected void m_8024_() {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Saves only these two flags; Minecraft also saves equipment, leash and loot data.
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("NoAI", noAi);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
    }
}
