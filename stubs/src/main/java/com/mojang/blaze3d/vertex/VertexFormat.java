// Stand-in for Blaze3D's VertexFormat: a named list of vertex elements, for running the mod without the game.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final String name;
    private final List<String> elements;

    public VertexFormat(String name, List<String> elements) {
        this.name = name;
        this.elements = List.copyOf(elements);
    }

    @Override
    public String toString() {
        return name + elements;
    }

    // How vertices join into primitives.
    public enum Mode {
        LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
    }
}
