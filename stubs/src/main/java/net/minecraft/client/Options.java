// Stand-in for Minecraft's Options: the client settings the mod reads (hidden HUD, camera view, FOV) and the key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    // hideGui
    public boolean f_92062_;
    public int fov = 70;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    // every registered key mapping, in registration order
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }
}
