// Stand-in for Minecraft's ChestBlockEntity: a chest's 27 slots, who has it open and how far its lid is raised, for running the mod without the game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    private int openCount;
    private float openness;
    private float oldOpenness;

    public ChestBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.CHEST, pos, state); }

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 27); }

    // How many players have the chest at a position open (0 when there is no chest).
    public static int m_59086_(BlockGetter level, BlockPos pos) {
        return level.m_7702_(pos) instanceof ChestBlockEntity chest ? chest.openCount : 0;
    }

    // Event 1 carries the number of players with the chest open.
    @Override
    public boolean triggerEvent(int type, int data) {
        if (type != 1) return false;
        openCount = Math.max(0, data);
        return true;
    }

    // The lid's lift, 0 closed to 1 open, between the last two ticks.
    public float getOpenNess(float partial) { return oldOpenness + (openness - oldOpenness) * partial; }

    // The lid moves a tenth of the way each tick toward open while anyone has it open.
    @Override
    public void serverTick() {
        oldOpenness = openness;
        openness = Math.max(0, Math.min(1, openness + (openCount > 0 ? 0.1F : -0.1F)));
    }
}
