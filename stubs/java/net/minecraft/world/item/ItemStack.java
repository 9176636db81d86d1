// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item, a count and a component map (the item's
// defaults plus changes), with copying, comparison and NBT saving/loading of the persistent components.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();

    private final Item item;
    private final Map<DataComponentType<?>, Object> components;
    private int count;

    private ItemStack() {
        this.item = null;
        this.components = new LinkedHashMap<>();
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.components = new LinkedHashMap<>();
        for (var entry : this.item.components()) components.put(entry.getKey(), entry.getValue());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) { setCount(count + amount); }

    public boolean is(Item other) { return getItem() == other; }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    // components

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return isEmpty() ? null : (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    /** Sets a component (null removes it) and returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    public DataComponentMap getComponents() {
        return isEmpty() ? DataComponentMap.EMPTY : DataComponentMap.of(Collections.unmodifiableMap(components));
    }

    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : DataComponentPatch.between(item.components(), getComponents());
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    // copies and comparison

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }

    public ItemStack copyWithCount(int count) {
        // A count of zero or less gives EMPTY here; Minecraft returns a new copy holding that
        // count, which then reads as empty.
        if (isEmpty() || count <= 0) return EMPTY;
        return new ItemStack(item, count, components);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.components.equals(b.components);
    }

    // saving

    /** {id, count, components?}; the components part holds the changes against the item's defaults. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        var tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        var changed = new LinkedHashMap<DataComponentType<?>, Object>();
        var removed = new CompoundTag();
        for (var entry : getComponentsPatch().entrySet()) {
            if (entry.getValue().isPresent()) changed.put(entry.getKey(), entry.getValue().get());
            else {
                var id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                if (id != null) removed.put("!" + id, new CompoundTag());
            }
        }
        CompoundTag saved = DataComponentMap.save(DataComponentMap.of(changed));
        saved.merge(removed);
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    /** Reads what {@link #save} wrote; an empty tag or an unknown item gives {@link #EMPTY}. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty() || !tag.contains("id", Tag.TAG_STRING)) return EMPTY;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        // Any stored number is taken as the count here; Minecraft's item codec accepts only 1 to
        // 99 and otherwise makes parseOptional give EMPTY.
        int count = tag.contains("count", Tag.TAG_ANY_NUMERIC) ? tag.getInt("count") : 1;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        if (stack.isEmpty()) return EMPTY;
        CompoundTag saved = tag.getCompound("components");
        for (var entry : DataComponentMap.load(saved)) stack.components.put(entry.getKey(), entry.getValue());
        for (String key : saved.getAllKeys()) {
            if (!key.startsWith("!")) continue;
            ResourceLocation removed = ResourceLocation.tryParse(key.substring(1));
            DataComponentType<?> type = removed == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(removed);
            if (type != null) stack.components.remove(type);
        }
        return stack;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
