/*
 * Sends mod sound cues to clients. Global clips go to every player behind per-server cooldowns,
 * while scoped clips go to a single player, tagged with an encounter, a dimension and a center.
 * Clips map to registered sound events through sound. register must run before any send so the
 * channel knows message ids 14 and 7.
 */
package com.evtenia.jerry.network;

import com.evtenia.jerry.ai.descent;
import com.evtenia.jerry.ai.whispers;
import com.evtenia.jerry.client.audio;
import com.evtenia.jerry.jerry;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class broadcast {

    /**
     * Adding a constant needs new cases in sound and in the channel switch of play, since both
     * switches cover every constant with no default.
     */
    public enum Clip { CHASE, MUTTER, BELIEF, MONSTER_CALL, MONSTER_WHISPER, NO_MORE, EXCUSE, KEY }

    /**
     * Holds four last-play ticks per server; weak keys let an entry vanish once its server is no
     * longer referenced.
     */
    private static final Map<MinecraftServer, long[]> PLAYED = new WeakHashMap<>();

    private broadcast() {}

    public static SoundEvent sound(Clip clip) {
        return switch (clip) {
            case CHASE -> jerry.CHASE.get();
            case MUTTER -> jerry.GROWL.get();
            case BELIEF -> jerry.BELIEF.get();
            case NO_MORE -> jerry.ENOUGH.get();
            case EXCUSE -> jerry.EXCUSE.get();
            case KEY -> jerry.KEY.get();
            case MONSTER_CALL -> jerry.ROAR.get();
            case MONSTER_WHISPER -> jerry.WHISPER.get();
        };
    }

    public static void play(MinecraftServer server, Clip clip) {
        // Last play tick per channel; a clip is dropped while its channel is still cooling down.
        long[] times = PLAYED.computeIfAbsent(server, key -> new long[] {-10000, -10000, -10000, -10000});
        // Clips on one channel share one cooldown, so a MUTTER blocks a MONSTER_CALL just as it
        // blocks another MUTTER.
        int channel = switch (clip) {
            case CHASE -> 0;
            case MUTTER, MONSTER_CALL, MONSTER_WHISPER -> 1;
            case BELIEF, NO_MORE -> 2;
            case EXCUSE, KEY -> 3;
        };
        long now = server.m_129921_();
        // CHASE waits 150 ticks and the rest wait 80: with KEY sent at tick 1000, EXCUSE is
        // dropped at 1050 and goes out at 1080. The -10000 start always lets the first clip
        // through.
        if (now - times[channel] < (clip == Clip.CHASE ? 150 : 80)) {
            return;
        }
        // A dropped clip leaves the stamp alone, so retries do not extend the wait.
        times[channel] = now;
        network.CHANNEL.send(PacketDistributor.ALL.noArg(), new Play(clip));
    }

    public static void monsterVoice(MinecraftServer server, RandomSource random) {
        // Picks MUTTER, MONSTER_CALL or MONSTER_WHISPER with equal odds; all three use channel 1,
        // so a roll made during the cooldown is lost.
        Clip clip = switch (random.m_188503_(3)) {
            case 1 -> Clip.MONSTER_CALL;
            case 2 -> Clip.MONSTER_WHISPER;
            default -> Clip.MUTTER;
        };
        play(server, clip);
    }

    public static void register() {
        network.CHANNEL.registerMessage(14, Scoped.class, (message, buffer) -> {
                    buffer.m_130077_(message.encounter);
                    buffer.m_130085_(message.dimension);
                    buffer.m_130064_(message.center);
                    // A presence flag comes before the optional clip. The decoder reads the fields
                    // in the order they were written, because Java evaluates constructor arguments
                    // from left to right.
                    buffer.writeBoolean(message.clip != null);
                    if (message.clip != null) {
                        buffer.m_130068_(message.clip);
                    }
                    buffer.writeBoolean(message.ritual);
                }, buffer -> new Scoped(buffer.m_130259_(), buffer.m_130281_(), buffer.m_130135_(),
                        buffer.readBoolean() ? buffer.m_130066_(Clip.class) : null, buffer.readBoolean()),
                (message, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    // Handling is queued onto the client main thread rather than run on the
                    // network thread.
                    ctx.enqueueWork(() -> audio.scoped(message));
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        network.CHANNEL.registerMessage(7, Play.class, (message, buffer) -> buffer.m_130068_(message.clip),
                buffer -> new Play(buffer.m_130066_(Clip.class)), Play::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void scoped(ServerPlayer player, UUID encounter, ResourceLocation dimension,
                              BlockPos center, Clip clip) {
        // Defaults ritual to false.
        scoped(player, encounter, dimension, center, clip, false);
    }

    public static void scoped(ServerPlayer player, UUID encounter, ResourceLocation dimension,
                              BlockPos center, Clip clip, boolean ritual) {
        // A clip is withheld from a player who is in another dimension, while a null clip is sent
        // whatever the dimension.
        if (clip != null && !player.m_9236_().m_46472_().m_135782_().equals(dimension)) {
            return;
        }
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Scoped(encounter, dimension, center, clip, ritual));
    }

    public record Scoped(UUID encounter, ResourceLocation dimension, BlockPos center,
                          Clip clip, boolean ritual) {
        public Scoped(UUID encounter, ResourceLocation dimension, BlockPos center,
                      Clip clip) {
            this(encounter, dimension, center, clip, false);
        }

        public AABB area() {
            // Ritual messages use the area descent gives around center; all others use the area
            // from whispers.
            return ritual ? descent.area(center) : whispers.area(center);
        }
    }

    public record Play(Clip clip) {
        static void handle(Play message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> audio.play(message.clip));
            ctx.setPacketHandled(true);
        }
    }
}
