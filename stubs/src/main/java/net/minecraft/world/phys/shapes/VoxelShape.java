// Stand-in for Minecraft's VoxelShape: a union of boxes in block-local coordinates, for running the mod without the game.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        List<AABB> kept = new ArrayList<>();
        for (AABB box : boxes)
            if (box.f_82291_ > box.f_82288_ && box.f_82292_ > box.f_82289_ && box.f_82293_ > box.f_82290_) kept.add(box);
        this.boxes = List.copyOf(kept);
    }

    public boolean m_83281_() { return boxes.isEmpty(); }

    // The boxes making up the shape.
    public List<AABB> toAabbs() { return boxes; }

    // Drops boxes that lie wholly inside another one.
    public VoxelShape m_83296_() {
        // The game's optimize merges boxes into a simpler shape, but this stub only drops boxes
        // held wholly inside another, so toAabbs can return more boxes than the game would.
        List<AABB> kept = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            AABB box = boxes.get(i);
            boolean inside = false;
            for (int j = 0; j < boxes.size() && !inside; j++) {
                AABB other = boxes.get(j);
                if (i != j && contains(other, box) && (!box.equals(other) || j < i)) inside = true;
            }
            if (!inside) kept.add(box);
        }
        return new VoxelShape(kept);
    }

    private static boolean contains(AABB outer, AABB inner) {
        return outer.f_82288_ <= inner.f_82288_ && outer.f_82289_ <= inner.f_82289_ && outer.f_82290_ <= inner.f_82290_
                && outer.f_82291_ >= inner.f_82291_ && outer.f_82292_ >= inner.f_82292_ && outer.f_82293_ >= inner.f_82293_;
    }

    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) max = Math.max(max, axis == Direction.Axis.X ? box.f_82291_ : axis == Direction.Axis.Y ? box.f_82292_ : box.f_82293_);
        return max;
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>();
        for (AABB box : boxes) moved.add(box.m_82386_(x, y, z));
        return new VoxelShape(moved);
    }

    @Override
    public String toString() { return "VoxelShape" + boxes; }
}
