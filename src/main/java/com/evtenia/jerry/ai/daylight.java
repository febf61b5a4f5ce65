/*
 * Gives the overworld's day clock one extra step at the end of each server level tick, so time
 * runs at double pace. This happens only while the daylight-cycle rule and the story config are on
 * and the server's playstyle reports story mode.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// In story mode the overworld's daytime clock runs at double pace while the
// daylight cycle is on.
@Mod.EventBusSubscriber(modid = "jerry")
public final class daylight {
    private daylight() {}

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Acting only in the END phase on a server level keeps the extra step to one per tick.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        if (!level.m_46472_().equals(Level.f_46428_)
                || !level.m_46469_().m_46207_(GameRules.f_46140_)
                || !config.STORY.get()) return;
        if (!playstyle.get(level.m_7654_()).story()) return;
        // Adds exactly one to the day time, on top of the step the daylight cycle already makes.
        level.m_8615_(level.m_46468_() + 1L);
    }
}
