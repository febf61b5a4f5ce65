// Stand-in for the animation library's GeoEntityRenderer: per frame, animates the entity's model, then walks its bones, cubes and quads through the PoseStack (vertices go to the no-op buffers).
package com.evtenia.jerry.internal.animation.renderer;

import com.evtenia.jerry.internal.animation.cache.object.BakedGeoModel;
import com.evtenia.jerry.internal.animation.cache.object.GeoBone;
import com.evtenia.jerry.internal.animation.cache.object.GeoCube;
import com.evtenia.jerry.internal.animation.cache.object.GeoQuad;
import com.evtenia.jerry.internal.animation.cache.object.GeoVertex;
import com.evtenia.jerry.internal.animation.constant.DataTickets;
import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;
import com.evtenia.jerry.internal.animation.core.animation.AnimationState;
import com.evtenia.jerry.internal.animation.model.GeoModel;
import com.evtenia.jerry.internal.animation.model.data.EntityModelData;
import com.evtenia.jerry.internal.animation.renderer.layer.GeoRenderLayer;
import com.evtenia.jerry.internal.animation.util.RenderUtils;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    @Override
    public ResourceLocation m_5478_(T animatable) {
        return model.getTextureResource(animatable);
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float bodyYaw = yaw, headYaw = yaw, limbSwing = 0, limbSwingAmount = 0;
        if (entity instanceof LivingEntity living) {
            bodyYaw = Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_);
            headYaw = Mth.m_14189_(partialTick, living.f_20886_, living.f_20885_);
            limbSwing = living.f_267362_.m_267590_(partialTick);
            // Swing values go in raw here; the library's renderer caps the amount at 1 and triples
            // the swing for babies.
            limbSwingAmount = living.f_267362_.m_267711_(partialTick);
        }
        float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        boolean child = entity instanceof AgeableMob ageable && ageable.m_6162_();
        pose.m_85836_();
        applyRotations(entity, pose, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        AnimationState<T> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick,
                Math.abs(limbSwingAmount) > 0.015f);
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(entity.m_20202_() != null, child,
                Mth.m_14177_(headYaw - bodyYaw), headPitch));
        model.handleAnimations(entity, entity.m_19879_(), state);
        BakedGeoModel baked = model.getAnimationProcessor().getActiveModel();
        RenderType type = RenderType.m_110458_(m_5478_(entity));
        VertexConsumer buffer = buffers.m_6299_(type);
        // The overlay is fixed here, so hurt or dying entities get no tint; the library's renderer
        // derives it from hurt and death state.
        for (GeoBone bone : baked.topLevelBones())
            renderRecursively(pose, entity, bone, type, buffers, buffer, false, partialTick, packedLight,
                    OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        // Layers get only per-bone calls here; the library's renderer also calls each layer once
        // for the whole model.
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    // Turns the model to face the body's yaw.
    protected void applyRotations(T animatable, PoseStack pose, float ageInTicks, float rotationYaw, float partialTick) {
        // Only the yaw turn is applied here; the library's version also tilts dying entities, lays
        // sleeping ones flat and shakes freezing ones.
        pose.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180f - rotationYaw)));
    }

    // One bone: its transform, its cubes unless hidden, the layers (not on re-renders), then its children unless hidden.
    public void renderRecursively(PoseStack pose, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource buffers,
                                  VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                                  int packedOverlay, float red, float green, float blue, float alpha) {
        pose.m_85836_();
        RenderUtils.prepMatrixForBone(pose, bone);
        if (!bone.isHidden())
            for (GeoCube cube : bone.getCubes())
                renderCube(pose, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        if (!isReRender)
            for (GeoRenderLayer<T> layer : renderLayers)
                layer.renderForBone(pose, animatable, bone, renderType, buffers, buffer, partialTick, packedLight, packedOverlay);
        if (!bone.isHidingChildren())
            for (GeoBone child : bone.getChildBones())
                renderRecursively(pose, animatable, child, renderType, buffers, buffer, isReRender, partialTick,
                        packedLight, packedOverlay, red, green, blue, alpha);
        pose.m_85849_();
    }

    public void renderCube(PoseStack pose, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
                           float red, float green, float blue, float alpha) {
        pose.m_85836_();
        RenderUtils.translateToPivotPoint(pose, cube);
        RenderUtils.rotateMatrixAroundCube(pose, cube);
        RenderUtils.translateAwayFromPivotPoint(pose, cube);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            // Normals are not corrected for flat cubes of negative size here, unlike the library's
            // renderer.
            Vector3f normal = pose.m_85850_().m_252943_().transform(new Vector3f(quad.normal()));
            createVerticesOfQuad(quad, matrix, normal, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        pose.m_85849_();
    }

    // Writes the quad's four vertices, moved by pose, into buffer.
    public void createVerticesOfQuad(GeoQuad quad, Matrix4f pose, Vector3f normal, VertexConsumer buffer,
                                     int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        for (GeoVertex vertex : quad.vertices()) {
            Vector3f at = vertex.position();
            Vector4f point = pose.transform(new Vector4f(at.x(), at.y(), at.z(), 1f));
            buffer.m_5954_(point.x(), point.y(), point.z(), red, green, blue, alpha, vertex.texU(), vertex.texV(),
                    packedOverlay, packedLight, normal.x(), normal.y(), normal.z());
        }
    }
}
