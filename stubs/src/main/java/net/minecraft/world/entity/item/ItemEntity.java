// Stand-in for Minecraft's ItemEntity: an item stack lying in the world, picked up by players after its delay and gone after its lifespan, for running the mod without the game.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Unlike the game's item entity, this one never merges with nearby items, never floats in water
 * and fires no Forge expiry or pickup event, so a stack that reaches its lifespan is always
 * removed.
 */
public class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;

    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private int health = 5;
    private UUID thrower;
    private UUID target;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_146922_(f_19796_.m_188501_() * 360.0F);
        m_20334_(f_19796_.m_188500_() * 0.2D - 0.1D, 0.2D, f_19796_.m_188500_() * 0.2D - 0.1D);
        m_32045_(stack);
        lifespan = stack.m_41619_() ? 6000 : stack.m_41720_().getEntityLifespan(stack, level);
    }

    @Override
    protected void m_8097_() {
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void m_32045_(ItemStack stack) {
        item = stack;
    }

    public void m_32010_(int delay) {
        pickupDelay = delay;
    }

    public void m_32060_() {
        pickupDelay = 10;
    }

    public void m_32061_() {
        pickupDelay = 0;
    }

    public void m_32064_() {
        age = -6000;
    }

    public void m_149678_() {
        age = INFINITE_LIFETIME;
    }

    public void m_266426_(UUID thrower) {
        this.thrower = thrower;
    }

    // The thrower, when it is loaded.
    public Entity m_19749_() {
        return thrower != null && m_9236_() instanceof ServerLevel server ? server.m_8791_(thrower) : null;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Any item takes damage here, unlike the game, where fireproof items ignore fire and
        // nether stars ignore explosions.
        if (m_6673_(source) || item.m_41619_()) {
            return false;
        }
        health -= (int) amount;
        if (health <= 0) {
            m_146870_();
        }
        return true;
    }

    // Falls, ages out after its lifespan, and is picked up by a player touching it once the delay is over.
    @Override
    public void m_8119_() {
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) {
            pickupDelay--;
        }
        if (!m_20068_()) {
            m_20256_(m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        }
        m_6478_(MoverType.SELF, m_20184_());
        // A fixed ground drag, unlike the game, which scales it by the friction of the block
        // underneath, so items do not slide farther on ice here.
        double drag = m_20096_() ? 0.5D : 0.98D;
        m_20334_(m_20184_().f_82479_ * drag, m_20184_().f_82480_ * 0.98D, m_20184_().f_82481_ * drag);
        if (m_9236_().f_46443_) {
            return;
        }
        if (age != INFINITE_LIFETIME) {
            age++;
        }
        if (age != INFINITE_LIFETIME && age >= lifespan) {
            m_146870_();
            return;
        }
        if (pickupDelay == 0) {
            for (Player player : m_9236_().m_45976_(Player.class, m_20191_().m_82377_(1.0D, 0.5D, 1.0D))) {
                m_6123_(player);
                if (m_213877_()) {
                    break;
                }
            }
        }
    }

    // A player touching the item takes what fits into its inventory.
    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || pickupDelay != 0 || player.m_5833_() || !player.m_6084_()
                || target != null && !target.equals(player.m_20148_())) {
            return;
        }
        player.m_150109_().m_36054_(item);
        if (item.m_41619_()) {
            m_146870_();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128405_("Health", health);
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
        tag.m_128405_("Lifespan", lifespan);
        if (thrower != null) {
            tag.m_128362_("Thrower", thrower);
        }
        if (target != null) {
            tag.m_128362_("Owner", target);
        }
        if (!item.m_41619_()) {
            tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        health = tag.m_128451_("Health");
        age = tag.m_128451_("Age");
        pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128441_("Lifespan")) {
            lifespan = tag.m_128451_("Lifespan");
        }
        thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
        target = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        if (item.m_41619_()) {
            m_146870_();
        }
    }
}
