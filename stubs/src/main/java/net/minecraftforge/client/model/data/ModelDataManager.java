// Stand-in for Forge's ModelDataManager: the model data a level keeps per block position.
package net.minecraftforge.client.model.data;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;

public class ModelDataManager {
    private final Map<BlockPos, ModelData> data = new HashMap<>();

    // getAt: null when nothing is stored at the position
    public ModelData getAt(BlockPos pos) {
        return data.get(pos);
    }
}
