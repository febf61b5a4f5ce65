// Stand-in for Minecraft's PathFinder: lays a path of block nodes along the straight line to the nearest target, stepping up or down one block where needed, for running the mod without the game.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator evaluator, int maxVisitedNodes) {
        this.nodeEvaluator = evaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public Path m_77427_(BlockGetter level, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float multiplier) {
        if (targets.isEmpty()) {
            return null;
        }
        nodeEvaluator.m_6028_(level, mob);
        try {
            BlockPos start = mob.m_20183_();
            // Minecraft searches toward every target at once and keeps the best path, but this
            // picks only the target nearest the mob by squared distance.
            BlockPos target = targets.stream()
                    .min(Comparator.comparingDouble(pos -> pos.m_123331_(start))).orElseThrow();
            return walk(level, mob, start, target, maxRange, accuracy, (int) (maxVisitedNodes * multiplier));
        } finally {
            nodeEvaluator.m_6802_();
        }
    }

    /**
     * This is a greedy walk along the straight line, not Minecraft's A* search, so it makes no
     * detours around obstacles, keeps no node costs and stops at the first column with no standing
     * place.
     */
    private Path walk(BlockGetter level, Mob mob, BlockPos start, BlockPos target, float maxRange, int accuracy, int budget) {
        List<Node> nodes = new ArrayList<>();
        Node first = new Node(start.m_123341_(), start.m_123342_(), start.m_123343_());
        first.f_77282_ = BlockPathTypes.WALKABLE;
        nodes.add(first);
        int x = start.m_123341_(), y = start.m_123342_(), z = start.m_123343_();
        double range = Math.max(maxRange, 1.0F);
        // The budget caps how many nodes the path holds here, while in Minecraft it caps the nodes
        // visited during the search.
        while (nodes.size() < Math.max(budget, 1)) {
            if (reached(x, y, z, target, accuracy)) {
                return new Path(nodes, target, true);
            }
            int dx = Integer.signum(target.m_123341_() - x);
            int dz = Integer.signum(target.m_123343_() - z);
            int ax = Math.abs(target.m_123341_() - x), az = Math.abs(target.m_123343_() - z);
            // One block along the longer horizontal axis, or both when they are about even.
            int stepX = ax >= az / 2 && ax > 0 ? dx : 0;
            int stepZ = az >= ax / 2 && az > 0 ? dz : 0;
            if (stepX == 0 && stepZ == 0) {
                int dy = Integer.signum(target.m_123342_() - y);
                Node next = place(level, mob, x, y + dy, z);
                if (dy == 0 || next == null) {
                    break;
                }
                nodes.add(next);
                y += dy;
                continue;
            }
            Node next = place(level, mob, x + stepX, y, z + stepZ);
            if (next == null && stepX != 0 && stepZ != 0) {
                next = place(level, mob, x + stepX, y, z);
                if (next == null) {
                    next = place(level, mob, x, y, z + stepZ);
                }
            }
            if (next == null || Math.sqrt(next.m_77288_().m_123331_(start)) > range) {
                break;
            }
            nodes.add(next);
            x = next.f_77271_;
            y = next.f_77272_;
            z = next.f_77273_;
        }
        return new Path(nodes, target, reached(x, y, z, target, accuracy));
    }

    private static boolean reached(int x, int y, int z, BlockPos target, int accuracy) {
        return Math.abs(target.m_123341_() - x) <= accuracy && Math.abs(target.m_123342_() - y) <= Math.max(accuracy, 1)
                && Math.abs(target.m_123343_() - z) <= accuracy;
    }

    // The standing place at this column: the same height, one step up, or up to three blocks down.
    private Node place(BlockGetter level, Mob mob, int x, int y, int z) {
        BlockPathTypes here = nodeEvaluator.m_7209_(level, x, y, z, mob);
        if (standable(here)) {
            return node(x, y, z, here);
        }
        if (here == BlockPathTypes.BLOCKED) {
            BlockPathTypes up = nodeEvaluator.m_7209_(level, x, y + 1, z, mob);
            return standable(up) ? node(x, y + 1, z, up) : null;
        }
        for (int dy = -1; dy >= -3; dy--) {
            BlockPathTypes down = nodeEvaluator.m_7209_(level, x, y + dy, z, mob);
            if (standable(down)) {
                return node(x, y + dy, z, down);
            }
            if (down == BlockPathTypes.BLOCKED) {
                return null;
            }
        }
        return null;
    }

    private static boolean standable(BlockPathTypes type) {
        return type != BlockPathTypes.BLOCKED && type != BlockPathTypes.OPEN;
    }

    private static Node node(int x, int y, int z, BlockPathTypes type) {
        Node node = new Node(x, y, z);
        node.f_77282_ = type;
        return node;
    }
}
