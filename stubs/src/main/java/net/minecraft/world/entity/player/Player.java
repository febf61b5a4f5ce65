// Stand-in for Minecraft's Player: inventory, abilities, food, menus and pose of a player, for running the mod without the game.
package net.minecraft.world.entity.player;

import java.util.Collection;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Unlike the game's player, this one never ticks its food data, so hunger does not change, and it
 * does not save ender chest contents.
 */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer f_36094_ = new PlayerEnderChestContainer();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    protected FoodData f_36097_ = new FoodData();
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    private Pose forcedPose;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        // The profile's id is used as it is, where the game derives one from the name when the
        // profile has none.
        m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    public abstract boolean m_5833_();

    public abstract boolean m_7500_();

    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public FoodData m_36324_() {
        return f_36097_;
    }

    public PlayerEnderChestContainer m_36327_() {
        return f_36094_;
    }

    // ---- equipment lives in the inventory ----

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            case FEET -> inventory.f_35975_.get(0);
            case LEGS -> inventory.f_35975_.get(1);
            case CHEST -> inventory.f_35975_.get(2);
            case HEAD -> inventory.f_35975_.get(3);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, value);
            case OFFHAND -> inventory.f_35976_.set(0, value);
            case FEET -> inventory.f_35975_.set(0, value);
            case LEGS -> inventory.f_35975_.set(1, value);
            case CHEST -> inventory.f_35975_.set(2, value);
            case HEAD -> inventory.f_35975_.set(3, value);
        }
    }

    // ---- items ----

    public boolean m_36356_(ItemStack stack) {
        return inventory.m_36054_(stack);
    }

    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        return m_7197_(stack, false, includeThrower);
    }

    // Drops a stack in front of the player; the item is thrown along the look direction.
    public ItemEntity m_7197_(ItemStack stack, boolean scatter, boolean includeThrower) {
        if (stack.m_41619_()) {
            return null;
        }
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        item.m_32010_(40);
        if (includeThrower) {
            item.m_266426_(m_20148_());
        }
        // The scatter flag is ignored and there is no random spread, unlike the game, which throws
        // a scattered stack in a random direction and jitters a normal throw.
        Vec3 look = m_20154_().m_82490_(0.3D);
        item.m_20334_(look.f_82479_, look.f_82480_ + 0.1D, look.f_82481_);
        if (!m_9236_().f_46443_) {
            m_9236_().m_7967_(item);
        }
        return item;
    }

    // Forge: whether a block is within reach of the eyes, with some extra margin.
    public boolean canReach(BlockPos pos, double padding) {
        // Fixed reach values, where Forge takes the block reach attribute, so changes to that
        // attribute have no effect here.
        double reach = (m_7500_() ? 5.0D : 4.5D) + padding;
        return m_146892_().m_82557_(Vec3.m_82512_(pos)) < reach * reach;
    }

    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) {
        // Only the build flag counts, unlike the game, which in adventure mode still allows blocks
        // named by the stack's place tags.
        return abilities.f_35938_;
    }

    public boolean m_36391_(boolean canAlwaysEat) {
        return abilities.f_35934_ || canAlwaysEat || f_36097_.m_38721_();
    }

    // ---- menus ----

    public void m_6915_() {
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    public int m_7279_(Collection<Recipe<?>> recipes) {
        return 0;
    }

    public int m_7281_(Collection<Recipe<?>> recipes) {
        return 0;
    }

    public void m_7902_(ResourceLocation[] recipes) {
    }

    // ---- sleeping and pose ----

    public void m_6145_(boolean wakeImmediately, boolean updateLevel) {
        m_5796_();
    }

    public Pose getForcedPose() {
        return forcedPose;
    }

    public void setForcedPose(Pose pose) {
        forcedPose = pose;
        if (pose != null) {
            m_20124_(pose);
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return switch (pose) {
            case SLEEPING, DYING -> EntityDimensions.m_20398_(0.2F, 0.2F);
            case CROUCHING -> EntityDimensions.m_20395_(0.6F, 1.5F);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.m_20395_(0.6F, 0.6F);
            default -> EntityDimensions.m_20395_(0.6F, 1.8F);
        };
    }

    @Override
    protected float m_6380_(Pose pose, EntityDimensions size) {
        return switch (pose) {
            case SLEEPING -> 0.2F;
            case CROUCHING -> 1.27F;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            default -> 1.62F;
        };
    }

    // ---- damage and ticking ----

    @Override
    public boolean m_6673_(DamageSource source) {
        // The game checks the drowning, fall, fire and freeze damage game rules here; this stub
        // does not.
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_7986_() && source.m_7639_() != null;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Invulnerable abilities refuse damage unless its type bypasses invulnerability (/kill's does).
        if ((abilities.f_35934_ || m_5833_()) && !source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        // Unlike the game, damage from mobs is not scaled by difficulty.
        return super.m_6469_(source, amount);
    }

    // A dead player stays in the level until it respawns.
    @Override
    protected void m_6153_() {
    }

    // Forge's player tick events run before and after the tick.
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        playerTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    private void playerTick() {
        if (forcedPose != null && m_20089_() != forcedPose) {
            m_20124_(forcedPose);
        } else if (forcedPose == null && !m_5803_() && !m_21224_()) {
            Pose wanted = m_6144_() ? Pose.CROUCHING : Pose.STANDING;
            if (m_20089_() != wanted) {
                m_20124_(wanted);
            }
        }
        super.m_8119_();
        inventory.tick();
        if (!m_9236_().f_46443_ && f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) {
            m_6915_();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new CompoundTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        f_36097_.m_38719_(tag);
        abilities.m_35945_(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128469_("Inventory"));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36079_ = tag.m_128451_("XpTotal");
        f_36097_.m_38715_(tag);
        abilities.m_35950_(tag);
    }
}
