// Stand-in for Blaze3D's RenderTarget: a sized frame buffer with colour and depth texture ids; binding, clearing and copying keep state, nothing is drawn.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

public abstract class RenderTarget {
    private static RenderTarget bound;
    public int f_83915_;
    public int f_83916_;
    public final boolean useDepth;
    protected int colorTexture = -1;
    protected int depthTexture = -1;
    // the depth target this one last copied from, by identity

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    // create buffers of the given size
    public void resize(int width, int height, boolean onMac) {
        m_83930_();
        f_83915_ = width;
        f_83916_ = height;
        colorTexture = GlStateManager._genTexture();
        if (useDepth) depthTexture = GlStateManager._genTexture();
    }

    // free buffers
    public void m_83930_() {
        if (bound == this) bound = null;
        colorTexture = -1;
        depthTexture = -1;
    }

    // copy depth from another target
    public void m_83945_(RenderTarget other) {
    }

    // bind for writing
    public void m_83947_(boolean setViewport) {
        bound = this;
    }

    // clear
    public void m_83954_(boolean onMac) {
    }

    // colour texture id
    public int m_83980_() {
        return colorTexture;
    }
}
