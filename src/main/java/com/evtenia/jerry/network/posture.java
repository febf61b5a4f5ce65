/*
 * Carries a single held flag from client to server on discriminator 20, and on the main thread
 * passes it to crouching.request for the sending player.
 */
package com.evtenia.jerry.network;

import com.evtenia.jerry.ai.crouching;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record posture(boolean held) {
    public static void register() {
        network.CHANNEL.registerMessage(20, posture.class,
                (message, buffer) -> buffer.writeBoolean(message.held()),
                buffer -> new posture(buffer.readBoolean()),
                (message, supplier) -> {
                    NetworkEvent.Context context = supplier.get();
                    context.enqueueWork(() -> {
                        ServerPlayer player = context.getSender();
                        // The sender is read inside the queued work, and a packet without one is
                        // ignored.
                        if (player != null) crouching.request(player, message.held());
                    });
                    context.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }
}
