/*
 * Keeps a persistent set of retired UUIDs in server saved data under "jerry_wall_tallies". get
 * loads the set through load, or creates it empty. m_7176_ writes it back as a "Retired" list of
 * compounds, each holding "Id".
 */
package com.evtenia.jerry.ai;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class chronicle extends SavedData {
    private final Set<UUID> retired = new HashSet<>();

    static chronicle get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                chronicle::load, chronicle::new, "jerry_wall_tallies");
    }

    boolean retired(UUID id) {
        return retired.contains(id);
    }

    void retire(UUID id) {
        // Marks the data dirty only when the id is new, so repeated calls cause no save.
        if (retired.add(id)) {
            m_77762_();
        }
    }

    static chronicle load(CompoundTag tag) {
        chronicle data = new chronicle();
        for (Tag raw : tag.m_128437_("Retired", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            // Entries without an "Id" UUID are skipped.
            if (entry.m_128403_("Id")) data.retired.add(entry.m_128342_("Id"));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (UUID id : retired) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            list.add(entry);
        }
        tag.m_128365_("Retired", list);
        return tag;
    }
}
