// Stand-in for AE2's appeng.api.stacks.AEItemKey: an item with its components, without a count.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AEItemKey extends AEKey {
    static final String KIND = "ae2:i";
    private final ItemStack template;

    private AEItemKey(ItemStack template) {
        this.template = template;
    }

    /** The key of the stack's item and components; null for an empty stack. */
    public static AEItemKey of(ItemStack stack) {
        return stack == null || stack.isEmpty() ? null : new AEItemKey(stack.copyWithCount(1));
    }

    public Item getItem() {
        return template.getItem();
    }

    public boolean matches(ItemStack stack) {
        return !stack.isEmpty() && ItemStack.isSameItemSameComponents(template, stack);
    }

    public ItemStack toStack(int count) {
        return template.copyWithCount(count);
    }

    @Override
    public CompoundTag toTagGeneric(HolderLookup.Provider registries) {
        CompoundTag tag = (CompoundTag) template.save(registries);
        tag.putString(TYPE, KIND);
        return tag;
    }

    static AEItemKey fromTag(HolderLookup.Provider registries, CompoundTag tag) {
        CompoundTag copy = tag.copy();
        copy.remove(TYPE);
        return of(ItemStack.parseOptional(registries, copy));
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof AEItemKey key && ItemStack.isSameItemSameComponents(template, key.template);
    }

    @Override
    public int hashCode() {
        return template.getItem().hashCode();
    }

    @Override
    public String toString() {
        return template.getItem().toString();
    }
}
