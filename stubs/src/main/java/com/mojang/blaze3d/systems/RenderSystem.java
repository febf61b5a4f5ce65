// Stand-in for Blaze3D's RenderSystem: keeps the render state set on it (shader, textures, matrices, flags); draws nothing.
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

public final class RenderSystem {
    private static ShaderInstance shader;
    private static final int[] shaderTextures = new int[12];
    private static final ResourceLocation[] shaderTextureNames = new ResourceLocation[12];
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static final float[] clearColor = new float[4];
    private static double clearDepth = 1.0;
    private static final int[] viewport = new int[4];
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.f_276450_;
    private static VertexSorting savedSorting = VertexSorting.f_276450_;
    private static final Matrix4f modelView = new Matrix4f();
    private static final PoseStack modelViewStack = new PoseStack();
    private static final Matrix3f inverseViewRotation = new Matrix3f();
    private static boolean depthTest, depthMask = true, blend, cull = true;
    private static int depthFunc = 515;
    private static int activeTexture = 0x84C0;
    private static final int[] boundTextures = new int[12];
    private static Object blendFunc;

    private RenderSystem() {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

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

    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void depthMask(boolean write) { depthMask = write; }
    public static void depthFunc(int function) { }
    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
        blendFunc = new Object[] {source, dest};
    }

    public static void defaultBlendFunc() {
        blendFunc = null;
    }

    public static void clear(int mask, boolean onMac) {
    }

    public static void clearColor(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    public static void clearDepth(double depth) {
        clearDepth = depth;
    }

    public static void viewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public static void activeTexture(int unit) {
        activeTexture = unit;
    }

    public static void bindTexture(int id) {
        int unit = activeTexture - 0x84C0;
        if (unit >= 0 && unit < boundTextures.length) boundTextures[unit] = id;
    }
}
