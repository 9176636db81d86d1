// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler: slotted item access.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    /** The stack in the slot; callers must not change it. */
    ItemStack getStackInSlot(int slot);

    /** Inserts into the slot; returns what was not inserted (EMPTY when all of it went in). */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to {@code amount} from the slot; returns what was taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
