// Stand-in for Minecraft's StructureTemplate: a saved box of blocks read from a structure tag and placed into a level, for running the mod without the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    public Vec3i m_163801_() { return size; }

    // Reads the structure tag form: size, palette and blocks (positions relative to the corner).
    public void load(CompoundTag tag) {
        blocks.clear();
        ListTag sizeTag = tag.m_128437_("size", 3);
        size = new Vec3i(sizeTag.m_128763_(0), sizeTag.m_128763_(1), sizeTag.m_128763_(2));
        ListTag paletteTag = tag.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++)
            palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), paletteTag.m_128728_(i)));
        ListTag blockTags = tag.m_128437_("blocks", 10);
        for (int i = 0; i < blockTags.size(); i++) {
            CompoundTag entry = blockTags.m_128728_(i);
            ListTag pos = entry.m_128437_("pos", 3);
            int state = entry.m_128451_("state");
            if (state < 0 || state >= palette.size()) continue;
            blocks.add(new StructureBlockInfo(new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)),
                    palette.get(state), entry.m_128441_("nbt") ? entry.m_128469_("nbt") : null));
        }
    }

    // Writes the structure tag form: size, a palette of the states used and the blocks.
    public CompoundTag m_74618_(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        ListTag paletteTag = new ListTag();
        ListTag blockTags = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int state = palette.indexOf(info.f_74676_());
            if (state < 0) {
                state = palette.size();
                palette.add(info.f_74676_());
                paletteTag.add(NbtUtils.m_129202_(info.f_74676_()));
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128365_("pos", ints(info.f_74675_().m_123341_(), info.f_74675_().m_123342_(), info.f_74675_().m_123343_()));
            entry.m_128405_("state", state);
            if (info.f_74677_() != null) entry.m_128365_("nbt", info.f_74677_().m_6426_());
            blockTags.add(entry);
        }
        tag.m_128365_("size", ints(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        tag.m_128365_("palette", paletteTag);
        tag.m_128365_("blocks", blockTags);
        tag.m_128365_("entities", new ListTag());
        return tag;
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(IntTag.valueOf(value));
        return list;
    }

    // Places every block at pos plus its offset, through the settings' processors. False when there is nothing to place.
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo source : blocks) {
            StructureBlockInfo placed = new StructureBlockInfo(source.f_74675_().m_121955_(pos), source.f_74676_(), source.f_74677_());
            for (StructureProcessor processor : settings.processors()) {
                placed = processor.m_7382_(level, pos, pivot, source, placed, settings);
                if (placed == null) break;
            }
            if (placed == null) continue;
            if (level.m_7731_(placed.f_74675_(), placed.f_74676_(), flags) && placed.f_74677_() != null) {
                BlockEntity blockEntity = level.m_7702_(placed.f_74675_());
                if (blockEntity != null) {
                    CompoundTag data = placed.f_74677_().m_6426_();
                    data.m_128405_("x", placed.f_74675_().m_123341_());
                    data.m_128405_("y", placed.f_74675_().m_123342_());
                    data.m_128405_("z", placed.f_74675_().m_123343_());
                    blockEntity.m_142466_(data);
                    blockEntity.m_6596_();
                }
            }
        }
        return true;
    }

    // One template block: its position, state and block entity data (or null).
    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {
    }
}
