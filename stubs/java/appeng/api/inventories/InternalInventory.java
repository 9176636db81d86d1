// Stand-in for AE2's appeng.api.inventories.InternalInventory: a machine's slotted item inventory. parallelapi
// builds a java.lang.reflect.Proxy of this interface (answering size, getStackInSlot, toItemHandler, getSlotLimit,
// isItemValid, insertItem, extractItem, addItems, simulateAdd, removeItems, simulateRemove, removeSimilarItems,
// simulateSimilarRemove, iterator and isEmpty itself and forwarding the rest), so these names and shapes matter.
package appeng.api.inventories;

import appeng.api.config.FuzzyMode;
import appeng.util.helpers.ItemComparisonHelper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public interface InternalInventory extends Iterable<ItemStack> {
    int size();

    ItemStack getStackInSlot(int slot);

    /** Puts the stack into the slot with no checks. */
    void setItemDirect(int slot, ItemStack stack);

    default int getSlotLimit(int slot) {
        return 64;
    }

    default boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    /** Inserts into one slot (up to the slot and stack limits); returns what did not fit. */
    default ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (!isItemValid(slot, stack)) return stack;
        ItemStack present = getStackInSlot(slot);
        if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, stack)) return stack;
        int room = Math.min(getSlotLimit(slot), stack.getMaxStackSize()) - present.getCount();
        if (room <= 0) return stack;
        int moved = Math.min(room, stack.getCount());
        if (!simulate) setItemDirect(slot, stack.copyWithCount(present.getCount() + moved));
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    /** Takes up to {@code amount} from one slot; returns what was taken. */
    default ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack present = getStackInSlot(slot);
        if (present.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        int moved = Math.min(amount, present.getCount());
        if (!simulate) setItemDirect(slot, moved == present.getCount() ? ItemStack.EMPTY : present.copyWithCount(present.getCount() - moved));
        return present.copyWithCount(moved);
    }

    default ItemStack addItems(ItemStack stack) {
        return addItems(stack, false);
    }

    /** Inserts into the slots in order; returns what did not fit. */
    default ItemStack addItems(ItemStack stack, boolean simulate) {
        ItemStack remaining = stack.copy();
        for (int slot = 0; slot < size() && !remaining.isEmpty(); slot++) remaining = insertItem(slot, remaining, simulate);
        return remaining;
    }

    default ItemStack simulateAdd(ItemStack stack) {
        return addItems(stack, true);
    }

    /** Takes up to {@code amount} items like {@code filter} (any item if empty) that {@code destination} accepts. */
    default ItemStack removeItems(int amount, ItemStack filter, Predicate<ItemStack> destination) {
        return remove(amount, filter, null, destination, false);
    }

    default ItemStack simulateRemove(int amount, ItemStack filter, Predicate<ItemStack> destination) {
        return remove(amount, filter, null, destination, true);
    }

    default ItemStack removeSimilarItems(int amount, ItemStack filter, FuzzyMode mode, Predicate<ItemStack> destination) {
        return remove(amount, filter, mode, destination, false);
    }

    default ItemStack simulateSimilarRemove(int amount, ItemStack filter, FuzzyMode mode, Predicate<ItemStack> destination) {
        return remove(amount, filter, mode, destination, true);
    }

    private ItemStack remove(int amount, ItemStack filter, FuzzyMode mode, Predicate<ItemStack> destination, boolean simulate) {
        ItemStack result = ItemStack.EMPTY;
        for (int slot = 0; slot < size() && amount > 0; slot++) {
            ItemStack present = getStackInSlot(slot);
            if (present.isEmpty()) continue;
            if (!filter.isEmpty() && !(mode == null ? ItemStack.isSameItemSameComponents(filter, present)
                    : ItemComparisonHelper.isFuzzyEqualItem(present, filter, mode))) continue;
            if (!result.isEmpty() && !ItemStack.isSameItemSameComponents(result, present)) continue;
            ItemStack taken = extractItem(slot, amount, true);
            if (taken.isEmpty() || destination != null && !destination.test(taken)) continue;
            if (!simulate) taken = extractItem(slot, amount, false);
            if (result.isEmpty()) result = taken;
            else result.grow(taken.getCount());
            amount -= taken.getCount();
        }
        return result;
    }

    /** The non-empty stacks. */
    @Override
    default Iterator<ItemStack> iterator() {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < size(); slot++) {
            if (!getStackInSlot(slot).isEmpty()) stacks.add(getStackInSlot(slot));
        }
        return stacks.iterator();
    }

    default boolean isEmpty() {
        for (int slot = 0; slot < size(); slot++) {
            if (!getStackInSlot(slot).isEmpty()) return false;
        }
        return true;
    }

    default void clear() {
        for (int slot = 0; slot < size(); slot++) setItemDirect(slot, ItemStack.EMPTY);
    }

    /** This inventory as a NeoForge item handler (same slots and rules). */
    default IItemHandler toItemHandler() {
        InternalInventory inventory = this;
        return new IItemHandler() {
            @Override
            public int getSlots() {
                return inventory.size();
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return inventory.getStackInSlot(slot);
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                return inventory.insertItem(slot, stack, simulate);
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                return inventory.extractItem(slot, amount, simulate);
            }

            @Override
            public int getSlotLimit(int slot) {
                return inventory.getSlotLimit(slot);
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return inventory.isItemValid(slot, stack);
            }
        };
    }
}
