/*
 * Keeps one server-wide saved record of owned remains by UUID, with their owner, dimension and
 * block position, plus a set of UUIDs marked destroyed. remember and forget keep the map in step
 * with live remains, while markDestroyed moves an id from the map into the destroyed set. Both
 * collections go through load and m_7176_, and m_77762_ is called only when their content changes.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.remains;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class casualties extends SavedData {
    public record Location(UUID id, UUID owner, String dimension, BlockPos pos) {
    }

    private final Map<UUID, Location> bodies = new HashMap<>();
    private final Set<UUID> destroyed = new HashSet<>();

    /**
     * The record is always read from the level returned by m_129783_, whatever level asks.
     */
    public static casualties get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                casualties::load, casualties::new, "jerry_pet_remains");
    }

    public void remember(remains body) {
        // Remains with a nonzero mark or no owner are not tracked and any old entry is dropped.
        if (body.mark() != 0 || body.owner() == null) {
            forget(body.m_20148_());
            return;
        }
        // A body reported again is taken out of destroyed, so the two collections stay disjoint.
        if (destroyed.remove(body.m_20148_())) {
            m_77762_();
        }
        var next = new Location(body.m_20148_(), body.owner(),
                body.m_9236_().m_46472_().m_135782_().toString(), body.m_20183_());
        // Location is a record, so put returning an equal value means nothing moved and no save is
        // needed.
        if (!next.equals(bodies.put(next.id(), next))) {
            m_77762_();
        }
    }

    public void forget(UUID id) {
        if (bodies.remove(id) != null) {
            m_77762_();
        }
    }

    public Location location(UUID id) {
        return bodies.get(id);
    }

    public boolean wasDestroyed(UUID id) {
        return destroyed.contains(id);
    }

    public void markDestroyed(UUID id) {
        bodies.remove(id);
        destroyed.add(id);
        m_77762_();
    }

    /**
     * Sorted by the id's string form so callers get a stable order between calls.
     */
    public List<Location> forOwner(UUID owner, ServerLevel level) {
        return bodies.values().stream()
                .filter(location -> location.owner().equals(owner)
                        && location.dimension().equals(level.m_46472_().m_135782_().toString()))
                .sorted(Comparator.comparing(location -> location.id().toString()))
                .toList();
    }

    public static casualties load(CompoundTag tag) {
        var data = new casualties();
        // List type 10 is NBT compound. Entries lacking Id, Owner or Pos are dropped.
        for (var value : tag.m_128437_("Bodies", 10)) {
            var location = (CompoundTag) value;
            if (location.m_128403_("Id") && location.m_128403_("Owner") && location.m_128441_("Pos")) {
                var body = new Location(location.m_128342_("Id"), location.m_128342_("Owner"),
                        location.m_128461_("Dimension"), BlockPos.m_122022_(location.m_128454_("Pos")));
                data.bodies.put(body.id(), body);
            }
        }
        for (var value : tag.m_128437_("Destroyed", 10)) {
            var record = (CompoundTag) value;
            // A destroyed id that also has a body entry is skipped, so the map wins on conflict.
            if (record.m_128403_("Id") && !data.bodies.containsKey(record.m_128342_("Id"))) {
                data.destroyed.add(record.m_128342_("Id"));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag bodyTags = new ListTag();
        for (var body : bodies.values()) {
            CompoundTag location = new CompoundTag();
            location.m_128362_("Id", body.id());
            location.m_128362_("Owner", body.owner());
            location.m_128359_("Dimension", body.dimension());
            location.m_128356_("Pos", body.pos().m_121878_());
            bodyTags.add(location);
        }
        tag.m_128365_("Bodies", bodyTags);
        ListTag missingTags = new ListTag();
        for (var id : destroyed) {
            CompoundTag location = new CompoundTag();
            location.m_128362_("Id", id);
            missingTags.add(location);
        }
        tag.m_128365_("Destroyed", missingTags);
        return tag;
    }
}
