// Stand-in for Minecraft's Node: one block position on a path, with its kind and cost, for running the mod without the game.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int f_77271_;
    public final int f_77272_;
    public final int f_77273_;
    public BlockPathTypes f_77282_ = BlockPathTypes.BLOCKED;

    public Node(int x, int y, int z) {
        this.f_77271_ = x;
        this.f_77272_ = y;
        this.f_77273_ = z;
    }

    public BlockPos m_77288_() {
        return new BlockPos(f_77271_, f_77272_, f_77273_);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node node && node.f_77271_ == f_77271_ && node.f_77272_ == f_77272_ && node.f_77273_ == f_77273_;
    }

    @Override
    public int hashCode() {
        return (f_77272_ & 255) | (f_77271_ & 32767) << 8 | (f_77273_ & 32767) << 24;
    }

    @Override
    public String toString() {
        return "Node{x=" + f_77271_ + ", y=" + f_77272_ + ", z=" + f_77273_ + "}";
    }
}
