/*
 * Defines the messages of a request-and-reply exchange between the server's intelligence code and
 * a client-side advisor. The server sends Open to show the advisor, then Input with a ticket,
 * scene and words. The client answers with a Decision carrying the same ticket, which the server
 * hands to intelligence.decide. Settings switches the feature for a player, and Words feeds client
 * text into network.spoken as heard speech.
 */
package com.evtenia.jerry.network;

import com.evtenia.jerry.ai.external.judgement;
import com.evtenia.jerry.ai.external.protocol;
import com.evtenia.jerry.client.advisor;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class thoughts {
    private thoughts() {
    }

    /**
     * Discriminators 2 to 6; each direction fixes which side may receive that message.
     */
    public static void register() {
        SimpleChannel channel = network.CHANNEL;
        channel.registerMessage(2, Settings.class, Settings::encode, Settings::decode, Settings::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(3, Input.class, Input::encode, Input::decode, Input::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(4, Decision.class, Decision::encode, Decision::decode, Decision::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Open has no payload: the encoder writes nothing and the decoder builds a fresh instance.
        channel.registerMessage(5, Open.class, (message, buffer) -> {
        }, buffer -> new Open(), Open::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(6, Words.class, Words::encode, Words::decode, Words::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Sends Open to this one player only.
     */
    public static void open(ServerPlayer player) {
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Open());
    }

    /**
     * The client's choice of whether intelligence is enabled and autonomous, stored on the server
     * through intelligence.configure for the sender.
     */
    public record Settings(boolean enabled, boolean autonomous) {
        static void encode(Settings message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.enabled);
            buffer.writeBoolean(message.autonomous);
        }

        static Settings decode(FriendlyByteBuf buffer) {
            return new Settings(buffer.readBoolean(), buffer.readBoolean());
        }

        static void handle(Settings message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                if (ctx.getSender() != null)
                    intelligence.configure(ctx.getSender(), message.enabled, message.autonomous);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Client-transcribed words capped at 256 characters, the same limit spoken accepts; they take
     * the speech path, so acceptSpeech records them as voice.
     */
    public record Words(String text) {
        static void encode(Words message, FriendlyByteBuf buffer) {
            buffer.m_130072_(message.text, 256);
        }

        static Words decode(FriendlyByteBuf buffer) {
            return new Words(buffer.m_130136_(256));
        }

        static void handle(Words message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                if (ctx.getSender() != null) network.spoken(ctx.getSender(), message.text);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client prompt whose ticket must be echoed back in the Decision so the reply can be
     * matched. The scene may hold up to 4096 characters and the words up to 256.
     */
    public record Input(UUID ticket, String scene, String words) {
        static void encode(Input message, FriendlyByteBuf buffer) {
            buffer.m_130077_(message.ticket);
            buffer.m_130072_(message.scene, 4096);
            buffer.m_130072_(message.words, 256);
        }

        static Input decode(FriendlyByteBuf buffer) {
            return new Input(buffer.m_130259_(), buffer.m_130136_(4096), buffer.m_130136_(256));
        }

        static void handle(Input message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> advisor.accept(message));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Reply to an Input, tied to it by ticket; failed marks a reply that carries no usable
     * judgement.
     */
    public record Decision(UUID ticket, judgement response, boolean failed) {
        public Decision(UUID ticket, judgement response) {
            this(ticket, response, false);
        }

        public Decision(UUID ticket, String action) {
            this(ticket, judgement.action(action));
        }

        /**
         * A failed Decision holding judgement.none, used whenever no answer exists.
         */
        public static Decision unanswered(UUID ticket) {
            return new Decision(ticket, judgement.none(), true);
        }

        static void encode(Decision message, FriendlyByteBuf buffer) {
            buffer.m_130077_(message.ticket);
            buffer.m_130072_(protocol.encode(message.response), 1024);
            buffer.writeBoolean(message.failed);
        }

        /**
         * Every field is read before parsing, so a bad response still consumes the whole message.
         * A RuntimeException from protocol.decode becomes unanswered with the same ticket, which
         * sets failed whatever flag was sent.
         */
        static Decision decode(FriendlyByteBuf buffer) {
            UUID ticket = buffer.m_130259_();
            String response = buffer.m_130136_(1024);
            boolean failed = buffer.readBoolean();
            try {
                return new Decision(ticket, protocol.decode(response), failed);
            } catch (RuntimeException invalid) {
                return unanswered(ticket);
            }
        }

        /**
         * Only replies with a known sender reach intelligence.decide.
         */
        static void handle(Decision message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                if (ctx.getSender() != null) intelligence.decide(ctx.getSender(), message);
            });
            ctx.setPacketHandled(true);
        }
    }

    public record Open() {
        static void handle(Open message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(advisor::open);
            ctx.setPacketHandled(true);
        }
    }
}
