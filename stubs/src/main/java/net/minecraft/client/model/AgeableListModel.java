// Stand-in for Minecraft's AgeableListModel: a model of head parts and body parts; young ones draw the body at half size.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
    protected AgeableListModel() {
    }

    protected abstract Iterable<ModelPart> headParts();

    protected abstract Iterable<ModelPart> bodyParts();

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        // Young heads get no offset or scale here; Minecraft shifts them and may scale them when
        // the model is young.
        for (ModelPart part : headParts()) part.render(pose, out, light, overlay, r, g, b, a);
        pose.m_85836_();
        try {
            if (f_102610_) {
                pose.m_85841_(0.5F, 0.5F, 0.5F);
                pose.m_252880_(0.0F, 1.5F, 0.0F);
            }
            for (ModelPart part : bodyParts()) part.render(pose, out, light, overlay, r, g, b, a);
        } finally {
            pose.m_85849_();
        }
    }
}
