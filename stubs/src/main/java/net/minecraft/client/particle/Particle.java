// Stand-in for Minecraft's Particle: position, motion, size and a lifetime; it moves and ages each tick and is never drawn.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class Particle {
    protected final ClientLevel level;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float quadSize = 0.1F;
    private boolean removed;

    public Particle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.lifetime = 20;
    }

    // grow by a factor
    public Particle m_6569_(float scale) {
        quadSize *= scale;
        return this;
    }

    // move by the motion, slow it, age; removed at the end of its life
    public void tick() {
        if (age++ >= lifetime) {
            removed = true;
            return;
        }
        yd -= 0.04D * gravity;
        x += xd;
        y += yd;
        z += zd;
        xd *= 0.98D;
        yd *= 0.98D;
        zd *= 0.98D;
    }

    public boolean isAlive() {
        return !removed;
    }
}
