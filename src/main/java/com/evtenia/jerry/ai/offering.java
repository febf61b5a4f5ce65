/*
 * Loads two palm tracks from JSON resources when the class is first used, checks each against an
 * expected sample count and rate, and turns a game tick into a position by blending neighbouring
 * samples. palm picks the track, and releaseTick scans the lowering track for the first tick that
 * passes a height test. A load failure throws during static initialisation, so the class stays
 * unusable afterwards.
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

/** Palm positions sampled from the hold and release clips, interpolated per tick. */
final class offering {
    private record Track(float fps, Vec3[] points) {
        Vec3 at(float tick) {
            // NaN would pass through the clamp and cast to index 0, so non-finite ticks are
            // rejected first.
            if (!Float.isFinite(tick)) throw new IllegalArgumentException("Invalid ritual time");
            // Dividing by 20 maps ticks onto frames: at 4 fps, tick 10 gives frame 2.0, and tick 1
            // gives 0.2, which blends sample 0 toward sample 1 by 0.2.
            float frame = Math.max(0f, Math.min(points.length - 1, tick * fps / 20f));
            int index = (int)frame;
            // At the last index the neighbour is the same sample, so later ticks hold the final
            // position.
            return points[index].m_165921_(points[Math.min(index + 1, points.length - 1)], frame - index);
        }
    }
    private static final Track HOLD = read("stalker_hold", 4f, 245);
    private static final Track LOWER = read("stalker_release", 8f, 41);

    private offering() {
    }
    static Vec3 palm(float tick, boolean lowering) { return (lowering ? LOWER : HOLD).at(tick); }
    /** First whole tick at which the lowering palm brings Jerry down to the floor. */
    static int releaseTick() {
        // At 8 fps, tick 100 is frame 40, the last of 41 samples, so the loop covers the whole
        // release clip before giving up.
        for (int tick = 1; tick <= 100; tick++)
            if (LOWER.at(tick).f_82480_ - 0.95D - inspection.NECK_SURFACE.f_82480_ + -0.185D <= 0.025D)
                return tick;
        throw new IllegalStateException("Ritual hand never lowers Jerry to the floor");
    }

    private static Track read(String clip, float fps, int frames) {
        try (InputStream input = ProtectedResources.resource("/assets/jerry/meshes/" + clip + ".grip.json")) {
            if (input == null) throw new IllegalStateException("Missing ritual palm samples: " + clip);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray rows = root.getAsJsonArray("samples");
            // The rate must match exactly because at() derives frame positions from it.
            if (rows.size() != frames || root.get("fps").getAsFloat() != fps)
                throw new IllegalStateException("Ritual palm samples do not match " + clip);
            Vec3[] points = new Vec3[frames];
            for (int i = 0; i < frames; i++) {
                JsonArray row = rows.get(i).getAsJsonArray();
                if (row.size() != 3) throw new IllegalStateException("Invalid ritual palm sample");
                double x = row.get(0).getAsDouble(), y = row.get(1).getAsDouble(), z = row.get(2).getAsDouble();
                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > 8D || Math.abs(y) > 8D || Math.abs(z) > 8D)
                    throw new IllegalStateException("Invalid ritual palm position");
                points[i] = new Vec3(x, y, z);
            }
            return new Track(fps, points);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read ritual palm samples", error);
        }
    }
}
