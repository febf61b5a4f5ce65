// Stand-in for Minecraft's LightTexture: packs and unpacks block and sky light, and tracks whether the light layer is on.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
    private boolean on;

    // block light 0..15 of packed light
    public static int m_109883_(int packed) {
        return packed >> 4 & 0xFFFF;
    }

    // sky light 0..15 of packed light
    public static int m_109894_(int packed) {
        return packed >> 20 & 0xFFFF;
    }

    // pack block and sky light
    public static int m_109885_(int block, int sky) {
        return block << 4 | sky << 20;
    }

    // turn on the light layer
    public void m_109896_() {
        on = true;
    }

    @Override
    public void close() {
        on = false;
    }
}
