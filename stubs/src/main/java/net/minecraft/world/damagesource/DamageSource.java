// Stand-in for Minecraft's DamageSource: the kind of damage with the entity that caused it and the one that dealt it, for running the mod without the game.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final DamageType type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 position;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.position = position;
    }

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(DamageType type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(DamageType type) {
        this(type, null, null);
    }

    // The entity responsible (a shooter rather than its arrow).
    public Entity m_7639_() {
        return causingEntity;
    }

    public Entity m_7640_() {
        return directEntity;
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        return tag.contains(type);
    }

    public boolean m_7986_() {
        return causingEntity instanceof Player player && player.m_150110_().f_35937_;
    }

    @Override
    public String toString() {
        return "DamageSource (" + type.m_269150_() + ")";
    }
}
