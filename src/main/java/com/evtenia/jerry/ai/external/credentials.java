/*
 * The player's external-brain and microphone settings, edited on the settings screen and kept as
 * JSON in config/jerry/brain.json. Provider names each supported service with its API style, its
 * automatic address, a default model and where to get a key; address, uri and modelsUri turn the
 * chosen provider and the optional manual address into the request endpoints. keys splits the key
 * box into several keys, validate refuses settings that cannot make a request (with a message
 * meant for the player), and save refuses an unusable noise threshold.
 */
package com.evtenia.jerry.ai.external;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class credentials {
    /** How a provider's requests and replies are laid out (see protocol.request and text). */
    public enum Api {
        GEMINI, ANTHROPIC, CHAT
    }

    /**
     * Cycled in this order by the settings screen. url is the automatic address (blank when the
     * player must give one), model the default model id, keyPage where a key is made (blank for
     * services run on the player's own computer), needsKey whether requests need a key at all.
     */
    public enum Provider {
        OPENAI("OpenAI", Api.CHAT, "https://api.openai.com/v1", "gpt-4.1-mini",
                "https://platform.openai.com/api-keys", true),
        GEMINI("Google Gemini", Api.GEMINI, "https://generativelanguage.googleapis.com/v1beta", "gemini-2.5-flash",
                "https://aistudio.google.com/apikey", true),
        ANTHROPIC("Anthropic Claude", Api.ANTHROPIC, "https://api.anthropic.com/v1", "claude-3-5-haiku-latest",
                "https://console.anthropic.com/settings/keys", true),
        GROQ("Groq", Api.CHAT, "https://api.groq.com/openai/v1", "llama-3.3-70b-versatile",
                "https://console.groq.com/keys", true),
        DEEPSEEK("DeepSeek", Api.CHAT, "https://api.deepseek.com", "deepseek-chat",
                "https://platform.deepseek.com/api_keys", true),
        MISTRAL("Mistral", Api.CHAT, "https://api.mistral.ai/v1", "mistral-small-latest",
                "https://console.mistral.ai/api-keys", true),
        OPENROUTER("OpenRouter", Api.CHAT, "https://openrouter.ai/api/v1", "openai/gpt-4.1-mini",
                "https://openrouter.ai/keys", true),
        CUSTOM("Custom (OpenAI-compatible)", Api.CHAT, "", "", "", false);

        public final String label;
        public final Api api;
        public final String url;
        public final String model;
        public final String keyPage;
        public final boolean needsKey;

        Provider(String label, Api api, String url, String model, String keyPage, boolean needsKey) {
            this.label = label;
            this.api = api;
            this.url = url;
            this.model = model;
            this.keyPage = keyPage;
            this.needsKey = needsKey;
        }
    }

    /** Same default as the client config's microphoneThreshold. */
    private static final double THRESHOLD = 0.025;
    private static final double MIN_THRESHOLD = 0.002;
    private static final double MAX_THRESHOLD = 0.5;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .serializeSpecialFloatingPointValues().create();

    public boolean enabled;
    public boolean autonomous;
    public Provider provider = Provider.OPENAI;
    /** Manual server address; blank means the provider's automatic one. */
    public String endpoint = "";
    public String model = provider.model;
    /** One key, or several separated by commas. */
    public String key = "";

    public String microphone = "";
    public boolean requireName = true;
    public boolean microphoneMeter = true;
    public boolean continuousListening;
    public boolean adaptiveNoise = true;
    public boolean quickControls = true;
    public boolean enhancedListening;
    /** "auto", "en" or "es". */
    public String voiceLanguage = "auto";
    public double threshold = THRESHOLD;
    /** 1, 2, 4 or 8. */
    public double microphoneGain = 1.0;

    public credentials() {
    }

    /** Defaults when the file does not exist; a file that cannot be read or parsed throws. */
    public static credentials load(Path path) throws IOException {
        if (!Files.exists(path)) return new credentials();
        credentials loaded;
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            loaded = GSON.fromJson(reader, credentials.class);
        } catch (RuntimeException error) {
            throw new IOException("Unreadable settings: " + path, error);
        }
        if (loaded == null) return new credentials();
        loaded.repair();
        return loaded;
    }

    /**
     * Written to a temporary file beside the target and moved over it, so a failed write never
     * leaves half a file. An unparsable or out-of-range noise threshold is refused first.
     */
    public void save(Path path) throws IOException {
        if (!Double.isFinite(threshold) || threshold < MIN_THRESHOLD || threshold > MAX_THRESHOLD)
            throw new IllegalArgumentException("Noise threshold must be a number from 0.002 to 0.5.");
        credentials copy = copy();
        copy.repair();
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(copy), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailed) {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public credentials copy() {
        credentials copy = new credentials();
        copy.enabled = enabled;
        copy.autonomous = autonomous;
        copy.provider = provider;
        copy.endpoint = endpoint;
        copy.model = model;
        copy.key = key;
        copy.microphone = microphone;
        copy.requireName = requireName;
        copy.microphoneMeter = microphoneMeter;
        copy.continuousListening = continuousListening;
        copy.adaptiveNoise = adaptiveNoise;
        copy.quickControls = quickControls;
        copy.enhancedListening = enhancedListening;
        copy.voiceLanguage = voiceLanguage;
        copy.threshold = threshold;
        copy.microphoneGain = microphoneGain;
        return copy;
    }

    /** Fills what an older or hand-edited file left out or got wrong. */
    private void repair() {
        if (provider == null) provider = Provider.OPENAI;
        if (endpoint == null) endpoint = "";
        if (model == null) model = provider.model;
        if (key == null) key = "";
        if (microphone == null) microphone = "";
        if (voiceLanguage == null || voiceLanguage.isBlank()) voiceLanguage = "auto";
        if (microphoneGain != 1 && microphoneGain != 2 && microphoneGain != 4 && microphoneGain != 8)
            microphoneGain = 1;
    }

    /**
     * Throws an IllegalArgumentException whose message is the whole message shown to the player
     * (linkage hands it on as a SETTINGS failure with that detail). Checks that
     * provider control is on, that the address is an http or https URL, that a key is present
     * where the provider needs one, and that the model id is usable.
     */
    public void validate() {
        if (provider == null) throw settings("Choose a provider.");
        if (!enabled) throw settings("Provider control is off.");
        String address = address();
        if (address.isBlank())
            throw settings("Enter the server address of " + provider.label + ".");
        URI base;
        try {
            base = new URI(address);
        } catch (URISyntaxException error) {
            throw settings("The server address is not a valid URL.");
        }
        String scheme = base.getScheme() == null ? "" : base.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https") || base.getHost() == null)
            throw settings("The server address must start with http:// or https:// and name a host.");
        if (provider.needsKey && keys().isEmpty())
            throw settings("Paste an API key for " + provider.label
                    + (provider.keyPage.isBlank() ? "." : " from " + provider.keyPage + "."));
        String id = model == null ? "" : model.strip();
        if (id.isEmpty() && (provider.needsKey || provider.api != Api.CHAT))
            throw settings("Enter a model ID, or use the Models button.");
        if (!id.matches("[^\\s\"\\\\?#]*"))
            throw settings("The model ID cannot contain spaces, quotes, ? or #.");
    }

    private static IllegalArgumentException settings(String message) {
        return new IllegalArgumentException(message);
    }

    /** The key box split at commas, semicolons and whitespace; blanks and repeats dropped. */
    public List<String> keys() {
        List<String> keys = new ArrayList<>();
        if (key == null) return keys;
        for (String part : key.split("[,;\\s]+")) {
            String value = part.strip();
            if (!value.isEmpty() && !keys.contains(value)) keys.add(value);
        }
        return keys;
    }

    public Api api() {
        return provider == null ? Api.CHAT : provider.api;
    }

    /** The manual address when one is given, otherwise the provider's automatic one. */
    public String address() {
        String manual = endpoint == null ? "" : endpoint.strip();
        return !manual.isEmpty() ? manual : provider == null ? "" : provider.url;
    }

    /**
     * The request endpoint. The address is the API base (e.g. ".../v1") to which the API's path is
     * added; an address that already ends in that path is used as it is. Gemini puts the model in
     * the path.
     */
    public URI uri() {
        String base = base();
        return URI.create(switch (api()) {
            case CHAT -> base + "/chat/completions";
            case ANTHROPIC -> base + "/messages";
            case GEMINI -> base + "/models/" + (model == null ? "" : model.strip()) + ":generateContent";
        });
    }

    /** The model-listing endpoint beside uri(). */
    public URI modelsUri() {
        return URI.create(base() + "/models");
    }

    /** The address without a trailing slash or a trailing endpoint path. */
    private String base() {
        String base = address();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        for (String path : new String[] {"/chat/completions", "/messages", "/models"}) {
            if (base.endsWith(path)) return base.substring(0, base.length() - path.length());
        }
        int generate = base.indexOf("/models/");
        if (api() == Api.GEMINI && generate >= 0 && base.endsWith(":generateContent"))
            return base.substring(0, generate);
        return base;
    }

    /**
     * The least RMS level that counts as voice. An unusable stored value falls back to the
     * default; automatic sensitivity halves it (never below the minimum) so the adaptive noise
     * floor decides more of the gate.
     */
    public double recognitionThreshold() {
        double value = Double.isFinite(threshold)
                ? Math.max(MIN_THRESHOLD, Math.min(MAX_THRESHOLD, threshold)) : THRESHOLD;
        return enhancedListening ? Math.max(MIN_THRESHOLD, value * 0.5) : value;
    }
}
