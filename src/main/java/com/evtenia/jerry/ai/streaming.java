/*
 * Runs one chunk of 16-bit little-endian audio through level measurement, automatic gain, a voice
 * gate and a recognizer, and returns a Frame for that step. The gate decides which samples count
 * as voiced and when an utterance ends. At the end, the finished transcript goes back to the gate
 * to become a command.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.ai.external.credentials;

import java.io.IOException;

/** One streaming recognizer, one gate, one speech interpretation. */
public final class streaming implements AutoCloseable {
    public record Frame(float level, float inputLevel, float peak, float floor, float threshold,
                        boolean listening, boolean voiced, boolean accepting, boolean addressed, boolean endpoint,
                        String partial, String completed, String command) {
    }

    private final transcriber recognizer;
    private final signal signal = new signal();
    private final gate gate = new gate();
    /**
     * Samples fed so far, at 16000 per second, used as the gate's millisecond clock.
     */
    private long samples;

    public streaming(String... models) throws IOException {
        recognizer = new transcriber(models);
    }

    public Frame accept(byte[] data, int bytes, credentials config) {
        return accept(data, bytes, config, true);
    }

    public Frame accept(byte[] data, int bytes, credentials config, boolean companionConversation) {
        // Clamps to the buffer and drops an odd trailing byte, e.g. 1023 becomes 1022.
        bytes = Math.min(bytes, data.length) & ~1;
        float inputLevel = signal.process(data, bytes);
        float rawPeak = signal.peak();
        // Aims the raw peak at 0.92 but stays within microphoneGain and never below 1, e.g. peak
        // 0.46 with gain 4 gives 2.
        double gain = Math.min(config.microphoneGain, 0.92D / Math.max(0.001D, rawPeak));
        gain = Math.max(1D, gain);
        // Rewrites data in place, so the caller's buffer holds the amplified audio afterwards.
        for (int offset = 0; offset < bytes; offset += 2) {
            int sample = (short) ((data[offset] & 255) | (data[offset + 1] << 8));
            int amplified = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE,
                    Math.round(sample * gain)));
            data[offset] = (byte) amplified;
            data[offset + 1] = (byte) (amplified >> 8);
        }
        float level = loudness.rms(data, bytes);
        // Taken before this chunk is counted, so it is the chunk's start time: after 32000 samples
        // it is 2000.
        long now = samples * 1000L / 16000L;
        samples += bytes / 2L;
        double threshold = config.recognitionThreshold();
        boolean voiced = gate.sample(level, now, threshold, config.adaptiveNoise);
        recognizer.acceptGated(data, bytes, voiced);
        String partial = recognizer.partial();
        boolean accepting = gate.accepting();
        boolean addressed = accepting && recognizer.addressed();
        boolean endpoint = gate.endpoint(now);
        boolean listening = gate.listening(now);
        String utterance = "";
        String command;
        if (endpoint) {
            utterance = recognizer.finish();
            command = gate.finish(utterance);
            // The recognizer is still finished and the gate still sees the text, but the utterance
            // is reported only if the gate was accepting.
            if (!accepting) utterance = "";
        } else {
            command = gate.partial(partial, now,
                    config.quickControls && (companionConversation || addressed));
        }
        return new Frame(level, inputLevel, rawPeak, (float) gate.noiseFloor(), (float) gate.threshold(),
                listening, voiced, accepting, addressed, endpoint, partial, utterance, command);
    }

    @Override
    public void close() {
        recognizer.close();
    }
}
