/*
 * Places a companion hiding in a chest on the client. While scenePose is 2, amount eases in and
 * out along the rescueFrame timeline. translation moves the body toward a point inside the chest,
 * and yaw turns it toward the chest's facing. chest prefers the companion's hidingAt position and
 * otherwise searches nearby chests. lid lets a chest report a wider lid angle when a hiding
 * companion's hidingAt matches it or its paired half.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.entity.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class concealment {

    private concealment() {
    }

    // Smoothstep easing into and out of the hiding pose.
    static float amount(companion dog, float partial) {
        if (dog.scenePose() != 2) return 0f;
        float raw = dog.rescueFrame(partial);
        // Ramps up over frames 0 to 25, holds at 1, then falls over frames 90 to 120. For example,
        // frame 12.5 and frame 105 both give easing 0.5 and amount 0.5.
        float easing = raw < 90f
                ? Mth.m_14036_(raw / 25f, 0f, 1f)
                : Mth.m_14036_((120f - raw) / 30f, 0f, 1f);
        return easing * easing * (3f - 2f * easing);
    }

    static Vec3 translation(companion dog, float partial) {
        float amount = amount(dog, partial);
        if (amount == 0f) return Vec3.f_82478_;
        BlockPos chest = chest(dog);
        if (chest == null) return Vec3.f_82478_;
        var state = dog.m_9236_().m_8055_(chest);
        // A LEFT half is replaced by its neighbour in the direction ChestBlock.m_51584_ gives, so
        // both halves of a double chest lead to one anchor.
        if (state.m_61143_(ChestBlock.f_51479_) == ChestType.LEFT) {
            chest = chest.m_121945_(ChestBlock.m_51584_(state));
        }
        var facing = dog.m_9236_().m_8055_(chest).m_61143_(ChestBlock.f_51478_);
        // The target sits 6/16 of a block back from the chest's facing side, with a height lerped
        // by hidingReveal from -0.11 to 0.15.
        var target = Vec3.m_82539_(chest).m_82520_(-facing.m_122429_() * 6.0 / 16.0,
                Mth.m_14139_(dog.hidingReveal(), -0.11, 0.15), -facing.m_122431_() * 6.0 / 16.0);
        var standing = new Vec3(Mth.m_14139_(partial, dog.f_19854_, dog.m_20185_()),
                Mth.m_14139_(partial, dog.f_19855_, dog.m_20186_()),
                Mth.m_14139_(partial, dog.f_19856_, dog.m_20189_()));
        // Subtracting the interpolated position turns the target into an offset, and scaling by
        // amount means that at 0.5 the body is halfway there.
        return target.m_82546_(standing).m_82490_(amount);
    }

    static float yaw(companion dog, float partial, float original) {
        if (dog.scenePose() != 2) return original;
        BlockPos chest = chest(dog);
        // Blends from the original yaw toward the facing's m_122435_() value by amount, and keeps
        // original when no chest is found.
        return chest == null ? original : Mth.m_14189_(amount(dog, partial), original,
                dog.m_9236_().m_8055_(chest).m_61143_(ChestBlock.f_51478_).m_122435_());
    }

    private static BlockPos chest(companion dog) {
        BlockPos known = dog.hidingAt();
        if (known != null && dog.m_9236_().m_8055_(known).m_60713_(Blocks.f_50087_)) return known;
        BlockPos best = null;
        // Starting at 1.0 accepts only chests whose front neighbour block gives an m_82557_ result
        // under 1 from the companion.
        double bestDistance = 1.0;
        // Scans a 5 by 3 by 5 box around the companion's block.
        for (BlockPos searched : BlockPos.m_121940_(dog.m_20183_().m_7918_(-2, -1, -2), dog.m_20183_().m_7918_(2, 1, 2))) {
            var candidate = dog.m_9236_().m_8055_(searched);
            if (!candidate.m_60713_(Blocks.f_50087_)) continue;
            var facing = candidate.m_61143_(ChestBlock.f_51478_);
            double distance = Vec3.m_82539_(searched.m_121945_(facing)).m_82557_(dog.m_20182_());
            if (distance < bestDistance) {
                bestDistance = distance;
                // The box iteration may reuse one position object, so the best match is copied
                // with m_7949_.
                best = searched.m_7949_();
            }
        }
        return best;
    }

    // Client-side lid angle for a chest a dog is hiding in; opens further as the dog reveals itself.
    public static float lid(ChestBlockEntity chest, float partial, float original) {
        Level level = chest.m_58904_();
        if (level == null || !level.f_46443_) return original;
        BlockPos anchor = chest.m_58899_(), paired = anchor;
        BlockState anchorState = chest.m_58900_();
        // A single chest pairs with itself, while a double chest also checks its other half, so a
        // companion recorded at either half opens both lids.
        if (anchorState.m_61138_(ChestBlock.f_51479_)
                && anchorState.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            paired = anchor.m_121945_(ChestBlock.m_51584_(anchorState));
        }
        for (companion dog : level.m_6443_(companion.class, new AABB(anchor).m_82400_(3),
                other -> other.scenePose() == 2 && other.hidingAt() != null)) {
            if (anchor.equals(dog.hidingAt()) || paired.equals(dog.hidingAt())) {
                // The first matching companion within 3 blocks decides the angle, and the result
                // never falls below the original. For example, amount 1 with hidingReveal 0 gives
                // 0.065.
                return Math.max(original, amount(dog, partial) * Mth.m_14179_(dog.hidingReveal(), 0.065f, 1f));
            }
        }
        return original;
    }
}
