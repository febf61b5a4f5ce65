/*
 * Registers the channel, then pairs each message id with a sample message, encodes it and feeds
 * the bytes back twice: once as if they came in the opposite direction and once in the message's
 * own direction. The wrong-direction receive must return false, and the right one must return true
 * with exactly one queued task. The LinkedHashMap keeps the samples in id order, so a failure
 * names the lowest failing id.
 */
package com.evtenia.jerry.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.evtenia.jerry.ai.external.judgement;
import com.evtenia.jerry.ai.request;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;

// Channel jerry:voice as network.register joins it: every message is encoded under its own id, and is decoded and
// handled only on the side it is registered for, where its handler only enqueues work.
class channelTest {
    private static final NetworkDirection TO_SERVER = NetworkDirection.PLAY_TO_SERVER;
    private static final NetworkDirection TO_CLIENT = NetworkDirection.PLAY_TO_CLIENT;

    @Test
    void everyMessageIdRoundTripsToItsOwnSide() {
        network.register();
        // Fixed UUIDs keep the encoded bytes the same on every run; b is used only as the second
        // id in the Finale sample.
        UUID a = UUID.fromString("00000000-0000-0000-0000-00000000000a");
        UUID b = UUID.fromString("00000000-0000-0000-0000-00000000000b");
        ResourceLocation overworld = new ResourceLocation("minecraft", "overworld");
        Map<Integer, Object> samples = new LinkedHashMap<>();
        samples.put(0, new network.Voice(-1, 2.5F));
        samples.put(1, new network.ExtendedAction(new request(request.Kind.MOVE, 3, 1, "minecraft:apple")));
        samples.put(2, new thoughts.Settings(true, false));
        samples.put(3, new thoughts.Input(a, "companion=x; Phase=1", "Jerry, sit"));
        samples.put(4, new thoughts.Decision(a, judgement.action("sit")));
        samples.put(5, new thoughts.Open());
        samples.put(6, new thoughts.Words("jerry come here"));
        samples.put(7, new broadcast.Play(broadcast.Clip.KEY));
        samples.put(8, new cuesheet.Scene(-1, 5, 40, "sendoff"));
        samples.put(9, new cuesheet.Voice("sendoff"));
        samples.put(10, new cuesheet.Cut(12));
        samples.put(11, new cuesheet.Movie(true));
        samples.put(12, new cuesheet.MovieDone());
        samples.put(13, new cuesheet.CatLight(6, 30, 0.25F));
        samples.put(14, new broadcast.Scoped(a, overworld, new BlockPos(3, -60, 7), broadcast.Clip.MUTTER, true));
        samples.put(15, new echoes.Glimpse(a, overworld, new Vec3(1.5, 64, -2.25), 40));
        samples.put(16, new cuesheet.Recall(true));
        samples.put(17, new cuesheet.RecallClosed(true));
        samples.put(18, new votes.State(true, 0, 1, 0, 1, 9, 0, true));
        samples.put(19, new votes.Vote(1));
        samples.put(20, new posture(true));
        samples.put(21, new cuesheet.Cavern(a, true));
        samples.put(22, new cuesheet.Finale(a, 120, b));
        samples.put(23, new cuesheet.ChaseHeard(a));
        samples.put(24, new cuesheet.Chamber(a, 12, true));
        samples.put(40, new curtain.Veil(0xFF000000, 10, -1, 20, true, (byte) curtain.WORLD, (byte) curtain.SHATTER));
        samples.put(41, new curtain.Fall(7, 36));
        samples.put(42, new curtain.Fuse(100, 200));
        samples.put(43, new curtain.Gape(40));

        // These ids travel from client to server; every other id, 40 to 43 included, is expected
        // toward the client. For example, id 6 must be accepted with PLAY_TO_SERVER and refused
        // with PLAY_TO_CLIENT.
        List<Integer> toServer = List.of(0, 1, 2, 4, 6, 12, 17, 19, 20);
        samples.forEach((id, message) -> {
            byte[] bytes = network.CHANNEL.encode(message);
            // The id leads the bytes, as a var-int (one byte below 128).
            assertEquals(id, (int) bytes[0], "id " + id);
            NetworkDirection own = toServer.contains(id) ? TO_SERVER : TO_CLIENT;
            // One list serves both receives, so the size check below also proves that the refused
            // receive queued nothing.
            List<Runnable> work = new ArrayList<>();
            assertFalse(network.CHANNEL.receive(bytes, own == TO_SERVER ? TO_CLIENT : TO_SERVER, null, work::add), "id " + id);
            assertTrue(network.CHANNEL.receive(bytes, own, null, work::add), "id " + id);
            // The collected Runnables are never run, so the test checks where work is queued, not
            // what the handler does.
            assertEquals(1, work.size(), "id " + id + " handled through enqueueWork");
        });
    }
}
