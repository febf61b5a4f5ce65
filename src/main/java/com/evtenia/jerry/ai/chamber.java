/*
 * Builds a room into a caller's position-to-state plan, with every position relative to center.
 * blocks() reads the room template once from a bundled structure file and caches it. add copies
 * that template minus two carved-out boxes, wraps it in a shell of Blocks.f_50069_ with a doorway,
 * then repairs two-block plants that lost their other half. Every step uses put, so later writes,
 * including those from mural, overwrite earlier ones and call order decides the result.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.block.mural;
import com.evtenia.jerry.jerry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class chamber {
    /**
     * Template cells relative to the room origin; filled once by blocks(), then shared as an
     * unmodifiable map.
     */
    private static Map<BlockPos, BlockState> room;

    private chamber() {
    }

    static void add(Map<BlockPos, BlockState> plan, BlockPos center) {
        for (Map.Entry<BlockPos, BlockState> cell : blocks().entrySet()) {
            BlockPos l = cell.getKey();
            int x = l.m_123341_();
            int z = l.m_123343_();
            int y = l.m_123342_();
            // Copies only cells outside both boxes, x 3..6, z 1..6, y 1..4 and x -1..2, z at most
            // -6, y 0..3; for example (4, 2, 3) and (0, 1, -8) are skipped.
            if ((x < 3 || x > 6 || z < 1 || z > 6 || y < 1 || y > 4)
                    && (x < -1 || x > 2 || z > -6 || y < 0 || y > 3)) {
                BlockState state = cell.getValue();
                // Cells of Blocks.f_50183_ are written as Blocks.f_50016_ instead.
                plan.put(center.m_121955_(l), state.m_60713_(Blocks.f_50183_) ? Blocks.f_50016_.m_49966_() : state);
            }
        }
        for (BlockPos l : BlockPos.m_121976_(-12, -1, -12, 10, 7, 10)) {
            // Only the faces of the box (-12, -1, -12) to (10, 7, 10) are written, and since this
            // runs after the copy they replace template cells there.
            boolean shell = l.m_123341_() == -12 || l.m_123341_() == 10 || l.m_123343_() == -12
                    || l.m_123343_() == 10 || l.m_123342_() == -1 || l.m_123342_() == 7;
            // Leaves a gap two wide (x 0..1) and four high (y -1..2) in the z = -12 face
            // unwritten, so any template cell there stays.
            boolean passage = l.m_123341_() >= 0 && l.m_123341_() <= 1 && l.m_123343_() == -12 && l.m_123342_() <= 2;
            if (shell && !passage) {
                plan.put(center.m_121955_(l), Blocks.f_50069_.m_49966_());
            }
        }
        // Walks a copy so the puts below don't disturb iteration; plants the caller added earlier
        // are checked too.
        for (Map.Entry<BlockPos, BlockState> cell : List.copyOf(plan.entrySet())) {
            BlockState state = cell.getValue();
            if (!(state.m_60734_() instanceof DoublePlantBlock)) {
                continue;
            }
            boolean lower = state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER;
            // A lower half looks one cell up and an upper half one cell down; the pair is broken
            // if that cell is missing, holds another block, or has the same half.
            BlockState partner = plan.get(lower ? cell.getKey().m_7494_() : cell.getKey().m_7495_());
            if (partner == null || !partner.m_60713_(state.m_60734_())
                    || partner.m_61143_(BlockStateProperties.f_61401_) == state.m_61143_(BlockStateProperties.f_61401_)) {
                // Broken lower halves of Blocks.f_50360_ and Blocks.f_50359_ become
                // Blocks.f_50035_ and Blocks.f_50034_; every other broken half is cleared.
                if (!lower) {
                    plan.put(cell.getKey(), Blocks.f_50016_.m_49966_());
                } else if (state.m_60713_(Blocks.f_50360_)) {
                    plan.put(cell.getKey(), Blocks.f_50035_.m_49966_());
                } else if (state.m_60713_(Blocks.f_50359_)) {
                    plan.put(cell.getKey(), Blocks.f_50034_.m_49966_());
                } else {
                    plan.put(cell.getKey(), Blocks.f_50016_.m_49966_());
                }
            }
        }
    }

    static void mural(Map<BlockPos, BlockState> plan, BlockPos center, boolean recessed) {
        // Recessed puts the panel at x = -8, otherwise at -7; each cell in y 2..4, z -3..1 gets
        // Blocks.f_50069_ and the cell east of it is cleared.
        int track = recessed ? -8 : -7;
        for (BlockPos p : BlockPos.m_121976_(track, 2, -3, track, 4, 1)) {
            plan.put(center.m_121955_(p), Blocks.f_50069_.m_49966_());
            plan.put(center.m_121955_(p).m_122029_(), Blocks.f_50016_.m_49966_());
        }
        // Written last so it replaces the wall cell at (track, 3, -1), facing the cleared side.
        plan.put(center.m_7918_(track, 3, -1),
                jerry.MURAL.get().m_49966_().m_61124_(mural.FACING, Direction.EAST));
    }

    static void mural(Map<BlockPos, BlockState> plan, BlockPos center) {
        mural(plan, center, true);
    }

    /**
     * Synchronized so concurrent first callers parse the file once. Each entry's state is an index
     * into the palette, and positions shift by (-11, -1, -11), so stored (11, 1, 11) becomes (0,
     * 0, 0). A missing resource or read error throws IllegalStateException and leaves room null,
     * so the next call tries again.
     */
    private static synchronized Map<BlockPos, BlockState> blocks() {
        if (room != null) {
            return room;
        }
        try (InputStream input = chamber.class.getResourceAsStream(
                "/data/jerry/structures/original/ritual_room.nbt")) {
            if (input == null) {
                throw new IllegalStateException("Missing original ritual room");
            }
            CompoundTag root = NbtIo.m_128939_(input);
            List<BlockState> palette = new ArrayList<>();
            for (Tag tag : root.m_128437_("palette", 10)) {
                palette.add(NbtUtils.m_247651_(
                        BuiltInRegistries.f_256975_.m_255303_(),
                        (CompoundTag) tag));
            }
            Map<BlockPos, BlockState> restored = new LinkedHashMap<>();
            for (Tag tag : root.m_128437_("blocks", 10)) {
                CompoundTag block = (CompoundTag) tag;
                ListTag position = block.m_128437_("pos", 3);
                restored.put(new BlockPos(
                                position.m_128763_(0) - 11,
                                position.m_128763_(1) - 1,
                                position.m_128763_(2) - 11),
                        palette.get(block.m_128451_("state")));
            }
            room = Map.copyOf(restored);
            return room;
        } catch (IOException error) {
            throw new IllegalStateException("Could not read original ritual room", error);
        }
    }
}
