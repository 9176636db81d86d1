// Stand-in for Mekanism's mekanism.common.inventory.slot.FuelInventorySlot: a slot for burnable/fuel items.
package mekanism.common.inventory.slot;

import java.util.function.Predicate;

import mekanism.api.IContentsListener;

import net.minecraft.world.item.ItemStack;

public class FuelInventorySlot extends BasicInventorySlot {
    protected FuelInventorySlot(Predicate<ItemStack> isFuel, IContentsListener listener, int x, int y) {
        super(DEFAULT_LIMIT, INTERNAL_ONLY, ALWAYS, isFuel, listener, x, y);
    }

    public static FuelInventorySlot at(Predicate<ItemStack> isFuel, IContentsListener listener, int x, int y) {
        return new FuelInventorySlot(isFuel, listener, x, y);
    }
}
