// Stand-in for Minecraft's Boat: a wooden vehicle for two that floats, is ridden by clicking and breaks when hit, for running the mod without the game.
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Carries up to two riders and breaks after enough damage, but unlike Minecraft's Boat it never
 * floats, paddles or steers: each tick it only falls and slows.
 */
public class Boat extends Entity {
    public enum Type {
        OAK("oak"), SPRUCE("spruce"), BIRCH("birch"), JUNGLE("jungle"), ACACIA("acacia"), CHERRY("cherry"),
        DARK_OAK("dark_oak"), MANGROVE("mangrove"), BAMBOO("bamboo");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String m_38429_() {
            return name;
        }

        public static Type m_38432_(String name) {
            for (Type type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return OAK;
        }
    }

    private Type variant = Type.OAK;
    private float damage;
    private int hurtTime;

    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    public Boat(Level level, double x, double y, double z) {
        this(EntityType.f_20552_, level);
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
    }

    @Override
    protected void m_8097_() {
    }

    public Type m_28554_() {
        return variant;
    }

    public void m_28464_(Type type) {
        variant = type;
    }

    protected int m_213801_() {
        return 2;
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Minecraft's Boat also refuses a rider while its eyes are under water; here only the
        // count of two is checked.
        return m_20197_().size() < m_213801_();
    }

    @Override
    public LivingEntity m_6688_() {
        return m_146895_() instanceof LivingEntity living ? living : null;
    }

    @Override
    public double m_6048_() {
        return -0.1D;
    }

    // The first rider sits at the front, the second at the back.
    @Override
    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (!m_20363_(passenger)) {
            return;
        }
        float along = 0.0F;
        if (m_20197_().size() > 1) {
            along = m_20197_().indexOf(passenger) == 0 ? 0.2F : -0.6F;
        }
        Vec3 offset = new Vec3(along, 0.0D, 0.0D).m_82524_(-m_146908_() * ((float) Math.PI / 180.0F) - ((float) Math.PI / 2.0F));
        move.m_20372_(passenger, m_20185_() + offset.f_82479_, m_20186_() + m_6048_() + passenger.m_6049_(),
                m_20189_() + offset.f_82481_);
    }

    // Beside the boat, on the side away from its heading.
    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        double reach = (m_20205_() + passenger.m_20205_()) / 2.0D + 0.5D;
        Vec3 side = new Vec3(reach, 0.0D, 0.0D).m_82524_(-m_146908_() * ((float) Math.PI / 180.0F));
        return new Vec3(m_20185_() + side.f_82479_, m_20186_(), m_20189_() + side.f_82481_);
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return true;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        if (!m_9236_().f_46443_) {
            return player.m_20329_(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        return InteractionResult.SUCCESS;
    }

    // Breaks after enough damage, at once for a creative player.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return false;
        }
        if (m_9236_().f_46443_ || m_213877_()) {
            return true;
        }
        hurtTime = 10;
        damage += amount * 10.0F;
        boolean creative = source.m_7639_() instanceof Player player && player.m_150110_().f_35937_;
        // Discarding here drops nothing, whereas Minecraft's Boat drops its item unless a creative
        // player broke it.
        if (creative || damage > 40.0F) {
            m_146870_();
        }
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (damage > 0.0F) {
            damage -= 1.0F;
        }
        Vec3 motion = m_20184_();
        if (!m_20068_() && !m_20096_()) {
            motion = motion.m_82520_(0.0D, -0.04D, 0.0D);
        }
        m_6478_(MoverType.SELF, motion);
        m_20334_(motion.f_82479_ * 0.9D, m_20096_() ? 0.0D : motion.f_82480_ * 0.98D, motion.f_82481_ * 0.9D);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("Type", variant.m_38429_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Type")) {
            variant = Type.m_38432_(tag.m_128461_("Type"));
        }
    }
}
