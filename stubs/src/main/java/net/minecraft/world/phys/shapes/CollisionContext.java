// Stand-in for Minecraft's CollisionContext: who is asking for a collision shape, for running the mod without the game.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    // The asking entity, or null for the empty context.
    Entity entity();

    static CollisionContext m_82749_() { return () -> null; }

    static CollisionContext of(Entity entity) { return () -> entity; }
}
