// Stand-in language-model provider: a loopback HTTP server in the chat-completions shape whose judgement is computed from the owner's words, for running the advisor without a real provider.
package net.minecraftforge.standin.provider;

import com.evtenia.jerry.ai.emotion;
import com.evtenia.jerry.ai.order;
import com.evtenia.jerry.ai.request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public final class Provider {
    /** The chain words obedience splits a chained order at. */
    private static final Pattern CHAIN = Pattern.compile("\\b(?:and then|then|after that|y luego|luego|despues)\\b|;");
    /** At most this many actions, as the provider rules ask. */
    private static final int MAX_ACTIONS = 3;

    private final HttpServer server;
    private final List<String> models;
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong replies = new AtomicLong();

    private Provider(HttpServer server, List<String> models) {
        this.server = server;
        this.models = List.copyOf(models);
    }

    /** Usage: Provider PORT [MODEL ...]; serves http://127.0.0.1:PORT/v1 until the process ends. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: Provider PORT [MODEL ...]");
            System.exit(2);
        }
        Provider provider = start(Integer.parseInt(args[0]), List.of(args).subList(1, args.length));
        System.out.println("[provider] listening at " + provider.address());
    }

    /** Starts on 127.0.0.1 at the port (0 picks a free one); no models given means one, "standin". */
    public static Provider start(int port, List<String> models) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Provider provider = new Provider(server, models.isEmpty() ? List.of("standin") : models);
        server.createContext("/", provider::handle);
        server.start();
        return provider;
    }

    public void stop() {
        server.stop(0);
    }

    /** The API base to type as the custom provider's address. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many requests came in so far. */
    public long received() {
        return received.get();
    }

    /** How many answers were sent so far (the launcher waits for the client to take each in). */
    public long replies() {
        return replies.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        received.incrementAndGet();
        // No Authorization header is checked here; the public chat-completions API answers 401
        // when the bearer key is missing or wrong.
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            // Any path ending in /models or /chat/completions is served, whatever comes before it,
            // whereas the public API serves them only under /v1.
            if (path.endsWith("/models")) {
                if (!method.equals("GET")) send(exchange, 405, error("Use GET for " + path));
                else send(exchange, 200, modelList());
            } else if (path.endsWith("/chat/completions")) {
                if (!method.equals("POST")) send(exchange, 405, error("Use POST for " + path));
                else complete(exchange);
            } else {
                send(exchange, 404, error("No such path: " + path));
            }
        } catch (RuntimeException failure) {
            send(exchange, 500, error(String.valueOf(failure.getMessage())));
        } finally {
            exchange.close();
            replies.incrementAndGet();
        }
    }

    private String modelList() {
        JsonArray data = new JsonArray();
        for (String id : models) {
            JsonObject model = new JsonObject();
            model.addProperty("id", id);
            model.addProperty("object", "model");
            model.addProperty("owned_by", "standin");
            data.add(model);
        }
        JsonObject list = new JsonObject();
        list.addProperty("object", "list");
        list.add("data", data);
        return list.toString();
    }

    private void complete(HttpExchange exchange) throws IOException {
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException unreadable) {
            send(exchange, 400, error("The request body is not a JSON object."));
            return;
        }
        // A request with no model gets 404 here, as an unknown model would, while the public API
        // rejects a missing model with 400.
        String model = body.has("model") && body.get("model").isJsonPrimitive() ? body.get("model").getAsString() : "";
        if (!models.contains(model)) {
            send(exchange, 404, error("The model `" + model + "` does not exist."));
            return;
        }
        if (!body.has("messages") || !body.get("messages").isJsonArray()) {
            send(exchange, 400, error("messages is required."));
            return;
        }
        // Only model and messages are read: temperature, max_tokens, response_format and the other
        // request fields the public API honours are ignored, and the content is computed from the
        // owner's words rather than generated.
        String words = ownerWords(body.getAsJsonArray("messages"));
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", judgement(words).toString());
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", "standin-" + (replies.get() + 1));
        reply.addProperty("object", "chat.completion");
        reply.addProperty("created", System.currentTimeMillis() / 1000L);
        reply.addProperty("model", model);
        // The reply has no usage object, which the public API includes with the token counts of
        // each completion.
        reply.add("choices", choices);
        send(exchange, 200, reply.toString());
    }

    /** The last user message's owner_words; a user message that is not such JSON counts as the words. */
    static String ownerWords(JsonArray messages) {
        String words = "";
        for (JsonElement item : messages) {
            if (!item.isJsonObject()) continue;
            JsonObject message = item.getAsJsonObject();
            if (!message.has("role") || !message.get("role").getAsString().equals("user")) continue;
            String content = text(message.get("content"));
            try {
                JsonObject input = JsonParser.parseString(content).getAsJsonObject();
                words = input.has("owner_words") ? input.get("owner_words").getAsString() : "";
            } catch (RuntimeException notJson) {
                words = content;
            }
        }
        return words;
    }

    private static String text(JsonElement content) {
        if (content == null || content.isJsonNull()) return "";
        if (content.isJsonPrimitive()) return content.getAsString();
        StringBuilder text = new StringBuilder();
        if (content.isJsonArray())
            for (JsonElement part : content.getAsJsonArray())
                if (part.isJsonObject() && part.getAsJsonObject().has("text"))
                    text.append(part.getAsJsonObject().get("text").getAsString());
        return text.toString();
    }

    /**
     * The orders the words name, in order: each chained part read as a parameterized request or a
     * named order, as the mod reads spoken orders. The feeling is the one the words carry; a dog
     * given something it can do is glad, and words that name nothing leave him neutral.
     */
    static JsonObject judgement(String words) {
        List<String> actions = new ArrayList<>();
        for (String part : CHAIN.split(order.normalize(words))) {
            if (part.isBlank() || actions.size() >= MAX_ACTIONS) continue;
            if (request.recognize(part) != null) {
                actions.add(part.strip());
                continue;
            }
            order named = order.recognize(part);
            if (named != order.LISTEN) actions.add(named.name());
        }
        emotion felt = emotion.fromWords(words);
        if (felt == emotion.NEUTRAL && !actions.isEmpty()) felt = emotion.HAPPY;
        JsonObject result = new JsonObject();
        result.addProperty("emotion", felt.name().toLowerCase(Locale.ROOT));
        result.addProperty("intensity", felt == emotion.NEUTRAL ? 0 : 60);
        result.addProperty("seconds", 10);
        JsonArray list = new JsonArray();
        actions.forEach(list::add);
        result.add("actions", list);
        return result;
    }

    /**
     * Errors carry only a message, while the public API's error object also has type, param and
     * code.
     */
    private static String error(String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.add("error", detail);
        return error.toString();
    }

    private void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
