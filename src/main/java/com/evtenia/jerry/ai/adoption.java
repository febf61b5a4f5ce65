/*
 * Once per player, this puts a stack of 16 Items.f_42500_ into a chest, then marks a wolf found by
 * wildlife.first and keeps it with m_21530_, then calls guardian.appear on every qualifying call
 * while JerryAdopted is unset. Its state lives in a PlayerPersisted compound inside the player's
 * persistent data, where boolean flags make the chest and wolf steps run only once. The recovery
 * record tracks whether a shared starter was already placed. tick must be called repeatedly, and
 * it does work only on calls where the player's f_19797_ is a multiple of 20.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

public final class adoption {
    /**
     * This chest is tried first, and only when world.original holds for the level and the player
     * is within 32 blocks of it, which the code checks as a squared distance of at most 1024.
     */
    private static final BlockPos ORIGINAL_CHEST = new BlockPos(-15, 65, -636);

    private adoption() {
    }

    public static void tick(ServerPlayer player) {
        if (!config.STARTER.get() || player.m_5833_() || !player.m_6084_() || player.f_19797_ % 20 != 0 || !world.playable(player.m_284548_())) {
            return;
        }
        // m_128469_ returns a fresh empty compound when the key is absent, so edits to it persist
        // only because the last line of tick stores it back under PlayerPersisted.
        CompoundTag retained = player.getPersistentData().m_128469_("PlayerPersisted");
        ServerLevel level = player.m_284548_();
        if (!retained.m_128471_("JerryStarterBones")) {
            BlockPos chest = null;
            if (!retained.m_128471_("JerryAdopted") && world.original(level) && player.m_20183_().m_123331_(ORIGINAL_CHEST) <= 32.0 * 32.0
                    && level.m_46805_(ORIGINAL_CHEST) && level.m_7702_(ORIGINAL_CHEST) instanceof ChestBlockEntity original && addBones(original)) {
                chest = ORIGINAL_CHEST;
            }
            // Otherwise stock the first filled chest nearby.
            for (BlockPos candidate : BlockPos.m_121940_(player.m_20183_().m_7918_(-8, -2, -8), player.m_20183_().m_7918_(8, 2, 8))) {
                // This check ends the scan once a chest is chosen, including when the original
                // chest was already stocked above.
                if (chest != null) {
                    break;
                }
                // Only non-empty chests qualify, and addBones fails when every slot is taken, so a
                // full chest is skipped and the scan moves on. m_7949_ makes a fixed copy because
                // m_121940_ reuses one position object while it iterates.
                if (level.m_46805_(candidate) && level.m_7702_(candidate) instanceof ChestBlockEntity adopted && !adopted.m_7983_() && !retained.m_128471_("JerryAdopted") && addBones(adopted)) {
                    chest = candidate.m_7949_();
                }
            }
            // Failing that, place a fresh chest in the open near the player.
            for (int distance = 2; chest == null && distance <= 5; distance++) {
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    for (int dy = 1; dy >= -2; dy--) {
                        BlockPos candidate = player.m_20183_().m_5484_(direction, distance).m_7918_(0, dy, 0);
                        if (level.m_46805_(candidate) && level.m_45527_(candidate)
                                && level.m_8055_(candidate).m_60795_() && level.m_8055_(candidate.m_7494_()).m_60795_()
                                && level.m_8055_(candidate.m_7495_()).m_60783_(level, candidate.m_7495_(), Direction.UP)
                                && level.m_6425_(candidate.m_7495_()).m_76178_()
                                && !besideChest(level, candidate)) {
                            level.m_7731_(candidate, Blocks.f_50087_.m_49966_(), 3);
                            if (level.m_7702_(candidate) instanceof ChestBlockEntity created) {
                                created.m_6836_(13, new ItemStack(Items.f_42500_, 16));
                                chest = candidate;
                            }
                            // Once a block is placed, the height loop ends even if no
                            // ChestBlockEntity appears there, and in that case the next direction
                            // is tried.
                            break;
                        }
                    }
                    if (chest != null) {
                        break;
                    }
                }
            }
            // When no chest was stocked or placed, nothing is recorded, so the whole search
            // repeats on the next qualifying call. The position is stored packed into a long.
            if (chest != null) {
                retained.m_128379_("JerryStarterBones", true);
                retained.m_128356_("JerryStarterChest", chest.m_121878_());
            }
        }
        recovery family = recovery.get(player.f_8924_);
        // With SHARED_COMPANION on, any player who already has a starter wolf sets the shared flag
        // on the recovery record for their f_8924_ again.
        if (config.SHARED_COMPANION.get() && retained.m_128471_("JerryStarterWolf")) {
            family.starterPlaced(true);
        }
        // A wolf is sought only while this player has none and is not adopted, and under
        // SHARED_COMPANION a starter already placed for anyone blocks it too. A null from
        // wildlife.first leaves the flags unset, so a later call retries.
        if (!retained.m_128471_("JerryStarterWolf") && !retained.m_128471_("JerryAdopted")
                && (!config.SHARED_COMPANION.get() || !family.starterPlaced())) {
            Wolf wolf = wildlife.first(player);
            if (wolf != null) {
                wolf.m_21530_();
                retained.m_128379_("JerryStarterWolf", true);
                retained.m_128362_("JerryStarterWolfId", wolf.m_20148_());
                if (config.SHARED_COMPANION.get()) {
                    family.starterPlaced(true);
                }
            }
        }
        if (!retained.m_128471_("JerryAdopted")) {
            guardian.appear(player);
        }
        player.getPersistentData().m_128365_("PlayerPersisted", retained);
    }

    /**
     * Puts 16 items into the first empty slot only. It returns false and changes nothing when no
     * slot is empty.
     */
    private static boolean addBones(ChestBlockEntity chest) {
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            if (chest.m_8020_(slot).m_41619_()) {
                chest.m_6836_(slot, new ItemStack(Items.f_42500_, 16));
                return true;
            }
        }
        return false;
    }

    private static boolean besideChest(ServerLevel level, BlockPos position) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (level.m_8055_(position.m_121945_(side)).m_60734_() instanceof ChestBlock) {
                return true;
            }
        }
        return false;
    }
}
