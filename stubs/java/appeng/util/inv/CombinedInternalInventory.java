// Stand-in for AE2's appeng.util.inv.CombinedInternalInventory: several inventories seen as one, slots in order
// (field inventories is read by parallelapi through reflection).
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;
import net.minecraft.world.item.ItemStack;

public class CombinedInternalInventory implements InternalInventory {
    private final InternalInventory[] inventories;

    public CombinedInternalInventory(InternalInventory... inventories) {
        this.inventories = inventories.clone();
    }

    @Override
    public int size() {
        int size = 0;
        for (InternalInventory inventory : inventories) size += inventory.size();
        return size;
    }

    /** The inventory holding {@code slot}; {@code local[0]} receives the slot index inside it. */
    private InternalInventory find(int slot, int[] local) {
        for (InternalInventory inventory : inventories) {
            if (slot < inventory.size()) {
                local[0] = slot;
                return inventory;
            }
            slot -= inventory.size();
        }
        throw new IndexOutOfBoundsException("No slot " + slot);
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        int[] local = new int[1];
        return find(slot, local).getStackInSlot(local[0]);
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        int[] local = new int[1];
        find(slot, local).setItemDirect(local[0], stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        int[] local = new int[1];
        return find(slot, local).getSlotLimit(local[0]);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int[] local = new int[1];
        return find(slot, local).isItemValid(local[0], stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        int[] local = new int[1];
        return find(slot, local).insertItem(local[0], stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int[] local = new int[1];
        return find(slot, local).extractItem(local[0], amount, simulate);
    }
}
