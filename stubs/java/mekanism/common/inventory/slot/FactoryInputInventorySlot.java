// Stand-in for Mekanism's mekanism.common.inventory.slot.FactoryInputInventorySlot: the input slot of one
// factory lane; it accepts an item only if that lane could process it.
package mekanism.common.inventory.slot;

import java.util.function.Predicate;

import mekanism.api.IContentsListener;

import net.minecraft.world.item.ItemStack;

/**
 * Mekanism's slot also checks the lane's output; this one doesn't.
 */
public class FactoryInputInventorySlot extends InputInventorySlot {
    protected FactoryInputInventorySlot(Predicate<ItemStack> validator, IContentsListener listener, int x, int y) {
        super(validator, listener, x, y);
    }

    public static FactoryInputInventorySlot create(Predicate<ItemStack> validator, IContentsListener listener, int x, int y) {
        return new FactoryInputInventorySlot(validator, listener, x, y);
    }
}
