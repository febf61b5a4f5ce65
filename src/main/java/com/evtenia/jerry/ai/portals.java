/*
 * Wraps dimension travel so that, in original-map worlds, an entity entering Level.f_46429_ from
 * world.LEGACY_DIMENSION is sent back to that dimension rather than to Level.f_46428_ when it
 * returns. The origin is kept under a HOME key in the entity's persistent data. For players, that
 * key sits in the PlayerPersisted tag. A failed move restores the key exactly as it was.
 */
package com.evtenia.jerry.ai;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class portals {
    private static final String HOME = "JerryNetherHome";

    private portals() {
    }

    public static Entity travel(Entity traveler, ServerLevel destination) {
        // Without a server-side source level there is no playstyle to consult, so the move is
        // passed straight through.
        if (!(traveler.m_9236_() instanceof ServerLevel source)) {
            return traveler.m_5489_(destination);
        }
        boolean original = playstyle.get(source.m_7654_()).originalMap();
        CompoundTag memory = memory(traveler);
        Tag previous = memory.m_128423_(HOME);
        boolean entering = destination.m_46472_().equals(Level.f_46429_);
        // Entering always rewrites HOME, which clears any stale origin when the trip starts
        // anywhere else.
        if (entering) {
            if (original && source.m_46472_().equals(world.LEGACY_DIMENSION)) {
                memory.m_128359_(HOME, world.LEGACY_DIMENSION.m_135782_().toString());
            } else {
                memory.m_128473_(HOME);
            }
        } else if (original && source.m_46472_().equals(Level.f_46429_)
                && destination.m_46472_().equals(Level.f_46428_)
                && memory.m_128461_(HOME).equals(world.LEGACY_DIMENSION.m_135782_().toString())) {
            ServerLevel story = source.m_7654_().m_129880_(world.LEGACY_DIMENSION);
            if (story != null) {
                destination = story;
            }
        }
        Entity moved = traveler.m_5489_(destination);
        // Success means the returned entity is in the target level; leaving HOME in place on
        // failure lets a later attempt still find the origin.
        if (moved != null && moved.m_9236_() == destination) {
            // The key is cleared on the returned entity, which may be a different object from
            // traveler.
            if (!entering) {
                memory(moved).m_128473_(HOME);
            }
            return moved;
        }
        // Puts back the previous tag, or its absence, undoing the changes made above.
        if (previous == null) {
            memory.m_128473_(HOME);
        } else {
            memory.m_128365_(HOME, previous);
        }
        return moved;
    }

    private static CompoundTag memory(Entity traveler) {
        if (!(traveler instanceof Player)) {
            return traveler.getPersistentData();
        }
        CompoundTag saved = traveler.getPersistentData().m_128469_("PlayerPersisted");
        // Storing the sub-tag back makes the HOME changes stay in the player's persistent data.
        traveler.getPersistentData().m_128365_("PlayerPersisted", saved);
        return saved;
    }
}
