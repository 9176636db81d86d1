// Stand-in for Mekanism's mekanism.api.recipes.cache.OneInputCachedRecipe: a recipe cache with one input and one
// output (for example item to item). Each finished run uses input × operations and produces output × operations.
package mekanism.api.recipes.cache;

import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.api.recipes.ingredients.InputIngredient;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.outputs.IOutputHandler;

import net.minecraft.world.item.ItemStack;

public class OneInputCachedRecipe<INPUT, OUTPUT, RECIPE extends MekanismRecipe<?>> extends CachedRecipe<RECIPE> {
    private final IInputHandler<INPUT> inputHandler;
    private final IOutputHandler<OUTPUT> outputHandler;
    private final InputIngredient<INPUT> ingredient;
    private final BiFunction<RECIPE, INPUT, OUTPUT> outputFor;

    protected OneInputCachedRecipe(RECIPE recipe, BooleanSupplier recheckAllErrors, IInputHandler<INPUT> inputHandler,
            IOutputHandler<OUTPUT> outputHandler, Function<RECIPE, InputIngredient<INPUT>> ingredient, BiFunction<RECIPE, INPUT, OUTPUT> outputFor) {
        super(recipe, recheckAllErrors);
        this.inputHandler = inputHandler;
        this.outputHandler = outputHandler;
        this.ingredient = ingredient.apply(recipe);
        this.outputFor = outputFor;
    }

    public static OneInputCachedRecipe<ItemStack, ItemStack, ItemStackToItemStackRecipe> itemToItem(ItemStackToItemStackRecipe recipe,
            BooleanSupplier recheckAllErrors, IInputHandler<ItemStack> inputHandler, IOutputHandler<ItemStack> outputHandler) {
        return new OneInputCachedRecipe<>(recipe, recheckAllErrors, inputHandler, outputHandler, ItemStackToItemStackRecipe::getInput,
                ItemStackToItemStackRecipe::getOutput);
    }

    @Override
    protected void calculateOperationsThisTick(OperationTracker tracker) {
        super.calculateOperationsThisTick(tracker);
        if (!tracker.shouldContinueChecking()) return;
        INPUT recipeInput = inputHandler.getRecipeInput(ingredient);
        if (isEmpty(recipeInput)) {
            tracker.resetProgress(RecipeError.NOT_ENOUGH_INPUT);
            return;
        }
        inputHandler.calculateOperationsCanSupport(tracker, recipeInput);
        if (tracker.shouldContinueChecking()) outputHandler.calculateOperationsCanSupport(tracker, outputFor.apply(recipe, recipeInput));
    }

    @Override
    protected void finishProcessing(int operations) {
        // Input and output are worked out again here, whereas Mekanism's class reuses the ones it
        // kept from calculateOperationsThisTick.
        INPUT recipeInput = inputHandler.getRecipeInput(ingredient);
        if (isEmpty(recipeInput)) return;
        OUTPUT output = outputFor.apply(recipe, recipeInput);
        inputHandler.use(recipeInput, operations);
        outputHandler.handleOutput(output, operations);
    }

    @Override
    public boolean isInputValid() { return ingredient.test(inputHandler.getInput()); }

    /**
     * Only null and empty ItemStacks count as empty here, whereas Mekanism's class is given empty
     * checks for its input and output types.
     */
    private static boolean isEmpty(Object stack) {
        return stack == null || stack instanceof ItemStack item && item.isEmpty();
    }
}
