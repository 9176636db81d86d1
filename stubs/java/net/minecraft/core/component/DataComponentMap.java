// Stand-in for Minecraft's net.minecraft.core.component.DataComponentMap: a read-only map of components, its
// builder (with NeoForge's Supplier overload), and NBT saving of the persistent components.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Iteration here yields Map entries, while Minecraft's DataComponentMap yields TypedDataComponent
 * values.
 */
public interface DataComponentMap extends Iterable<Map.Entry<DataComponentType<?>, Object>> {
    DataComponentMap EMPTY = new Simple(Map.of());

    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    default boolean has(DataComponentType<?> type) { return get(type) != null; }

    default boolean isEmpty() { return keySet().isEmpty(); }

    default int size() { return keySet().size(); }

    static Builder builder() { return new Builder(); }

    /** Map view over the given entries (kept as given, so callers pass an unmodifiable or private map). */
    static DataComponentMap of(Map<DataComponentType<?>, Object> entries) { return new Simple(entries); }

    /** Saves every persistent component under its registry id; transient or unregistered ones are skipped. */
    static CompoundTag save(DataComponentMap map) {
        var tag = new CompoundTag();
        for (var entry : map) {
            encode(entry.getKey(), entry.getValue(), tag);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> void encode(DataComponentType<T> type, Object value, CompoundTag into) {
        ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
        if (id != null && type.codec() != null) into.put(id.toString(), type.codec().encode((T) value));
    }

    /** Reads what {@link #save} wrote; unknown ids are skipped. */
    static DataComponentMap load(CompoundTag tag) {
        var map = new LinkedHashMap<DataComponentType<?>, Object>();
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
            if (type != null && type.codec() != null) map.put(type, decode(type, tag.get(key)));
        }
        return new Simple(Collections.unmodifiableMap(map));
    }

    private static <T> T decode(DataComponentType<T> type, Tag tag) {
        return type.codec().decode(tag);
    }

    record Simple(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }

        @Override
        public Set<DataComponentType<?>> keySet() { return Collections.unmodifiableSet(map.keySet()); }

        @Override
        public java.util.Iterator<Map.Entry<DataComponentType<?>, Object>> iterator() {
            return Collections.unmodifiableMap(map).entrySet().iterator();
        }
    }

    final class Builder {
        private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();

        /** Sets the component; a null value removes it. */
        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) map.remove(type);
            else map.put(type, value);
            return this;
        }

        /** NeoForge's overload taking a deferred holder. */
        public <T> Builder set(Supplier<? extends DataComponentType<T>> type, T value) {
            return set(type.get(), value);
        }

        public Builder addAll(DataComponentMap other) {
            for (var entry : other) map.put(entry.getKey(), entry.getValue());
            return this;
        }

        public DataComponentMap build() { return new Simple(Collections.unmodifiableMap(new LinkedHashMap<>(map))); }
    }
}
