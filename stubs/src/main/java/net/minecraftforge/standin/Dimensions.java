// Stand-in launcher: the dimensions a data pack on the class path declares under data/<namespace>/dimension/<name>.json.
package net.minecraftforge.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

final class Dimensions {
    private Dimensions() {
    }

    // The id of each declared dimension (jerry:catacombs for data/jerry/dimension/catacombs.json), sorted.
    static List<ResourceLocation> declared(ClassLoader loader) throws IOException {
        List<ResourceLocation> ids = new ArrayList<>();
        for (String name : ModScan.resources(loader, "data")) {
            String[] parts = name.split("/");
            if (parts.length == 4 && parts[2].equals("dimension") && parts[3].endsWith(".json"))
                ids.add(new ResourceLocation(parts[1], parts[3].substring(0, parts[3].length() - ".json".length())));
        }
        return ids;
    }
}
