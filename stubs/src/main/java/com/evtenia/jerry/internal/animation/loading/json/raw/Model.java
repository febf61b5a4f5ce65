// Stand-in for the animation library's raw Model: the Bedrock geometry file as Gson reads it.
package com.evtenia.jerry.internal.animation.loading.json.raw;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class Model {
    @SerializedName("format_version")
    public String formatVersion;
    @SerializedName("minecraft:geometry")
    public Geometry[] geometry;

    public static class Geometry {
        public Description description;
        public Bone[] bones;
    }

    public static class Description {
        public String identifier;
        @SerializedName("texture_width")
        public int textureWidth = 64;
        @SerializedName("texture_height")
        public int textureHeight = 64;
    }

    public static class Bone {
        public String name;
        public String parent;
        public float[] pivot;
        public float[] rotation;
        public Boolean mirror;
        public Float inflate;
        public Cube[] cubes;
    }

    public static class Cube {
        public float[] origin;
        public float[] size;
        public float[] pivot;
        public float[] rotation;
        public Float inflate;
        public Boolean mirror;
        // Either [u, v] (box layout) or an object of faces, each with "uv" and "uv_size".
        public JsonElement uv;
    }
}
