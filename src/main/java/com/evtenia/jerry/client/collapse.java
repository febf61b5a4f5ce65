/*
 * Animates a player toppling sideways once begin records the level's game time and a tick count
 * for that player id. progress turns elapsed time into a 0-to-1 tilt, and an entry expires after
 * its ticks plus 40. The camera handler, drop, tint and the Pre/Post render pair all read
 * progress. TILTED records which entities had a pose pushed, so Post pops exactly those.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class collapse {

    private static final float TIP_TICKS = 11f;
    private static final float SETTLE_TICKS = 5f;
    private static final int LINGER = 40;
    /**
     * Keyed by entity id, and each array holds the start game time and the given tick count.
     */
    private static final Map<Integer, long[]> FALLING = new HashMap<>();
    private static final Set<Integer> TILTED = new HashSet<>();

    private collapse() {
    }

    public static void begin(int playerId, int ticks) {
        var level = Minecraft.m_91087_().f_91073_;
        // Without a level there is no game time to anchor the fall, so the call is ignored.
        if (level == null) return;
        FALLING.put(playerId, new long[] { level.m_46467_(), ticks });
    }

    static float progress(Entity entity, float partial) {
        long[] data = FALLING.get(entity.m_19879_());
        if (data == null) return 0f;
        float age = entity.m_9236_().m_46467_() - data[0] + partial;
        // Entries expire lazily when read, and a negative age, where game time is earlier than the
        // recorded start, also drops the entry.
        if (age < 0f || age > data[1] + LINGER) { FALLING.remove(entity.m_19879_()); return 0f; }
        if (age < TIP_TICKS) {
            // Quadratic tip: age 5.5 gives t 0.5 and progress 0.25, and age 11 reaches 1.
            float t = age / TIP_TICKS;
            return t * t;
        }
        // settle runs from 0 to 1 over 5 ticks. The dip is deepest, at 0.93, when settle is 0.5
        // (age 13.5), and it returns to 1 from age 16.
        float settle = Math.min(1f, (age - TIP_TICKS) / SETTLE_TICKS);
        // Brief settling dip once the tip has completed.
        return 1f - 0.07f * Mth.m_14031_(settle * 3.1415927f);
    }

    public static double drop(Entity entity, float partial) {
        float progress = progress(entity, partial);
        // Scales entity.m_20192_() minus 0.20 by progress. For example, a value of 1.62 at full
        // progress gives 1.42, and the result is 0 when the player isn't falling.
        return progress <= 0f ? 0.0 : (entity.m_20192_() - 0.20) * progress;
    }

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        var game = Minecraft.m_91087_();
        var camera = game.f_91066_.m_92176_();
        // Applies only when the current camera type's m_90612_() is true.
        if (game.f_91074_ == null || !camera.m_90612_()) return;
        float progress = progress(game.f_91074_, (float) event.getPartialTick());
        if (progress <= 0f) return;
        event.setRoll(event.getRoll() + 80f * progress);
        // Roll gains up to 80 degrees, and pitch moves at most 55 percent of the way toward 10
        // degrees at full progress.
        event.setPitch(Mth.m_14179_(progress * 0.55f, event.getPitch(), 10f));
    }

    public static void tint(GuiGraphics graphics, int width, int height, float partial) {
        var player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        float progress = progress(player, partial);
        if (progress <= 0f) return;
        // Alpha peaks at 120 over a fixed red. During the settling dip it eases slightly, so 0.93
        // gives 112.
        int alpha = Math.round(120f * Mth.m_14036_(progress, 0f, 1f));
        graphics.m_280509_(0, 0, width, height, (alpha << 24) | 0x8a0000);
    }

    /**
     * LOWEST priority runs this after the other Pre handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        if (!(event.getEntity() instanceof Player fallen)) return;
        float progress = progress(fallen, event.getPartialTick());
        if (progress <= 0f) return;
        PoseStack pose = event.getPoseStack();
        // Tip the body sideways relative to its own facing.
        float bodyYaw = Mth.m_14189_(event.getPartialTick(), fallen.f_20884_, fallen.f_20883_);
        pose.m_85836_();
        // The two opposite yaw rotations cancel apart from the tilt between them. At progress 1
        // the body lies 90 degrees over.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - bodyYaw));
        pose.m_252781_(Axis.f_252403_.m_252977_(90f * progress));
        pose.m_252781_(Axis.f_252436_.m_252977_(bodyYaw - 180f));
        // Recording the id lets after pop only for frames where a push happened.
        TILTED.add(fallen.m_19879_());
    }

    @SubscribeEvent
    public static void after(RenderLivingEvent.Post<?, ?> event) {
        if (TILTED.remove(event.getEntity().m_19879_())) event.getPoseStack().m_85849_();
    }

    public static void clear() {
        FALLING.clear();
        TILTED.clear();
    }
}
