/*
 * A client screen for picking a play mode. The server pushes vote states through receive, which
 * stores the latest one. It then updates an open screen, closes it, or queues it to open once the
 * player is in a world with no other screen up. The screen never changes the vote locally: a click
 * is sent with vote and only shows once the next state comes back. Each frame it eases the split
 * between two ballot cards toward the focused one and re-places them. It then draws the heading,
 * status line and countdown bar in a page space that is centered horizontally and scaled by whole
 * screen pixels.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenia.jerry.network.network;
import com.evtenia.jerry.network.votes;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The mode vote: two panels split the screen, the split easing toward whichever panel is
 * focused. Votes are sent to the server, and the screen follows the state it sends back.
 */
public final class voting extends Screen {
    static final int PAGE_H = 230;
    static final int COLUMN = 204;
    private static final int MODES = 2;

    /**
     * The last state from the server, kept even while no screen is open so openPending can build
     * one from it.
     */
    private static votes.State latest;
    /**
     * Set when a vote screen should appear but cannot yet; cleared when one opens or the vote
     * ends.
     */
    private static boolean pending;

    private votes.State state;
    private final ballotcard[] cards = new ballotcard[MODES];
    private final long opened = Util.m_137550_();
    private long lastFrame = opened;
    private long secondsAt = opened; // when the displayed countdown last ticked over
    private int shownSeconds = -1;
    /** Share of the page the left card claims, eased each frame so focus glides instead of snapping. */
    private float share = 0.5f;
    /** The page's zoom, a whole number of screen pixels per page unit. */
    private float zoom = 1f;
    /** The content's top edge, snapped to real pixels so the heading and body never shimmer. */
    private float pageTop;

    private voting(votes.State state) {
        super(Component.m_237113_("How do you want to play?"));
        this.state = state;
    }

    public static void receive(votes.State state) {
        Minecraft mc = Minecraft.m_91087_();
        latest = state;
        // A state that is no longer waiting ends the vote: the queue is dropped and any open vote
        // screen closes.
        if (!state.waiting()) {
            pending = false;
            if (mc.f_91080_ instanceof voting) mc.m_91152_(null);
            return;
        }
        // An open screen just takes the new state. Otherwise only a state marked open queues the
        // screen; other waiting states leave pending as it was.
        if (mc.f_91080_ instanceof voting open) {
            open.state = state;
        } else if (state.open()) {
            pending = true;
        }
        // the board can arrive before the world has, so opening may have to wait
        openPending();
    }

    /** Raises the vote only once a world is joined and no other screen is open. */
    static void openPending() {
        Minecraft mc = Minecraft.m_91087_();
        if (pending && latest != null && latest.waiting()
                && mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
            pending = false;
            mc.m_91152_(new voting(latest));
        }
    }

    static void reset() {
        latest = null;
        pending = false;
    }

    @Override
    protected void m_7856_() {
        // scale the page by whole screen pixels, so it never gets a fractional magnification
        double scale = this.f_96541_.m_91268_().m_85449_();
        // The page measures 420 units wide and PAGE_H units tall.
        double fit = Math.min(this.f_96544_ / (double) PAGE_H, this.f_96543_ / 420d);
        // Example: GUI scale 2 on a 427 by 240 screen gives fit = min(1.043, 1.017). Times 2 that
        // is 2.03, floored to 2, so zoom is 1.0. The floor of 1 keeps at least one screen pixel
        // per page unit.
        this.zoom = (float) (Math.max(1.0, Math.floor(fit * scale)) / scale);
        // snap the page's top edge to real pixels
        double top = (this.f_96544_ - PAGE_H * this.zoom) / 2f;
        this.pageTop = (float) (Math.round(top * scale) / scale);
        // Layout can run again when the window resizes; reusing the current share keeps the split
        // from jumping back to the middle.
        int split = Math.round(this.f_96543_ * this.share);
        for (int i = 0; i < MODES; i++) {
            this.cards[i] = this.m_142416_(new ballotcard(this, i,
                    i == 0 ? 0 : split, i == 0 ? split : this.f_96543_ - split, this.f_96544_));
            // The left card spans 0 to split; the right card spans split to the screen width.
            this.cards[i].place(i == 0 ? 0 : split, i == 0 ? split : this.f_96543_ - split, this.f_96544_);
        }
    }

    @Override
    public void m_86600_() {
        for (ballotcard card : this.cards) {
            // Cards are null until layout has run.
            if (card != null) card.tickDog();
        }
    }

    votes.State current() {
        return state;
    }

    float zoom() {
        return zoom;
    }

    float pageTop() {
        return pageTop;
    }

    /** 1 while the other side is focused: this panel steps back out of the spotlight. */
    float shade(int slot) {
        // Uses the other card's glow, so focusing one side dims this one.
        return cards[1 - slot].glow();
    }

    /** Seconds left, advancing smoothly between the server's whole-second updates. */
    float left(long now) {
        if (state.seconds() != shownSeconds) {
            shownSeconds = state.seconds();
            secondsAt = now;
        }
        // Example: the server sends 5 and 400 ms pass, so 4.6 is returned. A new server value
        // resets the base, and the result never drops below 0.
        return Math.max(0, shownSeconds - (now - secondsAt) / 1000f);
    }

    void vote(int mode) {
        // Nothing is stored locally; the choice shows up when the server's next state arrives
        // through receive.
        network.CHANNEL.sendToServer(new votes.Vote(mode));
    }

    /**
     * A string at the page's scale, with its size quantized to whole on-screen pixels so the
     * text doesn't shimmer.
     */
    void say(GuiGraphics graphics, String text, float x, float y, float unit, int color, boolean centered) {
        double pixels = this.zoom * this.f_96541_.m_91268_().m_85449_();
        // The scale is rounded so one unit of text covers a whole number of screen pixels. For
        // example, zoom 1 at GUI scale 3 with unit 1.5 gives 4.5, rounded to 5, so exact is 5/3.
        float exact = (float) (Math.max(1, Math.round(pixels * unit)) / pixels);
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // Centering moves left by half the scaled text width.
        pose.m_252880_(centered ? x - this.f_96547_.m_92895_(text) * exact / 2f : x, y, 0);
        pose.m_85841_(exact, exact, 1f);
        graphics.m_280056_(this.f_96547_, text, 0, 0, color, true);
        pose.m_85849_();
    }

    private int cast() {
        return state.storyVotes() + state.normalVotes();
    }

    /** 1 must read "second", not "1 seconds". */
    private static String seconds(int count) {
        return count == 1 ? "1 second" : count + " seconds";
    }

    /** The status line below the cards, from the vote counts and the countdown. */
    private String status() {
        int cast = cast();
        // Solo play ignores the vote counts and looks only at whether a choice exists and at the
        // countdown.
        if (state.voters() <= 1) {
            return state.choice() < 0
                    ? "Choose a mode to begin."
                    : state.seconds() > 0
                    ? "Starting in " + seconds(state.seconds()) + ". You can change your choice until then."
                    : "Starting your world...";
        }
        if (cast == 0) {
            return "Choose a mode to cast your vote.";
        }
        int top = Math.max(state.storyVotes(), state.normalVotes());
        // Everyone has voted but no side has more than half, for example 2 to 2 with 4 voters;
        // voters / 2 is integer division.
        if (cast == state.voters() && top <= state.voters() / 2) {
            return "It's a tie. You can change your vote.";
        }
        int missing = Math.max(0, state.voters() - cast);
        // Missing votes are reported only while time remains.
        if (missing > 0 && state.seconds() > 0) {
            return "Waiting for " + missing + " more "
                    + (missing == 1 ? "vote" : "votes") + ", "
                    + seconds(state.seconds()) + " left.";
        }
        // A strict majority, for example 2 of 3 voters, since 3 / 2 is 1.
        if (top > state.voters() / 2) {
            return state.seconds() > 0
                    ? "Starting in " + seconds(state.seconds()) + ". You can still change your vote."
                    : "Starting your world...";
        }
        // Reached when time has run out with votes still missing and no majority.
        return "Waiting for a majority.";
    }

    /** Deterministic dust drifting up the board. */
    private void motes(GuiGraphics graphics, long now) {
        // Each mote's position and brightness come only from the clock and its index, so nothing
        // is stored and the dust looks the same at any frame rate.
        float time = now / 1000f;
        for (int i = 0; i < 26; i++) {
            float seed = i * 12.9898f;
            // Adding the width before the modulo keeps x non-negative when the sway term is
            // negative.
            float x = (Mth.m_14187_(seed * 0.37f) * this.f_96543_
                    + Mth.m_14031_(time * 0.23f + seed) * 14f + this.f_96543_) % this.f_96543_;
            float y = this.f_96544_ - (Mth.m_14187_(time * (0.012f + Mth.m_14187_(seed) * 0.018f) + seed)
                    * this.f_96544_);
            int alpha = Math.round(16f + 34f * Mth.m_14187_(seed * 0.71f)
                    * (0.5f + 0.5f * Mth.m_14031_(time * 0.9f + seed)));
            graphics.m_280509_(Math.round(x), Math.round(y), Math.round(x) + 1, Math.round(y) + 1,
                    alpha << 24 | 0xE8D8CC);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // keep the vote pending so it reopens once no screen is open
        pending = true;
        this.f_96541_.m_91152_(null);
        // then show the pause menu
        this.f_96541_.m_91358_(false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long now = Util.m_137550_();
        // Frame time in seconds, capped at 0.1 so that a stall does not snap the split in one
        // step.
        float step = Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // the focused card gains width, but never more than the zoomed page leaves free
        float room = Mth.m_14036_((this.f_96543_ / 2f - 208f * this.zoom) / this.f_96543_, 0f, 0.055f);
        float aim = 0.5f + room * (cards[0].glow() - cards[1].glow());
        // Exponential easing: at 60 frames per second, about 15% of the remaining gap closes each
        // frame.
        this.share += (aim - this.share) * Math.min(1f, step * 9f);
        // re-place the cards every frame at the eased split
        int split = Math.round(this.f_96543_ * this.share);
        cards[0].place(0, split, this.f_96544_);
        cards[1].place(split, this.f_96543_ - split, this.f_96544_);
        // The black backdrop is drawn before the widgets so the cards paint over it.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF000000);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // The raised depth keeps the divider, the dust and the text above the card widgets.
        pose.m_252880_(0, 0, 350);
        // The divider fades from clear at the top to full color at mid-height, then back out at
        // the bottom.
        graphics.m_280024_(split, 0, split + 1, this.f_96544_ / 2, 0, 0xFF5E1712);
        graphics.m_280024_(split, this.f_96544_ / 2, split + 1, this.f_96544_, 0xFF5E1712, 0);
        motes(graphics, now);
        // From here on, coordinates are page units, with x = 0 at the screen's horizontal center
        // and y = 0 at the page top.
        pose.m_252880_(this.f_96543_ / 2f, this.pageTop, 0);
        pose.m_85841_(this.zoom, this.zoom, 1f);
        boolean many = state.voters() > 1;
        say(graphics, many ? "Which mode shall we play?" : "How do you want to play?", 0, 3, 1.5f, 0xFFFFFFFF, true);
        say(graphics, many
                ? "Vote together. The majority chooses the mode."
                : "Choose your mode for this world.", 0, 16, 1f, 0xFFA8A0A0, true);
        say(graphics, status(), 0, 209, 1f, 0xFFE2DADA, true);
        // The countdown bar shows only once at least one vote has been cast.
        if (cast() > 0) {
            float left = left(now);
            int half = 110;
            // The bar is full at 10 or more seconds left and shrinks from both ends; at 5 seconds
            // it reaches 55 units each side. Its color darkens when time reaches 0.
            int reach = Math.round(half * Mth.m_14036_(left / 10f, 0f, 1f));
            graphics.m_280509_(-half, 221, half, 223, 0xFF241414);
            graphics.m_280509_(-reach, 221, reach, 223,
                    left > 0 ? 0xFFD13B2C : 0xFF6E1C16);
        }
        pose.m_85849_();
        // Fades in from black over the first 700 ms. Squaring makes it clear quickly at first: at
        // 350 ms the overlay alpha is 64.
        float dark = 1f - Mth.m_14036_((now - opened) / 700f, 0f, 1f);
        if (dark > 0f) {
            pose.m_85836_();
            // Depth 400 puts the fade above everything else drawn here.
            pose.m_252880_(0, 0, 400);
            graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_,
                    Math.round(dark * dark * 255f) << 24);
            pose.m_85849_();
        }
    }
}
