// Stand-in for Minecraft's ClientboundSetPassengersPacket: a vehicle's id with its passengers' ids, for running the mod without the game.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.m_19879_();
        List<Entity> riders = vehicle.m_20197_();
        this.passengers = new int[riders.size()];
        for (int i = 0; i < riders.size(); i++) passengers[i] = riders.get(i).m_19879_();
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) {
        handler.m_5729_(this);
    }
}
