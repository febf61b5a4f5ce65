// Stand-in for the animation library's JsonUtil: the Gson used for geometry and animation files.
package com.evtenia.jerry.internal.animation.util;

import com.evtenia.jerry.internal.animation.loading.object.BakedAnimations;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonUtil {
    public static final Gson GEO_GSON = new GsonBuilder()
            .setLenient()
            .registerTypeAdapter(BakedAnimations.class, animationsDeserializer())
            .create();

    private JsonUtil() {}

    // Reads the "animations" object: each clip's loop flag and length (seconds in the file, ticks here).
    private static JsonDeserializer<BakedAnimations> animationsDeserializer() {
        return (json, type, context) -> {
            Map<String, BakedAnimations.Animation> clips = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                JsonObject clip = entry.getValue().getAsJsonObject();
                JsonElement loop = clip.get("loop");
                boolean loops = loop != null && loop.isJsonPrimitive()
                        && loop.getAsJsonPrimitive().isBoolean() && loop.getAsBoolean();
                double seconds = clip.has("animation_length")
                        ? clip.get("animation_length").getAsDouble() : lastKeyframe(clip.get("bones"));
                clips.put(entry.getKey(), new BakedAnimations.Animation(entry.getKey(), seconds * 20.0, loops));
            }
            return new BakedAnimations(clips);
        };
    }

    // Latest keyframe time in seconds among the bones' channels, 0 when none is given.
    private static double lastKeyframe(JsonElement bones) {
        double last = 0;
        if (bones == null || !bones.isJsonObject()) return last;
        for (Map.Entry<String, JsonElement> bone : bones.getAsJsonObject().entrySet()) {
            if (!bone.getValue().isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> channel : bone.getValue().getAsJsonObject().entrySet()) {
                if (!channel.getValue().isJsonObject()) continue;
                for (String key : channel.getValue().getAsJsonObject().keySet()) {
                    try {
                        last = Math.max(last, Double.parseDouble(key));
                    } catch (NumberFormatException notATime) {
                        // "vector" and similar keys are not times.
                    }
                }
            }
        }
        return last;
    }
}
