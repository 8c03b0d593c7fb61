// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.common;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

/**
 * A config file's layout: each value with its path, default, comment and check. Backed by a
 * night-config TOML file once loaded; before that, values read as their defaults.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final List<Section> sections;
    private CommentedConfig config;

    private record Section(List<String> path, String comment) {}

    private ForgeConfigSpec(List<ConfigValue<?>> values, List<Section> sections) {
        this.values = values;
        this.sections = sections;
    }

    public boolean isLoaded() { return config != null; }

    /** The values in the order they were defined. */
    public List<ConfigValue<?>> getValues() { return Collections.unmodifiableList(values); }

    /** Uses the given config (values missing or invalid in it are set to their defaults). Returns true if any was corrected. */
    public boolean setConfig(CommentedConfig data) {
        // Forge's setConfig returns nothing, accepts null and saves a file config itself after
        // correcting it; this one only reports whether anything was corrected, so the caller must
        // save, as load does.
        config = data;
        boolean corrected = false;
        for (Section s : sections) if (s.comment() != null) data.setComment(s.path(), s.comment());
        for (ConfigValue<?> v : values) {
            Object raw = data.contains(v.path) ? data.get(v.path) : null;
            Object fixed = v.correct(raw);
            if (fixed != raw) {
                data.set(v.path, fixed);
                corrected = true;
            }
            String note = v.comment == null ? v.rangeNote : v.rangeNote == null ? v.comment : v.comment + "\n" + v.rangeNote;
            if (note != null) data.setComment(v.path, note);
            v.cached = null;
        }
        return corrected;
    }

    /** Loads the TOML file (written with the defaults when absent or incomplete). */
    public CommentedFileConfig load(Path file) {
        // Forge's ForgeConfigSpec has no load(Path); Forge opens the TOML file itself when the
        // mod's config is registered.
        try {
            java.nio.file.Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
        data.load();
        boolean absent = !java.nio.file.Files.exists(file);
        if (setConfig(data) || absent) data.save();
        return data;
    }

    /** Writes the current values back to the file. */
    public void save() {
        if (config instanceof FileConfig file) file.save();
    }

    /** Builds a spec: push/pop name sections, comment() applies to the next define. */
    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<Section> sections = new ArrayList<>();
        private final List<String> current = new ArrayList<>();
        private String comment;
        private ForgeConfigSpec built;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /**
         * Ignored here; Forge keeps the key as the next defined value's translation key.
         */
        public Builder translation(String key) { return this; }

        /**
         * Ignored here; Forge marks the next defined value as needing a world restart.
         */
        public Builder worldRestart() { return this; }

        public Builder push(String name) { return push(split(name)); }

        public Builder push(List<String> names) {
            current.addAll(names);
            sections.add(new Section(List.copyOf(current), takeComment()));
            return this;
        }

        public Builder pop() { return pop(1); }

        public Builder pop(int count) {
            if (count > current.size()) throw new IllegalStateException("pop() without push()");
            for (int i = 0; i < count; i++) current.remove(current.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(this, fullPath(path), defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return define(path, defaultValue, o -> o != null && type.isInstance(o));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(this, fullPath(path), defaultValue, validator));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                             Predicate<Object> elementValidator) {
            return add(new ListValue<>(this, fullPath(path), defaultValue, elementValidator));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(this, fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(this, fullPath(path), defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(this, fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, fullPath(path), defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("missing pop() for " + current);
            built = new ForgeConfigSpec(List.copyOf(values), List.copyOf(sections));
            return built;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = takeComment();
            values.add(value);
            return value;
        }

        private String takeComment() {
            String c = comment;
            comment = null;
            return c;
        }

        private List<String> fullPath(String path) {
            List<String> p = new ArrayList<>(current);
            p.addAll(split(path));
            return List.copyOf(p);
        }

        private static List<String> split(String path) { return Arrays.asList(path.split("\\.")); }
    }

    /** One setting: get() reads the loaded file (the default before loading), set() changes it. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final Builder builder;
        final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        String comment;
        String rangeNote;
        T cached;

        ConfigValue(Builder builder, List<String> path, T defaultValue, Predicate<Object> validator) {
            this.builder = builder;
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public List<String> getPath() { return path; }

        public T getDefault() { return defaultValue; }

        private ForgeConfigSpec spec() {
            if (builder.built == null) throw new IllegalStateException("config value read before build(): " + path);
            return builder.built;
        }

        @Override
        public T get() {
            ForgeConfigSpec spec = spec();
            if (spec.config == null) return defaultValue;
            if (cached == null) {
                Object raw = spec.config.get(path);
                cached = raw == null ? defaultValue : convert(raw);
            }
            return cached;
        }

        public void set(T value) {
            ForgeConfigSpec spec = spec();
            cached = null;
            if (spec.config != null) spec.config.set(path, value);
        }

        public void save() { spec().save(); }

        public void clearCache() { cached = null; }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }

        /** The value to store: raw when valid, else a corrected one (the default). */
        Object correct(Object raw) { return raw != null && validator.test(raw) ? raw : defaultValue; }

        @Override
        public String toString() { return String.join(".", path) + "=" + get(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder b, List<String> path, boolean defaultValue) {
            super(b, path, defaultValue, o -> o instanceof Boolean);
        }
    }

    /** An int in [min, max]; a number outside is clamped into the range. */
    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(Builder b, List<String> path, int defaultValue, int min, int max) {
            super(b, path, defaultValue, o -> o instanceof Number);
            this.min = min;
            this.max = max;
            rangeComment(this, min, max);
        }

        @Override
        Integer convert(Object raw) { return ((Number) raw).intValue(); }

        @Override
        Object correct(Object raw) {
            if (!(raw instanceof Number n)) return getDefault();
            long v = n.longValue();
            return v < min ? (Object) min : v > max ? (Object) max : raw;
        }
    }

    /** A long in [min, max]; a number outside is clamped into the range. */
    public static class LongValue extends ConfigValue<Long> {
        private final long min;
        private final long max;

        LongValue(Builder b, List<String> path, long defaultValue, long min, long max) {
            super(b, path, defaultValue, o -> o instanceof Number);
            this.min = min;
            this.max = max;
            rangeComment(this, min, max);
        }

        @Override
        Long convert(Object raw) { return ((Number) raw).longValue(); }

        @Override
        Object correct(Object raw) {
            if (!(raw instanceof Number n)) return getDefault();
            long v = n.longValue();
            return v < min ? (Object) min : v > max ? (Object) max : raw;
        }
    }

    /** A double in [min, max]; a number outside is clamped into the range. */
    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(Builder b, List<String> path, double defaultValue, double min, double max) {
            super(b, path, defaultValue, o -> o instanceof Number);
            this.min = min;
            this.max = max;
            rangeComment(this, min, max);
        }

        @Override
        Double convert(Object raw) { return ((Number) raw).doubleValue(); }

        @Override
        Object correct(Object raw) {
            if (!(raw instanceof Number n)) return getDefault();
            double v = n.doubleValue();
            return v < min ? (Object) min : v > max ? (Object) max : raw;
        }
    }

    public static class EnumValue<V extends Enum<V>> extends ConfigValue<V> {
        private final Class<V> type;

        EnumValue(Builder b, List<String> path, V defaultValue) {
            // Only exact constant names pass here, and convert uses Enum.valueOf, which is
            // case-sensitive; Forge's defineEnum(path, default) matches names while ignoring case.
            super(b, path, defaultValue, o -> o instanceof Enum<?> || o instanceof String s && names(defaultValue).contains(s));
            this.type = defaultValue.getDeclaringClass();
        }

        private static List<String> names(Enum<?> e) {
            return Arrays.stream(e.getDeclaringClass().getEnumConstants()).map(Enum::name).toList();
        }

        @Override
        V convert(Object raw) { return raw instanceof String s ? Enum.valueOf(type, s) : type.cast(raw); }
    }

    /** A list setting; elements that fail the check are dropped. */
    static class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;

        ListValue(Builder b, List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            super(b, path, defaultValue, o -> o instanceof List<?>);
            this.elementValidator = elementValidator;
        }

        @Override
        Object correct(Object raw) {
            if (!(raw instanceof List<?> list)) return new ArrayList<>(getDefault());
            if (list.stream().allMatch(elementValidator)) return raw;
            return new ArrayList<>(list.stream().filter(elementValidator).toList());
        }
    }

    /** The range line written under a ranged value's comment. */
    private static void rangeComment(ConfigValue<?> v, Object min, Object max) {
        v.rangeNote = "Range: " + min + " ~ " + max;
    }
}
