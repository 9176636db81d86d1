// Stand-in for Mekanism's mekanism.common.inventory.container.slot.InventoryContainerSlot: a menu slot that shows
// a machine's IInventorySlot.
package mekanism.common.inventory.container.slot;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class InventoryContainerSlot extends Slot {
    private final IInventorySlot slot;

    public InventoryContainerSlot(IInventorySlot slot, int x, int y) {
        super(new SlotView(slot), 0, x, y);
        this.slot = slot;
    }

    public IInventorySlot getInventorySlot() { return slot; }

    /**
     * This stub's mayPlace only asks the slot's validator, unlike Mekanism's slot, which simulates
     * a MANUAL insert, so here a full slot, or one whose insert rule refuses MANUAL, still reports
     * that a valid item may be placed.
     */
    @Override
    public boolean mayPlace(ItemStack stack) { return slot.isItemValid(stack); }

    /** A one-stack container view of the machine slot (what vanilla's Slot reads and writes). */
    private record SlotView(IInventorySlot slot) implements Container {
        @Override
        public int getContainerSize() { return 1; }

        @Override
        public boolean isEmpty() { return slot.isEmpty(); }

        @Override
        public ItemStack getItem(int index) { return index == 0 ? slot.getStack() : ItemStack.EMPTY; }

        @Override
        public ItemStack removeItem(int index, int amount) {
            return index == 0 ? slot.extractItem(amount, Action.EXECUTE, AutomationType.MANUAL) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItemNoUpdate(int index) {
            return index == 0 ? slot.extractItem(slot.getCount(), Action.EXECUTE, AutomationType.MANUAL) : ItemStack.EMPTY;
        }

        @Override
        public void setItem(int index, ItemStack stack) {
            if (index == 0) slot.setStack(stack);
        }

        @Override
        public int getMaxStackSize() { return slot.getLimit(ItemStack.EMPTY); }

        @Override
        public void setChanged() { slot.onContentsChanged(); }

        @Override
        public void clearContent() { slot.setEmpty(); }
    }
}
