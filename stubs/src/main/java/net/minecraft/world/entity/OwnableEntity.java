// Stand-in for Minecraft's OwnableEntity: an entity with an owner, for running the mod without the game.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID m_21805_();

    LivingEntity m_269323_();
}
