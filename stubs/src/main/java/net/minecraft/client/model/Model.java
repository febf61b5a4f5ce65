// Stand-in for Minecraft's Model: something drawn with a render type chosen from its texture.
package net.minecraft.client.model;

import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public abstract class Model {
    protected final Function<ResourceLocation, RenderType> renderType;

    public Model(Function<ResourceLocation, RenderType> renderType) {
        this.renderType = renderType;
    }

    public abstract void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay,
                                 float r, float g, float b, float a);
}
