// Stand-in for Minecraft's TextureAtlas: the block atlas location.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    // the block atlas
    public static final ResourceLocation f_118259_ = new ResourceLocation("textures/atlas/blocks.png");

    private final ResourceLocation location;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }
}
