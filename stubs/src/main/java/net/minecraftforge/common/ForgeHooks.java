// Stand-in for Forge's ForgeHooks: the break-permission hook the mod calls before breaking a block for a player.
package net.minecraftforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.BlockEvent;

public class ForgeHooks {
    private ForgeHooks() {
    }

    /**
     * Posts a BreakEvent for the block at pos and returns the experience it would drop, or -1 when the
     * break is refused. A spectator's break starts out canceled, so only listeners that receive canceled
     * events see it.
     */
    public static int onBlockBreakEvent(Level level, GameType gameType, ServerPlayer player, BlockPos pos) {
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player);
        if (gameType == GameType.SPECTATOR || player.m_5833_()) event.setCanceled(true);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled() ? -1 : event.getExpToDrop();
    }
}
