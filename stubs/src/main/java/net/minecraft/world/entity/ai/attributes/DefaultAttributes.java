// Stand-in for Minecraft's DefaultAttributes: the attribute supplier of each entity type (vanilla ones here, the mod's from Forge's creation event), for running the mod without the game.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    private DefaultAttributes() {
    }

    // Types without a registered supplier get the plain living-entity attributes.
    public static AttributeSupplier m_22297_(EntityType<?> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier != null) {
            return supplier;
        }
        if (type == EntityType.f_20499_) {
            return SUPPLIERS.computeIfAbsent(type, t -> Wolf.m_30425_().m_22265_());
        }
        if (type == EntityType.f_20532_) {
            return SUPPLIERS.computeIfAbsent(type, t -> LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D)
                    .m_22268_(Attributes.f_22279_, 0.1D).m_22265_());
        }
        return Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.25D).m_22265_();
    }

    // Registers a type's supplier (what Forge's EntityAttributeCreationEvent.put does).
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
