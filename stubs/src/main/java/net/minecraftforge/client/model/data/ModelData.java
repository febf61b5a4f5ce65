// Stand-in for Forge's ModelData: extra per-block data handed to a baked model, as an immutable property map.
package net.minecraftforge.client.model.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<Object, Object> properties;

    private ModelData(Map<Object, Object> properties) {
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
    }
}
