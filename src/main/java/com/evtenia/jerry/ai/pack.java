/*
 * Keeps a wolf-to-owner map as SavedData named "jerry_owned_wolves", which get obtains through the
 * server with load as the reader and the constructor as the factory. Every change calls m_77762_,
 * and m_7176_ writes the map in the list format that load reads back. Lookups by owner scan every
 * entry, so their cost grows with the total number of wolves.
 */
package com.evtenia.jerry.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-wide record of which player owns each companion wolf. */
public final class pack extends SavedData {
    private final Map<UUID, UUID> owners = new HashMap<UUID, UUID>();

    public static pack get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(pack::load, pack::new, "jerry_owned_wolves");
    }

    public void remember(UUID wolf, UUID owner) {
        // put returns the previous owner, so m_77762_ runs only for a new or changed mapping; a
        // null owner stores nothing.
        if (owner != null && !owner.equals(this.owners.put(wolf, owner))) this.m_77762_();
    }

    public void forget(UUID wolf) {
        if (this.owners.remove(wolf) != null) this.m_77762_();
    }

    public boolean hasCompanion(UUID owner) {
        return this.owners.containsValue(owner);
    }

    public long count(UUID owner, boolean global) {
        // With global set to true, the owner argument is ignored and every wolf is counted.
        return global ? this.owners.size()
            : this.owners.values().stream().filter(owner::equals).count();
    }

    public boolean contains(UUID wolf) {
        return this.owners.containsKey(wolf);
    }

    public static pack load(CompoundTag root) {
        pack data = new pack();
        for (Tag raw : root.m_128437_("Wolves", 10)) {
            CompoundTag entry = (CompoundTag)raw;
            // Entries that fail either check are skipped instead of aborting the whole load.
            if (entry.m_128403_("Wolf") && entry.m_128403_("Owner")) {
                data.owners.put(entry.m_128342_("Wolf"), entry.m_128342_("Owner"));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag wolves = new ListTag();
        this.owners.forEach((wolf, owner) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Wolf", wolf);
            entry.m_128362_("Owner", owner);
            wolves.add(entry);
        });
        root.m_128365_("Wolves", wolves);
        return root;
    }
}
