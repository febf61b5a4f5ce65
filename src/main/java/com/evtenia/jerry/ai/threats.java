/*
 * Picks and plays one voiced line at a time for a performer of kind 2 during a rescue. It keeps
 * the played lines and the earliest time of the next one in a PicklesDialogue compound inside the
 * rescue state. tick checks that performer and state belong together, waits until Next, needs a
 * nearby player with line of sight, and then chooses by Phase. grabbed and provoked set flags tick
 * reads, and confrontationTick and pleaFinished tie the LureTicks count to the plea's timing.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.sounds;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.registries.ForgeRegistries;

public final class threats {
    public static final String KEY = "PicklesDialogue";
    /**
     * duration is in ticks; tick waits duration plus 10 before another line.
     */
    public record Line(String sound, int duration) {}

    public static final List<Line> CAPTIVE = List.of(
            new Line("captive", 56), new Line("debt", 48),
            new Line("soul", 21), new Line("process", 50)
    );
    public static final Line THREAT = new Line("threat", 24);
    public static final Line GRAB = new Line("grab", 38);
    public static final Line INTERFERENCE = new Line("interference", 50);
    public static final Line FINAL_DOG = new Line("prey", 232);
    public static final Line NOW_BEGIN = new Line("incantation", 138);
    public static final Line DELAYED = new Line("delay", 50);
    public static final Line RETORT = new Line("futility", 28);
    public static final Line PLEA = new Line("plea", 184);
    /**
     * Offsets from the plea's start: speech ends at 142, flash at 144, the whole line at 184.
     */
    private static final int PLEA_SPEECH = 142;
    private static final int PLEA_FLASH = 144;

    private threats() {}

    static boolean pleaFinished(performer pickles, CompoundTag state) {
        CompoundTag tag = state.m_128469_(KEY);
        return spoken(tag, PLEA)
                && pickles.m_9236_().m_46467_() >= tag.m_128454_("PleaEnds");
    }

    /**
     * Returns, without storing, LureTicks plus one. Steps to 588 through 591 are held until the
     * plea was spoken and game time reaches the flash time minus the steps still left. With a
     * flash at 1000, the step to 588 waits until 997 and the step to 591 until 1000. PleaEnds is
     * used when no flash time exists.
     */
    static int confrontationTick(performer pickles, CompoundTag state) {
        int current = state.m_128451_("LureTicks");
        int next = current + 1;
        if (next >= 588 && next <= 591) {
            CompoundTag tag = state.m_128469_(KEY);
            if (!spoken(tag, PLEA)) {
                return current;
            }
            long scheduled = tag.m_128441_("PleaFlashAt")
                    ? tag.m_128454_("PleaFlashAt")
                    : tag.m_128454_("PleaEnds");
            if (pickles.m_9236_().m_46467_() < scheduled - (591 - next)) {
                return current;
            }
        }
        return next;
    }

    /**
     * Return-phase lines come in a fixed order gated by LureTicks: prey from 10, incantation from
     * 404, plea from 548, and nothing once the plea was spoken.
     */
    private static Line returnLine(CompoundTag state, CompoundTag tag) {
        if (spoken(tag, PLEA)) return null;
        int time = state.m_128451_("LureTicks");
        if (!spoken(tag, FINAL_DOG)) return time >= 10 ? FINAL_DOG : null;
        if (!spoken(tag, NOW_BEGIN)) return time >= 404 ? NOW_BEGIN : null;
        return time >= 548 ? PLEA : null;
    }

    /**
     * The compound is put back into state first so a newly created one stays attached; only the
     * first grab time is kept.
     */
    static void grabbed(performer pickles, CompoundTag state) {
        CompoundTag tag = state.m_128469_(KEY);
        state.m_128365_(KEY, tag);
        if (tag.m_128441_("GrabbedAt")) return;
        tag.m_128356_("GrabbedAt", pickles.m_9236_().m_46467_());
    }

    static boolean introductionFinished(performer pickles, CompoundTag state) {
        CompoundTag tag = state.m_128469_(KEY);
        return CAPTIVE.stream().allMatch(line -> spoken(tag, line))
                && pickles.m_9236_().m_46467_() >= tag.m_128454_("Next");
    }

    /**
     * Provoked is set only while Phase is contained; tick then answers with the retort.
     */
    static void provoked(CompoundTag state) {
        if (!state.m_128461_("Phase").equals("contained")) return;
        CompoundTag tag = state.m_128469_(KEY);
        tag.m_128379_("Provoked", true);
        state.m_128365_(KEY, tag);
    }

    /**
     * Adds the hull and scramble lines, which have no constants here, and leaves out GRAB.
     */
    public static List<Line> all() {
        return Stream.concat(CAPTIVE.stream(), Stream.of(THREAT, INTERFERENCE,
                FINAL_DOG, NOW_BEGIN, DELAYED, RETORT, PLEA,
                new Line("hull", 428), new Line("scramble", 31)
        )).toList();
    }

    public static void tick(performer pickles, CompoundTag state) {
        if (pickles == null
                || !(pickles.m_9236_() instanceof ServerLevel level)
                || !pickles.m_6084_() || pickles.m_213877_()
                || pickles.kind() != performer.PICKLES
                || !state.m_128403_("Token") || !state.m_128403_("Pickles")
                || !state.m_128342_("Pickles").equals(pickles.m_20148_())) {
            return;
        }
        CompoundTag owner = pickles.getPersistentData().m_128469_("JerryPicklesRescue");
        if (!owner.m_128403_("Token")
                || !owner.m_128342_("Token").equals(state.m_128342_("Token"))) {
            return;
        }
        CompoundTag tag = state.m_128469_(KEY);
        state.m_128365_(KEY, tag);
        if (level.m_46467_() < tag.m_128454_("Next")) return;
        // Squared distance under 400 means within 20 blocks.
        boolean heard = level.m_6907_().stream().anyMatch(player ->
                player.m_6084_() && !player.m_5833_()
                        && pickles.m_20280_(player) < 400.0
                        && pickles.m_142582_(player));
        // Once grabbed, interference and then threat override the phase's line; in domain, after
        // both were spoken, no further line is picked.
        boolean grabDue = tag.m_128441_("GrabbedAt") && !spoken(tag, INTERFERENCE);
        boolean threatDue = tag.m_128441_("GrabbedAt") && !spoken(tag, THREAT);
        if (!heard) return;
        if (tag.m_128441_("GrabbedAt") && !grabDue && !threatDue
                && state.m_128461_("Phase").equals("domain")) {
            return;
        }
        Line line = switch (state.m_128461_("Phase")) {
            case "domain" -> CAPTIVE.stream()
                    .filter(candidate -> !spoken(tag, candidate)).findFirst().orElse(null);
            case "escape", "landing", "flight" -> THREAT;
            case "return" -> returnLine(state, tag);
            case "contained" -> state.m_128451_("Held") >= 180 ? DELAYED : null;
            default -> null;
        };
        if (grabDue) line = INTERFERENCE;
        else if (threatDue) line = THREAT;
        // In contained, a provoked performer with nothing new to say falls back to the retort,
        // which also plays only once.
        if ((line == null || spoken(tag, line))
                && state.m_128461_("Phase").equals("contained") && tag.m_128471_("Provoked")) {
            line = RETORT;
        }
        if (line == null || spoken(tag, line)) return;
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(jerry.id(line.sound()));
        // An unregistered sound marks nothing as spoken, so the same line is tried again on later
        // calls.
        if (sound == null) return;
        // The line is marked by a boolean under its sound name, which spoken reads through
        // sounds.heard.
        tag.m_128379_(line.sound(), true);
        tag.m_128356_("Next", level.m_46467_() + line.duration() + 10L);
        if (line == PLEA) {
            tag.m_128356_("PleaSpeechEnds", level.m_46467_() + PLEA_SPEECH);
            tag.m_128356_("PleaFlashAt", level.m_46467_() + PLEA_FLASH);
            tag.m_128356_("PleaEnds", level.m_46467_() + line.duration());
        }
        level.m_6263_(null, pickles.m_20185_(), pickles.m_20186_() + 1.4,
                pickles.m_20189_(), sound, SoundSource.HOSTILE, 1.25F, 1.0F);
    }

    private static boolean spoken(CompoundTag tag, Line line) {
        return sounds.heard(tag, line.sound());
    }
}
