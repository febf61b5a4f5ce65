// Stand-in for Minecraft's BooleanOp: a set operation on shapes, given as a truth function, for running the mod without the game.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp f_82685_ = (a, b) -> a && !b;

    boolean m_82701_(boolean inFirst, boolean inSecond);
}
