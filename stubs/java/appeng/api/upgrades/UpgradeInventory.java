// Stand-in for AE2's machine upgrade inventory: card slots that take only the supported cards, up to a limit each.
package appeng.api.upgrades;

import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class UpgradeInventory extends AppEngInternalInventory implements IUpgradeInventory {
    private final Map<Item, Integer> supported;

    /** {@code supported}: card → most that may be installed. */
    public UpgradeInventory(InternalInventoryHost host, int slots, Map<Item, Integer> supported) {
        super(host, slots, 1);
        this.supported = Map.copyOf(supported);
    }

    @Override
    public int getInstalledUpgrades(ItemLike card) {
        int count = 0;
        for (int slot = 0; slot < size(); slot++) {
            if (getStackInSlot(slot).is(card.asItem())) count += getStackInSlot(slot).getCount();
        }
        return count;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return getInstalledUpgrades(stack.getItem()) < supported.getOrDefault(stack.getItem(), 0);
    }
}
