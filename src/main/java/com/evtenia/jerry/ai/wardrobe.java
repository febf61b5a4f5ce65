/*
 * Gives a witch hat once to each player whose name passes allowed, and remembers recipients by
 * UUID in world saved data named jerry_wardrobe. give loads or creates that data, puts the hat in
 * the inventory or drops it when the inventory is full, then records the player and marks the data
 * dirty. load and the save method turn the UUID set into a string list and back.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.jerry;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.saveddata.SavedData;

public final class wardrobe extends SavedData {
    /**
     * UUIDs of players who already got the hat; give checks it, so repeat calls do nothing.
     */
    private final Set<UUID> received = new HashSet<>();

    public static boolean allowed(Player player) {
        String name = player.m_36316_().getName();
        // Compares the profile name, ignoring case, with the two fixed names.
        return "ExampleUserA".equalsIgnoreCase(name) || "ExampleUserB".equalsIgnoreCase(name);
    }

    public static void give(ServerPlayer player) {
        if (!allowed(player)) return;
        wardrobe data = player.f_8924_.m_129783_().m_8895_().m_164861_(
                wardrobe::load, wardrobe::new, "jerry_wardrobe"
        );
        if (data.received.contains(player.m_20148_())) return;
        ItemStack hat = new ItemStack((ItemLike) jerry.WITCH_HAT.get());
        if (!player.m_150109_().m_36054_(hat)) {
            ItemEntity dropped = player.m_36176_(hat, false);
            // If the drop fails, the player is not recorded, so a later call can try again.
            if (dropped == null) return;
            dropped.m_266426_(player.m_20148_());
            dropped.m_32061_();
            dropped.m_32064_();
        }
        data.received.add(player.m_20148_());
        data.m_77762_();
        player.f_36095_.m_38946_();
    }

    public static wardrobe load(CompoundTag tag) {
        wardrobe data = new wardrobe();
        // Reads Received as a list of string tags (type 8), and the catch skips any entry that is
        // not a valid UUID.
        for (Tag entry : tag.m_128437_("Received", 8)) {
            try {
                data.received.add(UUID.fromString(entry.m_7916_()));
            } catch (IllegalArgumentException ignored) {
                // malformed ids are skipped
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag ids = new ListTag();
        // Ids are written in sorted order, so the same set always saves the same list.
        received.stream().sorted().forEach(id -> ids.add(StringTag.m_129297_(id.toString())));
        tag.m_128365_("Received", ids);
        return tag;
    }
}
