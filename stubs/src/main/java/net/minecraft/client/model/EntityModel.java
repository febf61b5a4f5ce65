// Stand-in for Minecraft's EntityModel: a model posed from an entity each frame.
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> extends Model {
    public boolean f_102610_ = true;

    protected EntityModel() {
        this(RenderType::m_110458_);
    }

    protected EntityModel(Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
    }

    // pose from limb swing, age, head yaw and pitch
    public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float age, float headYaw, float headPitch);

    // pose from state before setup
    public void m_6839_(T entity, float limbSwing, float limbSwingAmount, float partial) {
    }
}
