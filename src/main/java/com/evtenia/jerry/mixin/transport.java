/*
 * Intercepts Connection.sendPacket so the send work runs on the netty channel's event-loop thread,
 * calling the shadowed private method from there.
 */
package com.evtenia.jerry.mixin;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
abstract class transport {

    @Shadow
    private void m_129520_(Packet<?> packet, PacketSendListener listener) {
        // Never runs; the mixin links calls to the real method in Connection.
        throw new AssertionError();
    }

    // Packets sent from other threads are handed over to the channel's event loop.
    @Inject(method = "sendPacket", at = @At("HEAD"), cancellable = true)
    private void jerry$sendOnConnectionThread(Packet<?> packet, PacketSendListener listener, CallbackInfo callback) {
        Channel channel = ((Connection) (Object) this).channel();
        // A null channel, or a call already on the loop thread, falls through to vanilla, so the
        // queued task cannot requeue itself.
        if (channel != null && !channel.eventLoop().inEventLoop()) {
            channel.eventLoop().execute(() -> m_129520_(packet, listener));
            callback.cancel();
        }
    }
}
