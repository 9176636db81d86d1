/*
 * Maps each Mekanism machine lane to the id of the registered recipe it is running. The table from
 * recipe object to id is built once for each RecipeManager and then cached. bind looks up the
 * cached recipe's object and, when an id is found, passes the tile, lane and id to the recipe's
 * own bind hook.
 */
package icu.kudikan.parallelapi.mekanism;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

public final class NativeBatchBinding {
    private static final Map<RecipeManager, IdentityHashMap<Object, String>> IDS = new WeakHashMap<>();

    private NativeBatchBinding() {
    }

    public static void bind(Object handler, int lane, CachedRecipe<?> recipe) {
        if (!(handler instanceof TileEntityMekanism tile) || tile.getLevel() == null
                || !(recipe instanceof NativeBoundRecipe state)) {
            return;
        }
        RecipeManager manager = tile.getLevel().getRecipeManager();
        // The WeakHashMap key lets a replaced RecipeManager and its table be dropped, and the next
        // bind builds a new table for the new manager.
        IdentityHashMap<Object, String> ids = IDS.computeIfAbsent(manager, m -> {
            IdentityHashMap<Object, String> map = new IdentityHashMap<>();
            for (RecipeHolder<?> holder : m.getRecipes()) {
                map.put(holder.value(), holder.id().toString());
            }
            return map;
        });
        // Lookup is by object identity, so a recipe instance this manager does not hold gets no id
        // and nothing is bound.
        String id = ids.get(recipe.getRecipe());
        if (id != null) {
            // The tile must implement NativeMachineBatchState, or this cast throws.
            state.parallelapi$bind((NativeMachineBatchState) tile, lane, id);
        }
    }

    public interface NativeBoundRecipe {
        void parallelapi$bind(NativeMachineBatchState state, int lane, String id);
    }
}
