// Stand-in for Minecraft's FollowOwnerGoal: a tamed mob walks after its owner and teleports to it when far behind, for running the mod without the game.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

/**
 * Repaths every ten ticks while the owner is far.
 */
public class FollowOwnerGoal extends Goal {
    private final TamableAnimal tamable;
    private final double speedModifier;
    private final float startDistance;
    private final float stopDistance;
    private final boolean canFly;
    private final PathNavigation navigation;
    private LivingEntity owner;
    private int timeToRecalcPath;

    public FollowOwnerGoal(TamableAnimal tamable, double speed, float startDistance, float stopDistance, boolean canFly) {
        this.tamable = tamable;
        this.speedModifier = speed;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        this.canFly = canFly;
        this.navigation = tamable.m_21573_();
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity candidate = tamable.m_269323_();
        // Minecraft also refuses a leashed mob; this stub never checks leashes.
        if (candidate == null || candidate.m_5833_() || tamable.m_21827_() || tamable.m_20159_()
                || tamable.m_20280_(candidate) < (double) (startDistance * startDistance)) {
            return false;
        }
        owner = candidate;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return owner != null && !navigation.m_26571_() && !tamable.m_21827_() && !tamable.m_20159_()
                && tamable.m_20280_(owner) > (double) (stopDistance * stopDistance);
    }

    @Override
    public void m_8056_() {
        timeToRecalcPath = 0;
    }

    @Override
    public void m_8041_() {
        owner = null;
        navigation.m_26573_();
    }

    @Override
    public void m_8037_() {
        tamable.m_21563_().m_24960_(owner, 10.0F, tamable.m_8132_());
        if (--timeToRecalcPath > 0) {
            return;
        }
        timeToRecalcPath = 10;
        if (tamable.m_20280_(owner) >= 144.0D && owner.m_9236_() == tamable.m_9236_()) {
            // Minecraft picks a random safe spot near the owner; this stub lands exactly on the
            // owner.
            tamable.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), tamable.m_146908_(), tamable.m_146909_());
            navigation.m_26573_();
        } else {
            navigation.m_5624_(owner, speedModifier);
        }
    }
}
