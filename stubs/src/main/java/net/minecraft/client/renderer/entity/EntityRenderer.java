// Stand-in for Minecraft's EntityRenderer: keeps its dispatcher and shadow settings, culls against the frustum; rendering draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    // shadow radius and strength
    protected float f_114477_;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.getEntityRenderDispatcher();
    }

    // whether to draw this frame: in range and inside the view
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.m_6000_(camX, camY, camZ)) return false;
        return frustum.m_113029_(entity.m_6921_().m_82400_(0.5D));
    }

    // render; the base draws nothing
    public void m_7392_(T entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
    }

    // whether the name tag shows
    protected boolean m_6512_(T entity) {
        return entity.m_8077_();
    }

    public abstract ResourceLocation m_5478_(T entity);
}
