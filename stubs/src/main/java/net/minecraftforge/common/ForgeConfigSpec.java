// Stand-in for Forge's ForgeConfigSpec: named values with defaults, ranges and comments, loaded from plain
// `key = value` text, for running the mod without the game.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * Sets each known key from its text; unknown keys are ignored, and a text that does not parse or is out
     * of range leaves the default, as Forge corrects a bad entry. Returns the keys that were refused.
     */
    public List<String> load(Map<String, String> entries) {
        List<String> refused = new ArrayList<>();
        for (Map.Entry<String, String> e : entries.entrySet()) {
            ConfigValue<?> value = values.get(e.getKey().trim());
            if (value != null && !value.setFromText(e.getValue().trim())) refused.add(e.getKey());
        }
        return refused;
    }

    // Puts every value back to its default.
    public void reset() {
        values.values().forEach(ConfigValue::reset);
    }

    // The spec as `key = value` lines with its comments, as a file the launcher may write.
    public String toText() {
        StringBuilder out = new StringBuilder();
        for (ConfigValue<?> v : values.values()) {
            for (String line : v.comment) out.append("# ").append(line).append('\n');
            if (v.rangeText() != null) out.append("# Range: ").append(v.rangeText()).append('\n');
            out.append(v.path).append(" = ").append(v.get()).append("\n\n");
        }
        return out.toString();
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> comment = new ArrayList<>();

        public Builder comment(String line) {
            comment.add(line);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            Function<String, T> parse;
            if (type == String.class) parse = text -> (T) unquote(text);
            else if (type == Integer.class) parse = text -> (T) Integer.valueOf(text);
            else if (type == Long.class) parse = text -> (T) Long.valueOf(text);
            else if (type == Double.class) parse = text -> (T) Double.valueOf(text);
            else if (type == Boolean.class) parse = text -> (T) parseBoolean(text);
            else throw new IllegalArgumentException("Unsupported config type " + type.getName() + " for " + name);
            return add(new ConfigValue<>(key(name), defaultValue, parse));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private String key(String name) {
            return name;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.containsKey(value.path))
                throw new IllegalArgumentException("Config value " + value.path + " is defined twice");
            value.comment.addAll(comment);
            comment.clear();
            values.put(value.path, value);
            return value;
        }
    }

    private static String unquote(String text) {
        return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }

    private static Boolean parseBoolean(String text) {
        if (text.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (text.equalsIgnoreCase("false")) return Boolean.FALSE;
        throw new IllegalArgumentException("not a boolean: " + text);
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        final List<String> comment = new ArrayList<>();
        private final T defaultValue;
        private final Function<String, T> parser;
        private volatile T value;

        ConfigValue(String path, T defaultValue, Function<String, T> parser) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        public void reset() {
            value = defaultValue;
        }

        boolean valid(T candidate) {
            return candidate != null;
        }

        String rangeText() {
            return null;
        }

        boolean setFromText(String text) {
            T parsed;
            try {
                parsed = parser.apply(text);
            } catch (RuntimeException e) {
                value = defaultValue;
                return false;
            }
            if (!valid(parsed)) {
                value = defaultValue;
                return false;
            }
            value = parsed;
            return true;
        }

        @Override
        public String toString() {
            return path + "=" + value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, ForgeConfigSpec::parseBoolean);
        }
    }

    // a number kept within [min, max]
    static class RangedValue<T extends Number> extends ConfigValue<T> {
        private final T min;
        private final T max;

        RangedValue(String path, T defaultValue, T min, T max, Function<String, T> parser) {
            super(path, defaultValue, parser);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(T candidate) {
            return candidate != null && candidate.doubleValue() >= min.doubleValue() && candidate.doubleValue() <= max.doubleValue();
        }

        @Override
        String rangeText() {
            return min + " ~ " + max;
        }
    }

    public static class IntValue extends RangedValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, min, max, text -> Integer.valueOf(text));
        }
    }

    public static class DoubleValue extends RangedValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, min, max, text -> Double.valueOf(text));
        }
    }
}
