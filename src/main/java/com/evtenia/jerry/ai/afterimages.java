/*
 * Shows a glimpse at a point about 10 or 14 blocks in front of a player. begin checks the visit
 * and the player, picks a spot, and writes Mode, Target, coordinates and a 60-tick Duration into
 * the action compound. tick sends one echoes message while the player stays between 4 and 32
 * blocks from the spot, and finish sends a closing message with duration 0. Token, Age and
 * Dimension are read from the action but never written here.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.network.echoes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class afterimages {
    private afterimages() {
    }

    /**
     * Refuses unless the visit Phase is "contained" and Settled, the player's f_20916_ is 0, and
     * m_20159_, m_20072_ and m_20077_ are all false. A false return leaves the action untouched.
     */
    static boolean begin(ServerLevel level, ServerPlayer player, CompoundTag visit, CompoundTag action) {
        if (!visit.m_128461_("Phase").equals("contained") || !visit.m_128471_("Settled")
                || player.f_20916_ > 0 || player.m_20159_() || player.m_20072_() || player.m_20077_()) {
            return false;
        }
        Vec3 position = position(level, player);
        if (position == null) {
            return false;
        }
        action.m_128359_("Mode", "glimpse");
        action.m_128362_("Target", player.m_20148_());
        action.m_128347_("X", position.f_82479_);
        action.m_128347_("Y", position.f_82480_);
        action.m_128347_("Z", position.f_82481_);
        action.m_128405_("Duration", 60);
        return true;
    }

    static boolean tick(ServerLevel level, ServerPlayer player, CompoundTag action) {
        Vec3 position = new Vec3(action.m_128459_("X"), action.m_128459_("Y"), action.m_128459_("Z"));
        // The glimpse lapses when the target differs, f_20916_ is above 0, m_20159_ holds, or the
        // player is within 4 blocks or beyond 32, using squared distances of 16 and 1024.
        if (!action.m_128403_("Target") || !action.m_128342_("Target").equals(player.m_20148_())
                || player.f_20916_ > 0 || player.m_20159_() || player.m_20238_(position) < 16.0
                || player.m_20238_(position) > 32.0 * 32.0) {
            return false;
        }
        // Sent only once per action, with the remaining time set to Duration minus Age and a floor
        // of 1. For example, Duration 60 and Age 65 still sends 1.
        if (!action.m_128471_("Shown")) {
            echoes.send(player, action.m_128342_("Token"), level.m_46472_().m_135782_(), position,
                    Math.max(1, action.m_128451_("Duration") - action.m_128451_("Age")));
            action.m_128379_("Shown", true);
        }
        return true;
    }

    static void finish(ServerLevel level, CompoundTag action) {
        // Only a glimpse that was actually shown gets the closing message, with Vec3.f_82478_ and
        // duration 0, and only if the target is still online. m_135820_ gives null for a malformed
        // Dimension, which skips the send.
        if (!action.m_128403_("Token") || !action.m_128403_("Target") || !action.m_128471_("Shown")) {
            return;
        }
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(action.m_128342_("Target"));
        ResourceLocation dimension = ResourceLocation.m_135820_(action.m_128461_("Dimension"));
        if (player != null && dimension != null) {
            echoes.send(player, action.m_128342_("Token"), dimension, Vec3.f_82478_, 0);
        }
    }

    // Finds a dry, open, visible spot in front of the player.
    private static Vec3 position(ServerLevel level, ServerPlayer player) {
        // Nearer rings come first, then yaw offsets of -28, 28, -50, 50 and finally 0 degrees,
        // then heights from 2 above to 4 below. The first spot that passes wins, so straight ahead
        // is the last choice at each distance.
        for (int distance : new int[]{10, 14}) {
            for (int offset : new int[]{-28, 28, -50, 50, 0}) {
                double yaw = Math.toRadians(player.m_146908_() + offset);
                BlockPos column = BlockPos.m_274561_(player.m_20185_() - Math.sin(yaw) * distance,
                        player.m_20186_(), player.m_20189_() + Math.cos(yaw) * distance);
                for (int dy = 2; dy >= -4; dy--) {
                    BlockPos feet = column.m_6630_(dy);
                    if (!level.m_46805_(feet) || !level.m_46805_(feet.m_7495_())
                            || !level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) {
                        continue;
                    }
                    // The spot is the bottom centre of the block. A box 1.6 wide and 3.8 tall
                    // around it must lie within m_6857_ and pass m_45772_, and the four blocks
                    // from the feet up must hold no fluid.
                    Vec3 spot = Vec3.m_82539_(feet);
                    AABB body = new AABB(spot.f_82479_ - 0.8, spot.f_82480_, spot.f_82481_ - 0.8,
                            spot.f_82479_ + 0.8, spot.f_82480_ + 3.8, spot.f_82481_ + 0.8);
                    boolean dry = true;
                    for (int y = 0; y < 4; y++) {
                        dry = dry && level.m_6425_(feet.m_6630_(y)).m_76178_();
                    }
                    if (!level.m_6857_().m_61935_(body) || !level.m_45772_(body) || !dry) {
                        continue;
                    }
                    // Last, a collider ray from the player's eye position to 1.5 above the spot
                    // must hit nothing, so the spot is in plain line of sight.
                    if (level.m_45547_(new ClipContext(player.m_146892_(), spot.m_82520_(0.0, 1.5, 0.0),
                                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                            .m_6662_() == HitResult.Type.MISS) {
                        return spot;
                    }
                }
            }
        }
        return null;
    }
}
