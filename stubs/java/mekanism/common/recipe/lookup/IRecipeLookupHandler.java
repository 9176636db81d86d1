// Stand-in for Mekanism's mekanism.common.recipe.lookup.IRecipeLookupHandler: a machine that finds the recipe for
// one of its lanes (cache index) and builds the recipe cache for it.
package mekanism.common.recipe.lookup;

import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.cache.CachedRecipe;

import org.jetbrains.annotations.Nullable;

public interface IRecipeLookupHandler<RECIPE extends MekanismRecipe<?>> {
    /** The recipe matching the lane's current inputs, or null. */
    @Nullable
    RECIPE getRecipe(int cacheIndex);

    @Nullable
    CachedRecipe<RECIPE> createNewCachedRecipe(RECIPE recipe, int cacheIndex);

    /** Gives a new recipe cache the progress the machine saved. */
    default void loadSavedData(CachedRecipe<RECIPE> cached, int cacheIndex) {
    }
}
