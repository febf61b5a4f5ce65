// Stand-in for Minecraft's Ghast, for running the mod without the game.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Ghast extends Mob implements Enemy {
    public Ghast(EntityType<? extends Ghast> type, Level level) {
        super(type, level);
    }
}
