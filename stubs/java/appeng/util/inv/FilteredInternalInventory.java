// Stand-in for AE2's appeng.util.inv.FilteredInternalInventory: a view on some slots of an inventory with rules for
// what may be inserted or extracted (what machines expose to automation).
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;
import java.util.stream.IntStream;
import net.minecraft.world.item.ItemStack;

public class FilteredInternalInventory implements InternalInventory {
    /** Rules, given the slot index of the underlying inventory. */
    public interface Filter {
        default boolean allowInsert(int slot, ItemStack stack) {
            return true;
        }

        default boolean allowExtract(int slot, int amount) {
            return true;
        }
    }

    private final InternalInventory base;
    private final Filter filter;
    private final int[] slots;

    /** A view on {@code slots} of {@code base} (all of them when none are given). */
    public FilteredInternalInventory(InternalInventory base, Filter filter, int... slots) {
        this.base = base;
        this.filter = filter;
        this.slots = slots.length == 0 ? IntStream.range(0, base.size()).toArray() : slots.clone();
    }

    @Override
    public int size() {
        return slots.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return base.getStackInSlot(slots[slot]);
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        base.setItemDirect(slots[slot], stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        return base.getSlotLimit(slots[slot]);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return filter.allowInsert(slots[slot], stack) && base.isItemValid(slots[slot], stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return filter.allowInsert(slots[slot], stack) ? base.insertItem(slots[slot], stack, simulate) : stack;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return filter.allowExtract(slots[slot], amount) ? base.extractItem(slots[slot], amount, simulate) : ItemStack.EMPTY;
    }
}
