// Stand-in for Minecraft's EntityModelSet: layer definitions by layer id, baked into fresh model parts on request; the built-in layers the mod uses are present.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.SkullModel;
import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public EntityModelSet() {
        register(ModelLayers.f_171221_, WolfModel.m_171088_());
        register(ModelLayers.f_171219_, SkullModel.mobHeadLayer());
    }

    public void register(ModelLayerLocation layer, LayerDefinition definition) {
        roots.put(layer, definition);
    }

    // bake a layer
    public ModelPart m_171103_(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
        return definition.m_171564_();
    }
}
