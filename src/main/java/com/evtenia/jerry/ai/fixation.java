/*
 * Picks the entity a companion watches, or null. A living, non-spectator player in sight who
 * stares at the dog's eyes from ahead of its body wins outright. Otherwise the preserved target,
 * if still valid, seeds a lowest-score search over nearby players, wolves, cats, companions and
 * kind 0 or 1 performers.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class fixation {
    private fixation() {}

    public static LivingEntity subject(companion dog, companion preserved) {
        for (Player player : dog.m_9236_().m_45976_(Player.class, dog.m_20191_().m_82400_(8.0))) {
            if (player.m_5833_() || !player.m_6084_() || !dog.m_142582_(player)) continue;
            Vec3 direction = dog.m_146892_().m_82546_(player.m_146892_()).m_82541_();
            Vec3 face = player.m_20182_().m_82546_(dog.m_20182_());
            double yaw = Math.toDegrees(Math.atan2(-face.f_82479_, face.f_82481_));
            // A dot product above 0.94 means the player looks within about 20 degrees of the dog's
            // eyes. The yaw gap wraps to -180..180, so 350 minus 10 becomes -20.
            if (player.m_20154_().m_82526_(direction) > 0.94 && Math.abs(Mth.m_14175_(yaw - dog.f_20883_)) < 70.0)
                return player;
        }

        // 144 is 12 squared. A newcomer must score strictly lower, so a tie keeps the preserved
        // target.
        LivingEntity best = preserved != null && preserved.m_6084_()
            && preserved.m_9236_() == dog.m_9236_()
            && dog.m_20280_(preserved) <= 144.0
            && dog.m_142582_(preserved) ? preserved : null;
        double score = best == null ? Double.MAX_VALUE : score(dog, best);
        for (LivingEntity entity : dog.m_9236_().m_6443_(LivingEntity.class,
            dog.m_20191_().m_82400_(12.0),
            other -> other != dog && other.m_6084_() && !other.m_5833_()
                && (other instanceof Player || other instanceof Wolf
                || other instanceof Cat || other instanceof companion
                || other instanceof performer low
                && (low.kind() == performer.CAT || low.kind() == performer.MUTANT_CAT)))) {
            if (!dog.m_142582_(entity)) continue;
            double candidate = score(dog, entity);
            if (candidate < score) {
                best = entity;
                score = candidate;
            }
        }
        return best;
    }

    private static double score(companion dog, LivingEntity entity) {
        double score = dog.m_20280_(entity);
        // Within 60 ticks of lastVoiceTick, a voice-responsive dog rates any player -1, which is
        // below every squared distance.
        if (entity instanceof Player
            && dog.respondsToVoice()
            && dog.lastVoiceTick + 60L > dog.m_9236_().m_46467_()) return -1.0;
        // An entity moving faster than 0.02 horizontally counts as closer: squared distance 64
        // becomes 28.8, which beats a still entity at 36.
        if (entity.m_20184_().m_165925_() > 0.0004) score *= 0.45;
        if (entity == dog.attention()) score *= 0.75;
        return score;
    }
}
