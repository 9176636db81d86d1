// Stand-in for Mekanism's mekanism.common.inventory.slot.InternalInventorySlot: a slot only the machine touches.
package mekanism.common.inventory.slot;

import mekanism.api.IContentsListener;

public class InternalInventorySlot extends BasicInventorySlot {
    protected InternalInventorySlot(IContentsListener listener) {
        super(DEFAULT_LIMIT, INTERNAL_ONLY, INTERNAL_ONLY, stack -> true, listener, 0, 0);
    }

    public static InternalInventorySlot create(IContentsListener listener) {
        return new InternalInventorySlot(listener);
    }
}
