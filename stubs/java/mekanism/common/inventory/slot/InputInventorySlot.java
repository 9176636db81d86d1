// Stand-in for Mekanism's mekanism.common.inventory.slot.InputInventorySlot: a recipe input slot
// (anything valid may be inserted; pipes may not pull it back out).
package mekanism.common.inventory.slot;

import java.util.function.Predicate;

import mekanism.api.IContentsListener;

import net.minecraft.world.item.ItemStack;

public class InputInventorySlot extends BasicInventorySlot {
    protected InputInventorySlot(Predicate<ItemStack> validator, IContentsListener listener, int x, int y) {
        super(DEFAULT_LIMIT, INTERNAL_ONLY, ALWAYS, validator, listener, x, y);
    }

    public static InputInventorySlot at(Predicate<ItemStack> validator, IContentsListener listener, int x, int y) {
        return new InputInventorySlot(validator, listener, x, y);
    }
}
