/*
 * Keeps the chunk under a gathering companion loaded by adding a ticket keyed on the dog's UUID
 * each time keepWorking is called, but only for a dog that passes every state check; tickets of
 * this type are created with a lifespan, so the call must repeat while work continues.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public final class tickets {
    private static final TicketType<UUID> WORK = TicketType.m_9465_("jerry_gathering", UUID::compareTo, 60);

    private tickets() {}

    public static void keepWorking(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return;
        if (!dog.m_6084_() || dog.m_21525_() || !dog.gathering() || dog.companion() == null || dog.m_20159_()) return;
        level.m_7726_().m_8387_(WORK, new ChunkPos(dog.m_20183_()), 3, dog.m_20148_());
    }
}
