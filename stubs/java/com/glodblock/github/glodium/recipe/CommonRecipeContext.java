// Stand-in for Glodium's com.glodblock.github.glodium.recipe.CommonRecipeContext: finds and holds a machine's current
// recipe. parallelapi reads/writes the fields type, currentRecipe, lastRecipe and host and calls shouldTick,
// findRecipe, onFind and onInvChange through reflection; testRecipe is a mixin target in the subclasses.
package com.glodblock.github.glodium.recipe;

import java.util.List;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class CommonRecipeContext<R extends Recipe<?>> {
    protected final BlockEntity host;
    protected final RecipeType<R> type;
    public RecipeHolder<R> currentRecipe;
    public RecipeHolder<R> lastRecipe;
    private boolean dirty = true;

    protected CommonRecipeContext(BlockEntity host, RecipeType<R> type) {
        this.host = host;
        this.type = type;
    }

    /** Whether a recipe search is worth it (the inventory changed since the last one). */
    public boolean shouldTick() {
        return dirty;
    }

    public void onInvChange() {
        dirty = true;
    }

    /** Tries the last recipe, then every recipe of the type; onFind gets the first that fits, or null. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void findRecipe() {
        dirty = false;
        if (lastRecipe != null && testRecipe(lastRecipe)) {
            onFind(lastRecipe);
            return;
        }
        Level level = host.getLevel();
        if (level != null) {
            for (RecipeHolder<R> holder : (List<RecipeHolder<R>>) (List) level.getRecipeManager().getAllRecipesFor((RecipeType) type)) {
                if (testRecipe(holder)) {
                    onFind(holder);
                    return;
                }
            }
        }
        onFind(null);
    }

    public void onFind(RecipeHolder<R> holder) {
        currentRecipe = holder;
        if (holder != null) lastRecipe = holder;
    }

    /** Whether the machine's inputs fit the recipe and its output has room. */
    public abstract boolean testRecipe(RecipeHolder<R> holder);

    /** Uses the recipe's inputs; false (and nothing used) if they are no longer all there. */
    public abstract boolean runRecipe(RecipeHolder<R> holder);
}
