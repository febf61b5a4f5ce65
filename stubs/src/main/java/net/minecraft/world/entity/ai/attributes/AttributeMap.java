// Stand-in for Minecraft's AttributeMap: an entity's attribute instances, made from its type's supplier, for running the mod without the game.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        for (Map.Entry<Attribute, Double> entry : supplier.values().entrySet()) {
            instances.put(entry.getKey(), new AttributeInstance(entry.getKey(), entry.getValue()));
        }
    }

    public AttributeInstance m_22146_(Attribute attribute) {
        return instances.get(attribute);
    }

    // The current value, or the attribute's default when the entity lacks it.
    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = instances.get(attribute);
        return instance != null ? instance.m_22135_() : attribute.m_22082_();
    }

    // Base values by description id.
    public void save(CompoundTag tag) {
        for (AttributeInstance instance : instances.values()) {
            tag.m_128347_(instance.m_22099_().m_22087_(), instance.m_22115_());
        }
    }

    public void load(CompoundTag tag) {
        for (AttributeInstance instance : instances.values()) {
            if (tag.m_128441_(instance.m_22099_().m_22087_())) {
                instance.m_22100_(tag.m_128459_(instance.m_22099_().m_22087_()));
            }
        }
    }
}
