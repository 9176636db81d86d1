// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: the changes of a stack's components
// against its item's defaults (a value that was set, or an empty Optional for a removed default).
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private final Map<DataComponentType<?>, Optional<?>> changes;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) { this.changes = changes; }

    /** The difference of {@code actual} against {@code prototype}. */
    public static DataComponentPatch between(DataComponentMap prototype, DataComponentMap actual) {
        var changes = new LinkedHashMap<DataComponentType<?>, Optional<?>>();
        for (var entry : actual) {
            if (!entry.getValue().equals(prototype.get(entry.getKey()))) changes.put(entry.getKey(), Optional.of(entry.getValue()));
        }
        for (var type : prototype.keySet()) {
            if (!actual.has(type)) changes.put(type, Optional.empty());
        }
        return changes.isEmpty() ? EMPTY : new DataComponentPatch(Collections.unmodifiableMap(changes));
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return changes.entrySet(); }

    public boolean isEmpty() { return changes.isEmpty(); }

    public int size() { return changes.size(); }

    @Override
    public boolean equals(Object o) { return o instanceof DataComponentPatch p && p.changes.equals(changes); }

    @Override
    public int hashCode() { return changes.hashCode(); }
}
