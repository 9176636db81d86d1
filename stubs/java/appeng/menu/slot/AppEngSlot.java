// Stand-in for AE2's appeng.menu.slot.AppEngSlot: a menu slot showing one slot (field invSlot) of an
// InternalInventory (getInventory); both are read by parallelapi through reflection.
package appeng.menu.slot;

import appeng.api.inventories.InternalInventory;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.inventory.Slot;

public class AppEngSlot extends Slot {
    private final InternalInventory inventory;
    private final int invSlot;

    public AppEngSlot(InternalInventory inventory, int invSlot, int x, int y) {
        super(new InventoryContainer(inventory), invSlot, x, y);
        this.inventory = inventory;
        this.invSlot = invSlot;
    }

    public InternalInventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItem() {
        return inventory.getStackInSlot(invSlot);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return inventory.isItemValid(invSlot, stack);
    }

    /** The inventory seen as a vanilla container (what a Slot is built on). */
    private record InventoryContainer(InternalInventory inventory) implements Container {
        @Override
        public int getContainerSize() {
            return inventory.size();
        }

        @Override
        public boolean isEmpty() {
            return inventory.isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            return inventory.getStackInSlot(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            return inventory.extractItem(slot, amount, false);
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack stack = inventory.getStackInSlot(slot);
            inventory.setItemDirect(slot, ItemStack.EMPTY);
            return stack;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            inventory.setItemDirect(slot, stack);
        }

        @Override
        public void setChanged() {
        }

        @Override
        public void clearContent() {
            inventory.clear();
        }
    }
}
