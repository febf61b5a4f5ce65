// Stand-in for Minecraft's ChunkPos: a 16 by 16 column position, packed into a long as the game does, for running the mod without the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) { this(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    public ChunkPos(long packed) { this(m_45592_(packed), m_45602_(packed)); }

    public static long m_45589_(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static int m_45592_(long packed) { return (int) (packed & 0xFFFFFFFFL); }
    public static int m_45602_(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }

    // The packed chunk position of the column holding a block.
    public static long m_151388_(BlockPos pos) { return m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    public long m_45588_() { return m_45589_(f_45578_, f_45579_); }

    public int m_45604_() { return f_45578_ << 4; }
    public int m_45605_() { return f_45579_ << 4; }

    // The lowest-corner block of the column at a height.
    public BlockPos m_151394_(int y) { return new BlockPos(m_45604_(), y, m_45605_()); }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ChunkPos pos && pos.f_45578_ == f_45578_ && pos.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() { return Long.hashCode(m_45588_()); }

    @Override
    public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
