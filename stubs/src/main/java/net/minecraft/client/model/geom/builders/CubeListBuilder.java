// Stand-in for Minecraft's CubeListBuilder: collects boxes (texture origin, position, size, growth) for one model part.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    private final List<Box> boxes = new ArrayList<>();

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    /**
     * Nothing here adds boxes, so this always bakes none; Minecraft's builder gets them from
     * addBox.
     */
    List<ModelPart.Cube> bake(int texWidth, int texHeight) {
        List<ModelPart.Cube> cubes = new ArrayList<>();
        for (Box box : boxes)
            cubes.add(new ModelPart.Cube(box.u, box.v, box.x, box.y, box.z, box.width, box.height, box.depth,
                    box.grow.growX, box.grow.growY, box.grow.growZ, box.mirror, texWidth, texHeight));
        return cubes;
    }

    private record Box(int u, int v, float x, float y, float z, float width, float height, float depth,
                       CubeDeformation grow, boolean mirror) {
    }
}
