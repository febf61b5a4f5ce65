// Stand-in for Minecraft's SkullModelBase: a head model posed by mouth and rotation.
package net.minecraft.client.model;

import net.minecraft.client.renderer.RenderType;

public abstract class SkullModelBase extends Model {
    public SkullModelBase() {
        super(RenderType::m_110458_);
    }

    // mouth animation, yaw and pitch in degrees
    public abstract void setupAnim(float mouth, float yRot, float xRot);
}
