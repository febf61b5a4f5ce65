/*
 * Loads the palm track of the cat's inspect clip (a grip track of 245 samples at 4 fps, the same
 * timing as the inspection arm in reach) once, and samples it by animation tick with linear
 * interpolation. palm gives the raw palm point that the arm mesh swings toward; sample gives that
 * point carried along with the lowered wrist, which is where the held dog hangs.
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

/** Palm path of the cat's inspection hold. */
public final class grasp {
    private static final float FPS = 4F;
    private static final int FRAMES = 245;
    /**
     * Filled when the class loads. A missing or invalid resource throws at that point, so the
     * samplers never see bad data.
     */
    private static final Vec3[] PALM = read();

    private grasp() {}

    /** Palm point at this tick, lowered with the wrist as the arm settles. */
    static Vec3 sample(float tick) {
        return reach.lower(palm(tick), tick);
    }

    /** Raw palm point at this tick, before the arm is lowered. */
    public static Vec3 palm(float time) {
        // Ticks become frame positions at fps/20 and are clamped to the track; at 4 fps, tick 13
        // gives 2.6, blending frames 2 and 3 by 0.6. Non-finite times count as tick 0.
        float frame = Math.max(0F, Math.min(PALM.length - 1, Float.isFinite(time) ? time * FPS / 20F : 0F));
        int index = (int) frame;
        return PALM[index].m_165921_(PALM[Math.min(index + 1, PALM.length - 1)], frame - index);
    }

    private static Vec3[] read() {
        try (InputStream input = ProtectedResources.resource("/assets/jerry/meshes/cat_inspect.grip.json")) {
            if (input == null) throw new IllegalStateException("Missing inspection palm samples");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray rows = root.getAsJsonArray("samples");
            // The timing must match the arm data exactly, so the palm and the wrist stay together.
            if (rows.size() != FRAMES || root.get("fps").getAsFloat() != FPS)
                throw new IllegalStateException("Inspection palm samples do not match the arm");
            Vec3[] points = new Vec3[FRAMES];
            for (int i = 0; i < FRAMES; i++) {
                JsonArray row = rows.get(i).getAsJsonArray();
                if (row.size() != 3) throw new IllegalStateException("Invalid inspection palm sample");
                double x = row.get(0).getAsDouble(), y = row.get(1).getAsDouble(), z = row.get(2).getAsDouble();
                if (!Double.isFinite(x + y + z) || Math.abs(x) > 16 || Math.abs(y) > 16 || Math.abs(z) > 16)
                    throw new IllegalStateException("Invalid inspection palm position");
                points[i] = new Vec3(x, y, z);
            }
            return points;
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read inspection palm samples", error);
        }
    }
}
