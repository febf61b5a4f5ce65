// Stand-in for Minecraft's Gui (the HUD): keeps the action-bar message and chat lines and prints them as they arrive.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Gui {
    protected final Minecraft minecraft;
    private Component overlayMessage;
    private int overlayTime;
    private final List<String> chat = new ArrayList<>();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // setOverlayMessage: shown above the hotbar for three seconds; an empty message just clears it
    public void m_93063_(Component message, boolean animate) {
        String text = message == null ? "" : message.getString();
        this.overlayMessage = text.isEmpty() ? null : message;
        this.overlayTime = text.isEmpty() ? 0 : 60;
        if (!text.isEmpty()) System.out.println("[actionbar] " + text);
    }

    // A chat line on the client.
    public void chat(Component message) {
        String text = message.getString();
        chat.add(text);
        System.out.println("[chat] " + text);
    }

    // One HUD tick: the action-bar message runs out.
    public void tick(boolean paused) {
        if (!paused && overlayTime > 0 && --overlayTime == 0) overlayMessage = null;
    }

    // Draws the HUD; the overlays are Forge's (see ForgeGui).
    public void render(GuiGraphics graphics, float partialTick) {
        if (overlayMessage != null) graphics.m_280056_(minecraft.f_91062_, overlayMessage.getString(), 0, 0, 0xFFFFFFFF, true);
    }
}
