// Stand-in for AE2's appeng.api.stacks.GenericStack: a key with a long amount; saved as a tag, or wrapped in an
// item stack for display.
package appeng.api.stacks;

import appeng.core.definitions.AEItems;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public record GenericStack(AEKey what, long amount) {
    private static final String AMOUNT = "#";

    public GenericStack {
        if (what == null) throw new IllegalArgumentException("A generic stack needs a key");
    }

    /** The key's tag plus the amount; an empty tag for null. */
    public static CompoundTag writeTag(HolderLookup.Provider registries, GenericStack stack) {
        if (stack == null) return new CompoundTag();
        CompoundTag tag = stack.what.toTagGeneric(registries);
        tag.putLong(AMOUNT, stack.amount);
        return tag;
    }

    /** Reads what {@link #writeTag} wrote; null for an empty or unreadable tag. */
    public static GenericStack readTag(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return null;
        CompoundTag keyTag = tag.copy();
        keyTag.remove(AMOUNT);
        AEKey key = AEKey.fromTagGeneric(registries, keyTag);
        return key == null ? null : new GenericStack(key, tag.getLong(AMOUNT));
    }

    /** An item that carries the key and amount (used to show fluids in item slots). */
    public static ItemStack wrapInItemStack(AEKey what, long amount) {
        ItemStack stack = new ItemStack(AEItems.WRAPPED_GENERIC_STACK);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(writeTag(RegistryAccess.EMPTY, new GenericStack(what, amount))));
        return stack;
    }
}
