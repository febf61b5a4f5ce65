// Stand-in for Minecraft's GameRenderer: the main camera, the light texture, the projection for a field of view, and the built-in shaders as named objects.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;
import org.joml.Matrix4f;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.f_85815_);
    private final Camera mainCamera;
    private final LightTexture lightTexture = new LightTexture();
    private float renderDistance = 256f;
    private int width = 854;
    private int height = 480;

    public GameRenderer(Camera mainCamera) {
        this.mainCamera = mainCamera;
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public LightTexture m_109154_() {
        return lightTexture;
    }

    // perspective projection for a vertical field of view in degrees
    public Matrix4f m_253088_(double fov) {
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) width / height, 0.05f, renderDistance * 4f);
    }

    // the position-colour shader
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }
}
