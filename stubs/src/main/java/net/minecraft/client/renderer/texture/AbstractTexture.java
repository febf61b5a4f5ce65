// Stand-in for Minecraft's AbstractTexture: a texture with a lazily made id; binding and releasing keep state only.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    // the texture id, made on first use
    public int m_117963_() {
        if (id == -1) id = GlStateManager._genTexture();
        return id;
    }

    // texture filtering: blur and mipmap
    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    // free the id
    public void releaseId() {
        id = -1;
    }

    @Override
    public void close() {
    }
}
