/*
 * Loads palm positions from a JSON resource once and samples them by time with linear
 * interpolation.
 */
package com.evtenia.jerry.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evtenia.jerry.internal.ProtectedResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.world.phys.Vec3;

public final class captor {
    /**
     * Filled when the class loads. A missing or invalid resource throws at that point, so sample
     * never sees bad data.
     */
    private static final Vec3[] PALM = read();
    private captor() {}
    public static Vec3 sample(float reachTicks) {
        if (!Float.isFinite(reachTicks)) throw new IllegalArgumentException("Invalid reach time");
        // Clamps the time to 0..28. For example, 3.25 blends sample 3 toward sample 4 by 0.25, and
        // any time past the end returns the last sample.
        float tick = Math.max(0.0F, Math.min(PALM.length - 1, reachTicks)); int first = (int)tick;
        return PALM[first].m_165921_(PALM[Math.min(first + 1, PALM.length - 1)], tick - first);
    }
    private static Vec3[] read() {
        try (InputStream stream = ProtectedResources.resource("/assets/jerry/meshes/pickles_claim.grip.json")) {
            if (stream == null) throw new IllegalStateException("Missing final reach palm samples");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject(); JsonArray source = root.getAsJsonArray("samples");
            // Requires 20 fps and exactly 29 samples, one per tick for 28 ticks.
            if (root.get("fps").getAsInt() != 20 || source.size() != 29) throw new IllegalStateException("Palm samples do not match the final reach");
            Vec3[] values = new Vec3[source.size()];
            // Each sample must be three finite coordinates, each within ±16. Summing them first
            // catches any NaN or infinite value in one test.
            for (int i = 0; i < values.length; i++) { JsonArray p = source.get(i).getAsJsonArray(); if (p.size() != 3) throw new IllegalStateException("Invalid palm sample"); double x = p.get(0).getAsDouble(), y = p.get(1).getAsDouble(), z = p.get(2).getAsDouble(); if (!Double.isFinite(x + y + z) || Math.abs(x) > 16 || Math.abs(y) > 16 || Math.abs(z) > 16) throw new IllegalStateException("Invalid palm coordinates"); values[i] = new Vec3(x, y, z); }
            return values;
        } catch (IOException error) { throw new IllegalStateException("Cannot read final reach palm samples", error); }
    }
}
