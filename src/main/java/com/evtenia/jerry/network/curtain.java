/*
 * Sends four kinds of one-way server-to-client messages on the shared network.CHANNEL, each aimed
 * at a single player. The static helpers build a record and send it. On the client, the registered
 * decoder rebuilds the record and its handler queues a call into the matching client class (veil,
 * collapse, fuse or gape) through enqueueWork, so the effect runs on the client's main thread
 * rather than the network thread. register must run on both sides before any helper sends.
 */
package com.evtenia.jerry.network;

import com.evtenia.jerry.client.collapse;
import com.evtenia.jerry.client.fuse;
import com.evtenia.jerry.client.gape;
import com.evtenia.jerry.client.veil;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class curtain {

	/**
	 * Layer values carried in Veil.layer; OVER is the default used by the six-argument show.
	 */
	public static final int OVER=0;
	public static final int WORLD=1;

	/**
	 * Style values carried in Veil.style; FADE is the default.
	 */
	public static final int FADE=0;
	public static final int SHATTER=1;

	private curtain(){}

	public static void register(){
		// Message ids are handed out in call order: Veil gets 40, Fall 41, Fuse 42 and Gape 43.
		// Reordering these lines changes the ids. They must not clash with ids registered
		// elsewhere on the channel, such as 15 in echoes.
		int index=40;
		network.CHANNEL.registerMessage(index++,Veil.class,Veil::encode,Veil::decode,Veil::handle,Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		network.CHANNEL.registerMessage(index++,Fall.class,Fall::encode,Fall::decode,Fall::handle,Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		network.CHANNEL.registerMessage(index++,Fuse.class,Fuse::encode,Fuse::decode,Fuse::handle,Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		network.CHANNEL.registerMessage(index++,Gape.class,Gape::encode,Gape::decode,Gape::handle,Optional.of(NetworkDirection.PLAY_TO_CLIENT));
	}

	public static void fuse(ServerPlayer player,int left,int total){
		network.CHANNEL.send(PacketDistributor.PLAYER.with(()->player),new Fuse(left,total));
	}

	public static void gape(ServerPlayer player,int ticks){
		network.CHANNEL.send(PacketDistributor.PLAYER.with(()->player),new Gape(ticks));
	}

	/**
	 * Shorthand for the full show with layer OVER and style FADE.
	 */
	public static void show(ServerPlayer player,int color,int fadeIn,int hold,int fadeOut,boolean hush){
		show(player,color,fadeIn,hold,fadeOut,hush,OVER,FADE);
	}

	public static void show(ServerPlayer player,int color,int fadeIn,int hold,int fadeOut,boolean hush,int layer,int style){
		// layer and style are cast to byte, so only their low eight bits reach the client; a layer
		// of 257 arrives as 1.
		network.CHANNEL.send(PacketDistributor.PLAYER.with(()->player),new Veil(color,fadeIn,hold,fadeOut,hush,(byte)layer,(byte)style));
	}

	public static void fall(ServerPlayer viewer,int entity,int ticks){
		network.CHANNEL.send(PacketDistributor.PLAYER.with(()->viewer),new Fall(entity,ticks));
	}

	public record Veil(int color,int fadeIn,int hold,int fadeOut,boolean hush,byte layer,byte style){

			/**
			 * Fields are written in this exact order with these exact buffer calls, and decode
			 * reads them back in the same sequence. Any change here must be mirrored there, or
			 * every later field is misread.
			 */
			void encode(FriendlyByteBuf buffer){
				buffer.writeInt(color);
				buffer.m_130130_(fadeIn);
				buffer.writeInt(hold);
				buffer.m_130130_(fadeOut);
				buffer.writeBoolean(hush);
				buffer.writeByte(layer);
				buffer.writeByte(style);
			}

			static Veil decode(FriendlyByteBuf buffer){
				return new Veil(buffer.readInt(),buffer.m_130242_(),buffer.readInt(),buffer.m_130242_(),buffer.readBoolean(),buffer.readByte(),buffer.readByte());
			}

			static void handle(Veil message,Supplier<NetworkEvent.Context> context){
				NetworkEvent.Context ctx=context.get();
				ctx.enqueueWork(()->veil.show(message.color,message.fadeIn,message.hold,message.fadeOut,message.hush,message.layer,message.style));
				// The packet is marked handled as soon as the work is queued, before the client
				// call actually runs.
				ctx.setPacketHandled(true);
			}
	}

	public record Fall(int entity,int ticks){

			void encode(FriendlyByteBuf buffer){
				buffer.m_130130_(entity);
				buffer.m_130130_(ticks);
			}

			static Fall decode(FriendlyByteBuf buffer){
				return new Fall(buffer.m_130242_(),buffer.m_130242_());
			}

			static void handle(Fall message,Supplier<NetworkEvent.Context> context){
				NetworkEvent.Context ctx=context.get();
				ctx.enqueueWork(()->collapse.begin(message.entity,message.ticks));
				ctx.setPacketHandled(true);
			}
	}

	public record Fuse(int left,int total){

			void encode(FriendlyByteBuf buffer){
				buffer.m_130130_(left);
				buffer.m_130130_(total);
			}

			static Fuse decode(FriendlyByteBuf buffer){
				return new Fuse(buffer.m_130242_(),buffer.m_130242_());
			}

			static void handle(Fuse message,Supplier<NetworkEvent.Context> context){
				NetworkEvent.Context ctx=context.get();
				ctx.enqueueWork(()->fuse.set(message.left,message.total));
				ctx.setPacketHandled(true);
			}
	}

	public record Gape(int ticks){

			void encode(FriendlyByteBuf buffer){
				buffer.m_130130_(ticks);
			}

			static Gape decode(FriendlyByteBuf buffer){
				return new Gape(buffer.m_130242_());
			}

			static void handle(Gape message,Supplier<NetworkEvent.Context> context){
				NetworkEvent.Context ctx=context.get();
				ctx.enqueueWork(()->gape.begin(message.ticks));
				ctx.setPacketHandled(true);
			}
	}
}
