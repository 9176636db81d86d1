// Stand-in for Mekanism's mekanism.api.inventory.IInventorySlot: one item slot of a machine.
package mekanism.api.inventory;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.INBTSerializable;

public interface IInventorySlot extends INBTSerializable<CompoundTag>, IContentsListener {
    ItemStack getStack();

    /** Replaces the contents, checking that the stack is valid for this slot. */
    void setStack(ItemStack stack);

    ItemStack insertItem(ItemStack stack, Action action, AutomationType automationType);

    ItemStack extractItem(int amount, Action action, AutomationType automationType);

    int getLimit(ItemStack stack);

    boolean isItemValid(ItemStack stack);

    /** Sets the count of the held item (clamped to the limit); returns the new count. */
    int setStackSize(int amount, Action action);

    /** Grows (or, negative, shrinks) the held count; returns the change actually made. */
    int growStack(int amount, Action action);

    default int getCount() { return getStack().getCount(); }

    default boolean isEmpty() { return getStack().isEmpty(); }

    default void setEmpty() { setStack(ItemStack.EMPTY); }

    /** Shrinks the held count; returns how much was removed. */
    default int shrinkStack(int amount, Action action) { return -growStack(-amount, action); }
}
