// Stand-in for AE2's appeng.util.helpers.ItemComparisonHelper: loose item comparison (parallelapi calls
// isFuzzyEqualItem statically through reflection).
package appeng.util.helpers;

import appeng.api.config.FuzzyMode;
import net.minecraft.world.item.ItemStack;

public final class ItemComparisonHelper {
    private ItemComparisonHelper() {
    }

    /** Same item, components ignored. */
    public static boolean isFuzzyEqualItem(ItemStack a, ItemStack b, FuzzyMode mode) {
        // Mode ignored; AE2 compares damage by it.
        return !a.isEmpty() && !b.isEmpty() && ItemStack.isSameItem(a, b);
    }
}
