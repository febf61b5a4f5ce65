/*
 * Holds a fixed 240-tick keyframe animation for a set of named bones and samples it on demand. at
 * finds the two keyframes around a tick and blends their x, y and z rotations with smoothstep
 * easing, holding the last key afterwards. face maps the same tick to a face index, and bones
 * lists the names that have tracks.
 */
package com.evtenia.jerry.ai;

import java.util.Map;
import java.util.Set;

public final class awakening {
  private awakening() {
  }

  // Per bone: keyframes of {tick, x, y, z}
  private static final Map<String, float[][]> TRACKS = Map.ofEntries(
    Map.entry("group", new float[][] {{0, 0, 0, 78}, {48, 0, 0, 78}, {76, 0, 0, 0}, {240, 0, 0, 0}}),
    Map.entry("body", new float[][] {{0, 0, 0, 0}, {72, 0, 0, 0}, {96, -42, 0, 0}, {124, -83, 0, 0}, {198, -83, 0, 0}, {216, -62, 0, 0}, {240, 0, 0, 0}}),
    Map.entry("upperbody1", new float[][] {{0, 0, 0, 0}, {82, -8, 0, 0}, {124, -5, 0, 0}, {198, -5, 0, 0}, {240, 0, 0, 0}}),
    Map.entry("head", new float[][] {{0, 8, -6, -12}, {18, 8, -6, -12}, {29, 10, -22, 24}, {38, 10, 18, -32}, {48, 12, -14, 18}, {60, 6, -8, 8}, {76, 0, 0, 0}, {96, 43, -8, 5}, {124, 87, 0, 0}, {150, 88, -8, -4}, {178, 84, 7, 3}, {198, 87, 0, 0}, {216, 66, -4, 0}, {240, 0, 0, 0}}),
    Map.entry("leftarm", new float[][] {{0, -28, 0, -8}, {48, -28, 0, -8}, {66, -38, 0, -15}, {80, -12, 0, -5}, {108, 52, 0, -8}, {126, 66, 0, -12}, {155, 20, 0, -54}, {198, 20, 0, -54}, {216, 50, 0, -16}, {240, 0, 0, 0}}),
    Map.entry("rightarm", new float[][] {{0, 18, 0, 8}, {48, 18, 0, 8}, {66, -26, 0, 18}, {80, 8, 0, 6}, {108, 54, 0, 8}, {138, 30, 0, 24}, {180, 26, 0, 28}, {198, 30, 0, 24}, {216, 50, 0, 16}, {240, 0, 0, 0}}),
    Map.entry("eblow", new float[][] {{0, 0, 0, 0}, {66, 24, 0, 0}, {80, 0, 0, 0}, {124, -10, 0, 0}, {198, -10, 0, 0}, {240, 0, 0, 0}}),
    Map.entry("rightelbow", new float[][] {{0, 0, 0, 0}, {66, 32, 0, 0}, {80, 0, 0, 0}, {124, -14, 0, 0}, {198, -14, 0, 0}, {240, 0, 0, 0}}),
    Map.entry("leg1", new float[][] {{0, -30, 0, -6}, {48, -30, 0, -6}, {76, -16, 0, -10}, {124, -6, 0, -7}, {198, -6, 0, -7}, {220, -18, 0, -8}, {240, 0, 0, 0}}),
    Map.entry("leg2", new float[][] {{0, 12, 0, 6}, {48, 12, 0, 6}, {76, -22, 0, 10}, {124, -6, 0, 7}, {198, -6, 0, 7}, {220, -18, 0, 8}, {240, 0, 0, 0}}),
    Map.entry("knee1", new float[][] {{0, 15, 0, 0}, {48, 15, 0, 0}, {76, 28, 0, 0}, {124, 9, 0, 0}, {198, 9, 0, 0}, {220, 24, 0, 0}, {240, 0, 0, 0}}),
    Map.entry("knee2", new float[][] {{0, 12, 0, 0}, {48, 12, 0, 0}, {76, 34, 0, 0}, {124, 9, 0, 0}, {198, 9, 0, 0}, {220, 24, 0, 0}, {240, 0, 0, 0}}),
    Map.entry("tail", new float[][] {{0, 0, -20, 0}, {48, 0, -20, 0}, {76, 12, 0, 0}, {124, 65, 0, 0}, {198, 65, 0, 0}, {240, 0, 0, 0}}),
    Map.entry("leftear", new float[][] {{0, 0, 0, 0}, {22, -12, 0, 8}, {34, 0, 0, 0}, {240, 0, 0, 0}}),
    Map.entry("Rightear", new float[][] {{0, 0, 0, 0}, {28, -8, 0, -6}, {42, 0, 0, 0}, {240, 0, 0, 0}}));

  public static Set<String> bones() {
    // The set comes from an immutable map, so callers cannot change it.
    return TRACKS.keySet();
  }

  /**
   * Returns 11 before tick 18, 2 from tick 18 to 69, and 1 from tick 70 on.
   */
  public static int face(int tick) {
    return tick < 18 ? 11 : tick < 70 ? 2 : 1;
  }

  public static Rotation at(String bone, float tick) {
    // Negative ticks clamp to 0, and NaN or infinite ticks also become 0.
    float time = Float.isFinite(tick) ? Math.max(0.0f, tick) : 0.0f;
    float[][] keys = TRACKS.get(bone);
    // A bone without a track gets no rotation.
    if (keys == null) {
      return new Rotation(0, 0, 0);
    }
    float[] previous = keys[0];
    // Keys must have strictly rising ticks; the first key whose tick is past time closes the span.
    for (int index = 1; index < keys.length; index++) {
      float[] current = keys[index];
      if (time < current[0]) {
        // Smoothstep between the two surrounding keyframes
        float part = Math.max(0.0f, (time - previous[0]) / (current[0] - previous[0]));
        // For the head at tick 23.5, which lies halfway between keys 18 and 29, part is 0.5 and
        // eased is 0.5, giving (9, -14, 6).
        float eased = part * part * (3.0f - 2.0f * part);
        return new Rotation(
          previous[1] + (current[1] - previous[1]) * eased,
          previous[2] + (current[2] - previous[2]) * eased,
          previous[3] + (current[3] - previous[3]) * eased);
      }
      previous = current;
    }
    // Every track ends at tick 240, so from then on the last key is held.
    return new Rotation(previous[1], previous[2], previous[3]);
  }

  public record Rotation(float x, float y, float z) {
  }
}
