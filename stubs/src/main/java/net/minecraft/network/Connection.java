// Stand-in for Minecraft's Connection: one end of an in-process link; sent packets are queued on the paired end and handled there by its listener, for running the mod without the game.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Queue;

import io.netty.channel.Channel;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    private final Queue<Packet<?>> inbound = new ArrayDeque<>();
    private Connection peer;
    private Channel channel;
    private PacketListener listener;
    private boolean connected = true;
    private int sentPackets;
    private int receivedPackets;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    // joins two ends so each one's sends arrive at the other
    public static void pair(Connection a, Connection b) {
        a.peer = b;
        b.peer = a;
    }

    // the netty channel, or null: packets then go straight to the peer
    public Channel channel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    // setListener
    public void m_129505_(PacketListener listener) {
        this.listener = listener;
    }

    // send
    public void m_129512_(Packet<?> packet) {
        m_243124_(packet, null);
    }

    // send with a listener
    public void m_243124_(Packet<?> packet, PacketSendListener sendListener) {
        if (connected) sendPacket(packet, sendListener);
    }

    // the SRG name of sendPacket (the mod's mixin calls it from the channel's event loop)
    private void m_129520_(Packet<?> packet, PacketSendListener sendListener) {
        sendPacket(packet, sendListener);
    }

    // hands the packet to the peer's queue; the mixin moves calls from other threads onto the channel's loop
    private void sendPacket(Packet<?> packet, PacketSendListener sendListener) {
        Connection target = peer;
        if (target == null || !target.connected) {
            Packet<?> fallback = sendListener == null ? null : sendListener.onFailure();
            if (fallback != null && fallback != packet) m_129512_(fallback);
            return;
        }
        sentPackets++;
        synchronized (target.inbound) {
            target.inbound.add(packet);
        }
        if (sendListener != null) sendListener.onSuccess();
    }

    // tick: handles every queued incoming packet with this end's listener
    public void m_129483_() {
        while (true) {
            Packet<?> packet;
            synchronized (inbound) {
                packet = inbound.poll();
            }
            if (packet == null) return;
            handle(packet);
        }
    }

    // packets waiting to be handled
    public int pending() {
        synchronized (inbound) {
            return inbound.size();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void handle(Packet packet) {
        if (listener == null || !connected) return;
        receivedPackets++;
        try {
            packet.m_5797_(listener);
        } catch (ClassCastException wrongSide) {
            // a listener of another kind ignores the packet
        }
    }
}
