/*
 * Registers one server-to-client message, Glimpse, under the fixed id 15 and sends it to a single
 * player. On arrival the client hands the decoded record to afterimage.accept on its main thread.
 */
package com.evtenia.jerry.network;

import com.evtenia.jerry.client.afterimage;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class echoes {

	/**
	 * Carries a token, a dimension id, a position and a tick count; the record itself holds no
	 * wire logic.
	 */
	public record Glimpse(UUID token,ResourceLocation dimension,Vec3 position,int ticks){}

	private echoes(){}

	public static void register(){
		network.CHANNEL.registerMessage(15,Glimpse.class,(message,buffer)->{
			buffer.m_130077_(message.token());
			buffer.m_130085_(message.dimension());
			// The position travels as three raw doubles in field order, and the decoder rebuilds
			// the Vec3 from three readDouble calls in that same order.
			buffer.writeDouble(message.position().f_82479_);
			buffer.writeDouble(message.position().f_82480_);
			buffer.writeDouble(message.position().f_82481_);
			buffer.m_130130_(message.ticks());
		},buffer->new Glimpse(buffer.m_130259_(),buffer.m_130281_(),new Vec3(buffer.readDouble(),buffer.readDouble(),buffer.readDouble()),buffer.m_130242_()),(message,context)->{
			NetworkEvent.Context task=context.get();
			task.enqueueWork(()->afterimage.accept(message));
			task.setPacketHandled(true);
		},Optional.of(NetworkDirection.PLAY_TO_CLIENT));
	}

	public static void send(ServerPlayer player,UUID token,ResourceLocation dimension,Vec3 position,int ticks){
		// Nothing is sent when player.f_8906_ is null; the call simply returns.
		if (player.f_8906_!=null)
			network.CHANNEL.send(PacketDistributor.PLAYER.with(()->player),new Glimpse(token,dimension,position,ticks));
	}
}
