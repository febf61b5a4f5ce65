// Stand-in for Minecraft's OverlayTexture: packed overlay coordinates (white flash and red hurt tint).
package net.minecraft.client.renderer.texture;

public class OverlayTexture implements AutoCloseable {
    // no overlay: u 0, v 10
    public static final int f_118083_ = pack(0, 10);

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    // u from the white flash amount 0..1
    public static int u(float whiteOverlay) {
        return (int) (whiteOverlay * 15.0F);
    }

    // v: 3 when hurt, 10 otherwise
    public static int v(boolean hurt) {
        return hurt ? 3 : 10;
    }

    @Override
    public void close() {
    }
}
