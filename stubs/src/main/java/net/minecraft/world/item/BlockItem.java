// Stand-in for Minecraft's BlockItem: an item that places the block registered under its own id, for running the mod without the game.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockItem extends Item {
    public BlockItem(Properties properties) {
        super(properties);
    }

    // The block under the same registry id (air when there is none).
    public Block m_40614_() {
        Block air = Blocks.f_50016_;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        Block block = id == null ? null : BuiltInRegistries.f_256975_.m_7745_(id);
        return block == null ? air : block;
    }

    // Places the block in the clicked block when it is replaceable, else against the clicked face.
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Block block = m_40614_();
        if (block == Blocks.f_50016_) {
            return InteractionResult.FAIL;
        }
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        if (!level.m_8055_(pos).m_247087_()) {
            pos = pos.m_121945_(context.m_43719_());
        }
        if (!level.m_8055_(pos).m_247087_()) {
            return InteractionResult.FAIL;
        }
        Player player = context.m_43723_();
        if (player != null && !player.m_36204_(pos, context.m_43719_(), context.m_43722_())) {
            return InteractionResult.FAIL;
        }
        if (!level.f_46443_) {
            // Forge's place event follows the placing; canceled, the block that was there comes back.
            net.minecraft.world.level.block.state.BlockState replaced = level.m_8055_(pos);
            level.m_7731_(pos, block.m_49966_(), 3);
            if (player != null && net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(
                    new net.minecraftforge.common.util.BlockSnapshot(level, pos, replaced), block.m_49966_(),
                    level.m_8055_(context.m_8083_()), player))) {
                level.m_7731_(pos, replaced, 3);
                return InteractionResult.FAIL;
            }
            if (player == null || !player.m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
