/*
 * Pulls the text out of one recognizer JSON result: the "text" field of a final result or the
 * "partial" field of an in-progress one, stripped of surrounding whitespace. A final result comes
 * back empty when any word confidence is not finite or when the average confidence is below 0.55.
 */
package com.evtenia.jerry.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class transcript {
    private transcript() { }

    /**
     * Returns an empty string when the expected key is absent. Example: word confidences 0.5 and
     * 0.6 average 0.55 and pass, while 0.5 and 0.5 are dropped.
     */
    public static String read(String json, boolean complete) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        String key = complete ? "text" : "partial";
        if (!object.has(key)) return "";
        if (complete && object.has("result")) {
            JsonArray words = object.getAsJsonArray("result");
            double confidence = 0.0D;
            int count = 0;
            for (JsonElement word : words) {
                JsonObject entry = word.getAsJsonObject();
                if (entry.has("conf")) {
                    double value = entry.get("conf").getAsDouble();
                    if (!Double.isFinite(value)) return "";
                    confidence += value;
                    count++;
                }
            }
            // Drop results whose average word confidence is too low; results
            // without any word confidence pass unchanged.
            if (count > 0 && confidence / count < 0.55D) return "";
        }
        return object.get(key).getAsString().strip();
    }
}
