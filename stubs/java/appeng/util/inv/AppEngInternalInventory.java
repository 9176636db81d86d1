// Stand-in for AE2's appeng.util.inv.AppEngInternalInventory: a fixed number of item slots that tells its host about
// every change.
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;
import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

/**
 * Has no item filter, unlike AE2's class, which takes one through setFilter to limit what slots
 * accept.
 */
public class AppEngInternalInventory implements InternalInventory {
    private final InternalInventoryHost host;
    private final ItemStack[] stacks;
    private final int maxStack;

    public AppEngInternalInventory(InternalInventoryHost host, int size) {
        this(host, size, 64);
    }

    public AppEngInternalInventory(InternalInventoryHost host, int size, int maxStack) {
        this.host = host;
        this.stacks = new ItemStack[size];
        this.maxStack = maxStack;
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    @Override
    public int size() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        stacks[slot] = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack;
        if (host != null) host.onChangeInventory(this, slot);
    }

    @Override
    public int getSlotLimit(int slot) {
        return maxStack;
    }
}
