// Stand-in for Forge's ForgeGui: the HUD drawn as the registered overlays, bottom first.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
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
            graphics.noteFills(overlay.getKey(), before, width, height);
        }
    }
}
