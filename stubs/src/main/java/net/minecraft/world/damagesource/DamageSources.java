// Stand-in for Minecraft's DamageSources: makes the damage sources of the vanilla damage types, for running the mod without the game.
package net.minecraft.world.damagesource;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public static final DamageType GENERIC = new DamageType("generic", 0.0F);
    public static final DamageType MOB_ATTACK = new DamageType("mob", 0.1F);
    public static final DamageType PLAYER_ATTACK = new DamageType("player", 0.1F);
    public static final DamageType MAGIC = new DamageType("magic", 0.0F);
    public static final DamageType FALL = new DamageType("fall", 0.0F);
    public static final DamageType IN_FIRE = new DamageType("inFire", 0.1F);
    public static final DamageType FELL_OUT_OF_WORLD = new DamageType("outOfWorld", 0.0F);
    public static final DamageType GENERIC_KILL = new DamageType("genericKill", 0.0F);

    static {
        DamageTypeTags.f_268738_.add(FELL_OUT_OF_WORLD, GENERIC_KILL);
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return new DamageSource(MOB_ATTACK, mob);
    }

    public DamageSource m_269075_(Player player) {
        return new DamageSource(PLAYER_ATTACK, player);
    }

}
