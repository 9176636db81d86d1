// Stand-in for Minecraft's net.minecraft.world.item.Item: an item type with default components; its id comes
// from BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** Block → its item, filled by {@link BlockItem}. */
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    private final DataComponentMap components;
    private String descriptionId;

    public Item(Properties properties) {
        this.components = properties.buildComponents();
    }

    public DataComponentMap components() { return components; }

    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }

    @Override
    public Item asItem() { return this; }

    public String getDescriptionId() {
        if (descriptionId == null) descriptionId = BuiltInRegistries.ITEM.getKey(this).toLanguageKey("item");
        return descriptionId;
    }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        /**
         * Only a stack size of 64 is set by default; Minecraft's Properties also give each item
         * its common default components, such as lore, enchantments, repair cost and rarity.
         */
        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public Properties stacksTo(int maxStackSize) { return component(DataComponents.MAX_STACK_SIZE, maxStackSize); }

        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) components.remove(type);
            else components.put(type, value);
            return this;
        }

        DataComponentMap buildComponents() {
            var builder = DataComponentMap.builder();
            components.forEach((type, value) -> put(builder, type, value));
            return builder.build();
        }

        @SuppressWarnings("unchecked")
        private static <T> void put(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
            builder.set(type, (T) value);
        }
    }
}
