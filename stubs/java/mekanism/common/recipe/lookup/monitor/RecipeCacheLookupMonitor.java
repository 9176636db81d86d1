// Stand-in for Mekanism's mekanism.common.recipe.lookup.monitor.RecipeCacheLookupMonitor: keeps the recipe cache of
// one lane of a machine, looks a new recipe up when the inputs no longer fit the cached one, and runs it each tick.
package mekanism.common.recipe.lookup.monitor;

import mekanism.api.IContentsListener;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.common.recipe.lookup.IRecipeLookupHandler;

import org.jetbrains.annotations.Nullable;

public class RecipeCacheLookupMonitor<RECIPE extends MekanismRecipe<?>> implements IContentsListener {
    private final IRecipeLookupHandler<RECIPE> handler;
    protected final int cacheIndex;
    @Nullable
    protected CachedRecipe<RECIPE> cachedRecipe;
    private boolean inputsChanged = true;

    public RecipeCacheLookupMonitor(IRecipeLookupHandler<RECIPE> handler) { this(handler, 0); }

    public RecipeCacheLookupMonitor(IRecipeLookupHandler<RECIPE> handler, int cacheIndex) {
        this.handler = handler;
        this.cacheIndex = cacheIndex;
    }

    /** The lane's inputs changed: check the cached recipe again on the next tick. */
    @Override
    public void onContentsChanged() { inputsChanged = true; }

    /** Looks the recipe up if needed and processes one tick; returns whether a recipe ran. */
    public boolean updateAndProcess() {
        if (cachedRecipe == null || inputsChanged && !cachedRecipe.isInputValid()) {
            CachedRecipe<RECIPE> old = cachedRecipe;
            RECIPE recipe = handler.getRecipe(cacheIndex);
            if (recipe == null) {
                cachedRecipe = null;
            } else if (old == null || old.getRecipe() != recipe) {
                cachedRecipe = createNewCachedRecipe(recipe, cacheIndex);
            }
            if (old != null && old != cachedRecipe) old.invalidate();
        }
        inputsChanged = false;
        if (cachedRecipe == null) return false;
        cachedRecipe.process();
        return true;
    }

    protected CachedRecipe<RECIPE> createNewCachedRecipe(RECIPE recipe, int cacheIndex) {
        CachedRecipe<RECIPE> cached = handler.createNewCachedRecipe(recipe, cacheIndex);
        if (cached != null) handler.loadSavedData(cached, cacheIndex);
        return cached;
    }
}
