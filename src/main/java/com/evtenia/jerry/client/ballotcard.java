/*
 * Draws one side of a two-mode ballot as a clickable button: a live preview entity with a halo,
 * the mode's title and feature rows, a vote button and a tally. The card's own hit box follows the
 * zoomed card, while drawing covers the whole column stored by place, so place has to run before
 * rendering; until then the column fields are zero. Each frame, m_87963_ measures the elapsed
 * time, eases the hover and click values, reads the shared vote state from the page, and draws
 * everything in card units under a pose centred on the column and scaled by the page zoom. A click
 * forwards this card's mode to the page, and the preview entity's tick counter is advanced only
 * through tickDog.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenia.jerry.ai.activity;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.votes;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;

/**
 * One side of the mode ballot: a preview of Jerry with a halo behind him, the mode's title,
 * a short list of what that mode offers, the vote button and the vote count.
 */
final class ballotcard extends AbstractButton {

    /** Where the button sits, in unscaled pixels measured from the card's centre line. */
    private static final int BUTTON_Y = 174;
    /**
     * Button x runs from -86 to 86 around the centre line, in card units before zoom.
     */
    private static final int BUTTON_W = 172;
    private static final int BUTTON_H = 20;

    /** Where Jerry stands, measured down from the card's own top, and how tall he is drawn. */
    private static final int DOG_Y = 26;
    private static final int DOG_H = 88;

    /** Render scale and feet position of the preview dog for each mode. */
    private static final int STORY_SCALE = 88;
    /**
     * The feet value is the y passed to the entity draw, in card units, and the scale is
     * multiplied by the hover and click growth before rounding, so Normal Mode's dog is drawn both
     * larger and lower.
     */
    private static final int STORY_FEET = 132;
    private static final int NORMAL_SCALE = 96;
    private static final int NORMAL_FEET = 168;

    /** Persistent-data flag that makes the preview dog wag. */
    static final String WAG = "JerryMenuWag";

    private static final int STARE = 1;

    /** The ballot page this card belongs to, and which mode it stands for (0 is Story Mode). */
    private final voting page;
    /**
     * Compared with the vote state's choice, so any mode other than 0 is treated as Normal Mode
     * throughout.
     */
    private final int mode;

    /**
     * Fixed at construction, three rows for either mode, and drawn as a left-aligned block centred
     * on the card.
     */
    private final List<Row> rows;

    /** Hover glow, click bounce and the smoothed head rotation of the preview dog. */
    private float glow;
    /**
     * punch is set to 1 on click and eased back to 0 at a rate of 4 per second of frame time; glow
     * moves towards its target at 7 per second.
     */
    private float punch;
    private float headYaw;
    private float headPitch;

    /** Time of the last frame, and when this card became the chosen one. */
    private long last = Util.m_137550_();
    /**
     * chosenAt is stamped only on the first frame where the vote state picks this mode, using
     * wasChosen to spot that rising edge, so the bark window in pose starts once per choice.
     */
    private long chosenAt;
    private boolean wasChosen;

    /** The column this card was placed in on its last layout. */
    private int panelLeft;
    /**
     * Written by place and read by rendering, in unscaled screen pixels.
     */
    private int panelWide;
    private int panelTall;

    /** The preview entity, created lazily in the client level. */
    private companion dog;

    /**
     * The y and height given here are provisional; place overwrites position and size, and the
     * message doubles as the title drawn on the card.
     */
    ballotcard(voting page, int mode, int x, int width, int height) {
        super(x, 0, width, height, Component.m_237113_(mode == 0 ? "Story Mode" : "Normal Mode"));
        this.page = page;
        this.mode = mode;
        // Mode 0 gets the story rows; every other mode gets the survival rows.
        this.rows = mode == 0
                ? List.of(
                new Row(new ItemStack(Items.f_42573_), "Explore the original map"),
                new Row(new ItemStack(Items.f_42500_), "Meet Jerry and follow his story"),
                new Row(new ItemStack(Items.f_42614_), "Keep playing after the ending"))
                : List.of(
                new Row(new ItemStack(Items.f_42276_), "Play in your own world"),
                new Row(new ItemStack(Items.f_42524_), "Jerry changes as the days pass"),
                new Row(new ItemStack(Items.f_151065_), "Face the ritual every sixth day"));
    }

    /**
     * Place this card inside its column and resize the clickable area to match the scaled card.
     */
    void place(int x, int wide, int tall) {
        this.panelLeft = x;
        this.panelWide = wide;
        this.panelTall = tall;
        // The card is 212 card units wide, scaled by zoom and centred in the column; at zoom 1.5,
        // half is 159, the width is 318, the top is pageTop + 36 and the height is 270.
        float zoom = page.zoom();
        int half = Math.round(106.0F * zoom);
        this.m_252865_(x + wide / 2 - half);
        this.m_93674_(half * 2);
        this.m_253211_(Math.round(page.pageTop() + 24.0F * zoom));
        // Height is written straight to the field.
        this.f_93619_ = Math.round(180.0F * zoom);
    }

    /**
     * Advances the preview dog's tick counter, since the level never ticks it.
     */
    void tickDog() {
        // Does nothing until the first frame that had a client level has created the dog.
        if (dog != null) dog.f_19797_++;
    }

    /** Concentric translucent rectangles behind the dog. */
    private void halo(GuiGraphics g, int rgb, float strength) {
        // Rings are drawn from the outermost (9) inwards, so the smaller, more opaque rings land
        // on top. Each ring spans 9·ring wide and 7·ring high each way around y 66. At strength 1,
        // the alpha runs from 3 for ring 9 up to round(28.8) = 29 for ring 1. The alpha is shifted
        // into the top byte and ORed with rgb, so rgb must leave that byte empty.
        var middle = 66;
        for (int ring = 9; ring >= 1; ring--) {
            int alpha = Math.round(strength * (10 - ring) * 3.2F);
            g.m_280509_(-ring * 9, middle - ring * 7, ring * 9, middle + ring * 7, (alpha << 24) | rgb);
        }
    }

    float glow() {
        return glow;
    }

    @Override
    public void m_5691_() {
        // The bounce is set before voting, so it shows even if the vote changes the state at once.
        punch = 1.0F;
        page.vote(mode);
    }

    @Override
    public void m_7435_(SoundManager sounds) {
        // Adds a second sound on top of the default click, with values that differ between the two
        // modes.
        super.m_7435_(sounds);
        sounds.m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12617_, mode == 0 ? 1.15F : 0.75F, 0.35F));
    }

    @Override
    public void m_168797_(NarrationElementOutput output) {
        this.m_168802_(output);
    }

    /** The button text, depending on the vote state and whether several players are voting. */
    private String label(boolean chosen, boolean other, boolean many, int seconds) {
        // Example: a lone player who chose this card with 3 seconds left sees "Starting in 3...",
        // which becomes "Starting..." at 0 or below. With several voters, a chosen card shows
        // "Your vote".
        if (chosen) return many ? "Your vote" : seconds > 0 ? "Starting in " + seconds + "..." : "Starting...";
        if (many) return other ? "Change my vote" : "Vote for this mode";
        if (other) return "Choose this mode";
        return mode == 0 ? "Play the story" : "Play survival";
    }

    /** A small paw print built from six rectangles. */
    private static void paw(GuiGraphics g, int x, int y, int color) {
        // The paw fits a 9 by 9 box: four toe blocks, a bridge row, and a pad from y+5 to y+9.
        // drawVotes relies on that 9-pixel width.
        g.m_280509_(x, y + 3, x + 2, y + 5, color);
        g.m_280509_(x + 2, y, x + 4, y + 3, color);
        g.m_280509_(x + 5, y, x + 7, y + 3, color);
        g.m_280509_(x + 7, y + 3, x + 9, y + 5, color);
        g.m_280509_(x + 3, y + 4, x + 6, y + 5, color);
        g.m_280509_(x + 2, y + 5, x + 7, y + 9, color);
    }

    /**
     * Interpolates each of the four bytes, alpha included, at shifts 0, 8, 16 and 24. For example,
     * channel 0x4A towards 0xD1 at amount 0.5 gives round(74 + 135·0.5) = 142.
     */
    private static int mix(int from, int to, float amount) {
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            result |= Math.round(a + (b - a) * amount) << shift;
        }
        return result;
    }

    // --- the preview dog ---------------------------------------------------------------------

    /** Creates the preview entity at the player's position once a client level exists. */
    private companion dog() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Created once and then reused every frame. With no level, null is returned and drawDog
        // skips straight to the fade.
        if (dog == null && level != null) {
            dog = jerry.JERRY.get().m_20615_(level);
            if (dog != null) dog.m_146884_(Minecraft.m_91087_().f_91074_.m_20182_());
        }
        return dog;
    }

    /**
     * Story Mode shows phase one, with a brief flicker into phase three every thirteen seconds
     * while idle, and speaks for a moment after being chosen. Normal Mode shows phase three
     * standing upright.
     */
    private void pose(companion dog, long now, boolean chosen, boolean lit) {
        // The flicker uses wall-clock time: it fires during the first 120 ms of the ninth second
        // (index 8) of each 13-second cycle, and only when the card is neither chosen nor hovered.
        // For example, at now = 21050, 21 % 13 = 8 and 50 < 120, so the dog flickers.
        boolean flicker = (mode == 0 && !chosen && !lit)
                && (now / 1000L) % 13L == 8L && now % 1000L < 120L;
        // The dog speaks for the first 1400 ms after chosenAt.
        boolean barking = chosen && (now - chosenAt) < 1400L;
        // Story idle uses phase 1 with expression 9, switching to 16 when hovered or chosen; the
        // flicker briefly uses phase 3 with expression 1. Normal Mode always uses phase 3 upright,
        // with expression 3 once chosen.
        if (mode == 0 && !flicker) {
            set(dog, 1, !chosen && !lit ? 9 : 16, barking ? activity.SPEAK : activity.STAY);
            // The wag flag is written only in this branch, so during a flicker it keeps its last
            // value.
            dog.getPersistentData().m_128379_(ballotcard.WAG, chosen || lit);
        } else if (mode == 0) {
            set(dog, 3, 1, activity.STAY);
        } else {
            set(dog, 3, chosen ? 3 : 1, activity.UPRIGHT);
        }
    }

    /**
     * Starting at -1 makes the first set call apply the phase. After that, this cached value is
     * compared instead of anything read back from the dog.
     */
    private int shownPhase = -1;

    /** Applies phase, expression and activity only when they change. */
    private void set(companion dog, int phase, int face, activity doing) {
        if (shownPhase != phase) {
            shownPhase = phase;
            dog.applyPhase(phase);
        }
        if (dog.expression() != face) dog.expression(face);
        // The activity is only reassigned on change, so an ongoing activity is not restarted every
        // frame.
        if (dog.activity() != doing) dog.activity(doing, 0);
    }

    /**
     * The fade's half-width, wider than the card's 106-unit clickable half.
     */
    private static final float COLUMN_REACH = 142.0F;

    /**
     * Draws the halo and the preview dog turned towards the cursor, then fades the card to
     * black below his feet.
     */
    private void drawDog(GuiGraphics g, long now, boolean chosen, boolean lit,
                         int mouseX, int mouseY, float step) {
        companion dog = dog();
        if (dog != null) {
            pose(dog, now, chosen, lit);
            // Strength is 1 when chosen, otherwise 0.55 + 0.45·glow; Story Mode scales it by 0.7,
            // so an idle story card gets 0.385.
            halo(g, mode == 0 ? 0xC8B8A8 : 0xB0201A,
                    (chosen ? 1.0F : 0.55F + 0.45F * glow) * (mode == 0 ? 0.70F : 1.0F));

            float zoom = page.zoom();
            float centerX = this.panelLeft + this.panelWide / 2.0F;
            // The look target sits at the column centre, 56 zoomed units below the page top. A
            // cursor 110·zoom to the left gives atan(1) ≈ 0.785, for a target yaw of about 23.6.
            float centerY = page.pageTop() + 56.0F * zoom;
            float turn = (float) Math.atan((centerX - mouseX) / (110.0F * zoom));
            float lift = (float) Math.atan((centerY - mouseY) / (110.0F * zoom));
            // Story Mode follows the cursor quickly, Normal Mode slowly.
            float quick = Math.min(1.0F, step * (mode == 0 ? 9.0F : 2.2F));
            headYaw += (turn * 30.0F - headYaw) * quick;
            // A cursor above the centre makes lift positive, which gives a negative pitch target.
            headPitch += (-lift * (mode == 0 ? 10 : 14) - headPitch) * quick;

            // Rotations are written directly, current and previous values alike, so the
            // renderer has nothing to interpolate.
            float body = 180.0F + (mode == 0 ? headYaw * 0.3F : 0.0F)
                    + (mode == 0 ? Mth.m_14031_(now / 2100.0F) * 1.5F : 0.0F);
            dog.f_20884_ = body;
            dog.f_20883_ = body;
            dog.m_146922_(body);
            dog.f_19859_ = body;
            // The head's absolute yaw is the base plus headYaw, so headYaw stays relative to the
            // baseline.
            dog.f_20885_ = dog.f_20886_ = 180.0F + headYaw;
            dog.m_146926_(headPitch);
            dog.f_19860_ = headPitch;

            // Grows slightly on hover and after a click.
            float grow = 1.0F + 0.05F * glow + 0.03F * punch;
            int scale = Math.round((mode == 0 ? STORY_SCALE : NORMAL_SCALE) * grow);
            int feet = mode == 0 ? STORY_FEET : NORMAL_FEET;

            // Flip the model upright to face the viewer.
            Quaternionf turnTo = new Quaternionf().rotateZ((float) Math.PI);
            Quaternionf camera = new Quaternionf();
            turnTo.mul(camera);

            // An x of 0 works because the pose is already centred on the column.
            InventoryScreen.m_280432_(g, 0, feet, scale, turnTo, camera, dog);
            g.m_280262_();
            // Clear the depth buffer so the card's later layers draw over the dog.
            RenderSystem.clear(256, Minecraft.f_91002_);
        }

        // A gradient, then solid black, under the dog's feet.
        int half = Math.round(COLUMN_REACH);
        // The fade runs from transparent at y 78 to opaque black at 115, then stays solid down to
        // 174, where the button begins.
        g.m_280024_(-half, 78, half, 115, 0, 0xFF000000);
        g.m_280509_(-half, 115, half, 174, 0xFF000000);
    }

    private void drawButton(GuiGraphics g, boolean chosen, boolean other, boolean many, long now) {
        int x = -BUTTON_W / 2;
        int y = BUTTON_Y;
        int w = BUTTON_W;
        int h = BUTTON_H;

        int edge = chosen ? 0xFFE8513F : mix(0xFF4A3232, 0xFFD13B2C, glow);
        // Three overlapping rectangles give the border notched one-pixel corners before the
        // gradient fills the inside.
        g.m_280509_(x + 1, y - 1, x + w - 1, y + h + 1, edge);
        g.m_280509_(x - 1, y + 1, x + w + 1, y + h - 1, edge);
        g.m_280509_(x, y, x + w, y + h, edge);
        int top = chosen ? 0xFFA82418 : mix(0xFF2B2020, 0xFF7E1F16, glow);
        int bottom = chosen ? 0xFF6A130C : mix(0xFF161010, 0xFF4B100B, glow);
        g.m_280024_(x + 1, y + 1, x + w - 1, y + h - 1, top, bottom);

        // Highlight along the top edge, then the countdown fill while a lone player's choice starts.
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, 0x33FFFFFF);
        int seconds = page.current().seconds();
        if (chosen && !many) {
            float left = page.left(now);
            // The fill grows as page.left falls from 10 towards 0; for example, left 2.5 gives
            // round(170·0.75) = 128 pixels.
            int burnt = Math.round((w - 2) * Mth.m_14036_(1.0F - left / 10.0F, 0.0F, 1.0F));
            g.m_280509_(x + 1, y + 1, x + 1 + burnt, y + h - 1, 0x38FFD9B0);
        }

        // Text turns pure white once the card is chosen or glow passes one half.
        int ink = !chosen && !(glow > 0.5F) ? 0xFFE0D6D6 : 0xFFFFFFFF;
        int lift = chosen ? Math.round(Mth.m_14031_(punch * (float) Math.PI) * 2.0F) : 0;
        paw(g, x + 7, y + 5 - lift, chosen ? 0xFFFFFFFF : mix(0xFFA08A8A, 0xFFFFFFFF, glow));
        // The label is centred on x 0, the card's centre line.
        page.say(g, label(chosen, other, many, seconds), 0.0F, y + 6, 1.0F, ink, true);

        // The arrow slides right by up to round(3·glow) pixels and is hidden once the card is
        // chosen.
        if (!chosen && glow > 0.01F) {
            int shift = Math.round(glow * 3.0F);
            g.m_280509_(x + w - 13 + shift, y + 8, x + w - 11 + shift, y + 12, 0xFFFFFFFF);
            g.m_280509_(x + w - 11 + shift, y + 9, x + w - 10 + shift, y + 11, 0xFFFFFFFF);
        }
    }

    private void drawVotes(GuiGraphics g, int votes, int voters) {
        // A solo player sees no tally. Above 12 voters a "votes of voters" line replaces the paws.
        if (voters <= 1) return;
        if (voters > 12) {
            page.say(g, votes + " of " + voters, 0.0F, 197.0F, 1.0F, 0xFFD8CCCC, true);
            return;
        }
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(0.0F, 197.0F, 0.0F);
        pose.m_85841_(0.75F, 0.75F, 1.0F);
        // Paws are 9 wide with 2 pixels between them, so the row is voters·11 − 2 wide. With 4
        // voters, start is -21, which centres the row before the 0.75 scale.
        int start = -(voters * 11 - 2) / 2;
        for (int i = 0; i < voters; i++) {
            paw(g, start + i * 11, 0, i < votes ? 0xFFE8513F : 0xFF3A2A2A);
        }
        pose.m_85849_();
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        var game = Minecraft.m_91087_();
        long now = Util.m_137550_();
        // Elapsed seconds are capped at 0.1, so a stalled frame cannot make the animations jump;
        // last starts at construction time.
        float step = Math.min(0.1F, (now - last) / 1000.0F);
        last = now;

        boolean lit = m_274382_() || (m_93696_() && game.m_264529_().m_264505_());
        glow = Mth.m_14121_(glow, lit ? 1.0F : 0.0F, step * 7.0F);
        punch = Mth.m_14121_(punch, 0.0F, step * 4.0F);
        votes.State state = page.current();
        // A negative choice means nobody has voted, so other stays false.
        boolean chosen = state.choice() == mode;
        boolean other = state.choice() >= 0 && !chosen;
        boolean many = state.voters() > 1;
        if (chosen && !wasChosen) chosenAt = now;
        wasChosen = chosen;

        int left = this.panelLeft;
        int wide = this.panelWide;
        int bottom = this.panelTall;
        float zoom = page.zoom();
        g.m_280588_(left, 0, left + wide, bottom);

        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // Card units start at the column centre and page top, scaled by zoom; the title at 112,
        // rows at 141, button at 174 and tally at 197 are all measured from here.
        pose.m_252880_(left + wide / 2.0F, page.pageTop(), 0.0F);
        pose.m_85841_(zoom, zoom, 1.0F);

        drawDog(g, now, chosen, lit, mouseX, mouseY, step);

        page.say(g, m_6035_().getString(), 0.0F, 112.0F, 2.0F, 0xFFFFFFFF, true);
        if (this.mode == 0) {
            page.say(g, "Follow Jerry's story from the start.", 0.0F, 129.0F, 1.0F, 0xFFD8D0D0, true);
        }

        Font font = game.f_91062_;
        int longest = 0;
        for (Row row : rows) longest = Math.max(longest, font.m_92895_(row.text()));
        // The row block width is the longest text plus 12, covering the half-scale icon and a gap,
        // and the block is centred as a whole.
        int rowLeft = -(longest + 12) / 2;
        for (int i = 0; i < rows.size(); i++) {
            // Rows sit at 141, 151 and 161.
            int rowY = 141 + i * 10;
            pose.m_85836_();
            pose.m_252880_(rowLeft, rowY, 0.0F);
            pose.m_85841_(0.5F, 0.5F, 1.0F);
            g.m_280480_(rows.get(i).icon(), 0, 0);
            pose.m_85849_();
            page.say(g, rows.get(i).text(), rowLeft + 12, rowY, 1.0F, 0xFFB8AEAE, false);
        }

        drawButton(g, chosen, other, many, now);
        drawVotes(g, this.mode == 0 ? state.storyVotes() : state.normalVotes(), state.voters());
        // Popped before the tints, so warmth and shade cover the full column in screen pixels
        // rather than the zoomed card.
        pose.m_85849_();

        // Warm tint over the lower half when hovered or chosen.
        float warmth = Math.max(glow * 0.30F, chosen ? 0.50F : 0.0F);
        if (warmth > 0.0F) {
            g.m_280024_(left, bottom / 2, left + wide, bottom, 0x8E1C16,
                    (Math.round(warmth * 255.0F) << 24) | 0x8E1C16);
        }

        // Darken the card when the other side is chosen or the page asks for it.
        float shade = Math.max(page.shade(this.mode) * 0.28F, other ? 0.40F : 0.0F);
        if (shade > 0.0F) {
            pose.m_85836_();
            // Lifting the shade to z 300 puts it above the dog and the item icons.
            pose.m_252880_(0.0F, 0.0F, 300.0F);
            g.m_280509_(left, 0, left + wide, bottom, Math.round(shade * 255.0F) << 24);
            pose.m_85849_();
        }
        g.m_280618_();
    }

    private record Row(ItemStack icon, String text) {}
}
