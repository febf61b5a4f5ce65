// Stand-in for Blaze3D's RenderSystem: keeps the render state set on it (shader, textures, matrices); draws nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Keeps render state in static fields; unlike Blaze3D, the depth, blend, cull, clear, viewport and
 * texture-binding calls below do nothing.
 */
public final class RenderSystem {
    private static ShaderInstance shader;
    private static final int[] shaderTextures = new int[12];
    private static final ResourceLocation[] shaderTextureNames = new ResourceLocation[12];
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.f_276450_;
    private static VertexSorting savedSorting = VertexSorting.f_276450_;
    private static final Matrix4f modelView = new Matrix4f();
    private static final PoseStack modelViewStack = new PoseStack();
    private static final Matrix3f inverseViewRotation = new Matrix3f();

    private RenderSystem() {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    /**
     * Unlike the game, which looks the texture's id up when it is set, the location is kept and
     * resolved only when read; a slot outside 0..11 throws here and in the other setter and
     * getter, where the game ignores it or reads 0.
     */
    public static void setShaderTexture(int slot, ResourceLocation texture) {
        shaderTextureNames[slot] = texture;
        shaderTextures[slot] = 0;
    }

    public static void setShaderTexture(int slot, int id) {
        shaderTextureNames[slot] = null;
        shaderTextures[slot] = id;
    }

    // a texture set by location resolves through the game's texture manager
    public static int getShaderTexture(int slot) {
        ResourceLocation name = shaderTextureNames[slot];
        if (name == null) return shaderTextures[slot];
        Minecraft game = Minecraft.m_91087_();
        return game == null ? 0 : game.m_91097_().getTexture(name).m_117963_();
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projection = new Matrix4f(matrix);
        RenderSystem.sorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projection;
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
        savedSorting = sorting;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
        sorting = savedSorting;
    }

    public static PoseStack getModelViewStack() {
        return modelViewStack;
    }

    // copies the model-view stack's top into the model-view matrix
    public static void applyModelViewMatrix() {
        modelView.set(modelViewStack.m_85850_().m_252922_());
    }

    public static Matrix3f getInverseViewRotationMatrix() {
        return inverseViewRotation;
    }

    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void depthMask(boolean write) { }
    public static void depthFunc(int function) { }
    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void enableCull() { }
    public static void disableCull() { }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
    }

    public static void defaultBlendFunc() {
    }

    public static void clear(int mask, boolean onMac) {
    }

    public static void clearColor(float r, float g, float b, float a) {
    }

    public static void clearDepth(double depth) {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void activeTexture(int unit) {
    }

    public static void bindTexture(int id) {
    }
}
