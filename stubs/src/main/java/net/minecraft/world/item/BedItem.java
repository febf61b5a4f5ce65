// Stand-in for Minecraft's BedItem: places a two-block bed, foot where it is used and head one block further the way the player faces, for running the mod without the game.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

/**
 * Places both the foot and the head itself and plays no placing sound, unlike Minecraft's BedItem,
 * which places only the foot and leaves the head to the bed block.
 */
public class BedItem extends BlockItem {
    public BedItem(Properties properties) {
        super(properties);
    }

    // Both halves need room; Forge's multi-place event may refuse the bed, which then leaves no trace.
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Block block = m_40614_();
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        BlockPos foot = context.m_8083_();
        if (!level.m_8055_(foot).m_247087_()) foot = foot.m_121945_(context.m_43719_());
        Direction facing = player == null ? Direction.NORTH : player.m_6350_();
        BlockPos head = foot.m_121945_(facing);
        if (!(block instanceof BedBlock) || !level.m_8055_(foot).m_247087_() || !level.m_8055_(head).m_247087_()) {
            return InteractionResult.FAIL;
        }
        if (!level.f_46443_) {
            BlockState state = block.m_49966_().m_61124_(BedBlock.f_54117_, facing);
            List<BlockSnapshot> replaced = List.of(new BlockSnapshot(level, foot, level.m_8055_(foot)),
                    new BlockSnapshot(level, head, level.m_8055_(head)));
            level.m_7731_(foot, state.m_61124_(BedBlock.f_49440_, BedPart.FOOT), 3);
            level.m_7731_(head, state.m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
            if (player != null && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityMultiPlaceEvent(replaced,
                    level.m_8055_(foot), level.m_8055_(context.m_8083_()), player))) {
                for (BlockSnapshot snapshot : replaced) level.m_7731_(snapshot.getPos(), snapshot.getReplacedBlock(), 3);
                return InteractionResult.FAIL;
            }
            if (player == null || !player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
