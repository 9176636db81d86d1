// Stand-in for AE2's inscriber recipe lookup: the first inscriber recipe of the level that the three input slots fit.
package appeng.recipes.handlers;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public final class InscriberRecipes {
    private InscriberRecipes() {
    }

    public static InscriberRecipe findRecipe(Level level, ItemStack middle, ItemStack top, ItemStack bottom) {
        if (level == null) return null;
        for (RecipeHolder<InscriberRecipe> holder : level.getRecipeManager().getAllRecipesFor(InscriberRecipe.TYPE)) {
            if (holder.value().matches(middle, top, bottom)) return holder.value();
        }
        return null;
    }
}
