// Stand-in for Mekanism's mekanism.common.inventory.slot.OutputInventorySlot: a recipe output slot
// (only the machine itself inserts; anyone may extract).
package mekanism.common.inventory.slot;

import mekanism.api.IContentsListener;

public class OutputInventorySlot extends BasicInventorySlot {
    protected OutputInventorySlot(IContentsListener listener, int x, int y) {
        super(DEFAULT_LIMIT, ALWAYS, INTERNAL_ONLY, stack -> true, listener, x, y);
    }

    public static OutputInventorySlot at(IContentsListener listener, int x, int y) {
        return new OutputInventorySlot(listener, x, y);
    }
}
