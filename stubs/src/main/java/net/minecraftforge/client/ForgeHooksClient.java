// Stand-in for Forge's ForgeHooksClient: the client hooks the mod calls.
package net.minecraftforge.client;

public final class ForgeHooksClient {
    // Depth of the GUI projection's far plane (the 1000 of vanilla plus Forge's room for deep layers).
    private static final float GUI_FAR_PLANE = 1000.0F + 10000.0F * 3;

    private ForgeHooksClient() {
    }

    public static float getGuiFarPlane() {
        return GUI_FAR_PLANE;
    }
}
