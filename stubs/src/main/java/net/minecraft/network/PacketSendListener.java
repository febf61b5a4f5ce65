// Stand-in for Minecraft's PacketSendListener: told when a sent packet went out or failed, for running the mod without the game.
package net.minecraft.network;

import java.util.function.Supplier;

import net.minecraft.network.protocol.Packet;

public interface PacketSendListener {
    // thenRun
    static PacketSendListener m_243092_(Runnable action) {
        return new PacketSendListener() {
            @Override
            public void onSuccess() {
                action.run();
            }
        };
    }

    // exceptionallySend: a packet to send instead when this one fails
    static PacketSendListener m_243090_(Supplier<Packet<?>> fallback) {
        return new PacketSendListener() {
            @Override
            public Packet<?> onFailure() {
                return fallback.get();
            }
        };
    }

    default void onSuccess() {
    }

    default Packet<?> onFailure() {
        return null;
    }
}
