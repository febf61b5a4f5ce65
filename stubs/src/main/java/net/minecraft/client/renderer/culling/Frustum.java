// Stand-in for Minecraft's Frustum: a real view-frustum test (joml) of boxes relative to the camera position.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection;
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
    }

    // camera position
    public void prepare(double x, double y, double z) {
        camX = x;
        camY = y;
        camZ = z;
    }

    // whether the box is at least partly inside
    public boolean m_113029_(AABB box) {
        return intersection.testAab((float) (box.f_82288_ - camX), (float) (box.f_82289_ - camY), (float) (box.f_82290_ - camZ),
                (float) (box.f_82291_ - camX), (float) (box.f_82292_ - camY), (float) (box.f_82293_ - camZ));
    }
}
