// Stand-in for Minecraft's BakedQuad: one quad's packed vertex data and the face it belongs to.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public class BakedQuad {
    private final int[] vertices;
    private final Direction direction;

    public BakedQuad(int[] vertices, Direction direction) {
        this.vertices = vertices;
        this.direction = direction;
    }

    // packed vertices: per vertex x, y, z as float bits, colour, u, v as float bits, then the rest
    public int[] m_111303_() {
        return vertices;
    }
}
