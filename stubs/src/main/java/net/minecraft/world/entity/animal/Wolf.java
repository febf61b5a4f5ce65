// Stand-in for Minecraft's Wolf: a tamable dog with a collar colour, anger time and a bone to tame it, for running the mod without the game.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Unlike the game's wolf, this one has no attack, begging, wandering or target goals, so it only
 * floats, sits and follows its owner.
 */
public class Wolf extends TamableAnimal {
    private DyeColor collar = DyeColor.RED;
    private int angerTime;
    private boolean interested;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder m_30425_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.3D).m_22268_(Attributes.f_22276_, 8.0D)
                .m_22268_(Attributes.f_22281_, 2.0D);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(1, new FloatGoal(this));
        f_21345_.m_25352_(2, new SitWhenOrderedToGoal(this));
        f_21345_.m_25352_(6, new FollowOwnerGoal(this, 1.0D, 10.0F, 2.0F, false));
    }

    @Override
    protected void m_5849_() {
        if (m_21824_()) {
            m_21051_(Attributes.f_22276_).m_22100_(20.0D);
            m_21153_(20.0F);
        } else {
            m_21051_(Attributes.f_22276_).m_22100_(8.0D);
        }
    }

    public DyeColor m_30428_() {
        return collar;
    }

    public void m_30397_(DyeColor color) {
        collar = color;
    }

    public void m_7870_(int ticks) {
        angerTime = ticks;
    }

    public boolean m_21660_() {
        return angerTime > 0;
    }

    public void m_30444_(boolean interested) {
        this.interested = interested;
    }

    public boolean m_30429_() {
        return interested;
    }

    // Raised higher the healthier a tame wolf is.
    public float m_30427_() {
        if (m_21660_()) {
            return 1.5393804F;
        }
        return m_21824_() ? (0.55F - (m_21233_() - m_21223_()) * 0.02F) * (float) Math.PI : (float) Math.PI / 5.0F;
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        net.minecraft.world.food.FoodProperties food = stack.m_41720_().m_41473_();
        return food != null && food.m_38746_();
    }

    // Sits or stands a tame wolf for its owner; a bone may tame a wild one.
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (m_9236_().f_46443_) {
            return m_21824_() || held.m_150930_(Items.f_42500_) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        if (m_21824_()) {
            // The owner toggles sitting whatever is held, unlike the game, where meat heals a tame
            // wolf and dye recolours its collar.
            if (m_21830_(player)) {
                m_21839_(!m_21827_());
                m_21837_(m_21827_());
                m_21573_().m_26573_();
                m_6710_(null);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        if (held.m_150930_(Items.f_42500_) && !m_21660_()) {
            if (!player.m_150110_().f_35937_) {
                held.m_41774_(1);
            }
            if (f_19796_.m_188503_(3) == 0 && !ForgeEventFactory.onAnimalTame(this, player)) {
                m_21828_(player);
                m_21573_().m_26573_();
                m_6710_(null);
                m_21839_(true);
                m_21837_(true);
                m_9236_().m_7605_(this, (byte) 7);
            } else {
                m_9236_().m_7605_(this, (byte) 6);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) {
        Wolf child = EntityType.f_20499_.m_20615_(level);
        if (child != null && m_21805_() != null) {
            child.m_21816_(m_21805_());
            child.m_7105_(true);
        }
        return child;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (angerTime > 0 && !m_9236_().f_46443_) {
            angerTime--;
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Written as an int, where the game writes the collar colour as a byte.
        tag.m_128405_("CollarColor", collar.m_41060_());
        tag.m_128405_("AngerTime", angerTime);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("CollarColor")) {
            collar = DyeColor.m_41053_(tag.m_128451_("CollarColor"));
        }
        angerTime = tag.m_128451_("AngerTime");
        m_5849_();
        if (tag.m_128441_("Health")) {
            m_21153_(tag.m_128457_("Health"));
        }
    }
}
