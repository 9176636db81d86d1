// Stand-in for ExtendedAE's com.glodblock.github.extendedae.api.IRecipeMachine: a machine run by a RecipeExecutor
// (parallelapi checks for this interface by name and calls these members through reflection).
package com.glodblock.github.extendedae.api;

import appeng.api.inventories.InternalInventory;
import com.glodblock.github.glodium.recipe.CommonRecipeContext;
import net.minecraft.world.item.crafting.Recipe;

public interface IRecipeMachine<R extends Recipe<?>, C extends CommonRecipeContext<R>> {
    C getContext();

    InternalInventory getInput();

    InternalInventory getOutput();

    /** The input slots followed by the output slot. */
    InternalInventory getInternalInventory();

    int getProgress();

    void setProgress(int progress);

    void setWorking(boolean working);
}
