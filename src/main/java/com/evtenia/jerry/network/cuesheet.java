/*
 * Defines per-player cinematic messages and their wire formats. Server helpers send scenes,
 * voices, cuts, tints, movie and recall toggles, and chamber, cavern, chase and finale cues to one
 * ServerPlayer. register binds each record to a fixed id, codec and handler. Client handlers queue
 * work onto the main thread for effects, flashback, chamber, gloom and golden, while the
 * client-to-server replies MovieDone and RecallClosed reach recollection and keepsake.
 */
package com.evtenia.jerry.network;

import com.evtenia.jerry.ai.keepsake;
import com.evtenia.jerry.ai.recollection;
import com.evtenia.jerry.client.chamber;
import com.evtenia.jerry.client.effects;
import com.evtenia.jerry.client.flashback;
import com.evtenia.jerry.client.gloom;
import com.evtenia.jerry.client.golden;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class cuesheet {

    /**
     * camera goes out as a fixed four-byte int, tint and ticks as varints, and sound as a string
     * capped at 80 characters.
     */
    public record Scene(int camera, int tint, int ticks, String sound) {}

    /**
     * Delivers a token, a tick and a red flag to chamber.accept on the client.
     */
    public record Chamber(UUID token, int tick, boolean red) {}

    /**
     * Each sender wraps its arguments in the matching record and targets one player through
     * PacketDistributor.PLAYER.
     */
    public static void chamber(ServerPlayer player, UUID token, int tick, boolean red) {
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Chamber(token, tick, red));
    }

    /**
     * warmth is written as a raw float after two varints.
     */
    public record CatLight(int tint, int ticks, float warmth) {}

    public record Voice(String sound) {}

    public record Cut(int ticks) {}

    public record Movie(boolean active) {}

    /**
     * Has no fields; its arrival alone triggers recollection.completed for the sending player.
     */
    public record MovieDone() {}

    public record Recall(boolean active) {}

    /**
     * Sent by the client; finished is passed to keepsake.closed together with the sender.
     */
    public record RecallClosed(boolean finished) {}

    /**
     * pursued travels with the token to gloom.accept.
     */
    public record Cavern(UUID token, boolean pursued) {}

    public static void cavern(ServerPlayer player, UUID token, boolean pursued) {
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Cavern(token, pursued));
    }

    /**
     * Encodes only the token; on receipt the client calls gloom.silence with it.
     */
    public record ChaseHeard(UUID token) {
        void write(FriendlyByteBuf out) {
            out.m_130077_(token);
        }

        static ChaseHeard read(FriendlyByteBuf in) {
            return new ChaseHeard(in.m_130259_());
        }

        void receive(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> gloom.silence(token));
            ctx.setPacketHandled(true);
        }
    }

    public static void chaseHeard(ServerPlayer player, UUID token) {
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ChaseHeard(token));
    }

    /**
     * Written as token, varint ticks and giver, and read back in the same order; changing one side
     * without the other corrupts the message.
     */
    public record Finale(UUID token, int ticks, UUID giver) {
        void write(FriendlyByteBuf out) {
            out.m_130077_(token);
            out.m_130130_(ticks);
            out.m_130077_(giver);
        }

        static Finale read(FriendlyByteBuf in) {
            return new Finale(in.m_130259_(), in.m_130242_(), in.m_130259_());
        }

        void receive(Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // golden.accept gets the token, duration and giver in record order.
            ctx.enqueueWork(() -> golden.accept(token, ticks, giver));
            ctx.setPacketHandled(true);
        }
    }

    public static void finale(ServerPlayer player, UUID token, int ticks, UUID giver) {
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Finale(token, ticks, giver));
    }

    private cuesheet() {}

    public static void register() {
        // These ids and broadcast's share one channel, so each must be unique, and client and
        // server must register the same id for the same class.
        network.CHANNEL.registerMessage(24, Chamber.class, (message, buffer) -> {
                    buffer.m_130077_(message.token);
                    buffer.m_130130_(message.tick);
                    buffer.writeBoolean(message.red);
                }, buffer -> new Chamber(buffer.m_130259_(), buffer.m_130242_(), buffer.readBoolean()),
                (message, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    ctx.enqueueWork(() -> chamber.accept(message.token, message.tick, message.red));
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Records with their own write, read and receive methods are bound through method
        // references instead of lambdas.
        network.CHANNEL.registerMessage(22, Finale.class, Finale::write, Finale::read, Finale::receive,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        network.CHANNEL.registerMessage(23, ChaseHeard.class, ChaseHeard::write,
                ChaseHeard::read, ChaseHeard::receive, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        network.CHANNEL.registerMessage(21, Cavern.class, (message, buffer) -> {
                    buffer.m_130077_(message.token);
                    buffer.writeBoolean(message.pursued);
                }, buffer -> new Cavern(buffer.m_130259_(), buffer.readBoolean()), (message, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    ctx.enqueueWork(() -> gloom.accept(message.token, message.pursued));
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        network.CHANNEL.registerMessage(16, Recall.class, (message, buffer) -> buffer.writeBoolean(message.active),
                buffer -> new Recall(buffer.readBoolean()), (message, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    ctx.enqueueWork(() -> flashback.recall(message.active));
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        network.CHANNEL.registerMessage(17, RecallClosed.class, (message, buffer) -> buffer.writeBoolean(message.finished),
                buffer -> new RecallClosed(buffer.readBoolean()), (message, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    ctx.enqueueWork(() -> {
                        // getSender is null when no server-side player sent the message, and the
                        // work is skipped then.
                        if (ctx.getSender() != null) {
                            keepsake.closed(ctx.getSender(), message.finished);
                        }
                    });
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        network.CHANNEL.registerMessage(13, CatLight.class, (message, buffer) -> {
                    buffer.m_130130_(message.tint);
                    buffer.m_130130_(message.ticks);
                    buffer.writeFloat(message.warmth);
                }, buffer -> new CatLight(buffer.m_130242_(), buffer.m_130242_(), buffer.readFloat()),
                (message, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    ctx.enqueueWork(() -> effects.catLight(message));
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Movie and Recall share the one-boolean format but reach different flashback methods.
        network.CHANNEL.registerMessage(11, Movie.class, (message, buffer) -> buffer.writeBoolean(message.active),
                buffer -> new Movie(buffer.readBoolean()), (message, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    ctx.enqueueWork(() -> flashback.play(message.active));
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The encoder writes nothing and the decoder reads nothing, so the message is only a
        // signal.
        network.CHANNEL.registerMessage(12, MovieDone.class, (message, buffer) -> {},
                buffer -> new MovieDone(), (message, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    ctx.enqueueWork(() -> {
                        if (ctx.getSender() != null) {
                            recollection.completed(ctx.getSender());
                        }
                    });
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        network.CHANNEL.registerMessage(8, Scene.class, (message, buffer) -> {
                    buffer.writeInt(message.camera);
                    buffer.m_130130_(message.tint);
                    buffer.m_130130_(message.ticks);
                    // A sound string longer than 80 characters is refused by the buffer while
                    // encoding, and the reader applies the same limit.
                    buffer.m_130072_(message.sound, 80);
                }, buffer -> new Scene(buffer.readInt(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(80)),
                (message, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    ctx.enqueueWork(() -> effects.accept(message));
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Uses the same 80-character bound as Scene.
        network.CHANNEL.registerMessage(9, Voice.class, (message, buffer) -> buffer.m_130072_(message.sound, 80),
                buffer -> new Voice(buffer.m_130136_(80)), (message, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    ctx.enqueueWork(() -> effects.voice(message.sound));
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // ticks goes out as a varint, which is compact for small positive counts.
        network.CHANNEL.registerMessage(10, Cut.class, (message, buffer) -> buffer.m_130130_(message.ticks),
                buffer -> new Cut(buffer.m_130242_()), (message, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    ctx.enqueueWork(() -> effects.cut(message.ticks));
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void voice(ServerPlayer player, String sound) {
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Voice(sound));
    }

    public static void cut(ServerPlayer player, int ticks) {
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Cut(ticks));
    }

    public static void movie(ServerPlayer player, boolean active) {
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Movie(active));
    }

    public static void recall(ServerPlayer player, boolean active) {
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Recall(active));
    }

    /**
     * The sound string must fit the 80-character limit, or encoding fails.
     */
    public static void scene(ServerPlayer player, int camera, int tint, int ticks, String sound) {
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Scene(camera, tint, ticks, sound));
    }

    /**
     * Ends in effects.catLight on that player's client.
     */
    public static void catLight(ServerPlayer player, int tint, int ticks, float warmth) {
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new CatLight(tint, ticks, warmth));
    }
}
