// Stand-in for NeoForge's net.neoforged.neoforge.items.ItemHandlerHelper: only insertItemStacked, which parallelapi calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    /**
     * Inserts {@code stack} into the handler, first topping up slots that already hold the same item and
     * components, then filling empty slots. Returns the part that did not fit.
     */
    public static ItemStack insertItemStacked(IItemHandler handler, ItemStack stack, boolean simulate) {
        if (handler == null || stack.isEmpty()) {
            return stack;
        }
        if (stack.getMaxStackSize() <= 1) {
            ItemStack remaining = stack;
            for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); slot++) {
                remaining = handler.insertItem(slot, remaining, simulate);
            }
            return remaining;
        }
        ItemStack remaining = stack;
        for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); slot++) {
            ItemStack present = handler.getStackInSlot(slot);
            if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, remaining)) {
                remaining = handler.insertItem(slot, remaining, simulate);
            }
        }
        for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); slot++) {
            if (handler.getStackInSlot(slot).isEmpty()) {
                remaining = handler.insertItem(slot, remaining, simulate);
            }
        }
        return remaining;
    }
}
