// Stand-in for Minecraft's PacketSendListener: told when a sent packet went out or failed, for running the mod without the game.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public interface PacketSendListener {
    default void onSuccess() {
    }

    default Packet<?> onFailure() {
        return null;
    }
}
