// Stand-in for Mekanism's mekanism.api.recipes.cache.SawmillCachedRecipe: one item input, a main output and a
// chance-rolled secondary output.
package mekanism.api.recipes.cache;

import java.util.function.BooleanSupplier;
import java.util.random.RandomGenerator;

import mekanism.api.recipes.SawmillRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.outputs.IOutputHandler;

import net.minecraft.world.item.ItemStack;

public class SawmillCachedRecipe extends CachedRecipe<SawmillRecipe> {
    private final IInputHandler<ItemStack> inputHandler;
    private final IOutputHandler<SawmillRecipe.ChanceOutput> outputHandler;
    private final RandomGenerator random;

    public SawmillCachedRecipe(SawmillRecipe recipe, BooleanSupplier recheckAllErrors, IInputHandler<ItemStack> inputHandler,
            IOutputHandler<SawmillRecipe.ChanceOutput> outputHandler, RandomGenerator random) {
        super(recipe, recheckAllErrors);
        this.inputHandler = inputHandler;
        this.outputHandler = outputHandler;
        this.random = random;
    }

    @Override
    protected void calculateOperationsThisTick(OperationTracker tracker) {
        super.calculateOperationsThisTick(tracker);
        if (!tracker.shouldContinueChecking()) return;
        ItemStack recipeInput = inputHandler.getRecipeInput(recipe.getInput());
        if (recipeInput.isEmpty()) {
            tracker.resetProgress(RecipeError.NOT_ENOUGH_INPUT);
            return;
        }
        inputHandler.calculateOperationsCanSupport(tracker, recipeInput);
        if (tracker.shouldContinueChecking()) outputHandler.calculateOperationsCanSupport(tracker, recipe.getOutput(recipeInput, random));
    }

    @Override
    protected void finishProcessing(int operations) {
        // The input is read again and getOutput is called again with the random here, whereas
        // Mekanism's class reuses the input and output it kept from calculateOperationsThisTick.
        ItemStack recipeInput = inputHandler.getRecipeInput(recipe.getInput());
        if (recipeInput.isEmpty()) return;
        SawmillRecipe.ChanceOutput output = recipe.getOutput(recipeInput, random);
        inputHandler.use(recipeInput, operations);
        outputHandler.handleOutput(output, operations);
    }

    @Override
    public boolean isInputValid() { return recipe.getInput().test(inputHandler.getInput()); }
}
