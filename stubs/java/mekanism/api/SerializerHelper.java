// Stand-in for Mekanism's mekanism.api.SerializerHelper: item stacks whose count may pass the normal stack size.
package mekanism.api;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class SerializerHelper {
    /** Key of the full count; the nested item itself is written with a count of one. */
    public static final String COUNT_KEY = "mekanism:count";

    private SerializerHelper() {}

    public static Tag saveOversized(HolderLookup.Provider provider, ItemStack stack) {
        if (stack.isEmpty()) return new CompoundTag();
        CompoundTag tag = (CompoundTag) stack.copyWithCount(1).save(provider);
        tag.putInt(COUNT_KEY, stack.getCount());
        return tag;
    }

    public static ItemStack parseOversizedOptional(HolderLookup.Provider provider, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return ItemStack.EMPTY;
        ItemStack stack = ItemStack.parseOptional(provider, tag);
        if (stack.isEmpty() || !tag.contains(COUNT_KEY)) return stack;
        int count = tag.getInt(COUNT_KEY);
        return count <= 0 ? ItemStack.EMPTY : stack.copyWithCount(count);
    }
}
