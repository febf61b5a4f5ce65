// Stand-in for Minecraft's Path: the nodes toward a target, the index of the next one and whether the target is reached, for running the mod without the game.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public void m_77374_() {
        nextNodeIndex++;
    }

    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    public Node m_77395_() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public Node m_77375_(int index) {
        return nodes.get(index);
    }

    public int m_77398_() {
        return nodes.size();
    }

    public int m_77399_() {
        return nextNodeIndex;
    }

    public void m_77393_(int index) {
        nextNodeIndex = index;
    }

    // The centre of the indexed node's block at its floor, for an entity of that width.
    public Vec3 m_77382_(Entity entity, int index) {
        Node node = nodes.get(index);
        double x = node.f_77271_ + (int) (entity.m_20205_() + 1.0F) * 0.5D;
        double z = node.f_77273_ + (int) (entity.m_20205_() + 1.0F) * 0.5D;
        return new Vec3(x, node.f_77272_, z);
    }

    public Vec3 m_77380_(Entity entity) {
        return m_77382_(entity, nextNodeIndex);
    }

    public BlockPos m_77400_() {
        return nodes.get(nextNodeIndex).m_77288_();
    }

    public boolean m_77403_() {
        return reached;
    }

    public BlockPos m_77406_() {
        return target;
    }

    public boolean m_77385_(Path other) {
        if (other == null || other.nodes.size() != nodes.size()) {
            return false;
        }
        for (int i = 0; i < nodes.size(); i++) {
            if (!nodes.get(i).equals(other.nodes.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "Path(length=" + nodes.size() + ")";
    }
}
