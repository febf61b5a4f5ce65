/*
 * Turns a stream of per-frame loudness readings into speech start, voiced-time and end-of-speech
 * decisions, and filters spoken command text against those decisions. Each frame, sample() stores
 * the reading in a 32-slot ring, eases a noise floor toward the quiet end of that ring, and
 * compares the reading with a threshold derived from the floor. accepting(), listening() and
 * endpoint() read the state that sample() builds up. partial() can release one quick command
 * early. finish() then drops a final transcript that repeats it, and always resets.
 */
package com.evtenia.jerry.ai;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

/** Adaptive voice-activity gate and endpoint detector for spoken commands. */
public final class gate {
    private static final Set<String> QUICK = Set.of("stop", "stay", "sit", "follow me",
            "come here", "quieto", "sientate", "ven", "sigueme");
    private double floor = 0.002;
    /**
     * Ring of recent readings; historyIndex keeps counting and is wrapped with the modulo.
     */
    private final double[] history = new double[32];
    private int historySize;
    private int historyIndex;
    private long previousSample = -1;
    private long voicedMillis;
    private double threshold;
    /**
     * started uses -1 to mean no utterance has begun.
     */
    private long lastVoice = -10_000, started = -1, partialSince;
    private String partial = "", delivered = "";
    private boolean utterance, sent;

    public boolean sample(double rms, long now, double minimumThreshold, boolean adaptive) {
        if (!Double.isFinite(rms) || rms < 0) rms = 0;
        history[historyIndex++ % history.length] = rms;
        historySize = Math.min(history.length, historySize + 1);
        // A sorted copy lets the minimum, the median and the 20th percentile be read by index.
        double[] recent = Arrays.copyOf(history, historySize);
        Arrays.sort(recent);
        // The level counts as steady once there are 16 samples and their spread is under 15% of
        // the median, with a minimum allowance of 0.001. For example, a median of 0.01 allows a
        // spread of 0.0015.
        boolean steady = historySize >= 16 &&
                recent[historySize - 1] - recent[0] < Math.max(0.001, recent[historySize / 2] * 0.15);
        // The floor keeps adapting during speech if the level is steady or the reading drops below
        // it. It moves 12% of the way to the 20th-percentile reading, so a floor of 0.002 and a
        // quiet level of 0.012 give 0.0032.
        if (!utterance || steady || rms < floor) {
            double quietLevel = recent[historySize / 5];
            floor += (quietLevel - floor) * 0.12;
        }
        // Starting speech needs 2.5 times the floor, and continuing it needs only 1.8 times,
        // capped at 0.5. With a floor of 0.01 that is 0.025 to start and 0.018 to continue. The
        // result never drops below minimumThreshold.
        threshold = Math.max(minimumThreshold, adaptive
                ? Math.min(0.5, floor * (utterance ? 1.8 : 2.5)) : 0);
        boolean voiced = rms >= threshold;
        // A steady, unvoiced stretch clears the voiced time, so accepting() must build up 120 ms
        // again.
        if (adaptive && steady && !voiced) voicedMillis = 0;
        // Each frame counts between 0 and 100 ms, and the first frame counts 40 ms, so long gaps
        // cannot inflate voicedMillis.
        long elapsed = previousSample < 0 ? 40 : Math.max(0, Math.min(100, now - previousSample));
        previousSample = now;
        if (voiced) { if (!utterance) { started = now; utterance = true; } lastVoice = now; voicedMillis += elapsed; }
        return voiced;
    }
    public boolean accepting() { return utterance && voicedMillis >= 120; }
    public double noiseFloor() { return floor; }
    public double threshold() { return threshold; }
    public boolean listening(long now) { return utterance && now - lastVoice < 500; }
    /**
     * The utterance ends after 650 ms of silence, or 12 s after it started.
     */
    public boolean endpoint(long now) { return utterance && (now - lastVoice >= 650 || now - started >= 12000); }
    public String partial(String value, long now, boolean quickControls) {
        String lower = value.toLowerCase(java.util.Locale.ROOT).strip();
        // partialSince is reset only when the text changes, so it measures how long the text has
        // been stable.
        if (!lower.equals(partial)) { partial = lower; partialSince = now; }
        String command = control(lower);
        // An early release needs a wake name followed by more words, 120 ms of voiced time, text
        // stable for 350 ms, 200 ms of silence, and a QUICK command. It fires at most once per
        // utterance.
        if (quickControls && order.normalize(lower).strip().matches("^(jerry|terry|cherry|yeri|jerri)\\s+.*") &&
                accepting() && !sent && now - partialSince >= 350 && now - lastVoice >= 200 &&
                QUICK.contains(command)) { sent = true; delivered = lower; return lower; }
        return "";
    }

    public String finish(String value) {
        String clean = accepting() ? value.strip() : "";
        // The final text counts as a duplicate if it matches the delivered text directly, after
        // normalizing, or as the same quick command.
        boolean duplicate = sent && (clean.equalsIgnoreCase(delivered) ||
                order.normalize(clean).equals(order.normalize(delivered)) ||
                sameQuickCommand(clean, delivered));
        // Runs before returning, so every finish() ends the utterance.
        reset();
        return duplicate ? "" : clean;
    }

    public static boolean sameQuickCommand(String first, String second) {
        String normalized = control(first);
        return QUICK.contains(normalized) && normalized.equals(control(second));
    }

    /** Whether speech is one of the quick control commands. */
    public static boolean isQuickCommand(String value) {
        return QUICK.contains(control(value));
    }

    private static String control(String value) {
        // Strips the wake name and a leading or trailing "please".
        return order.normalize(value).strip()
                .replaceFirst("^(jerry|terry|cherry|yeri|jerri)\\s+", "")
                .replaceFirst("^(please|por favor)\\s+", "").replaceFirst("\\s+(please|por favor)$", "").strip();
    }
    /**
     * The floor, history and timing are kept, so noise adaptation carries over between utterances.
     */
    public void reset() { sent = false; utterance = false; voicedMillis = 0; started = -1; delivered = ""; partial = ""; }
}
