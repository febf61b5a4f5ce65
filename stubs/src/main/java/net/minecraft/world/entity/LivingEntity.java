// Stand-in for Minecraft's LivingEntity: health, attributes, effects, equipment, damage and walking, for running the mod without the game.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Keeps health, effects and equipment in plain fields and drives hurt, death and walking from one
 * tick, posting Forge's living events; much of Minecraft's logic around them is simplified, as
 * noted below.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    private int useItemTicks;
    private BlockPos sleepingPos;
    private boolean jumping;
    private float speed;
    protected int f_20919_;

    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public boolean f_20890_;
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    public int f_20916_;
    public boolean f_20911_;
    public InteractionHand f_20912_;
    public int f_20913_;
    public float f_20921_;
    public float f_20922_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.health = m_21233_();
        m_274367_(0.6F);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.f_41583_);
        }
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_);
    }

    @Override
    protected void m_8097_() {
    }

    // ---- health ----

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public void m_5634_(float amount) {
        // Minecraft posts Forge's heal event here, which can change or cancel the amount; this
        // stub heals without it.
        if (health > 0.0F) {
            m_21153_(health + amount);
        }
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    // ---- attributes ----

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.m_22181_(attribute);
    }

    // Slowness takes 15% off per level.
    public float m_6113_() {
        // Minecraft applies Slowness as a movement-speed attribute modifier and returns the stored
        // speed here; this stub scales it in this getter instead.
        MobEffectInstance slowness = m_21124_(net.minecraft.world.effect.MobEffects.f_19597_);
        return slowness == null ? speed : speed * Math.max(0.0F, 1.0F - 0.15F * (slowness.m_19564_() + 1));
    }

    public void m_7910_(float speed) {
        this.speed = speed;
    }

    // ---- effects ----

    public boolean m_7292_(MobEffectInstance effect) {
        return m_147207_(effect, null);
    }

    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = effects.get(effect.m_19544_());
        // A weaker but longer effect is dropped here, whereas Minecraft keeps it hidden under the
        // stronger one to resume later.
        if (old == null || effect.m_19564_() > old.m_19564_()
                || effect.m_19564_() == old.m_19564_() && effect.m_19557_() > old.m_19557_()) {
            effects.put(effect.m_19544_(), effect);
            return true;
        }
        return false;
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    public boolean m_21195_(MobEffect effect) {
        return effects.remove(effect) != null;
    }

    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    public Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    public Map<MobEffect, MobEffectInstance> m_21221_() {
        return effects;
    }

    protected void m_21217_() {
        Iterator<MobEffectInstance> it = effects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tickDown()) {
                it.remove();
            }
        }
    }

    // ---- equipment ----

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    // Starts the arm swing, which takes six ticks.
    public void m_6674_(InteractionHand hand) {
        // The six-tick length is fixed in this stub; in Minecraft Haste shortens and Mining
        // Fatigue lengthens the swing.
        if (!f_20911_ || f_20913_ >= 3 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    protected void m_21203_() {
        if (f_20911_) {
            f_20913_++;
            if (f_20913_ >= 6) {
                f_20913_ = 0;
                f_20911_ = false;
            }
        } else {
            f_20913_ = 0;
        }
        f_20921_ = f_20922_;
        f_20922_ = f_20913_ / 6.0F;
    }

    // Swing progress from 0 to 1, eased by the partial tick.
    public float m_21324_(float partial) {
        float diff = f_20922_ - f_20921_;
        if (diff < 0.0F) {
            diff++;
        }
        return f_20921_ + diff * partial;
    }

    @Override
    public float m_5675_(float partial) {
        return partial == 1.0F ? f_20885_ : f_20886_ + (f_20885_ - f_20886_) * partial;
    }

    // ---- using items ----

    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    public ItemStack m_21211_() {
        return useItem;
    }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && !m_6117_()) {
            useItem = stack;
            useItemRemaining = stack.m_41779_();
            useItemTicks = 0;
        }
    }

    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
        useItemTicks = 0;
    }

    public int m_21252_() {
        return useItemTicks;
    }

    // ---- sleeping, climbing, flying ----

    public Optional<BlockPos> m_21257_() {
        return Optional.ofNullable(sleepingPos);
    }

    public void m_21253_() {
        sleepingPos = null;
    }

    public boolean m_5803_() {
        return sleepingPos != null;
    }

    public void m_5796_() {
        if (sleepingPos != null) {
            m_21253_();
            m_20124_(Pose.STANDING);
        }
    }

    // On a climbable block (a ladder): the block at the feet is in the climbable tag.
    public boolean m_6147_() {
        return m_9236_().m_8055_(m_20183_()).m_204336_(BlockTags.f_13082_);
    }

    public boolean m_21255_() {
        return false;
    }

    public void m_6862_(boolean jumping) {
        this.jumping = jumping;
    }

    public boolean m_6162_() {
        return false;
    }

    // ---- rotation ----

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yaw) {
        f_20885_ = yaw;
    }

    @Override
    public void m_5618_(float yaw) {
        f_20883_ = yaw;
    }

    // ---- line of sight ----

    // Clear when no block lies on the straight line between the two eyes.
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) {
            return false;
        }
        Vec3 from = m_146892_();
        Vec3 to = other.m_146892_();
        if (from.m_82557_(to) > 128.0D * 128.0D) {
            return false;
        }
        return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                .m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    // ---- damage ----

    public DamageSources m_269291_() {
        return m_9236_().m_269111_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) {
            return false;
        }
        // Forge's attack event may cancel the hit.
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) {
            return false;
        }
        // Within the invulnerable time only the part above the last hit counts, without knockback.
        boolean fresh = true;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20916_ = 10;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) {
            m_6703_(living);
            living.m_21335_(this);
        }
        if (fresh && attacker != null) {
            m_147240_(0.4D, attacker.m_20185_() - m_20185_(), attacker.m_20189_() - m_20189_());
        }
        if (m_21224_()) {
            m_6667_(source);
        } else {
            SoundEvent hurt = m_7975_(source);
            if (hurt != null) {
                m_5496_(hurt, 1.0F, 1.0F);
            }
        }
        return true;
    }

    // Resistance takes a fifth off per level.
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return;
        }
        // Forge's hurt event may change or cancel the damage, then its damage event may change it again.
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0F) {
            return;
        }
        amount = hurt.getAmount();
        // Only Resistance reduces damage in this stub; Minecraft also applies armour, enchantment
        // protection and absorption hearts here.
        MobEffectInstance resistance = m_21124_(net.minecraft.world.effect.MobEffects.f_19606_);
        if (resistance != null) {
            amount *= Math.max(0.0F, 1.0F - 0.2F * (resistance.m_19564_() + 1));
        }
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() <= 0.0F) {
            return;
        }
        m_21153_(m_21223_() - damage.getAmount());
    }

    public void m_6667_(DamageSource source) {
        if (m_213877_() || f_20890_) {
            return;
        }
        // Canceling Forge's death event keeps the entity alive.
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        // Minecraft's death also drops loot and experience and credits the killer; this stub only
        // flags death, plays the sound and sets the pose.
        f_20890_ = true;
        SoundEvent death = m_5592_();
        if (death != null) {
            m_5496_(death, 1.0F, 1.0F);
        }
        m_20124_(Pose.DYING);
    }

    // After dying the body stays for 20 ticks, then is removed.
    protected void m_6153_() {
        f_20919_++;
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) {
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    public void m_147240_(double strength, double x, double z) {
        strength *= 1.0D - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0D) {
            return;
        }
        f_19864_ = true;
        Vec3 motion = m_20184_();
        Vec3 push = new Vec3(x, 0.0D, z);
        push = push.m_82556_() < 1.0E-7D ? Vec3.f_82478_ : push.m_82541_().m_82490_(strength);
        m_20334_(motion.f_82479_ / 2.0D - push.f_82479_, m_20096_() ? Math.min(0.4D, motion.f_82480_ / 2.0D + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0D - push.f_82481_);
    }

    public boolean m_7327_(Entity target) {
        m_21335_(target);
        return false;
    }

    public boolean m_6779_(LivingEntity target) {
        return !(target instanceof net.minecraft.world.entity.player.Player player && (player.m_5833_() || player.m_7500_()));
    }

    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    public void m_6703_(LivingEntity attacker) {
        lastHurtByMob = attacker;
        lastHurtByMobTimestamp = f_19797_;
    }

    public LivingEntity m_21214_() {
        return lastHurtMob;
    }

    public int m_21215_() {
        return lastHurtMobTimestamp;
    }

    public void m_21335_(Entity target) {
        lastHurtMob = target instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = f_19797_;
    }

    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    protected SoundEvent m_5592_() {
        return null;
    }

    protected float m_6121_() {
        return 1.0F;
    }

    public float m_6100_() {
        return 1.0F;
    }

    // ---- pushing ----

    @Override
    public boolean m_6094_() {
        return m_6084_() && !m_5833_() && !m_6147_();
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    protected void m_7324_(Entity entity) {
        entity.m_7334_(this);
    }

    protected void m_6138_() {
        if (m_9236_() == null) {
            return;
        }
        for (Entity other : m_9236_().m_6249_(this, m_20191_(), Entity::m_6094_)) {
            m_7324_(other);
        }
    }

    // ---- ticking ----

    @Override
    public void m_8119_() {
        // Canceling Forge's living tick event skips this tick.
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
            return;
        }
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            m_21217_();
        }
        if (m_6117_()) {
            useItemTicks++;
            // Running out just stops use here; Minecraft instead completes the use, letting the
            // item finish, such as food being eaten.
            if (useItemRemaining > 0 && --useItemRemaining == 0) {
                m_5810_();
            }
        }
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        m_21203_();
        if (f_20916_ > 0) {
            f_20916_--;
        }
        if (m_21224_()) {
            m_6153_();
            return;
        }
        m_8107_();
        double dx = m_20185_() - f_19854_;
        double dz = m_20189_() - f_19856_;
        f_267362_.m_267566_(Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 1.0F), 0.4F);
    }

    public void m_8107_() {
        // An entity without effective AI (a mob with NoAI) neither thinks nor moves.
        if (!m_21515_()) {
            f_20900_ = 0.0F;
            f_20902_ = 0.0F;
            return;
        }
        if (!m_9236_().f_46443_ && !m_6107_()) {
            m_6140_();
        }
        if (m_6107_()) {
            f_20900_ = 0.0F;
            f_20902_ = 0.0F;
            jumping = false;
        }
        // Jumps on every grounded tick while held; Minecraft waits ten ticks between jumps and
        // swims up in fluids instead.
        if (jumping && m_20096_()) {
            m_6135_();
        }
        m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
        if (!m_9236_().f_46443_) {
            m_6138_();
        }
    }

    public boolean m_21515_() {
        return true;
    }

    protected boolean m_6107_() {
        return m_21224_();
    }

    protected void m_6140_() {
    }

    protected void m_6135_() {
        // A fixed 0.42 upward here; Minecraft scales it by the block's jump factor, adds Jump
        // Boost and pushes forward when sprinting.
        m_20256_(new Vec3(m_20184_().f_82479_, 0.42D, m_20184_().f_82481_));
    }

    // Walks by the forward and strafe inputs at the current speed, with gravity and drag.
    public void m_7023_(Vec3 input) {
        Vec3 motion = m_20184_();
        double length = input.m_82556_();
        if (length > 1.0E-7D) {
            Vec3 move = (length > 1.0D ? input.m_82541_() : input).m_82490_(m_6113_() * (m_20096_() ? 1.0D : 0.2D));
            double sin = Math.sin(Math.toRadians(m_146908_()));
            double cos = Math.cos(Math.toRadians(m_146908_()));
            motion = motion.m_82520_(move.f_82479_ * cos - move.f_82481_ * sin, 0.0D, move.f_82481_ * cos + move.f_82479_ * sin);
        }
        m_20256_(motion);
        m_6478_(MoverType.SELF, motion);
        // Gravity and drag act on the motion left after the move.
        Vec3 after = m_20184_();
        // Ground drag is the plain-block value everywhere, so ice and slime friction, fluid
        // movement, Slow Falling and Levitation are not modelled as in Minecraft.
        double drag = m_20096_() ? 0.546D : 0.91D;
        m_20334_(after.f_82479_ * drag, (after.f_82480_ - (m_20068_() ? 0.0D : 0.08D)) * 0.98D, after.f_82481_ * drag);
        if (f_19862_ && m_20096_() && input.f_82481_ > 0.0D) {
            m_6135_();
        }
    }

    protected void m_7355_(BlockPos pos, BlockState state) {
    }

    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // Moves straight to the target, ignoring the step count and teleport flag; Minecraft
        // spreads the move over the given steps.
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
    }

    // ---- saving ----

    @Override
    public void m_7380_(CompoundTag tag) {
        // Effects are saved as a compound keyed by effect id, whereas Minecraft writes effects and
        // attributes as lists and also saves death time and absorption.
        tag.m_128350_("Health", health);
        tag.m_128405_("HurtTime", f_20916_);
        CompoundTag effectsTag = new CompoundTag();
        for (MobEffectInstance effect : effects.values()) {
            net.minecraft.resources.ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.f_256974_.m_7981_(effect.m_19544_());
            if (key != null) {
                effectsTag.m_128365_(key.toString(), effect.m_19555_(new CompoundTag()));
            }
        }
        tag.m_128365_("ActiveEffects", effectsTag);
        CompoundTag base = new CompoundTag();
        attributes.save(base);
        tag.m_128365_("Attributes", base);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Attributes")) {
            attributes.load(tag.m_128469_("Attributes"));
        }
        if (tag.m_128441_("Health")) {
            // Health is taken as saved without clamping to the maximum, whereas Minecraft sets it
            // through the clamping setter.
            health = tag.m_128457_("Health");
        }
        effects.clear();
        CompoundTag effectsTag = tag.m_128469_("ActiveEffects");
        for (String key : effectsTag.m_128431_()) {
            MobEffect effect = net.minecraft.core.registries.BuiltInRegistries.f_256974_.m_7745_(new net.minecraft.resources.ResourceLocation(key));
            if (effect != null) {
                effects.put(effect, MobEffectInstance.load(effect, effectsTag.m_128469_(key)));
            }
        }
    }
}
