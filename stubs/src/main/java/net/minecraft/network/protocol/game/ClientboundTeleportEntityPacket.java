// Stand-in for Minecraft's ClientboundTeleportEntityPacket: an entity's id with its new position and rotation, for running the mod without the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final boolean onGround;

    public ClientboundTeleportEntityPacket(Entity entity) {
        this.id = entity.m_19879_();
        this.x = entity.m_20185_();
        this.y = entity.m_20186_();
        this.z = entity.m_20189_();
        this.yRot = entity.m_146908_();
        this.xRot = entity.m_146909_();
        this.onGround = entity.m_20096_();
    }

    public ClientboundTeleportEntityPacket(FriendlyByteBuf buf) {
        this.id = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.yRot = buf.readFloat();
        this.xRot = buf.readFloat();
        this.onGround = buf.readBoolean();
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yRot);
        buf.writeFloat(xRot);
        buf.writeBoolean(onGround);
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) {
        handler.m_6435_(this);
    }

    // getId
    public int m_133545_() {
        return id;
    }

    // getX
    public double m_133546_() {
        return x;
    }

    // getY
    public double m_133547_() {
        return y;
    }

    // getZ
    public double m_133548_() {
        return z;
    }

    // getyRot
    public float yRot() {
        return yRot;
    }

    // getxRot
    public float xRot() {
        return xRot;
    }

    // isOnGround
    public boolean m_133551_() {
        return onGround;
    }
}
