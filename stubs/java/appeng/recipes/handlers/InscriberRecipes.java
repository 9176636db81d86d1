// Stand-in for AE2's inscriber recipe lookup: the first inscriber recipe of the level that the three input slots fit,
// plus the press steps shared by the AE2 Inscriber and the lanes of ExtendedAE's Extended Inscriber (slots 0 top,
// 1 bottom, 2 middle, 3 output).
package appeng.recipes.handlers;

import appeng.api.inventories.InternalInventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public final class InscriberRecipes {
    private InscriberRecipes() {
    }

    /**
     * Name-press renaming is never matched here, unlike AE2's findRecipe, which can also build a
     * name-press recipe.
     */
    public static InscriberRecipe findRecipe(Level level, ItemStack middle, ItemStack top, ItemStack bottom) {
        if (level == null) return null;
        for (RecipeHolder<InscriberRecipe> holder : level.getRecipeManager().getAllRecipesFor(InscriberRecipe.TYPE)) {
            if (holder.value().matches(middle, top, bottom)) return holder.value();
        }
        return null;
    }

    /** Progress per tick: 2 with no speed card, 3, 5, 10 and 50 with one to four. */
    public static int speed(int speedCards) {
        return switch (speedCards) {
            case 1 -> 3;
            case 2 -> 5;
            case 3 -> 10;
            case 4 -> 50;
            default -> 2;
        };
    }

    public static boolean outputFits(InternalInventory inv, InscriberRecipe task) {
        ItemStack result = task.getResultItem();
        ItemStack present = inv.getStackInSlot(3);
        return present.isEmpty() || ItemStack.isSameItemSameComponents(present, result)
                && present.getCount() + result.getCount() <= Math.min(inv.getSlotLimit(3), present.getMaxStackSize());
    }

    /** Uses the inputs (the presses too for PRESS) and puts the result out; false if there is no task or no room. */
    public static boolean press(InternalInventory inv, InscriberRecipe task) {
        if (task == null || !outputFits(inv, task)) return false;
        ItemStack result = task.getResultItem();
        inv.setItemDirect(3, result.copyWithCount(inv.getStackInSlot(3).getCount() + result.getCount()));
        inv.extractItem(2, 1, false);
        if (task.getProcessType() == InscriberProcessType.PRESS) {
            inv.extractItem(0, 1, false);
            inv.extractItem(1, 1, false);
        }
        return true;
    }
}
