package com.evtenia.jerry.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evtenia.jerry.ai.external.credentials;

import org.junit.jupiter.api.Test;

// A microphone chunk through streaming, with no speech model: the input level and peak signal measures before the
// gain, the gain aimed at that peak within the input boost, and the level after it.
class streamingTest {
    private static byte[] square(int amplitude, int samples) {
        byte[] pcm = new byte[samples * 2 + 1];
        for (int i = 0; i < samples; i++) {
            int sample = i % 2 == 0 ? amplitude : -amplitude;
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        pcm[pcm.length - 1] = 127;
        return pcm;
    }

    @Test
    void levelAndPeakAreTakenBeforeTheGain() throws Exception {
        credentials settings = new credentials();
        settings.microphoneGain = 2;
        try (streaming stream = new streaming()) {
            // A quarter-scale chunk (and a stray odd byte) is doubled, the boost being below 0.92 / 0.25.
            streaming.Frame loud = stream.accept(square(8192, 800), 1601, settings);
            assertEquals(0.25F, loud.inputLevel(), 1e-6F);
            assertEquals(0.25F, loud.peak(), 1e-6F);
            assertEquals(0.5F, loud.level(), 1e-6F);
            // A full-scale chunk is left as it is; the peak is the last chunk's alone.
            streaming.Frame full = stream.accept(square(-32768, 800), 1600, settings);
            assertEquals(1.0F, full.peak(), 1e-6F);
            assertEquals(full.inputLevel(), full.level(), 1e-6F);
            streaming.Frame quiet = stream.accept(new byte[1600], 1600, settings);
            assertEquals(0.0F, quiet.peak());
            assertEquals(0.0F, quiet.level());
        }
    }
}
