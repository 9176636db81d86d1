// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: a TOML config specification built from
// paths, defaults, comments and validators; its values read the data that ConfigTracker loaded.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;

import net.neoforged.fml.config.IConfigSpec;

public final class ModConfigSpec implements IConfigSpec {
    private final List<ValueSpec> values;
    private final Map<List<String>, String> sectionComments;
    private volatile CommentedConfig data;

    private ModConfigSpec(List<ValueSpec> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    @Override
    public void acceptConfig(CommentedConfig data) {
        this.data = data;
    }

    @Override
    public int correct(CommentedConfig config) {
        int changes = 0;
        Set<List<String>> sections = new HashSet<>();
        for (ValueSpec value : values) {
            // A parent written as a plain value instead of a table cannot hold the entry: drop it.
            for (int i = 1; i < value.path.size(); i++) {
                List<String> parent = value.path.subList(0, i);
                sections.add(List.copyOf(parent));
                Object existing = config.get(parent);
                if (existing != null && !(existing instanceof Config)) {
                    config.remove(parent);
                    changes++;
                }
            }
            Object raw = config.get(value.path);
            if (raw == null || !value.validator.test(raw)) {
                config.set(value.path, raw == null ? value.defaultCopy() : value.corrector.apply(raw));
                changes++;
            }
            if (value.comment != null) config.setComment(value.path, value.comment);
        }
        for (List<String> section : sections) {
            String comment = sectionComments.get(section);
            if (comment != null) config.setComment(section, comment);
        }
        changes += removeUnknown(config, new ArrayList<>(), sections);
        return changes;
    }

    private int removeUnknown(Config config, List<String> prefix, Set<List<String>> sections) {
        int removed = 0;
        List<String> keys = new ArrayList<>();
        for (Config.Entry entry : config.entrySet()) keys.add(entry.getKey());
        for (String key : keys) {
            List<String> path = new ArrayList<>(prefix);
            path.add(key);
            Object value = config.get(List.of(key));
            if (sections.contains(path) && value instanceof Config sub) {
                removed += removeUnknown(sub, path, sections);
            } else if (values.stream().noneMatch(spec -> spec.path.equals(path))) {
                config.remove(List.of(key));
                removed++;
            }
        }
        return removed;
    }

    private static final class ValueSpec {
        final List<String> path;
        final Object defaultValue;
        final String comment;
        final Predicate<Object> validator;
        final Function<Object, Object> corrector;

        ValueSpec(List<String> path, Object defaultValue, String comment, Predicate<Object> validator,
                Function<Object, Object> corrector) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
            this.corrector = corrector == null ? raw -> defaultCopy() : corrector;
        }

        Object defaultCopy() {
            return defaultValue instanceof List<?> list ? new ArrayList<>(list) : defaultValue;
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ValueSpec> specs = new ArrayList<>();
        private final List<ConfigValue<?>> created = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String pendingComment;

        public Builder() {
        }

        /** Comment for the next value or section; several strings become several comment lines. */
        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            List<String> parts = split(path);
            currentPath.addAll(parts);
            if (pendingComment != null) {
                sectionComments.put(List.copyOf(currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " levels from " + currentPath);
            }
            for (int i = 0; i < count; i++) currentPath.removeLast();
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue), defaultValue,
                    raw -> raw instanceof Boolean, null, null);
        }

        /** A value of any type; only {@code validator} decides whether a loaded value is kept. */
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            if (!validator.test(defaultValue)) {
                throw new IllegalArgumentException("Default of " + path + " fails its own validator: " + defaultValue);
            }
            return add(new ConfigValue<>(fullPath(path), defaultValue), defaultValue, validator, null, null);
        }

        /** An int in [min, max]; a loaded number outside is clamped into the range, anything else reset. */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (min > max || defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Bad range for " + path + ": " + defaultValue + " in " + min + ".." + max);
            }
            Predicate<Object> inRange = raw -> wholeNumber(raw) && ((Number) raw).longValue() >= min
                    && ((Number) raw).longValue() <= max;
            Function<Object, Object> clamp = raw -> wholeNumber(raw)
                    ? (int) Math.max(min, Math.min(max, ((Number) raw).longValue())) : defaultValue;
            return add(new IntValue(fullPath(path), defaultValue), defaultValue, inRange, clamp,
                    "Range: " + min + " ~ " + max);
        }

        /**
         * A list whose elements pass {@code elementValidator}; empty lists are allowed. A refused list is reset
         * to the default. A value that is not a list is judged by {@code elementValidator} as one element, so a
         * spec whose validators accept anything keeps every value exactly as written and leaves all checking
         * to the code that reads it (the takeover config relies on this to keep its last valid policy).
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            // A non-list is judged as one element here; NeoForge refuses any value that is not a
            // list.
            Predicate<Object> validator = raw -> raw instanceof List<?> list
                    ? list.stream().allMatch(elementValidator) : elementValidator.test(raw);
            if (!validator.test(defaultValue)) {
                throw new IllegalArgumentException("Default of " + path + " fails its own validator: " + defaultValue);
            }
            return add(new ConfigValue<>(fullPath(path), List.copyOf(defaultValue)), defaultValue, validator,
                    null, null);
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Config spec built with unclosed sections " + currentPath);
            }
            ModConfigSpec spec = new ModConfigSpec(specs, sectionComments);
            for (ConfigValue<?> value : created) value.spec = spec;
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value, Object defaultValue, Predicate<Object> validator,
                Function<Object, Object> corrector, String extraComment) {
            for (ValueSpec spec : specs) {
                if (spec.path.equals(value.path)) throw new IllegalArgumentException("Duplicate config path " + value.path);
            }
            String comment = pendingComment;
            if (extraComment != null) comment = comment == null ? extraComment : comment + "\n" + extraComment;
            pendingComment = null;
            specs.add(new ValueSpec(value.path, defaultValue, comment, validator, corrector));
            created.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }

        private static boolean wholeNumber(Object raw) {
            return raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte;
        }
    }

    /**
     * One value of the spec. Before its config is loaded (and after it is unloaded) {@link #get()} gives the
     * default, so code may read settings at any time.
     */
    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        final List<String> path;
        private final T defaultValue;
        volatile ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        /** The loaded value as written in the file (after correction), or the default while not loaded. */
        @Override
        public T get() {
            // Not loaded gives the default here; NeoForge's get() throws IllegalStateException
            // instead.
            Object raw = raw();
            return raw == null ? defaultValue : convert(raw);
        }

        /** Changes the loaded value in memory ({@code ConfigTracker.save} writes it to the file). */
        public void set(T value) {
            CommentedConfig data = spec == null ? null : spec.data;
            if (data == null) throw new IllegalStateException("Cannot set config value " + path + " before its config is loaded");
            data.set(path, value);
        }

        Object raw() {
            CommentedConfig data = spec == null ? null : spec.data;
            return data == null ? null : data.get(path);
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }
}
