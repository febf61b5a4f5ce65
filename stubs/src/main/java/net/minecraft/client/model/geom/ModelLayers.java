// Stand-in for Minecraft's ModelLayers: the built-in model layer ids the mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    // wither skeleton skull
    public static final ModelLayerLocation f_171219_ = main("wither_skeleton_skull");
    // wolf
    public static final ModelLayerLocation f_171221_ = main("wolf");

    private static ModelLayerLocation main(String model) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), "main");
    }
}
