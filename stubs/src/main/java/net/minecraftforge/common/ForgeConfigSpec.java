// Stand-in for Forge's ForgeConfigSpec: named values with defaults, ranges and comments, loaded from and written
// to a night-config TOML config, for running the mod without the game.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * Sets each value the config holds; unknown keys are ignored, and a value of another type or out of range
     * leaves the default, as Forge corrects a bad entry. Returns the keys that were refused.
     */
    public List<String> load(UnmodifiableConfig data) {
        // Forge's spec has no load; there the mod loader binds the spec to its file config
        // instead.
        List<String> refused = new ArrayList<>();
        for (ConfigValue<?> value : values.values()) {
            Object raw = data.get(value.path);
            if (raw != null && !value.set(raw)) refused.add(value.path);
        }
        return refused;
    }

    // Puts every value back to its default.
    public void reset() {
        values.values().forEach(ConfigValue::reset);
    }

    // The spec's values with their comments, in order, as a TOML config the launcher may write.
    public CommentedConfig toConfig() {
        CommentedConfig data = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values.values()) {
            List<String> lines = new ArrayList<>(v.comment);
            if (v.rangeText() != null) lines.add("Range: " + v.rangeText());
            data.set(v.path, v.get());
            if (!lines.isEmpty()) data.setComment(v.path, " " + String.join("\n ", lines));
        }
        return data;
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

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(key(name), defaultValue));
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

        /**
         * The name is used as the whole key, with no push/pop sections, unlike Forge's builder,
         * which puts the current section path in front.
         */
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

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        final List<String> comment = new ArrayList<>();
        private final T defaultValue;
        private volatile T value;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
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

        // the read value when it has this value's type, else null
        @SuppressWarnings("unchecked")
        T cast(Object raw) {
            return defaultValue.getClass().isInstance(raw) ? (T) raw : null;
        }

        /**
         * Package-private and fed raw read values, while Forge's public set(T) writes into the
         * loaded config; this stub has no public setter.
         */
        boolean set(Object raw) {
            T parsed = cast(raw);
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
            super(path, defaultValue);
        }
    }

    // a number kept within [min, max]
    static class RangedValue<T extends Number> extends ConfigValue<T> {
        private final T min;
        private final T max;

        RangedValue(String path, T defaultValue, T min, T max) {
            super(path, defaultValue);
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
            super(path, defaultValue, min, max);
        }
    }

    public static class DoubleValue extends RangedValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, min, max);
        }

        // a whole number is read as a double too
        @Override
        Double cast(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : null;
        }
    }
}
