// Stand-in for Blaze3D's GlStateManager: remembers the bindings set on it and hands out object ids; no GL is called.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class GlStateManager {
    private static int nextId = 1;
    private static final Map<Integer, Integer> buffers = new HashMap<>();
    private static final Map<Integer, Integer> framebuffers = new HashMap<>();
    private static final Map<Integer, Integer> pixelStore = new HashMap<>();

    // a fresh texture or framebuffer id
    public static synchronized int _genTexture() {
        return nextId++;
    }

    public static void _glBindBuffer(int target, int buffer) {
        buffers.put(target, buffer);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        framebuffers.put(target, framebuffer);
    }

    public static void _glBindVertexArray(int array) {
    }

    public static void _pixelStore(int name, int value) {
        pixelStore.put(name, value);
    }

    public enum SourceFactor {
        ZERO, ONE, SRC_COLOR, ONE_MINUS_SRC_COLOR, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, DST_ALPHA, ONE_MINUS_DST_ALPHA
    }

    public enum DestFactor {
        ZERO, ONE, SRC_COLOR, ONE_MINUS_SRC_COLOR, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, DST_ALPHA, ONE_MINUS_DST_ALPHA
    }
}
