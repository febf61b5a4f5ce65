// Stand-in for Forge's ForgeGui: the HUD drawn as the registered overlays, bottom first.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

public class ForgeGui extends Gui {
    private final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();

    public ForgeGui(Minecraft minecraft) {
        super(minecraft);
    }

    // Takes the overlays in drawing order (from RegisterGuiOverlaysEvent.ordered()).
    public void setOverlays(Map<String, IGuiOverlay> ordered) {
        overlays.clear();
        overlays.putAll(ordered);
    }

    public Map<String, IGuiOverlay> overlays() {
        return Collections.unmodifiableMap(overlays);
    }

    // Draws the vanilla HUD part and then every overlay, with the window's scaled size.
    @Override
    public void render(GuiGraphics graphics, float partialTick) {
        super.render(graphics, partialTick);
        Minecraft game = Minecraft.m_91087_();
        int width = game.m_91268_().m_85445_();
        int height = game.m_91268_().m_85446_();
        for (Map.Entry<String, IGuiOverlay> overlay : List.copyOf(overlays.entrySet())) {
            int before = graphics.fills().size();
            overlay.getValue().render(this, graphics, partialTick, width, height);
            List<int[]> drawn = graphics.fills().subList(before, graphics.fills().size());
            if (!drawn.isEmpty()) graphics.note(describe(overlay.getKey(), drawn, width, height));
        }
    }

    // What an overlay filled: how many rectangles and the largest one, e.g. "veil: 1 fill, largest 0,0 to 854,480 (full screen) #ff000000".
    private static String describe(String id, List<int[]> fills, int width, int height) {
        int[] largest = fills.get(0);
        for (int[] fill : fills)
            if ((long) (fill[2] - fill[0]) * (fill[3] - fill[1]) > (long) (largest[2] - largest[0]) * (largest[3] - largest[1])) largest = fill;
        boolean full = largest[0] <= 0 && largest[1] <= 0 && largest[2] >= width && largest[3] >= height;
        return String.format("%s: %d fill%s, largest %d,%d to %d,%d%s #%08x", id, fills.size(), fills.size() == 1 ? "" : "s",
                largest[0], largest[1], largest[2], largest[3], full ? " (full screen)" : "", largest[4]);
    }
}
