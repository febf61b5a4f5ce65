// Stand-in for Minecraft's ModelPart: a tree of posed parts with boxes; rendering walks the tree with real pose math and writes each box's quads to the consumer.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ModelPart {
    // pivot and rotation (radians)
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean f_104207_ = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    // child by name
    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    // this part and every descendant
    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    public void m_104227_(float x, float y, float z) {
        f_104200_ = x;
        f_104201_ = y;
        f_104202_ = z;
    }

    public void loadPose(PartPose pose) {
        f_104200_ = pose.x;
        f_104201_ = pose.y;
        f_104202_ = pose.z;
        f_104203_ = pose.xRot;
        f_104204_ = pose.yRot;
        f_104205_ = pose.zRot;
        xScale = yScale = zScale = 1.0F;
    }

    // the pose it was baked with
    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    // back to the baked pose
    public void m_233569_() {
        loadPose(initialPose);
    }

    // move the stack into this part's space: pivot in pixels, then Z, Y, X rotations, then scale
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F)
            pose.m_252781_(new org.joml.Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F)
            pose.m_85841_(xScale, yScale, zScale);
    }

    public void m_104301_(PoseStack pose, VertexConsumer out, int light, int overlay) {
        render(pose, out, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    public void render(PoseStack pose, VertexConsumer out, int light, int overlay,
                          float r, float g, float b, float a) {
        if (!f_104207_ || (cubes.isEmpty() && children.isEmpty())) return;
        pose.m_85836_();
        try {
            m_104299_(pose);
            if (!skipDraw) {
                PoseStack.Pose last = pose.m_85850_();
                for (Cube cube : cubes) cube.emit(last.m_252922_(), last.m_252943_(), out, light, overlay, r, g, b, a);
            }
            for (ModelPart child : children.values()) child.render(pose, out, light, overlay, r, g, b, a);
        } finally {
            pose.m_85849_();
        }
    }

    // A box in pixels with its texture origin; each face is one quad.
    public static final class Cube {
        private final float minX, minY, minZ, maxX, maxY, maxZ;
        private final float u, v, texWidth, texHeight;
        private final boolean mirror;

        public Cube(float u, float v, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            this.u = u;
            this.v = v;
            this.minX = x - growX;
            this.minY = y - growY;
            this.minZ = z - growZ;
            this.maxX = x + width + growX;
            this.maxY = y + height + growY;
            this.maxZ = z + depth + growZ;
            this.mirror = mirror;
            this.texWidth = texWidth;
            this.texHeight = texHeight;
        }

        void emit(Matrix4f pose, Matrix3f normal, VertexConsumer out, int light, int overlay,
                  float r, float g, float b, float a) {
            float[][] corners = {
                    {minX, minY, minZ}, {maxX, minY, minZ}, {maxX, maxY, minZ}, {minX, maxY, minZ},
                    {minX, minY, maxZ}, {maxX, minY, maxZ}, {maxX, maxY, maxZ}, {minX, maxY, maxZ}};
            // faces as corner indices with their outward normals
            int[][] faces = {{5, 4, 0, 1}, {2, 3, 7, 6}, {0, 4, 7, 3}, {1, 0, 3, 2}, {5, 1, 2, 6}, {4, 5, 6, 7}};
            float[][] normals = {{0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}};
            float[][] uvs = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
            // Every face maps to the same rectangle starting at (u, v), sized by the grown box's x
            // and y extents. For example, a 4×8×4 box at 0,0 on a 64×32 texture gives u 0–0.0625
            // and v 0–0.25 on all six faces. Minecraft instead unwraps the ungrown box into a
            // separate region for each face from its width, height and depth.
            float du = (maxX - minX) / texWidth, dv = (maxY - minY) / texHeight;
            for (int f = 0; f < faces.length; f++) {
                // Mirroring here only flips the sign of the normal's x; Minecraft also swaps the
                // box's x bounds and reverses each face's vertex order.
                float sign = mirror ? -1.0F : 1.0F;
                Vector3f n = normal.transform(new Vector3f(normals[f][0] * sign, normals[f][1], normals[f][2]));
                for (int i = 0; i < 4; i++) {
                    float[] c = corners[faces[f][i]];
                    out.m_252986_(pose, c[0] / 16.0F, c[1] / 16.0F, c[2] / 16.0F);
                    out.color(r, g, b, a);
                    out.m_7421_(u / texWidth + uvs[i][0] * du, v / texHeight + uvs[i][1] * dv);
                    out.m_86008_(overlay);
                    out.m_85969_(light);
                    out.m_5601_(n.x, n.y, n.z);
                    out.m_5752_();
                }
            }
        }
    }
}
