/*
 * Static shortcuts that return the Player and Level fields of the shared Minecraft client
 * instance, with no checks or caching.
 */
package com.evtenia.jerry.internal.animation.util;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class ClientUtils {

    public static Player getClientPlayer() {
        return Minecraft.m_91087_().f_91074_;
    }

    public static Level getLevel() {
        return Minecraft.m_91087_().f_91073_;
    }
}
