/*
 * Loads per-vertex animated triangle meshes from resources, caches them by name, and draws them
 * into a VertexConsumer at a given time. Each clip keeps one set of uv coordinates and triangle
 * indices, plus per-frame positions and normals stored either as six floats per vertex or as a
 * packed nine-byte form decoded through origin and quantum. Drawing asks playback.cursor for a
 * fractional frame and interpolates between that frame and the next; rim mode pushes vertices out
 * along their normals and reverses corner order. Blend methods pair this clip's vertices with
 * those of another clip that has the same layout, cache that pairing per target, and mix both
 * animations into a reusable buffer that is drawn with this clip's triangles. The still pose,
 * per-frame floors, pairings and blend buffer are all built lazily on first use and kept on the
 * instance.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evtenia.jerry.internal.ProtectedResources;
import com.evtenia.jerry.jerry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class choreography {
	/**
	 * Name-keyed cache filled by get and emptied by clear; a name is only stored after its mesh
	 * loads successfully.
	 */
	private static final Map<String, choreography> CLIPS = new HashMap<>();
	/**
	 * Sentinel for a failed pairing, recognised by identity, so it is never confused with a real
	 * mapping array.
	 */
	private static final int[] NO_CORRESPONDENCE = new int[0];
	private final int[] indices;
	private final float[] uv;
	/**
	 * Float layout: one array per frame, six floats per vertex (x, y, z, nx, ny, nz); null when
	 * the packed layout is used.
	 */
	private final float[][] frames;
	/**
	 * Packed layout: nine bytes per vertex per frame; exactly one of frames and packedFrames is
	 * non-null.
	 */
	private final byte[][] packedFrames;
	/**
	 * Origin and quantum stay zero for the float layout and are read from the header only for the
	 * packed layout.
	 */
	private final float[] origin = new float[3];
	private final float[] quantum = new float[3];
	private final float fps;
	/**
	 * Pairings to other clips keyed by instance identity, including failed ones, so each target is
	 * checked once.
	 */
	private final Map<choreography, int[]> transitions = new IdentityHashMap<>();
	/**
	 * Blend scratch buffer of six floats per vertex, allocated on the first blend and overwritten
	 * on every later one.
	 */
	private float[] transitionFrame;
	private float[] floor;
	private float[] stillPositions;
	private float[] stillNormals;

	/**
	 * Reads the whole stream in a fixed order: header, optional origin and quantum, uv, indices,
	 * frames. It rejects any stream that has data left after the last frame.
	 */
	private choreography(DataInputStream input) throws IOException {
		int magic = input.readInt();
		if (magic != 0x4A525931 && magic != 0x4A525932) throw new IOException("Invalid Jerry mesh header");
		int vertices = input.readInt();
		int indexCount = input.readInt();
		int frameCount = input.readInt();
		fps = input.readFloat();
		// Bounds are checked before any array is allocated; the index count must be a multiple of
		// three so that every triangle is complete.
		if (vertices < 1 || vertices > 200_000 || indexCount < 1 || indexCount > 600_000 || indexCount % 3 != 0 || frameCount < 1 || frameCount > 600 || !Float.isFinite(fps) || fps <= 0.0F) throw new IOException("Invalid Jerry mesh size");
		// Expected payload size in bytes, computed in long so it cannot overflow. Example: 1000
		// vertices, 3000 indices and 10 packed frames give 20 + 24 + 8000 + 12000 + 90000 = 130044
		// bytes.
		long bytes = 20L + (magic == 0x4A525932 ? 24 : 0) + vertices * 8L + indexCount * 4L + frameCount * (long) vertices * (magic == 0x4A525932 ? 9 : 24);
		// A 64 MiB cap applies to the computed size, so oversized headers fail before the large
		// frame arrays are created.
		if (bytes > 64 * 1024 * 1024) throw new IOException("Jerry mesh exceeds the size limit");
		if (magic == 0x4A525932) {
			for (int k = 0; k < 3; k++) origin[k] = input.readFloat();
			for (int k = 0; k < 3; k++) quantum[k] = input.readFloat();
		}
		uv = new float[vertices * 2];
		for (int i = 0; i < uv.length; i++) uv[i] = input.readFloat();
		indices = new int[indexCount];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = input.readInt();
			// Every index is checked against the vertex count here, so later lookups into uv and
			// frame data cannot go out of range.
			if (indices[i] < 0 || indices[i] >= vertices) throw new IOException("Invalid mesh index");
		}
		// The second header value selects the packed byte layout; the first selects six raw floats
		// per vertex.
		if (magic == 0x4A525932) {
			frames = null;
			packedFrames = new byte[frameCount][vertices * 9];
			for (byte[] frame : packedFrames) input.readFully(frame);
		} else {
			packedFrames = null;
			frames = new float[frameCount][vertices * 6];
			for (float[] frame : frames) for (int i = 0; i < frame.length; i++) frame[i] = input.readFloat();
		}
		// A single extra byte is enough to reject the stream.
		if (input.read() != -1) throw new IOException("Unexpected trailing mesh data");
	}

	/**
	 * Returns the cached clip or loads it from the meshes folder. A load failure becomes an
	 * IllegalStateException and leaves no cache entry, so a later call tries again.
	 */
	public static choreography get(String name) {
		return CLIPS.computeIfAbsent(name, key -> {
			var path = jerry.id("meshes/" + key + ".mesh.gz");
			// The resource stream goes through ProtectedResources.gzip and a 64 KiB buffer. Both
			// streams are closed when the block exits.
			try (var resource = Minecraft.m_91087_().m_91098_().m_215595_(path); var input = new DataInputStream(new BufferedInputStream(ProtectedResources.gzip(resource), 65536))) {
				return new choreography(input);
			} catch (IOException ex) {
				throw new IllegalStateException("Could not load Jerry mesh " + path, ex);
			}
		});
	}

	/**
	 * Only the name cache is emptied; clips that callers still hold keep their lazily built data.
	 */
	public static void clear() {
		CLIPS.clear();
	}

	/**
	 * Draws frame 0 with no animation, emitting three vertices per triangle. If clear is positive,
	 * it skips triangles whose centroid lies within clear of the point (cx, cy, cz).
	 */
	public void renderStill(PoseStack.Pose pose, VertexConsumer out, int light, float cx, float cy, float cz, float clear) {
		// Frame 0 positions and normals are decoded once and kept for later calls; normals come
		// straight from the data and are not renormalised here.
		if (stillPositions == null) {
			int count = uv.length / 2;
			float[] positions = new float[count * 3];
			float[] normals = new float[count * 3];
			for (int vertex = 0; vertex < count; vertex++)
				for (int axis = 0; axis < 3; axis++) if (packedFrames == null) {
					positions[vertex * 3 + axis] = frames[0][vertex * 6 + axis];
					normals[vertex * 3 + axis] = frames[0][vertex * 6 + 3 + axis];
				} else {
					positions[vertex * 3 + axis] = coordinate(packedFrames[0], vertex, axis);
					normals[vertex * 3 + axis] = packedFrames[0][vertex * 9 + 6 + axis] / 127.0F;
				}
			stillNormals = normals;
			stillPositions = positions;
		}
		float[] p = stillPositions, n = stillNormals;
		Matrix4f m = pose.m_252922_();
		Matrix3f r = pose.m_252943_();
		// The pose matrix entries are copied into locals once. limit is 9·clear² because the
		// centroid test below compares the sum of the three corners with 3·centre, which scales
		// the distance by three.
		float m00 = m.m00(), m01 = m.m01(), m02 = m.m02(), m10 = m.m10(), m11 = m.m11(), m12 = m.m12(), m20 = m.m20(), m21 = m.m21(), m22 = m.m22(), m30 = m.m30(), m31 = m.m31(), m32 = m.m32(), r00 = r.m00(), r01 = r.m01(), r02 = r.m02(), r10 = r.m10(), r11 = r.m11(), r12 = r.m12(), r20 = r.m20(), r21 = r.m21(), r22 = r.m22(), limit = clear * clear * 9.0F;
		int overlay = OverlayTexture.f_118083_;
		for (int i = 0; i + 2 < indices.length; i += 3) {
			if (clear > 0.0F) {
				int a = indices[i] * 3, b = indices[i + 1] * 3, c = indices[i + 2] * 3;
				// Example: with clear 0.5 the limit is 2.25; a triangle whose centroid is 0.4 from
				// the centre gives a squared distance of (3·0.4)² = 1.44, which is below the
				// limit, so the triangle is skipped.
				float dx = p[a] + p[b] + p[c] - cx * 3.0F, dy = p[a + 1] + p[b + 1] + p[c + 1] - cy * 3.0F, dz = p[a + 2] + p[b + 2] + p[c + 2] - cz * 3.0F;
				if (dx * dx + dy * dy + dz * dz < limit) continue;
			}
			for (int corner = 0; corner < 3; corner++) {
				int index = indices[i + corner], k = index * 3;
				float x = p[k], y = p[k + 1], z = p[k + 2], nx = n[k], ny = n[k + 1], nz = n[k + 2];
				// The normal is transformed by the pose's 3×3 matrix and renormalised, unless its
				// length is close to zero, in which case it is left unnormalised.
				float tx = r00 * nx + r10 * ny + r20 * nz, ty = r01 * nx + r11 * ny + r21 * nz, tz = r02 * nx + r12 * ny + r22 * nz;
				float length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
				if (length > 1.0E-6F) {
					tx /= length; ty /= length; tz /= length;
				}
				// Passes position, white colour, uv, overlay, light and normal in a single call.
				out.m_5954_(m00 * x + m10 * y + m20 * z + m30, m01 * x + m11 * y + m21 * z + m31, m02 * x + m12 * y + m22 * z + m32, 1.0F, 1.0F, 1.0F, 1.0F, uv[index * 2], uv[index * 2 + 1], overlay, light, tx, ty, tz);
			}
		}
	}

	/**
	 * Converts the last frame index into time at 20 units per second of clip. Example: 61 frames
	 * at 30 fps give 60·20/30 = 40.
	 */
	public float lastFrameTick() {
		return ((packedFrames == null ? frames.length : packedFrames.length) - 1) * 20F / fps;
	}

	/**
	 * Returns how far the mesh must be raised so that its lowest vertex sits at y = 0 at the given
	 * time, and never returns less than zero.
	 */
	public float groundOffset(float ticks) {
		// Each frame's minimum y is computed once; the same cache serves both storage layouts.
		if (floor == null) {
			int count = packedFrames == null ? frames.length : packedFrames.length;
			floor = new float[count];
			Arrays.fill(floor, Float.POSITIVE_INFINITY);
			for (int frame = 0; frame < count; frame++)
				for (int vertex = 0; vertex < uv.length / 2; vertex++) floor[frame] = Math.min(floor[frame], packedFrames == null ? frames[frame][vertex * 6 + 1] : coordinate(packedFrames[frame], vertex, 1));
		}
		// The cursor is always looped, so the last frame interpolates toward frame 0.
		float cursor = playback.cursor(ticks, fps, floor.length, true);
		int current = (int) cursor, next = (current + 1) % floor.length;
		// Example: floors of -0.3 and -0.1 with a cursor fraction of 0.5 interpolate to -0.2, so
		// the result is 0.2. A floor that is already above zero returns 0.
		return Math.max(0.0F, -(floor[current] + (floor[next] - floor[current]) * (cursor - current)));
	}

	/**
	 * Blends from this clip held at its last frame into the target at targetTime; the target
	 * loops. Returns false when the meshes cannot be paired.
	 */
	public boolean renderEndBlend(choreography target, PoseStack stack, VertexConsumer buffer, float targetTime, float amount, int light) {
		return renderEndBlend(target, stack, buffer, targetTime, amount, light, false);
	}

	/**
	 * Rim version of the end blend, using the same fixed light value as the other rim methods.
	 */
	public boolean renderEndBlendRim(choreography target, PoseStack stack, VertexConsumer buffer, float targetTime, float amount) {
		return renderEndBlend(target, stack, buffer, targetTime, amount, 15728880, true);
	}

	private boolean renderEndBlend(choreography target, PoseStack stack, VertexConsumer buffer, float targetTime, float amount, int light, boolean rim) {
		return renderBlend(target, stack, buffer, lastFrameTick(), targetTime, amount, light, rim, true);
	}

	/**
	 * Blends two poses with neither clip looping, so each side clamps at its last frame.
	 */
	public boolean renderPoseBlend(choreography target, PoseStack stack, VertexConsumer buffer, float sourceTime, float targetTime, float amount, int light, boolean rim) {
		return renderBlend(target, stack, buffer, sourceTime, targetTime, amount, light, rim, false);
	}

	private boolean renderBlend(choreography target, PoseStack stack, VertexConsumer buffer, float sourceTime, float targetTime, float amount, int light, boolean rim, boolean targetLoop) {
		return renderBlend(target, stack, buffer, sourceTime, targetTime, amount, light, rim, false, targetLoop, 0.0F, 0.0F);
	}

	/**
	 * Both clips loop, and each side's y is raised by its own lift before the two are mixed.
	 */
	public boolean renderLoopBlend(choreography target, PoseStack stack, VertexConsumer buffer, float sourceTime, float targetTime, float amount, int light, boolean rim, float sourceLift, float targetLift) {
		return renderBlend(target, stack, buffer, sourceTime, targetTime, amount, light, rim, true, true, sourceLift, targetLift);
	}

	/**
	 * The source loops; the caller chooses whether the target loops.
	 */
	public boolean renderEntryBlend(choreography target, PoseStack stack, VertexConsumer buffer, float sourceTime, float targetTime, float amount, int light, boolean rim, boolean targetLoop) {
		return renderBlend(target, stack, buffer, sourceTime, targetTime, amount, light, rim, true, targetLoop, 0.0F, 0.0F);
	}

	/**
	 * Mixes this clip toward target per vertex and draws the result using this clip's indices and
	 * uv. Returns false, without emitting anything, when no pairing exists.
	 */
	private boolean renderBlend(choreography target, PoseStack stack, VertexConsumer buffer, float sourceTime, float targetTime, float amount, int light, boolean rim, boolean sourceLoop, boolean targetLoop, float sourceLift, float targetLift) {
		// The pairing is computed at most once per target; a failure is stored as the sentinel, so
		// failing targets are not rechecked either.
		int[] correspondence = transitions.computeIfAbsent(target, this::correspondence);
		if (correspondence == NO_CORRESPONDENCE) return false;
		// NaN or infinite amounts count as 0 and the rest are clamped to [0, 1]. The smoothstep
		// curve then eases the ends: 0.25 becomes 0.15625, while 0.5 stays 0.5.
		float blend = Float.isFinite(amount) ? Math.max(0.0F, Math.min(1.0F, amount)) : 0.0F;
		blend = blend * blend * (3.0F - 2.0F * blend);
		int sourceFrames = packedFrames == null ? frames.length : packedFrames.length;
		float sourceCursor = playback.cursor(Float.isFinite(sourceTime) ? sourceTime : 0.0F, fps, sourceFrames, sourceLoop);
		int sourceCurrent = (int) sourceCursor;
		// A looping side wraps to frame 0 after the last frame; a non-looping side repeats its
		// last frame.
		int sourceNext = sourceLoop ? (sourceCurrent + 1) % sourceFrames : Math.min(sourceCurrent + 1, sourceFrames - 1);
		int targetFrames = target.packedFrames == null ? target.frames.length : target.packedFrames.length;
		float cursor = playback.cursor(Float.isFinite(targetTime) ? targetTime : 0.0F, target.fps, targetFrames, targetLoop);
		int current = (int) cursor;
		int next = targetLoop ? (current + 1) % targetFrames : Math.min(current + 1, targetFrames - 1);
		// The buffer length comes from the pairing, which always equals this clip's vertex count,
		// so one buffer fits every target.
		if (transitionFrame == null) transitionFrame = new float[correspondence.length * 6];
		float[] destination = new float[6];
		for (int vertex = 0; vertex < correspondence.length; vertex++) {
			int offset = vertex * 6;
			sample(vertex, sourceCurrent, sourceNext, sourceCursor - sourceCurrent, transitionFrame, offset);
			// The target is sampled at its paired vertex, which can differ from this vertex where
			// the uv order differs.
			target.sample(correspondence[vertex], current, next, cursor - current, destination, 0);
			transitionFrame[offset + 1] += sourceLift;
			destination[1] += targetLift;
			// Each side is pushed out along its own normal before mixing, so each follows its own
			// layout's rim rule.
			if (rim) {
				offsetRim(transitionFrame, offset);
				target.offsetRim(destination, 0);
			}
			// The source normal is saved so it can replace a blended normal that cancels out, as
			// happens halfway between opposite normals.
			float originalNx = transitionFrame[offset + 3], originalNy = transitionFrame[offset + 4], originalNz = transitionFrame[offset + 5];
			for (int component = 0; component < 6; component++) transitionFrame[offset + component] += (destination[component] - transitionFrame[offset + component]) * blend;
			float nx = transitionFrame[offset + 3], ny = transitionFrame[offset + 4], nz = transitionFrame[offset + 5], length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (length < 1.0E-5F) {
				nx = originalNx; ny = originalNy; nz = originalNz;
				length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			}
			if (length > 1.0E-5F) {
				transitionFrame[offset + 3] = nx / length;
				transitionFrame[offset + 4] = ny / length;
				transitionFrame[offset + 5] = nz / length;
			}
		}
		// The buffer already holds final positions with any rim offset applied, so it is drawn
		// with blend 0 and rim off. The rim flag here only reverses corner order.
		var pose = stack.m_85850_();
		for (int i = 0; i < indices.length; i += 3) {
			vertex(indices[i], transitionFrame, transitionFrame, 0, pose, buffer, light, false);
			// Each triangle is sent as four vertices, with the third corner repeated; in rim mode
			// the second and third corners swap places.
			vertex(indices[i + (rim ? 2 : 1)], transitionFrame, transitionFrame, 0, pose, buffer, light, false);
			vertex(indices[i + (rim ? 1 : 2)], transitionFrame, transitionFrame, 0, pose, buffer, light, false);
			vertex(indices[i + (rim ? 1 : 2)], transitionFrame, transitionFrame, 0, pose, buffer, light, false);
		}
		return true;
	}

	/**
	 * Packed normals are used as stored (byte/127, not normalised). Float normals are normalised
	 * first and skipped when their length is 0.001 or less.
	 */
	private void offsetRim(float[] vertex, int offset) {
		if (packedFrames != null) {
			for (int axis = 0; axis < 3; axis++) vertex[offset + axis] += vertex[offset + 3 + axis] * 0.022F;
		} else {
			float nx = vertex[offset + 3], ny = vertex[offset + 4], nz = vertex[offset + 5], length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (length > 0.001F) for (int axis = 0; axis < 3; axis++) vertex[offset + axis] += vertex[offset + 3 + axis] / length * 0.022F;
		}
	}

	/**
	 * Writes six interpolated floats (position, then normal) for one vertex between two frames
	 * into output at offset.
	 */
	private void sample(int vertex, int current, int next, float blend, float[] output, int offset) {
		if (packedFrames != null) {
			byte[] a = packedFrames[current], b = packedFrames[next];
			for (int axis = 0; axis < 3; axis++) {
				float start = coordinate(a, vertex, axis);
				output[offset + axis] = start + (coordinate(b, vertex, axis) - start) * blend;
				int normal = vertex * 9 + 6 + axis;
				// Packed normals are interpolated as raw bytes and then scaled by 1/127.
				output[offset + 3 + axis] = (a[normal] + (b[normal] - a[normal]) * blend) / 127.0F;
			}
		} else {
			int source = vertex * 6;
			for (int component = 0; component < 6; component++) {
				float start = frames[current][source + component];
				output[offset + component] = start + (frames[next][source + component] - start) * blend;
			}
		}
	}

	/**
	 * Builds a map from this clip's vertices to the target's, or returns the sentinel. Vertices
	 * match by exact uv bits, and triangles must agree either directly or as the same quad split
	 * along the other diagonal.
	 */
	private int[] correspondence(choreography target) {
		// Vertex count and index count must be equal.
		if (uv.length != target.uv.length || indices.length != target.indices.length) return NO_CORRESPONDENCE;
		int[] mapping = new int[uv.length / 2];
		Map<Long, Integer> unmatched = new HashMap<>();
		for (int i = 0; i < mapping.length; i++) {
			mapping[i] = i;
			// Vertices whose uv already agrees at the same index map to themselves. Each
			// mismatched target uv is recorded, and a duplicate among them fails the pairing.
			if (uvKey(uv, i) != uvKey(target.uv, i) && unmatched.put(uvKey(target.uv, i), i) != null) return NO_CORRESPONDENCE;
		}
		// Each mismatched source vertex must claim a distinct recorded target vertex with the same
		// uv.
		for (int i = 0; i < mapping.length; i++) if (uvKey(uv, i) != uvKey(target.uv, i)) {
			Integer match = unmatched.remove(uvKey(uv, i));
			if (match == null) return NO_CORRESPONDENCE;
			mapping[i] = match;
		}
		// Any target vertex left unclaimed fails the pairing.
		if (!unmatched.isEmpty()) return NO_CORRESPONDENCE;
		// A triangle that maps to the target's triangle in the same corner order is accepted as
		// is. Otherwise it and the following triangle are compared as one quad, and that pair is
		// consumed together.
		for (int i = 0; i < indices.length; i += 3) {
			if (mapping[indices[i]] == target.indices[i] && mapping[indices[i + 1]] == target.indices[i + 1] && mapping[indices[i + 2]] == target.indices[i + 2]) continue;
			// A mismatch in the last triangle has no partner to form a quad with, so the pairing
			// fails.
			if (i + 5 >= indices.length) return NO_CORRESPONDENCE;
			// Example: source triangles (0,1,2),(0,2,3) and target (0,1,3),(1,2,3) both reduce to
			// the boundary edges 0→1, 1→2, 2→3, 3→0, so they match.
			Set<Long> sourceFace = quadBoundary(indices, i, mapping), targetFace = quadBoundary(target.indices, i, null);
			if (sourceFace == null || !sourceFace.equals(targetFace)) return NO_CORRESPONDENCE;
			i += 3;
		}
		return mapping;
	}

	/**
	 * Packs u's raw bits into the high 32 bits and v's into the low 32, so matching needs
	 * bit-exact equality; 0.0 and -0.0 count as different.
	 */
	private static long uvKey(float[] coordinates, int vertex) {
		return ((long) Float.floatToIntBits(coordinates[vertex * 2]) << 32) | (Float.floatToIntBits(coordinates[vertex * 2 + 1]) & 0xFFFFFFFFL);
	}

	/**
	 * Returns the directed outer edges of two triangles starting at start, mapped first when
	 * mapping is non-null, or null if they do not form a four-vertex loop.
	 */
	private static Set<Long> quadBoundary(int[] elements, int start, int[] mapping) {
		Set<Long> edges = new HashSet<>();
		for (int triangle = 0; triangle < 2; triangle++) for (int corner = 0; corner < 3; corner++) {
			int a = elements[start + triangle * 3 + corner], b = elements[start + triangle * 3 + (corner + 1) % 3];
			if (mapping != null) {
				a = mapping[a];
				b = mapping[b];
			}
			// A degenerate edge (both ends the same vertex) rules out a quad.
			if (a == b) return null;
			long edge = ((long) a << 32) | (b & 0xFFFFFFFFL), opposite = ((long) b << 32) | (a & 0xFFFFFFFFL);
			// The shared diagonal appears once in each direction and cancels out. Adding the same
			// directed edge twice means inconsistent winding.
			if (!edges.remove(opposite) && !edges.add(edge)) return null;
		}
		if (edges.size() != 4) return null;
		Set<Integer> from = new HashSet<>(), to = new HashSet<>();
		for (long edge : edges) {
			from.add((int) (edge >>> 32));
			to.add((int) edge);
		}
		// Four distinct start vertices that are also the four end vertices confirm a closed loop
		// of four edges.
		return from.size() == 4 && from.equals(to) ? edges : null;
	}

	/**
	 * Draws at the given time with looping; renderOnce overloads instead clamp at the last frame.
	 */
	public void render(PoseStack stack, VertexConsumer buffer, float time, int light) {
		render(stack, buffer, time, light, false, true);
	}

	public void renderOnce(PoseStack stack, VertexConsumer buffer, float time, int light) {
		render(stack, buffer, time, light, false, false);
	}

	/**
	 * head is handed to every vertex before it is emitted (see packedVertex).
	 */
	public void renderOnce(PoseStack stack, VertexConsumer buffer, float time, int light, vertices head) {
		render(stack, buffer, time, light, false, false, head);
	}

	public void render(PoseStack stack, VertexConsumer buffer, float time, int light, vertices pose) {
		render(stack, buffer, time, light, false, true, pose);
	}

	/**
	 * Rim offset used by packedVertex; the other rim paths use the same 0.022 as a literal.
	 */
	static float rimWidth = 0.022F;

	/**
	 * The rim overloads use a fixed light value and reverse corner order.
	 */
	public void renderRim(PoseStack stack, VertexConsumer buffer, float time) {
		render(stack, buffer, time, 15728880, true, true);
	}

	public void renderRim(PoseStack stack, VertexConsumer buffer, float time, vertices pose) {
		render(stack, buffer, time, 15728880, true, true, pose);
	}

	public void renderRimOnce(PoseStack stack, VertexConsumer buffer, float time) {
		render(stack, buffer, time, 15728880, true, false);
	}

	private void render(PoseStack stack, VertexConsumer buffer, float time, int light, boolean rim, boolean loop) {
		render(stack, buffer, time, light, rim, loop, null);
	}

	private void render(PoseStack stack, VertexConsumer buffer, float time, int light, boolean rim, boolean loop, vertices head) {
		if (packedFrames != null) {
			// A six-float scratch array is allocated only when head is present and is reused for
			// every vertex.
			float[] adjusted = head == null ? null : new float[6];
			float cursor = playback.cursor(time, fps, packedFrames.length, loop);
			// The frame pair is chosen once for the whole mesh; the fractional part of the cursor
			// is the interpolation weight.
			int current = (int) cursor, next = loop ? (current + 1) % packedFrames.length : Math.min(current + 1, packedFrames.length - 1);
			byte[] a = packedFrames[current], b = packedFrames[next];
			for (int i = 0; i < indices.length; i += 3) {
				packedVertex(indices[i], a, b, cursor - current, stack.m_85850_(), buffer, light, rim, head, adjusted);
				// Each triangle is sent as four vertices, with the third repeated; rim mode swaps
				// the second and third corners.
				packedVertex(indices[i + (rim ? 2 : 1)], a, b, cursor - current, stack.m_85850_(), buffer, light, rim, head, adjusted);
				packedVertex(indices[i + (rim ? 1 : 2)], a, b, cursor - current, stack.m_85850_(), buffer, light, rim, head, adjusted);
				packedVertex(indices[i + (rim ? 1 : 2)], a, b, cursor - current, stack.m_85850_(), buffer, light, rim, head, adjusted);
			}
			return;
		}
		// The float layout takes the same path using six floats per vertex; the blend weight and
		// the pose are taken once.
		float cursor = playback.cursor(time, fps, frames.length, loop);
		int current = (int) cursor;
		float blend = cursor - current;
		int next = loop ? (current + 1) % frames.length : Math.min(current + 1, frames.length - 1);
		float[] a = frames[current], b = frames[next];
		var pose = stack.m_85850_();
		for (int i = 0; i < indices.length; i += 3) {
			vertex(indices[i], a, b, blend, pose, buffer, light, rim);
			vertex(indices[i + (rim ? 2 : 1)], a, b, blend, pose, buffer, light, rim);
			vertex(indices[i + (rim ? 1 : 2)], a, b, blend, pose, buffer, light, rim);
			vertex(indices[i + (rim ? 1 : 2)], a, b, blend, pose, buffer, light, rim);
		}
	}

	// Packed vertices hold three big-endian 16-bit quantized coordinates followed by three signed normal bytes.
	private float coordinate(byte[] frame, int index, int axis) {
		// Reads an unsigned 16-bit value (0 to 65535) and scales it. Example: value 1000, quantum
		// 0.001 and origin -0.5 give 0.5.
		int offset = index * 9 + axis * 2, value = ((frame[offset] & 0xFF) << 8) | (frame[offset + 1] & 0xFF);
		return origin[axis] + value * quantum[axis];
	}

	/**
	 * Decodes and interpolates one packed vertex, lets head rewrite its six values, applies the
	 * rim push, and emits it with the pose.
	 */
	private void packedVertex(int index, byte[] a, byte[] b, float blend, PoseStack.Pose pose, VertexConsumer buffer, int light, boolean rim, vertices head, float[] adjusted) {
		float x = coordinate(a, index, 0), y = coordinate(a, index, 1), z = coordinate(a, index, 2);
		x += (coordinate(b, index, 0) - x) * blend;
		y += (coordinate(b, index, 1) - y) * blend;
		z += (coordinate(b, index, 2) - z) * blend;
		int n = index * 9 + 6;
		// Signed normal bytes divided by 127 give components of roughly -1.008 to 1; they are not
		// renormalised.
		float nx = (a[n] + (b[n] - a[n]) * blend) / 127.0F, ny = (a[n + 1] + (b[n + 1] - a[n + 1]) * blend) / 127.0F, nz = (a[n + 2] + (b[n + 2] - a[n + 2]) * blend) / 127.0F;
		// head.apply receives the vertex index and the interpolated position and normal, and
		// whatever it writes back is what gets emitted.
		if (head != null) {
			adjusted[0] = x; adjusted[1] = y; adjusted[2] = z; adjusted[3] = nx; adjusted[4] = ny; adjusted[5] = nz;
			head.apply(index, adjusted);
			x = adjusted[0]; y = adjusted[1]; z = adjusted[2]; nx = adjusted[3]; ny = adjusted[4]; nz = adjusted[5];
		}
		// The rim push uses the unnormalised packed normal.
		if (rim) {
			x += nx * rimWidth; y += ny * rimWidth; z += nz * rimWidth;
		}
		buffer.m_252986_(pose.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(uv[index * 2], uv[index * 2 + 1]).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
	}

	/**
	 * Interpolates one vertex in the float layout and emits it. The rim push uses the normalised
	 * normal and is skipped when the normal's length is 0.001 or less.
	 */
	private void vertex(int index, float[] a, float[] b, float blend, PoseStack.Pose pose, VertexConsumer buffer, int light, boolean rim) {
		int i = index * 6;
		float x = a[i] + (b[i] - a[i]) * blend, y = a[i + 1] + (b[i + 1] - a[i + 1]) * blend, z = a[i + 2] + (b[i + 2] - a[i + 2]) * blend, nx = a[i + 3] + (b[i + 3] - a[i + 3]) * blend, ny = a[i + 4] + (b[i + 4] - a[i + 4]) * blend, nz = a[i + 5] + (b[i + 5] - a[i + 5]) * blend;
		if (rim) {
			float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (length > 0.001F) {
				x += nx / length * 0.022F; y += ny / length * 0.022F; z += nz / length * 0.022F;
			}
		}
		buffer.m_252986_(pose.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(uv[index * 2], uv[index * 2 + 1]).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
	}
}
