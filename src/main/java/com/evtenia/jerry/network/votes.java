/*
 * Synchronizes a playstyle vote. The server sends a player a State snapshot of the ballot for the
 * client's voting view, and the client returns a Vote holding a mode index, which the server
 * applies through playstyle for the sender.
 */
package com.evtenia.jerry.network;

import com.evtenia.jerry.ai.ballot;
import com.evtenia.jerry.ai.playstyle;
import com.evtenia.jerry.client.voting;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class votes {
    private votes() {
    }

    public static void register() {
        // Fields are written in a fixed order and the decoder reads them back in that same order,
        // so adding a field means changing both.
        network.CHANNEL.registerMessage(18, State.class,
                (state, buffer) -> {
                    buffer.writeBoolean(state.waiting);
                    buffer.m_130130_(state.mode);
                    buffer.m_130130_(state.storyVotes);
                    buffer.m_130130_(state.normalVotes);
                    buffer.m_130130_(state.voters);
                    buffer.m_130130_(state.seconds);
                    buffer.m_130130_(state.choice);
                    buffer.writeBoolean(state.open);
                },
                buffer -> new State(buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(),
                        buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                        buffer.readBoolean()),
                (state, supplier) -> {
                    NetworkEvent.Context context = supplier.get();
                    context.enqueueWork(() -> voting.receive(state));
                    context.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The sender is taken before the work is queued and used inside it.
        network.CHANNEL.registerMessage(19, Vote.class,
                (vote, buffer) -> buffer.m_130130_(vote.choice), buffer -> new Vote(buffer.m_130242_()),
                (vote, supplier) -> {
                    NetworkEvent.Context context = supplier.get();
                    ServerPlayer sender = context.getSender();
                    context.enqueueWork(() -> {
                        // choice is an index into ballot.Mode; out-of-range values, negative ones
                        // included, are ignored without any reply.
                        if (sender != null && vote.choice >= 0 && vote.choice < ballot.Mode.values().length)
                            playstyle.get(sender.f_8924_).vote(sender, ballot.Mode.values()[vote.choice]);
                    });
                    context.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Sends the snapshot to this one player only.
     */
    public static void send(ServerPlayer player, State state) {
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), state);
    }

    public record State(boolean waiting, int mode, int storyVotes, int normalVotes,
                         int voters, int seconds, int choice, boolean open) {
    }

    public record Vote(int choice) {
    }
}
