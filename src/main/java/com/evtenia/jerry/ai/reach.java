/*
 * Lowers a cat arm mesh during an inspection animation. A gzipped resource is read once, on first
 * use of any accessor, into per-vertex arm and hand weights and per-frame shoulder and wrist
 * positions. An animation tick becomes an eased lowering angle and interpolated joint positions.
 * Swing then rotates points about the shoulder and moves hand-weighted points by the wrist's
 * displacement.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.internal.ProtectedResources;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.world.phys.Vec3;

/** Lowers the palm of the articulated cat hand from an inspection animation. */
public final class reach {
    /**
     * Peak lowering angle, 24 degrees, reached between the two ramps of angle.
     */
    public static final double LOWERED = Math.toRadians(24.0);

    /**
     * The angle eases in over ticks 0 to 40, holds until 1120 and eases out to zero at 1170.
     */
    private static final float LIFTED = 40.0F, SETTLE = 1120.0F, PUT_DOWN = 1170.0F; private reach() {}
    private static final class Data {
        /**
         * The holder loads on first access to INSTANCE; a failed read escapes the static
         * initializer, so the first caller gets ExceptionInInitializerError and later ones cannot
         * load Data.
         */
        static final Data INSTANCE = read();
        final float[] weights, hand; final float[][] pivots, wrists; final float fps;

        Data(float[] weights, float[] hand, float[][] pivots, float[][] wrists, float fps) {
            this.weights = weights; this.hand = hand; this.pivots = pivots; this.wrists = wrists; this.fps = fps;
        }

        private static Data read() {
            try (InputStream resource = ProtectedResources.resource("/assets/jerry/meshes/cat_inspect.arm.gz")) {
                if (resource == null) throw new IOException("Missing cat arm data");
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                        ProtectedResources.gzip(resource)))) {
                    // The leading int must equal this constant, or the resource is rejected before
                    // any count is read.
                    if (in.readInt() != 0x4A41524D) throw new IOException("Invalid cat arm data");
                    int vertices = in.readInt(), frames = in.readInt(), components = in.readInt();
                    float fps = in.readFloat();
                    // The counts must match the fixed mesh exactly; after this header come both
                    // weight arrays, then each frame's pivot xyz followed by its wrist xyz.
                    if (vertices != 23528 || frames != 245 || components != 6 || fps != 4F) {
                        throw new IOException("Cat arm data does not match the inspection mesh");
                    }
                    float[] weights = weights(in, vertices), hand = weights(in, vertices);
                    float[][] pivots = new float[frames][3], wrists = new float[frames][3];
                    for (int frame = 0; frame < frames; frame++) {
                        // Each frame's pivot is read before its wrist; one non-finite coordinate
                        // rejects the whole file.
                        for (float[] joint : new float[][]{pivots[frame], wrists[frame]}) {
                            for (int i = 0; i < 3; i++) {
                                joint[i] = in.readFloat();
                                if (!Float.isFinite(joint[i])) throw new IOException("Invalid cat arm joint");
                            }
                        }
                    }
                    return new Data(weights, hand, pivots, wrists, fps);
                }
            } catch (IOException ex) { throw new IllegalStateException("Could not load the cat's arm", ex); }
        }

        /**
         * Every weight must be finite and within 0 to 1, which keeps carry and turn in apply
         * within range.
         */
        private static float[] weights(DataInputStream in, int vertices) throws IOException {
            float[] weights = new float[vertices];
            for (int i = 0; i < vertices; i++) {
                weights[i] = in.readFloat();
                if (!Float.isFinite(weights[i]) || weights[i] < 0F || weights[i] > 1F) {
                    throw new IOException("Invalid cat arm weight");
                }
            }
            return weights;
        }
    }

    /** Per-vertex arm weight; zero outside the loaded range. */
    public static float weight(int index) {
        // An out-of-range index gives 0, and a zero weight makes apply leave the vertex unchanged.
        float[] weights = Data.INSTANCE.weights;
        return index >= 0 && index < weights.length ? weights[index] : 0F;
    }

    /** Per-vertex hand weight; hand-weighted vertices follow the wrist instead of rotating. */
    public static float hand(int index) {
        float[] hand = Data.INSTANCE.hand;
        return index >= 0 && index < hand.length ? hand[index] : 0F;
    }

    static double angle(float ticks) {
        // Non-finite or non-positive ticks, and ticks from 1170 on, give no rotation.
        if (!Float.isFinite(ticks) || ticks <= 0F || ticks >= PUT_DOWN) return 0;
        // Tick 20 gives 20/40 = 0.5, and tick 1145 gives (1170-1145)/50 = 0.5; both ease to 0.5,
        // or 12 degrees.
        double ramp = ticks < LIFTED ? ticks / LIFTED
                : ticks > SETTLE ? (PUT_DOWN - ticks) / (PUT_DOWN - SETTLE) : 1;
        // Smoothstep r*r*(3-2r) makes each ramp start and end with zero slope.
        return LOWERED * ramp * ramp * (3 - 2 * ramp);
    }

    static Vec3 shoulder(float ticks) { return joint(Data.INSTANCE.pivots, ticks); }
    static Vec3 wrist(float ticks) { return joint(Data.INSTANCE.wrists, ticks); }

    private static Vec3 joint(float[][] samples, float ticks) {
        // Ticks become frame positions at fps/20 and are clamped to the first and last frames; at
        // fps 4, tick 13 gives 2.6, blending frames 2 and 3 by 0.6.
        float cursor = Math.max(0F, Math.min(samples.length - 1,
                Float.isFinite(ticks) ? ticks * Data.INSTANCE.fps / 20F : 0F));
        int current = (int) cursor, next = Math.min(current + 1, samples.length - 1);
        float blend = cursor - current;
        float[] from = samples[current], to = samples[next];
        return new Vec3(from[0] + (to[0] - from[0]) * blend, from[1] + (to[1] - from[1]) * blend,
                from[2] + (to[2] - from[2]) * blend);
    }

    /** Swing for the full lowering angle, or null when there is nothing to rotate. */
    public static Swing at(float ticks, Vec3 palm) { return at(ticks, palm, LOWERED); }

    static Swing at(float ticks, Vec3 palm, double lowered) {
        // Scales the eased curve so that its peak is the given lowered angle instead of LOWERED;
        // an angle below 1.0E-6 counts as no swing.
        double angle = angle(ticks) * lowered / LOWERED;
        if (angle < 1.0E-6) return null;
        Vec3 pivot = shoulder(ticks), axis = palm.m_82546_(pivot).m_82537_(new Vec3(0, -1, 0));
        if (axis.m_82556_() < 1.0E-8) return null;
        // The wrist is sampled at the same tick so that its displacement matches this rotation.
        return new Swing(pivot, axis.m_82541_(), angle, wrist(ticks));
    }

    /** Moves a single palm point along with the lowered wrist. */
    public static Vec3 lower(Vec3 palm, float ticks) {
        // The palm is moved by the wrist displacement only, not rotated, and is returned as given
        // when there is no swing.
        Swing swing = at(ticks, palm);
        return swing == null ? palm : swing.carry(palm);
    }

    /** Distance-preserving shoulder rotation plus the carpal-chain carry transform. */
    public static final class Swing {
        private final double px, py, pz;
        private final double xx, xy, xz, yx, yy, yz, zx, zy, zz;
        private final double hx, hy, hz;

        private Swing(Vec3 pivot, Vec3 axis, double angle, Vec3 wrist) {
            px = pivot.f_82479_; py = pivot.f_82480_; pz = pivot.f_82481_;
            // Axis-angle rotation matrix built from the components of axis, which is assumed to be
            // unit length.
            double cos = Math.cos(angle), sin = Math.sin(angle), ico = 1 - cos;
            double x = axis.f_82479_, y = axis.f_82480_, z = axis.f_82481_;
            xx = cos + x * x * ico; xy = x * y * ico - z * sin; xz = x * z * ico + y * sin;
            yx = y * x * ico + z * sin; yy = cos + y * y * ico; yz = y * z * ico - x * sin;
            zx = z * x * ico - y * sin; zy = z * y * ico + x * sin; zz = cos + z * z * ico;
            // h holds how far the rotation moves the wrist, so carried points move rigidly with
            // it.
            Vec3 moved = apply(wrist);
            hx = moved.f_82479_ - wrist.f_82479_; hy = moved.f_82480_ - wrist.f_82480_;
            hz = moved.f_82481_ - wrist.f_82481_;
        }

        /** Translates a point by the wrist's displacement. */
        public Vec3 carry(Vec3 point) { return point.m_82520_(hx, hy, hz); }

        public Vec3 apply(Vec3 point) {
            // Rotates the offset from the pivot and adds the pivot back, so the pivot itself never
            // moves.
            double x = point.f_82479_ - px, y = point.f_82480_ - py, z = point.f_82481_ - pz;
            return new Vec3(px + xx * x + xy * y + xz * z, py + yx * x + yy * y + yz * z,
                    pz + zx * x + zy * y + zz * z);
        }

        /** Blends rotation and wrist carry into a position/normal vertex by its weights. */
        public void apply(float[] vertex, float weight, float hand) {
            // Indices 0 to 2 hold the position and 3 to 5 the normal. Weight 0.8 with hand 0.3
            // gives 0.3 of the wrist translation and 0.5 of the rotation; hand 1 with weight 0.6
            // gives pure translation.
            double carry = Math.min(hand, weight), turn = weight - carry;
            double x = vertex[0] - px, y = vertex[1] - py, z = vertex[2] - pz;
            vertex[0] += (float) ((xx * x + xy * y + xz * z - x) * turn + hx * carry);
            vertex[1] += (float) ((yx * x + yy * y + yz * z - y) * turn + hy * carry);
            vertex[2] += (float) ((zx * x + zy * y + zz * z - z) * turn + hz * carry);
            // Translation alone does not change orientation, so the normal is kept.
            if (turn == 0) return;
            x = vertex[3]; y = vertex[4]; z = vertex[5];
            // The normal gets only the weighted rotational change, because it is a direction, and
            // is then renormalized; if it is near zero length, the old normal is kept.
            double nx = x + (xx * x + xy * y + xz * z - x) * turn;
            double ny = y + (yx * x + yy * y + yz * z - y) * turn;
            double nz = z + (zx * x + zy * y + zz * z - z) * turn;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (length > 1.0E-5) {
                vertex[3] = (float) (nx / length);
                vertex[4] = (float) (ny / length);
                vertex[5] = (float) (nz / length);
            }
        }
    }
}
