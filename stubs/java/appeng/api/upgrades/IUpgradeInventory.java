// Stand-in for AE2's appeng.api.upgrades.IUpgradeInventory: the upgrade-card slots of a machine (parallelapi calls
// getInstalledUpgrades through reflection).
package appeng.api.upgrades;

import appeng.api.inventories.InternalInventory;
import net.minecraft.world.level.ItemLike;

public interface IUpgradeInventory extends InternalInventory {
    /** How many cards of this kind are installed. */
    int getInstalledUpgrades(ItemLike card);
}
