// Stand-in for NeoForge's net.neoforged.neoforge.common.util.ItemStackMap: maps keyed by item stacks.
package net.neoforged.neoforge.common.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

public final class ItemStackMap {
    private ItemStackMap() {
    }

    /**
     * A map (in insertion order) whose keys are equal when they hold the same item with the same components,
     * whatever their counts.
     */
    public static <V> Map<ItemStack, V> createTypeAndTagMap() {
        return new TypeAndTagMap<>();
    }

    private static final class TypeAndTagMap<V> extends AbstractMap<ItemStack, V> {
        private final List<SimpleEntry<ItemStack, V>> entries = new ArrayList<>();

        /**
         * Each lookup walks the entry list in order and returns the first stack with the same item
         * and components, so get, containsKey, put and remove take time linear in the map's size,
         * unlike NeoForge's map, which hashes the item and components.
         */
        private SimpleEntry<ItemStack, V> find(Object key) {
            if (!(key instanceof ItemStack stack)) return null;
            for (SimpleEntry<ItemStack, V> entry : entries) {
                if (ItemStack.isSameItemSameComponents(entry.getKey(), stack)) return entry;
            }
            return null;
        }

        @Override
        public V get(Object key) {
            SimpleEntry<ItemStack, V> entry = find(key);
            return entry == null ? null : entry.getValue();
        }

        @Override
        public boolean containsKey(Object key) {
            return find(key) != null;
        }

        @Override
        public V put(ItemStack key, V value) {
            SimpleEntry<ItemStack, V> entry = find(key);
            if (entry != null) return entry.setValue(value);
            entries.add(new SimpleEntry<>(key, value));
            return null;
        }

        @Override
        public V remove(Object key) {
            SimpleEntry<ItemStack, V> entry = find(key);
            if (entry == null) return null;
            entries.removeIf(candidate -> candidate == entry);
            return entry.getValue();
        }

        @Override
        public Set<Entry<ItemStack, V>> entrySet() {
            return new AbstractSet<>() {
                @Override
                public Iterator<Entry<ItemStack, V>> iterator() {
                    Iterator<SimpleEntry<ItemStack, V>> it = entries.iterator();
                    return new Iterator<>() {
                        @Override
                        public boolean hasNext() {
                            return it.hasNext();
                        }

                        @Override
                        public Entry<ItemStack, V> next() {
                            return it.next();
                        }

                        @Override
                        public void remove() {
                            it.remove();
                        }
                    };
                }

                @Override
                public int size() {
                    return entries.size();
                }
            };
        }
    }
}
