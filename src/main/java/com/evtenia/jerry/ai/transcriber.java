/*
 * Runs the same 16 kHz audio through several speech models at once, each wrapped in a Decoder that
 * collects finished text and word confidences from its recognizer's JSON. Audio comes in through
 * accept, or through acceptGated, which keeps quiet audio in a rolling lead-in buffer until voice
 * starts and then replays it first. partial and addressed inspect in-progress text across all
 * decoders. finish flushes each recognizer, picks the decoder with the highest score, and resets
 * every decoder for the next utterance. close releases each recognizer before its model.
 */
package com.evtenia.jerry.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.vosk.Model;
import org.vosk.Recognizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class transcriber implements AutoCloseable {
    private static final class Decoder {
        final Model model;
        final Recognizer recognizer;
        String completed = "";
        double confidence;
        int words;

        /**
         * If the recognizer cannot be built, the model that was already opened is closed before
         * the failure is rethrown.
         */
        Decoder(String path) throws IOException {
            model = new Model(path);
            try {
                recognizer = new Recognizer(model, 16000.0F);
                recognizer.setWords(true);
            } catch (IOException | RuntimeException failure) {
                model.close();
                throw failure;
            }
        }

        /**
         * Appends a final result only if it passes transcript.read's confidence filter, and keeps
         * just the last 512 characters. Word confidences are summed separately here so that score
         * can average them across every accepted result.
         */
        void result(String json) {
            String text = transcript.read(json, true);
            if (text.isBlank()) return;
            completed = (completed + " " + text).strip();
            if (completed.length() > 512) completed = completed.substring(completed.length() - 512);
            JsonObject value = JsonParser.parseString(json).getAsJsonObject();
            if (value.has("result")) {
                for (JsonElement token : value.getAsJsonArray("result")) {
                    confidence += token.getAsJsonObject().get("conf").getAsDouble();
                    words++;
                }
            }
        }

        String partial() {
            return (completed + " " + transcript.read(recognizer.getPartialResult(), false)).strip();
        }

        /**
         * Uses the average word confidence, or 0.4 when no word carried one. It adds 0.08 when the
         * text is recognized as a request or as an order other than LISTEN. A decoder with no text
         * scores -1, so it loses to any decoder that heard something. Example: confidences 0.9 and
         * 0.7 on a recognized request give 0.8 + 0.08 = 0.88.
         */
        double score() {
            if (completed.isBlank()) return -1.0D;
            return (words == 0 ? 0.4D : confidence / words)
                    + (request.recognize(completed) == null && order.recognize(completed) == order.LISTEN ? 0.0D : 0.08D);
        }
    }

    private final List<Decoder> decoders = new ArrayList<>();
    /**
     * Holds the most recent unvoiced audio, at most 12,800 bytes, so the start of speech before
     * the voice flag rises is not lost.
     */
    private final byte[] leadIn = new byte[12_800];
    private int buffered;
    private boolean receiving;

    public transcriber(String... models) throws IOException {
        try {
            for (String model : models) decoders.add(new Decoder(model));
        } catch (IOException | RuntimeException error) {
            close();
            throw error;
        }
    }

    public void accept(byte[] bytes, int count) {
        for (Decoder decoder : decoders) if (decoder.recognizer.acceptWaveForm(bytes, count)) {
            decoder.result(decoder.recognizer.getResult());
        }
    }

    public void acceptGated(byte[] bytes, int count, boolean voiced) {
        // Shifts the newest bytes into the lead-in. Example: with 12,000 bytes buffered and a
        // 1,600-byte chunk, keep is 1,600 and previous is 11,200, taken from the tail. buffered
        // then becomes 12,800.
        if (!receiving && !voiced) {
            int keep = Math.min(count, leadIn.length);
            int previous = Math.min(buffered, leadIn.length - keep);
            System.arraycopy(leadIn, buffered - previous, leadIn, 0, previous);
            System.arraycopy(bytes, count - keep, leadIn, previous, keep);
            buffered = previous + keep;
            return;
        }
        // On the first voiced chunk, the lead-in is replayed ahead of it. After that every chunk
        // passes straight through until reset clears receiving.
        if (!receiving) {
            receiving = true;
            if (buffered > 0) accept(leadIn, buffered);
            buffered = 0;
        }
        accept(bytes, count);
    }

    public String partial() {
        // Chooses among decoders by text length alone.
        return decoders.stream().map(Decoder::partial).max(Comparator.comparingInt(String::length)).orElse("");
    }

    public boolean addressed() {
        // The pattern is case-sensitive and needs a listed name as a whole word anywhere in any
        // decoder's partial text.
        return decoders.stream().anyMatch(decoder ->
                decoder.partial().matches(".*\\b(tom|jerry|jerry's|terry|cherry|yeri|jerri)\\b.*"));
    }

    public String finish() {
        // The final result flushes audio each recognizer still holds, and its text is appended
        // before scoring. The winner's text is read before reset clears completed.
        for (Decoder decoder : decoders) decoder.result(decoder.recognizer.getFinalResult());
        String text = decoders.stream()
                .max(Comparator.comparingDouble(Decoder::score))
                .map(decoder -> decoder.completed)
                .orElse("");
        reset();
        return text;
    }

    public void reset() {
        receiving = false;
        buffered = 0;
        for (Decoder decoder : decoders) {
            decoder.recognizer.reset();
            decoder.completed = "";
            decoder.confidence = 0.0D;
            decoder.words = 0;
        }
    }

    @Override public void close() {
        for (Decoder decoder : decoders) {
            decoder.recognizer.close();
            decoder.model.close();
        }
        decoders.clear();
    }
}
