/*
 * Takes scene requests from the server, asks an external provider through linkage, and sends the
 * decision, or an unanswered reply, back by ticket. All state is static and touched on the client
 * thread. Provider callbacks hop back there through Minecraft.execute. The generation counter lets
 * cancel, save and newer requests discard answers that arrive late. Failures set a retry pause per
 * failure kind, and each one puts a localised message in the action bar.
 */
package com.evtenia.jerry.client;

import com.mojang.logging.LogUtils;
import com.evtenia.jerry.ai.emotion;
import com.evtenia.jerry.ai.external.credentials;
import com.evtenia.jerry.ai.external.judgement;
import com.evtenia.jerry.ai.external.linkage;
import com.evtenia.jerry.ai.external.protocol;
import com.evtenia.jerry.config;
import com.evtenia.jerry.network.network;
import com.evtenia.jerry.network.thoughts;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/** Client side of the external brain: asks the configured provider about scenes
 * sent by the server and sends its decisions back. Each companion keeps a short
 * history of recent decisions. */
public final class advisor {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Stays null until the first settings() call, which fills it; save replaces it with a copy.
     */
    private static volatile credentials settings;
    private static String status = "Normal behavior";
    /**
     * Bumped by every request and by cancel; a callback only acts if the counter still equals the
     * value it captured.
     */
    private static int generation;
    /**
     * Epoch milliseconds before which requests are refused; 0 means no pause.
     */
    private static long retryAfter;
    private static CompletableFuture<?> pending;
    /**
     * Keyed by the companion name taken from the scene; each queue holds at most six decisions,
     * oldest first.
     */
    private static final Map<String, ArrayDeque<String>> history = new HashMap<>();
    /**
     * Reset on save, so the "connected" notice shows once per settings change.
     */
    private static boolean announced;
    private static String lastShown = "";
    private static long lastShownAt;

    /**
     * Shared by linkage and the model lookup; redirects are never followed, and a connection gives
     * up after ten seconds.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private static final linkage CONNECTION = new linkage(HTTP);

    private advisor() {}

    private static Path path() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config/jerry/brain.json");
    }

    public static credentials settings() {
        if (settings == null) try {
            // Any load failure falls back to default credentials and sets status, so callers
            // always get a non-null object.
            settings = credentials.load(path());
            // Take the toggles from the mod config while no settings file exists yet.
            if (!Files.exists(path())) {
                settings.microphone = config.MICROPHONE.get();
                settings.requireName = config.REQUIRE_NAME.get();
            }
        } catch (Exception error) {
            settings = new credentials();
            status = "Settings unreadable. Open /jerry.";
        }
        return settings;
    }

    public static String status() {
        return status;
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new preferences());
    }

    public static void save(credentials changed) throws IOException {
        changed.save(path());
        // A copy is kept so later edits to the caller's object do not reach live settings.
        settings = changed.copy();
        // Cancelling first drops in-flight answers made under the old settings, along with every
        // companion's history.
        cancel();
        CONNECTION.reset();
        announced = false;
        status = settings.enabled ? "External brain ready" : "Normal behavior";
        sync();
    }

    public static void cancel() {
        generation++;
        if (pending != null) pending.cancel(true);
        pending = null;
        history.clear();
        retryAfter = 0;
    }

    /** Sends the enabled and autonomous flags to the server when it has the
     * channel. Returns whether they were sent. */
    public static boolean sync() {
        Minecraft game = Minecraft.m_91087_();
        // Without a connection, or when the server lacks the channel, nothing is sent and false
        // tells the caller.
        if (game.m_91403_() == null || !network.CHANNEL.isRemotePresent(game.m_91403_().m_104910_())) return false;
        network.CHANNEL.sendToServer(new thoughts.Settings(settings().enabled, settings().autonomous));
        return true;
    }

    public static void accept(thoughts.Input input) {
        if (!settings().enabled || Minecraft.m_91087_().f_91074_ == null) return;
        // While paused after a failure, the server still gets an unanswered reply so its ticket
        // does not wait forever.
        if (System.currentTimeMillis() < retryAfter) {
            show(status);
            unanswered(input.ticket());
            return;
        }
        int requestGeneration = ++generation;
        // Only one request is in flight; a newer scene cancels the older one, and the generation
        // check drops its late result.
        if (pending != null && !pending.isDone()) pending.cancel(true);
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // The request uses a copy, so settings saved meanwhile cannot change it halfway.
        credentials snapshot = settings.copy();
        status = spanish() ? "Pensando..." : "Thinking...";
        // The companion is the scene text before the first semicolon, so "Jerry;mood=happy" keys
        // history under "Jerry".
        String companion = input.scene().split(";", 2)[0];
        ArrayDeque<String> memories = history.computeIfAbsent(companion, key -> new ArrayDeque<>());
        String scene = input.scene() + "\nRecent decisions: " + String.join("; ", memories);
        pending = think(snapshot, scene, input.words())
                .whenComplete((action, error) -> Minecraft.m_91087_().execute(() -> {
                    // Drops the answer if a newer request or cancel ran, the brain was turned off,
                    // or the player changed server connection.
                    if (generation != requestGeneration || !settings().enabled
                            || connection != Minecraft.m_91087_().m_91403_()) return;
                    pending = null;
                    if (error != null) {
                        protocol.Failure failure = failure(error);
                        LOG.warn("Provider {} failed: {} (HTTP {})", snapshot.provider.label,
                                failure.kind, failure.status);
                        status = message(failure, snapshot);
                        // For example, a LIMIT failure at time t blocks requests until t plus
                        // 20000.
                        retryAfter = System.currentTimeMillis() + pause(failure.kind);
                        show(status);
                        unanswered(input.ticket());
                        return;
                    }
                    LOG.info("Provider {} returned actions {}", snapshot.provider.label, action.actions());
                    if (!announced) {
                        announced = true;
                        show((spanish() ? "Jerry está conectado a " : "Jerry is connected to ")
                                + snapshot.provider.label + ".");
                    }
                    status = action.emotion() == emotion.NEUTRAL
                            ? (spanish() ? "Jerry lo está pensando." : "Jerry is taking it in.")
                            : ((spanish() ? "Jerry se siente " : "Jerry feels ") + action.emotion().label() + ".");
                    memories.addLast(input.words() + " -> " + action.summary());
                    while (memories.size() > 6) memories.removeFirst();
                    decision(input.ticket(), action);
                }));
    }

    /** How long to hold off new requests after a failure of this kind, in milliseconds. */
    static long pause(protocol.Failure.Kind kind) {
        // LIMIT waits 20 s. TIMEOUT, SERVER and NETWORK wait 8 s. KEY, MODEL and SETTINGS wait 60
        // s, and any other kind retries at once.
        return switch (kind) {
            case LIMIT -> 20000;
            case TIMEOUT, SERVER, NETWORK -> 8000;
            case KEY, MODEL, SETTINGS -> 60000;
            default -> 0;
        };
    }

    static CompletableFuture<judgement> think(credentials snapshot, String scene, String words) {
        return CONNECTION.think(snapshot, scene, words);
    }

    public static void test(credentials draft, Consumer<String> report) {
        credentials snapshot = draft.copy();
        // Forced on so the draft is checked and tried as if enabled, without touching live
        // settings or history.
        snapshot.enabled = true;
        try {
            snapshot.validate();
        } catch (RuntimeException error) {
            report.accept(error.getMessage());
            return;
        }
        report.accept(spanish() ? "Probando " + snapshot.provider.label + "..."
                : "Testing " + snapshot.provider.label + "...");
        // A fixed test scene and phrase; the result goes only to report and never to the server.
        think(snapshot, "Phase=1; mood=happy; activity=FOLLOW; this is a connection test",
                "Jerry, sit down please.")
                .whenComplete((decision, error) -> Minecraft.m_91087_().execute(() -> report.accept(
                        error == null ? (spanish() ? "Funciona. " : "Working. ")
                                + snapshot.provider.label + ": " + decision.summary()
                                : message(failure(error), snapshot))));
    }

    public static void models(credentials draft, Consumer<List<String>> found, Consumer<String> report) {
        credentials snapshot = draft.copy();
        List<String> keys = snapshot.keys();
        HttpRequest request;
        try {
            // Uses the first key, or an empty one when none is set, to build the request; build
            // errors go to report.
            request = protocol.models(snapshot, keys.isEmpty() ? "" : keys.get(0));
        } catch (RuntimeException error) {
            report.accept(String.valueOf(error.getMessage()));
            return;
        }
        report.accept(spanish() ? "Buscando modelos..." : "Looking up models...");
        // Sent directly on the shared client rather than through linkage, with a 25 second overall
        // limit.
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .orTimeout(25, TimeUnit.SECONDS)
                .whenComplete((response, error) -> Minecraft.m_91087_().execute(() -> {
                    if (error != null) {
                        report.accept(message(failure(error), snapshot));
                    } else if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        List<String> names = protocol.parseModels(snapshot.api(), response.body());
                        if (names.isEmpty()) report.accept(spanish()
                                ? "La clave funciona, pero no devolvió modelos."
                                : "The key works, but no models came back.");
                        else found.accept(names);
                    } else {
                        report.accept(message(protocol.failure(response.statusCode(), response.body()),
                                snapshot));
                    }
                }));
    }

    /** Unwinds the async wrappers to the provider failure inside. */
    static protocol.Failure failure(Throwable error) {
        Throwable cause = error;
        // Peels wrapper layers, so CompletionException around ExecutionException around a
        // TimeoutException ends at the TimeoutException.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) cause = cause.getCause();
        if (cause instanceof protocol.Failure failure) return failure;
        if (cause instanceof TimeoutException || cause instanceof HttpTimeoutException)
            return new protocol.Failure(protocol.Failure.Kind.TIMEOUT, 0, "");
        // A remaining IllegalArgumentException is reported as FORMAT, and anything else
        // unrecognised as NETWORK.
        if (cause instanceof IllegalArgumentException)
            return new protocol.Failure(protocol.Failure.Kind.FORMAT, 0, "");
        return new protocol.Failure(protocol.Failure.Kind.NETWORK, 0, "");
    }

    static String message(protocol.Failure failure, credentials settings) {
        boolean es = spanish();
        String name = settings.provider.label;
        // The HTTP status appears only when known, for example " (429)"; a status of 0 adds
        // nothing.
        String status = failure.status > 0 ? " (" + failure.status + ")" : "";
        // The key page hint is added only to KEY messages, and only when the provider has a key
        // page.
        String page = settings.provider.keyPage.isBlank()
                ? "" : (es ? " Créala en " : " Get one at ") + settings.provider.keyPage + ".";
        String reason = switch (failure.kind) {
            case KEY -> (es ? name + " rechazó la clave" + status + ". Revisa que esté completa y sea de " + name + "."
                    : name + " rejected the key" + status + ". Check it is complete and belongs to " + name + ".") + page;
            case MODEL -> es ? "El modelo \"" + settings.model + "\" no existe en " + name + status + ". Usa el botón Modelos."
                    : "Model \"" + settings.model + "\" is not available on " + name + status + ". Use the Models button.";
            case SETTINGS -> failure.detail;
            case LIMIT -> es ? name + " está limitando las peticiones" + status + ". Espera un poco o revisa tu cuota."
                    : name + " is rate limiting" + status + ". Wait a little or check your quota.";
            case TIMEOUT -> es ? name + " tardó demasiado en responder." : name + " took too long to answer.";
            case SERVER -> es ? name + " tiene problemas ahora" + status + ". Prueba en un rato."
                    : name + " is having trouble" + status + ". Try again soon.";
            case NETWORK -> settings.provider.needsKey
                    ? (es ? "No pude conectar con " + name + ". Revisa tu internet." : "Could not reach " + name + ". Check your connection.")
                    : (es ? "No hay nada escuchando en " + settings.endpoint + ". ¿Está abierto " + name + "?"
                    : "Nothing is answering at " + settings.endpoint + ". Is " + name + " running?");
            case REQUEST -> es ? name + " no aceptó la petición" + status + "."
                    : name + " did not accept the request" + status + ".";
            case EMPTY -> es ? name + " respondió vacío. Prueba otro modelo."
                    : name + " sent an empty reply. Try another model.";
            case FORMAT -> es ? name + " respondió algo que Jerry no entiende. Prueba otro modelo."
                    : name + " answered in a way Jerry cannot use. Try another model.";
            case BLOCKED -> es ? name + " bloqueó la respuesta." : name + " blocked the reply.";
        };
        // SETTINGS already uses detail as its whole message, so detail is appended only for the
        // other kinds.
        return failure.detail.isBlank() || failure.kind == protocol.Failure.Kind.SETTINGS
                ? reason : reason + " " + failure.detail;
    }

    /** Puts the text in the action bar. The same text is held back for half a
     * minute after it was last shown. */
    private static void show(String text) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        long now = System.currentTimeMillis();
        // Repeating the same text is skipped for 30 seconds, while different text always shows at
        // once.
        if (player == null || (text.equals(lastShown) && now - lastShownAt < 30000)) return;
        lastShown = text;
        lastShownAt = now;
        player.m_5661_(Component.m_237113_(text), true);
    }

    static boolean spanish() {
        try {
            // Falls back to English if the language manager is unavailable or throws.
            return Minecraft.m_91087_().m_91102_().m_264236_().startsWith("es");
        } catch (RuntimeException error) {
            return false;
        }
    }

    private static void decision(UUID ticket, judgement action) {
        // With no connection the decision is dropped, since the server cannot receive it.
        if (Minecraft.m_91087_().m_91403_() != null)
            network.CHANNEL.sendToServer(new thoughts.Decision(ticket, action));
    }

    private static void unanswered(UUID ticket) {
        // Tells the server the ticket got no answer, so it can go on without one.
        if (Minecraft.m_91087_().m_91403_() != null)
            network.CHANNEL.sendToServer(thoughts.Decision.unanswered(ticket));
    }
}
