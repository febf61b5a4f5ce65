// Stand-in for Minecraft's Direction: the six block faces with their axes, unit steps and turns, for running the mod without the game.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private final int stepX, stepY, stepZ;
    // Index among the horizontal directions (south, west, north, east), -1 for up and down.
    private final int horizontal;

    Direction(int stepX, int stepY, int stepZ, int horizontal) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.horizontal = horizontal;
    }

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    public int m_122429_() { return stepX; }
    public int m_122430_() { return stepY; }
    public int m_122431_() { return stepZ; }

    /**
     * This stub builds a new Vec3i on each call, where Minecraft returns one stored vector per
     * direction.
     */
    public Vec3i m_122436_() { return new Vec3i(stepX, stepY, stepZ); }

    public Axis m_122434_() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }

    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    // Clockwise and counter-clockwise seen from above; vertical directions have no turn.
    public Direction m_122427_() {
        if (horizontal < 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return BY_2D[(horizontal + 1) & 3];
    }

    public Direction m_122428_() {
        if (horizontal < 0) throw new IllegalStateException("Unable to get CCW facing of " + this);
        return BY_2D[(horizontal + 3) & 3];
    }

    public int m_122411_() { return ordinal(); }
    public int m_122416_() { return horizontal; }

    public static Direction m_122376_(int index) { return values()[Math.abs(index % 6)]; }
    public static Direction m_122407_(int index) { return BY_2D[Math.abs(index % 4)]; }

    // Yaw in degrees that faces this way (south 0, west 90, north 180, east 270).
    public float m_122435_() { return (horizontal & 3) * 90F; }

    // The direction closest to a vector.
    public static Direction m_122366_(double x, double y, double z) {
        Direction best = NORTH;
        // Starting from negative infinity makes a zero vector give DOWN, the first face. Minecraft
        // starts from the smallest positive float, so a zero vector gives NORTH there.
        double score = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > score) {
                score = dot;
                best = d;
            }
        }
        return best;
    }

    @Override
    public String m_7912_() { return name().toLowerCase(Locale.ROOT); }

    @Override
    public String toString() { return m_7912_(); }

    public enum Axis implements StringRepresentable {
        X, Y, Z;

        @Override
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }

        @Override
        public String toString() { return m_7912_(); }

        public boolean m_122478_() { return this == Y; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) { this.faces = faces; }

        @Override
        public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
