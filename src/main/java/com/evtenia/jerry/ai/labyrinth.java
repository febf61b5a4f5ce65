/*
 * Builds a fixed 7 by 7 maze once, at class load, by depth-first carving with a seeded Random, so
 * every run gets the same layout. The result is exposed as an immutable set of open floor
 * coordinates. Each maze cell becomes a 2 by 2 floor block at three times its coordinates. The
 * one-wide gaps between blocks are filled only where a passage was carved.
 */
package com.evtenia.jerry.ai;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** A small, deterministic maze of open floor cells. */
public final class labyrinth {
    public record Cell(int x, int z) {}

    public static final int SIZE = 7;
    public static final int SPAN = SIZE * 3;

    private static final Set<Cell> OPEN = build();

    private labyrinth() {}

    public static boolean open(int x, int z) { return OPEN.contains(new Cell(x, z)); }
    public static Set<Cell> floor() { return OPEN; }

    private static Set<Cell> build() {
        Set<Cell> floor = new HashSet<>();
        Set<Cell> visited = new HashSet<>();
        Random rng = new Random(0x7BF0L);
        ArrayDeque<Cell> stack = new ArrayDeque<>();
        stack.push(new Cell(SIZE / 2, 0));
        visited.add(stack.peek());
        while (!stack.isEmpty()) {
            Cell c = stack.peek();
            // For example, cell (3,0) opens floor x 9..10 at z 0..1, and a passage from (2,0) to
            // (3,0) fills x 8 at z 0..1.
            for (int dx = 0; dx < 2; ++dx) for (int dz = 0; dz < 2; ++dz)
                floor.add(new Cell(c.x() * 3 + dx, c.z() * 3 + dz));
            List<Cell> options = new ArrayList<>();
            for (Cell d : List.of(new Cell(1, 0), new Cell(-1, 0), new Cell(0, 1), new Cell(0, -1))) {
                Cell n = new Cell(c.x() + d.x(), c.z() + d.z());
                if (n.x() >= 0 && n.x() < SIZE && n.z() >= 0 && n.z() < SIZE && !visited.contains(n))
                    options.add(n);
            }
            if (options.isEmpty()) { stack.pop(); continue; }
            Cell n = options.get(rng.nextInt(options.size()));
            if (n.x() != c.x()) for (int dz = 0; dz < 2; ++dz)
                floor.add(new Cell(Math.min(n.x(), c.x()) * 3 + 2, c.z() * 3 + dz));
            else for (int dx = 0; dx < 2; ++dx) floor.add(new Cell(c.x() * 3 + dx, Math.min(n.z(), c.z()) * 3 + 2));
            visited.add(n);
            stack.push(n);
        }
        // Opens x 9..10, the columns of the start cell, at z -1 as an entrance and at z 20 and 21
        // beyond cell (3,6), which ends at z 19.
        for (int x = 9; x <= 10; ++x) {
            floor.add(new Cell(x, -1)); floor.add(new Cell(x, SPAN - 1)); floor.add(new Cell(x, SPAN));
        }
        return Set.copyOf(floor);
    }
}
