// Stand-in for Mekanism's mekanism.api.recipes.inputs.IInputHandler: reads a recipe input from a store, tells
// the tracker how many operations the store can feed, and uses the input.
package mekanism.api.recipes.inputs;

import mekanism.api.recipes.cache.CachedRecipe.OperationTracker;
import mekanism.api.recipes.ingredients.InputIngredient;

public interface IInputHandler<INPUT> {
    /** What the store holds now. */
    INPUT getInput();

    /** The part of the stored input that one operation of the ingredient uses (empty if it does not match). */
    INPUT getRecipeInput(InputIngredient<INPUT> ingredient);

    /** Removes recipeInput × operations from the store. */
    void use(INPUT recipeInput, int operations);

    default void calculateOperationsCanSupport(OperationTracker tracker, INPUT recipeInput) {
        calculateOperationsCanSupport(tracker, recipeInput, 1);
    }

    /** Bounds the tracker by stored / (recipeInput × usageMultiplier). */
    void calculateOperationsCanSupport(OperationTracker tracker, INPUT recipeInput, int usageMultiplier);
}
