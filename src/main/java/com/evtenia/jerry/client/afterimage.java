/*
 * Shows a short-lived figure on the client in response to a server message. accept checks the
 * message and builds a performer at the given spot, tick advances its "threat" animation and keeps
 * it turned toward the local player, and render draws it by hand after the world's entities. All
 * state sits in static fields, so only one figure exists at a time and each new message replaces
 * the last; clear resets every field together.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.echoes;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class afterimage {
    private static performer figure;
    private static ClientLevel world;
    private static UUID token;
    /**
     * Ticks left before the figure disappears, capped at 60 when set; age counts the animation
     * frames played since then.
     */
    private static int remaining;
    private static int age;

    private afterimage() {}

    public static void accept(echoes.Glimpse message) {
        // A non-positive tick count is a cancel request: it clears only when its token matches the
        // figure showing, so a stale cancel leaves a newer figure alone.
        if (message.ticks() <= 0) {
            if (message.token().equals(token)) clear();
            return;
        }

        Minecraft game = Minecraft.m_91087_();
        Vec3 pos = message.position();
        // Both distance tests use the squared distance, so 16 and 576 mean the figure must appear
        // between 4 and 24 blocks away; a point 3 blocks off (9) or 30 blocks off (900) is
        // ignored.
        boolean real = game.f_91074_ != null
                && game.f_91073_ != null
                && game.f_91073_.m_46472_().m_135782_().equals(message.dimension())
                && Double.isFinite(pos.f_82479_)
                && Double.isFinite(pos.f_82480_)
                && Double.isFinite(pos.f_82481_)
                && !(game.f_91074_.m_20238_(pos) > 576.0D)
                && !(game.f_91074_.m_20238_(pos) < 16.0D);
        if (!real) return;
        clear();
        // The figure is created from the level but held only in this class, so tick and render
        // drive and draw it themselves.
        figure = (performer) ((EntityType<?>) jerry.STORY_ACTOR.get()).m_20615_(game.f_91073_);
        if (figure == null) return;
        world = game.f_91073_;
        token = message.token();
        // A message with 100 ticks gives 60; with 5 ticks the figure plays four frames and is
        // cleared on the fifth tick.
        remaining = Math.min(60, message.ticks());
        age = 0;
        figure.kind(performer.PICKLES);
        figure.m_146884_(pos);
        figure.clip("threat");
        facePlayer();
        world.m_7785_(pos.f_82479_, pos.f_82480_ + 1.5D, pos.f_82481_, SoundEvents.f_12619_, SoundSource.HOSTILE,
                0.65F, 0.55F, false);
    }

    private static void clear() {
        figure = null;
        world = null;
        token = null;
        age = 0;
        remaining = 0;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || figure == null) return;
        Minecraft game = Minecraft.m_91087_();
        // Once shown, the figure may drift to 32 blocks (squared 1024), but it vanishes if the
        // player comes within 4 blocks, is hurt, sleeps, spectates, dies or changes level.
        if (game.f_91073_ != world
                || game.f_91074_ == null
                || !game.f_91074_.m_6084_()
                || game.f_91074_.m_5833_()
                || game.f_91074_.m_5803_()
                || game.f_91074_.f_20916_ > 0
                || game.f_91074_.m_20280_(figure) < 16.0D
                || game.f_91074_.m_20280_(figure) > 1024.0D) {
            clear();
            return;
        }
        // While the game is paused the figure stays, but its countdown and animation are frozen.
        if (game.m_91104_()) return;
        remaining--;
        if (remaining <= 0) {
            clear();
            return;
        }
        figure.performance("threat", ++age);
        facePlayer();
    }

    private static void facePlayer() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (figure == null || player == null) return;
        // atan2 of the Z and X offsets gives the angle to the player, and subtracting 90 turns it
        // into a yaw; a player straight along +Z gives 90 and so yaw 0.
        float yaw = (float) Math.toDegrees(Math.atan2(
                player.m_20189_() - figure.m_20189_(),
                player.m_20185_() - figure.m_20185_()
        )) - 90.0F;
        figure.m_146922_(yaw);
        figure.f_20883_ = figure.f_20884_ = figure.f_20885_ = yaw;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || figure == null) return;
        Minecraft game = Minecraft.m_91087_();
        if (game.f_91073_ != world || game.f_91074_ == null) {
            clear();
            return;
        }

        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = game.m_91269_().m_110104_();
        pose.m_85836_();
        try {
            // Subtracting the camera position places the figure in the camera-relative space this
            // render stage draws in.
            pose.m_85837_(figure.m_20185_() - camera.f_82479_, figure.m_20186_() - camera.f_82480_,
                    figure.m_20189_() - camera.f_82481_);
            EntityRenderDispatcher dispatcher = game.m_91290_();
            dispatcher.m_114382_(figure).m_7392_(
                    figure,
                    figure.m_146908_(),
                    event.getPartialTick(),
                    pose,
                    buffers,
                    dispatcher.m_114394_(figure, event.getPartialTick())
            );
            // Flushing the buffer source draws the figure now rather than leaving it for a later
            // batch.
            buffers.m_109911_();
        } finally {
            // Popping in finally keeps the pose stack balanced even if the renderer throws.
            pose.m_85849_();
        }
    }
}
