// Stand-in for Minecraft's OcelotModel: a cat-shaped model of head, body, two tail parts and four legs; the head follows the look and the legs swing with the walk.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.Entity;

public class OcelotModel<T extends Entity> extends AgeableListModel<T> {
    private static final String[] PARTS = {"head", "body", "tail1", "tail2", "left_hind_leg", "right_hind_leg",
            "left_front_leg", "right_front_leg"};

    protected final ModelPart f_103135_;
    protected final ModelPart body;
    protected final ModelPart tail1;
    protected final ModelPart tail2;
    protected final ModelPart leftHindLeg;
    protected final ModelPart rightHindLeg;
    protected final ModelPart leftFrontLeg;
    protected final ModelPart rightFrontLeg;

    public OcelotModel(ModelPart root) {
        f_103135_ = root.m_171324_("head");
        body = root.m_171324_("body");
        tail1 = root.m_171324_("tail1");
        tail2 = root.m_171324_("tail2");
        leftHindLeg = root.m_171324_("left_hind_leg");
        rightHindLeg = root.m_171324_("right_hind_leg");
        leftFrontLeg = root.m_171324_("left_front_leg");
        rightFrontLeg = root.m_171324_("right_front_leg");
    }

    // The named parts at rest (the game's boxes and offsets are not known here, so parts carry no boxes).
    public static MeshDefinition m_170768_(CubeDeformation grow) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The grow argument is ignored here; Minecraft inflates the parts' boxes by it.
        for (String part : PARTS) root.addOrReplaceChild(part, CubeListBuilder.create(), PartPose.ZERO);
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        return List.of(f_103135_);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return List.of(body, leftHindLeg, rightHindLeg, leftFrontLeg, rightFrontLeg, tail1, tail2);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float age, float headYaw, float headPitch) {
        f_103135_.f_104203_ = headPitch * ((float) Math.PI / 180F);
        f_103135_.f_104204_ = headYaw * ((float) Math.PI / 180F);
        // Only the head and the plain walk are posed here; Minecraft also swings the second tail
        // part and uses other leg poses when crouching, sprinting or sitting.
        float swing = (float) Math.cos(limbSwing * 0.6662F) * limbSwingAmount;
        leftHindLeg.f_104203_ = swing;
        rightHindLeg.f_104203_ = -swing;
        leftFrontLeg.f_104203_ = -swing;
        rightFrontLeg.f_104203_ = swing;
    }
}
