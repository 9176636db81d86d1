// Stand-in for Mekanism's mekanism.api.recipes.inputs.ILongInputHandler: an input handler whose amounts are longs
// (chemicals); the int versions forward to the long ones.
package mekanism.api.recipes.inputs;

import mekanism.api.recipes.cache.CachedRecipe.OperationTracker;

public interface ILongInputHandler<INPUT> extends IInputHandler<INPUT> {
    @Override
    default void use(INPUT recipeInput, int operations) { use(recipeInput, (long) operations); }

    void use(INPUT recipeInput, long operations);

    @Override
    default void calculateOperationsCanSupport(OperationTracker tracker, INPUT recipeInput, int usageMultiplier) {
        calculateOperationsCanSupport(tracker, recipeInput, (long) usageMultiplier);
    }

    void calculateOperationsCanSupport(OperationTracker tracker, INPUT recipeInput, long usageMultiplier);
}
