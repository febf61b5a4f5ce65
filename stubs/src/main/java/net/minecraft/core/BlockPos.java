// Stand-in for Minecraft's BlockPos: a block position with offsets, neighbours, packing and area walks, for running the mod without the game.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    // Packing: 26 bits x, 26 bits z, 12 bits y.
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static long asLong(int x, int y, int z) {
        long mask = (1L << XZ_BITS) - 1;
        return ((x & mask) << (XZ_BITS + Y_BITS)) | ((z & mask) << Y_BITS) | (y & ((1L << Y_BITS) - 1));
    }

    public long m_121878_() { return asLong(x, y, z); }

    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed << 0 >> (XZ_BITS + Y_BITS));
        int z = (int) (packed << XZ_BITS >> (XZ_BITS + Y_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(x, y, z);
    }

    // The block containing a point.
    public static BlockPos m_274446_(Position point) { return m_274561_(point.x(), point.y(), point.z()); }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? m_7949_() : new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos m_121955_(Vec3i offset) { return m_7918_(offset.m_123341_(), offset.m_123342_(), offset.m_123343_()); }
    public BlockPos m_121996_(Vec3i offset) { return m_7918_(-offset.m_123341_(), -offset.m_123342_(), -offset.m_123343_()); }

    public BlockPos m_121945_(Direction direction) { return m_5484_(direction, 1); }
    public BlockPos m_5484_(Direction direction, int distance) {
        return m_7918_(direction.m_122429_() * distance, direction.m_122430_() * distance, direction.m_122431_() * distance);
    }

    public BlockPos m_7494_() { return m_6630_(1); }
    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }
    public BlockPos m_7495_() { return m_6625_(1); }
    public BlockPos m_6625_(int n) { return m_7918_(0, -n, 0); }
    public BlockPos m_122012_() { return m_122013_(1); }
    public BlockPos m_122013_(int n) { return m_7918_(0, 0, -n); }
    public BlockPos m_122019_() { return m_122020_(1); }
    public BlockPos m_122020_(int n) { return m_7918_(0, 0, n); }
    public BlockPos m_122024_() { return m_122025_(1); }
    public BlockPos m_122025_(int n) { return m_7918_(-n, 0, 0); }
    public BlockPos m_122029_() { return m_122030_(1); }
    public BlockPos m_122030_(int n) { return m_7918_(n, 0, 0); }

    // An unchanging copy (a mutable position copies itself).
    public BlockPos m_7949_() { return this; }

    // Every position in the box between two corners, x fastest, then y, then z.
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return m_121976_(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
                Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    /**
     * Every position here is a separate new BlockPos, built up front, for the box, stream and
     * Manhattan walks alike. Minecraft yields them lazily through one MutableBlockPos that it
     * moves each step, so keeping an element without m_7949_ is harmless here but not in the game.
     */
    public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) {
        List<BlockPos> out = new ArrayList<>();
        for (int z = z0; z <= z1; z++)
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++) out.add(new BlockPos(x, y, z));
        return out;
    }

    public static Stream<BlockPos> m_121990_(BlockPos a, BlockPos b) {
        List<BlockPos> out = new ArrayList<>();
        m_121940_(a, b).forEach(out::add);
        return out.stream();
    }

    // Positions within the given reach on each axis, nearest (Manhattan) to the centre first.
    public static Iterable<BlockPos> m_121925_(BlockPos center, int rx, int ry, int rz) {
        List<BlockPos> out = new ArrayList<>();
        m_121976_(center.x - rx, center.y - ry, center.z - rz, center.x + rx, center.y + ry, center.z + rz).forEach(out::add);
        out.sort(Comparator.comparingInt(p -> p.m_123333_(center)));
        return out;
    }

    // A square spiral outward from the centre in the plane of the two directions, out to the given radius.
    public static Iterable<MutableBlockPos> m_121935_(BlockPos center, int radius, Direction first, Direction second) {
        List<MutableBlockPos> out = new ArrayList<>();
        out.add(new MutableBlockPos(center.x, center.y, center.z));
        Direction[] turns = {first, second, first.m_122424_(), second.m_122424_()};
        BlockPos at = center;
        for (int ring = 1; ring <= radius; ring++) {
            at = at.m_121945_(first).m_121945_(second.m_122424_());
            for (int side = 0; side < 4; side++) {
                Direction step = turns[(side + 1) % 4];
                for (int n = 0; n < ring * 2; n++) {
                    at = at.m_121945_(step);
                    out.add(new MutableBlockPos(at.x, at.y, at.z));
                }
            }
        }
        return out;
    }

    // A position that can be moved in place.
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }

        @Override
        public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
