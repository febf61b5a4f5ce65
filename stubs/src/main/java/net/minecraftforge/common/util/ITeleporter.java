// Stand-in for Forge's ITeleporter: places an entity that changes dimension; by default it keeps its coordinates.
package net.minecraftforge.common.util;

import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ITeleporter {
    /**
     * repositionEntity copies the entity into newLevel (its argument says whether to look for a portal) and
     * returns the copy; the result is the entity that ends up in newLevel.
     */
    default Entity placeEntity(Entity entity, ServerLevel currentLevel, ServerLevel destLevel, float yaw,
                               Function<Boolean, Entity> repositionEntity) {
        return repositionEntity.apply(true);
    }
}
