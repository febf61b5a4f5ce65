/*
 * Runs a client-side tick counter for the ending sequence, set by accept signals and advanced by
 * tick, and derives from it a white overlay, a fade value and a vertex deform. age is -1 when
 * idle. token and level tie the count to one visit in one level, and tick resets everything when
 * the level changes. silence counts ticks since the last signal, so the clock can stall and later
 * give up when signals stop.
 */
package com.evtenia.jerry.client;

import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Client clock of the ending sequence, with its white-out fade and the writhing deform. */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class golden {
	private static net.minecraft.client.multiplayer.ClientLevel level;
	private static java.util.UUID token;
	private static int age = -1, silence;
	private static java.util.UUID giver;
	public static final int END = 726, FADE = 30;

	/** White-out keyframes as {tick, strength}, interpolated linearly. */
	private static final float[][] WHITE = {{612, .33f}, {616, .40f}, {620, .55f}, {624, .68f},
			{628, .78f}, {632, .84f}, {640, .92f}, {648, .95f}, {660, .97f}, {680, .99f}, {700, 1f}};

	private golden() {}

	/** Records who offered, then accepts the signal as usual. */
	public static void accept(java.util.UUID visit, int age, java.util.UUID giver) {
		golden.giver = giver;
		accept(visit, age);
	}

	public static void accept(java.util.UUID visit, int age) {
		var game = net.minecraft.client.Minecraft.m_91087_();
		if (game.f_91073_ == null || age < 0 || age > END)
			return;
		// A new visit or level adopts the signalled age as is. Otherwise the local clock never
		// steps back and never runs more than two ticks ahead of the signal: local 100 with signal
		// 95 becomes 97, and with signal 105 becomes 105.
		var fresh = level != game.f_91073_ || !visit.equals(token);
		if (fresh)
			golden.age = age;
		else
			golden.age = age == END ? END : Math.min(Math.max(golden.age, age), age + 2);
		token = visit;
		level = game.f_91073_;
		silence = 0;
		// Only a new visit starts the sendoff.
		if (fresh)
			sendoff.begin(age);
	}

	/** The raw frame clock, or -1 when idle. */
	static float clock() {
		return frame();
	}

	static UUID giver() {
		return giver;
	}

	static float wash(float frame) {
		return white(frame);
	}

	private static float frame() {
		return age < 0 ? -1 : age + net.minecraft.client.Minecraft.m_91087_().m_91296_();
	}

	/** Fades from 1 to 0 over the FADE ticks after END; 0 before END. */
	public static float light() {
		var frame = frame();
		if (frame < END)
			return 0;
		// For example, at END + 15 this gives (30 - 15) / 30 = .5.
		return net.minecraft.util.Mth.m_14036_((END + FADE - frame) / FADE, 0, 1);
	}

	@SubscribeEvent
	public static void tick(net.minecraftforge.event.TickEvent.ClientTickEvent e) {
		if (e.phase != net.minecraftforge.event.TickEvent.Phase.END)
			return;
		var game = net.minecraft.client.Minecraft.m_91087_();
		if (game.f_91073_ != level || game.f_91074_ == null)
		{
			age = -1;
			token = null;
			level = null;
			return;
		}
		if (age < 0 || game.m_91104_())
			return;
		// Past the end the clock runs on its own; before it, it stalls once signals stop arriving,
		// and gives up after a longer silence.
		if (age >= END || silence < 15)
			age++;
		silence++;
		if (age >= END + FADE || age < END && silence > 60)
			age = -1;
	}

	/** Full-screen white overlay that rises towards END and fades out over FADE. */
	@SubscribeEvent
	public static void render(net.minecraftforge.event.TickEvent.RenderTickEvent e) {
		if (e.phase != net.minecraftforge.event.TickEvent.Phase.END || age < 0)
			return;
		var game = net.minecraft.client.Minecraft.m_91087_();
		if (game.f_91073_ != level || game.f_91074_ == null)
			return;
		var now = frame();
		// Opacity ramps up over the 26 ticks from 700 to END, then falls over FADE. At 713 it is
		// .5, and at END + 15 it is also .5.
		var opacity = net.minecraft.util.Mth.m_14036_((now - 700) / 26, 0, 1)
				* net.minecraft.util.Mth.m_14036_((END + FADE - now) / FADE, 0, 1);
		if (opacity <= 0)
			return;
		int r = 255, g = 255, b = 255;
		var graphics = new net.minecraft.client.gui.GuiGraphics(game, game.m_91269_().m_110104_());
		// Move the model-view stack past Forge's GUI far plane so the fill is not clipped.
		var poseStack = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
		poseStack.m_85836_();
		poseStack.m_166856_();
		poseStack.m_252880_(0, 0, 1000 - net.minecraftforge.client.ForgeHooksClient.getGuiFarPlane());
		com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
		graphics.m_280509_(0, 0, game.m_91268_().m_85445_(), game.m_91268_().m_85446_(),
				(Math.round(opacity * 255) << 24) | (r << 16) | (g << 8) | b);
		graphics.m_280262_();
		poseStack.m_85849_();
		// The model-view matrix is applied again after m_85849_, so drawing that follows sees the
		// stack as it was before the fill.
		com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
	}

	private static float white(float frame) {
		// At or before the first keyframe this returns 0, and between keys it interpolates. For
		// example, 618 lies halfway from 616 to 620 and gives .475. From 700 on it returns 1.
		if (frame <= WHITE[0][0])
			return 0;
		for (var i = 1; i < WHITE.length; i++)
			if (frame < WHITE[i][0])
				return net.minecraft.util.Mth.m_14179_(
						(frame - WHITE[i - 1][0]) / (WHITE[i][0] - WHITE[i - 1][0]),
						WHITE[i - 1][1], WHITE[i][1]);
		return 1;
	}

	/** Twists vertices about the vertical axis, more the higher they sit, and sways them sideways.
	 *  {@code pos} is {x, y, z, nx, ny, nz}; the normals turn with the twist. */
	static vertices writhing(float frame) {
		return (quad, pos) -> {
			// up is 0 at y = 0 and 1 from y = 1.8 upwards, so the base stays put and the top moves
			// most.
			var up = net.minecraft.util.Mth.m_14036_(pos[1] / 1.8F, 0, 1);
			var angle = net.minecraft.util.Mth.m_14031_(frame * .47F + up * 4) * .38F * up;
			var cos = net.minecraft.util.Mth.m_14089_(angle);
			var sin = net.minecraft.util.Mth.m_14031_(angle);
			var x = pos[0];
			var z = pos[2];
			pos[0] = x * cos - z * sin + net.minecraft.util.Mth.m_14031_(frame * .6F) * .09F * up;
			pos[2] = x * sin + z * cos;
			var nx = pos[3];
			var nz = pos[5];
			// Normals get the same turn but not the sideways shift, which moves positions only.
			pos[3] = nx * cos - nz * sin;
			pos[5] = nx * sin + nz * cos;
		};
	}
}
