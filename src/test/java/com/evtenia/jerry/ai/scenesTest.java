package com.evtenia.jerry.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.game;
import com.evtenia.jerry.jerry;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

// The scene helpers that were missing, through the scenes that call them: intrigue's ambush shelter and fallen-log
// bridge staged into a scene's Edits and put back by its clean-up (staging); where bedtime lets a dog settle (slumber).
class scenesTest {
    @Test
    void scenesBuildAndPutTheWorldBack() throws Throwable {
        game.play(".quit");
        game.inGame(inGame.class, "run");
    }

    // Runs inside the game's class loader, where the mod is loaded.
    public static final class inGame {
        public static void run() throws IOException {
            ServerPlayer player = game.player();
            ServerLevel level = player.m_284548_();

            // The ambush shelter goes up beside the player; a block the player changes afterwards is his to keep
            // when the scene cleans up, the rest is put back as it was.
            CompoundTag scene = new CompoundTag();
            BlockPos center = ambush.find(level, scene, player.m_20183_());
            assertNotNull(center);
            BlockState ground = level.m_8055_(center.m_7495_());
            assertTrue(ambush.build(level, scene, center));
            assertTrue(level.m_8055_(center.m_7918_(0, 6, 0)).m_60713_(Blocks.f_50741_));
            assertTrue(level.m_8055_(center.m_7918_(2, 4, 0)).m_60713_(Blocks.f_50183_));
            assertTrue(staging.contains(scene, center.m_7918_(0, 6, 0)));
            assertTrue(staging.hasNearbyPlayer(level, scene, 50));
            BlockPos kept = center.m_7918_(-2, 4, 0);
            level.m_7731_(kept, Blocks.f_50069_.m_49966_(), 3);
            // A second scene never builds over the first one's edits.
            assertFalse(ambush.build(level, scene, center));
            staging.restore(level, scene);
            assertTrue(level.m_8055_(center.m_7918_(0, 6, 0)).m_60795_());
            assertTrue(level.m_8055_(center.m_7918_(2, 4, 0)).m_60795_());
            assertEquals(ground, level.m_8055_(center.m_7495_()));
            assertTrue(level.m_8055_(kept).m_60713_(Blocks.f_50069_));
            assertFalse(staging.contains(scene, center.m_7918_(0, 6, 0)));

            // The fallen-log bridge digs its pit under a log; the clean-up fills the ground back in.
            CompoundTag bridged = new CompoundTag();
            BlockPos pit = bridge.find(level, bridged, new BlockPos(40, 64, 40), Direction.NORTH);
            assertNotNull(pit);
            BlockState floor = level.m_8055_(pit.m_7918_(0, -2, 1));
            assertTrue(bridge.build(level, bridged, pit));
            assertTrue(level.m_8055_(pit).m_60713_(Blocks.f_49999_));
            assertTrue(level.m_8055_(pit.m_7918_(0, -2, 1)).m_60795_());
            staging.restore(level, bridged);
            assertTrue(level.m_8055_(pit).m_60795_());
            assertEquals(floor, level.m_8055_(pit.m_7918_(0, -2, 1)));

            // A dog settles on a bed top; asleep past his first days he needs the bed, while the ordinary dog
            // sleeps anywhere; a dog in mid-air rests on nothing.
            BlockState bed = Blocks.WHITE_BED.m_49966_().m_61124_(BedBlock.f_54117_, Direction.NORTH);
            BlockPos head = new BlockPos(10, 64, 4);
            level.m_7731_(head, bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
            level.m_7731_(head.m_121945_(Direction.SOUTH), bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT), 3);
            companion dog = jerry.JERRY.get().m_20615_(level);
            dog.m_7678_(10.5, 64.0, 8.5, 0.0F, 0.0F);
            level.m_7967_(dog);
            Vec3 top = bedtime.surface(dog, head);
            assertNotNull(top);
            Vec3 beside = new Vec3(10.5, 64.0, 8.5);
            dog.activity(activity.SLEEP, 200);
            assertTrue(settled(dog, beside));
            dog.phase(2);
            dog.activity(activity.SLEEP, 200);
            assertFalse(settled(dog, beside));
            assertTrue(settled(dog, top));
            dog.activity(activity.FOLLOW, 0);
            assertTrue(settled(dog, beside));
            dog.m_6034_(10.5, 70.0, 8.5);
            dog.m_6853_(false);
            assertFalse(bedtime.onSurface(dog, new Vec3(10.5, 70.0, 8.5)));
        }

        private static boolean settled(companion dog, Vec3 at) {
            dog.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            dog.m_6853_(true);
            return bedtime.onSurface(dog, at);
        }
    }
}
