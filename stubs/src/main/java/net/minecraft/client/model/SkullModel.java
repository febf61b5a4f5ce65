// Stand-in for Minecraft's SkullModel: one head part turned by yaw and pitch.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/**
 * Holds a baked root and its head child, turns the head from degrees to radians, and draws the
 * whole root.
 */
public class SkullModel extends SkullModelBase {
    private final ModelPart root;
    protected final ModelPart head;

    public SkullModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
    }

    // a mob head: the head part alone (its box is not known here)
    public static LayerDefinition mobHeadLayer() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public void setupAnim(float mouth, float yRot, float xRot) {
        head.f_104204_ = yRot * ((float) Math.PI / 180F);
        head.f_104203_ = xRot * ((float) Math.PI / 180F);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        root.render(pose, out, light, overlay, r, g, b, a);
    }
}
