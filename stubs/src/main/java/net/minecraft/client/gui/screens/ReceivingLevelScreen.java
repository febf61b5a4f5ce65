// Stand-in for Minecraft's ReceivingLevelScreen: shown while the world loads; closes itself once a player and level exist.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() {
        super(Component.m_237113_("Loading terrain..."));
    }

    @Override
    public void m_86600_() {
        if (f_96541_.f_91074_ != null && f_96541_.f_91073_ != null) m_7379_();
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
