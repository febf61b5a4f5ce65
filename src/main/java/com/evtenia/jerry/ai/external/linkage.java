/*
 * Sends one scene to the configured provider and turns the reply into a judgement, on the shared
 * HTTP client and without blocking the caller. Settings are checked first (a SETTINGS failure).
 * Each configured key is tried in turn while the provider rejects or rate-limits it (KEY or LIMIT),
 * and a request whose JSON mode is refused (HTTP 400 or 422) is sent once more in plain mode. The
 * key that last worked, and whether plain mode was needed, are remembered per provider, address
 * and model until reset, so the next request starts where the last one ended.
 */
package com.evtenia.jerry.ai.external;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class linkage {
    private final HttpClient http;
    /** Keyed by provider, address and model. */
    private final Map<String, Memory> memory = new ConcurrentHashMap<>();

    /** The key to start with, and whether this provider needs plain mode. */
    private record Memory(String key, boolean plain) {}

    public linkage(HttpClient http) {
        this.http = Objects.requireNonNull(http);
    }

    /** Forgets remembered keys and modes, e.g. after the settings were saved. */
    public void reset() {
        memory.clear();
    }

    /**
     * The future completes with the decision, or fails with a protocol.Failure, a timeout, a
     * network error or an IllegalArgumentException for a reply Jerry cannot use. Cancelling it
     * also cancels the request in flight.
     */
    public CompletableFuture<judgement> think(credentials settings, String scene, String words) {
        CompletableFuture<judgement> result = new CompletableFuture<>();
        credentials snapshot = settings.copy();
        try {
            snapshot.validate();
        } catch (RuntimeException invalid) {
            result.completeExceptionally(new protocol.Failure(protocol.Failure.Kind.SETTINGS, 0, invalid.getMessage()));
            return result;
        }
        List<String> keys = snapshot.keys();
        if (keys.isEmpty()) keys = List.of("");
        String signature = snapshot.provider + "|" + snapshot.address() + "|" + snapshot.model;
        Memory known = memory.get(signature);
        int start = known == null ? 0 : Math.max(0, keys.indexOf(known.key()));
        new Call(snapshot, scene == null ? "" : scene, words == null ? "" : words, keys, start, signature, result)
                .send(0, known != null && known.plain(), false);
        return result;
    }

    /** One think() request and its retries. */
    private final class Call {
        private final credentials settings;
        private final String scene;
        private final String words;
        private final List<String> keys;
        private final int start;
        private final String signature;
        private final CompletableFuture<judgement> result;

        Call(credentials settings, String scene, String words, List<String> keys, int start,
             String signature, CompletableFuture<judgement> result) {
            this.settings = settings;
            this.scene = scene;
            this.words = words;
            this.keys = keys;
            this.start = start;
            this.signature = signature;
            this.result = result;
        }

        /** tried counts keys already refused; plainTried is set once plain mode was tried. */
        void send(int tried, boolean plain, boolean plainTried) {
            if (result.isDone()) return;
            String key = keys.get((start + tried) % keys.size());
            HttpRequest request;
            try {
                request = protocol.request(settings, scene, words, key, plain);
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
                return;
            }
            CompletableFuture<HttpResponse<String>> sending =
                    http.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            result.whenComplete((ignored, error) -> {
                if (result.isCancelled()) sending.cancel(true);
            });
            sending.whenComplete((response, error) -> {
                if (result.isDone()) return;
                if (error != null) {
                    result.completeExceptionally(error);
                    return;
                }
                int status = response.statusCode();
                String body = response.body() == null ? "" : response.body();
                if (status >= 200 && status < 300) {
                    try {
                        judgement decision = protocol.parseDecision(settings.api(), body);
                        memory.put(signature, new Memory(key, plain));
                        result.complete(decision);
                    } catch (RuntimeException unusable) {
                        result.completeExceptionally(unusable);
                    }
                    return;
                }
                protocol.Failure failure = protocol.failure(status, body);
                // A refused structured-output request is repeated once, with the same key, in
                // plain mode.
                if (!plain && !plainTried && failure.kind == protocol.Failure.Kind.REQUEST
                        && (status == 400 || status == 422)) {
                    send(tried, true, true);
                    return;
                }
                // A rejected or rate-limited key hands over to the next one, which later requests
                // then start with; every key refused ends with the last failure.
                if (failure.keyProblem() && tried + 1 < keys.size()) {
                    memory.put(signature, new Memory(keys.get((start + tried + 1) % keys.size()), plain));
                    send(tried + 1, plain, plainTried);
                    return;
                }
                result.completeExceptionally(failure);
            });
        }
    }
}
