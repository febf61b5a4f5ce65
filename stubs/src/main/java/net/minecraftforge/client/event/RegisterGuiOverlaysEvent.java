// Stand-in for Forge's RegisterGuiOverlaysEvent: HUD overlays registered below or above the rest, by id.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final Map<String, IGuiOverlay> below = new LinkedHashMap<>();
    private final Map<String, IGuiOverlay> above = new LinkedHashMap<>();

    // The id is the overlay's path in the registering mod's namespace.
    public void registerBelowAll(String id, IGuiOverlay overlay) {
        below.put(id, overlay);
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        above.put(id, overlay);
    }

    // Every overlay in drawing order: those below all first, then those above all.
    public Map<String, IGuiOverlay> ordered() {
        Map<String, IGuiOverlay> all = new LinkedHashMap<>(below);
        all.putAll(above);
        return all;
    }
}
