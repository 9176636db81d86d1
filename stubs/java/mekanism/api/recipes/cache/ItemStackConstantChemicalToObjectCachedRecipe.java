// Stand-in for Mekanism's mekanism.api.recipes.cache.ItemStackConstantChemicalToObjectCachedRecipe: an item input
// used when the run finishes plus a chemical used on every tick of the run. How much chemical one operation uses
// per tick comes from a ChemicalUsageMultiplier (given what one operation has used so far and the ticks run);
// chemicalUsedSoFar is reported through a LongConsumer so the machine can save it.
package mekanism.api.recipes.cache;

import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongConsumer;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ItemStackChemicalToItemStackRecipe;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.inputs.ILongInputHandler;
import mekanism.api.recipes.outputs.IOutputHandler;

import net.minecraft.world.item.ItemStack;

public class ItemStackConstantChemicalToObjectCachedRecipe<OUTPUT, RECIPE extends MekanismRecipe<?>> extends CachedRecipe<RECIPE> {
    private final IInputHandler<ItemStack> itemInputHandler;
    private final ILongInputHandler<ChemicalStack> chemicalInputHandler;
    private final ChemicalUsageMultiplier chemicalUsage;
    private final LongConsumer chemicalUsedSoFarChanged;
    private final IOutputHandler<OUTPUT> outputHandler;
    private final ItemStackIngredient itemIngredient;
    private final ChemicalStackIngredient chemicalIngredient;
    private final BiFunction<ItemStack, ChemicalStack, OUTPUT> outputFor;
    private long chemicalUsedSoFar;
    private long chemicalUsageMultiplier;
    private ItemStack recipeItem = ItemStack.EMPTY;
    private ChemicalStack recipeChemical = ChemicalStack.EMPTY;
    private OUTPUT output;

    public ItemStackConstantChemicalToObjectCachedRecipe(RECIPE recipe, BooleanSupplier recheckAllErrors, IInputHandler<ItemStack> itemInputHandler,
            ILongInputHandler<ChemicalStack> chemicalInputHandler, ChemicalUsageMultiplier chemicalUsage, LongConsumer chemicalUsedSoFarChanged,
            IOutputHandler<OUTPUT> outputHandler, Function<RECIPE, ItemStackIngredient> itemIngredient,
            Function<RECIPE, ChemicalStackIngredient> chemicalIngredient, BiFunction<ItemStack, ChemicalStack, OUTPUT> outputFor) {
        super(recipe, recheckAllErrors);
        this.itemInputHandler = itemInputHandler;
        this.chemicalInputHandler = chemicalInputHandler;
        this.chemicalUsage = chemicalUsage;
        this.chemicalUsedSoFarChanged = chemicalUsedSoFarChanged;
        this.outputHandler = outputHandler;
        this.itemIngredient = itemIngredient.apply(recipe);
        this.chemicalIngredient = chemicalIngredient.apply(recipe);
        this.outputFor = outputFor;
    }

    public static ItemStackConstantChemicalToObjectCachedRecipe<ItemStack, ItemStackChemicalToItemStackRecipe> itemChemicalToItem(
            ItemStackChemicalToItemStackRecipe recipe, BooleanSupplier recheckAllErrors, IInputHandler<ItemStack> itemInputHandler,
            ILongInputHandler<ChemicalStack> chemicalInputHandler, ChemicalUsageMultiplier chemicalUsage, LongConsumer chemicalUsedSoFarChanged,
            IOutputHandler<ItemStack> outputHandler) {
        return new ItemStackConstantChemicalToObjectCachedRecipe<>(recipe, recheckAllErrors, itemInputHandler, chemicalInputHandler, chemicalUsage,
                chemicalUsedSoFarChanged, outputHandler, ItemStackChemicalToItemStackRecipe::getItemInput,
                ItemStackChemicalToItemStackRecipe::getChemicalInput, recipe::getOutput);
    }

    /** Restores what one operation has used so far (saved by the machine). */
    public void loadSavedUsageSoFar(long chemicalUsedSoFar) { this.chemicalUsedSoFar = Math.max(0L, chemicalUsedSoFar); }

    /** Works out how much chemical one operation uses on this tick. */
    protected void setupVariableValues() {
        chemicalUsageMultiplier = Math.max(0L, chemicalUsage.getToUse(chemicalUsedSoFar, getOperatingTicks()));
    }

    @Override
    protected void calculateOperationsThisTick(OperationTracker tracker) {
        super.calculateOperationsThisTick(tracker);
        if (!tracker.shouldContinueChecking()) return;
        recipeItem = itemInputHandler.getRecipeInput(itemIngredient);
        if (recipeItem.isEmpty()) {
            tracker.resetProgress(RecipeError.NOT_ENOUGH_INPUT);
            return;
        }
        recipeChemical = chemicalInputHandler.getRecipeInput(chemicalIngredient);
        if (recipeChemical.isEmpty()) {
            // Running out of the per-tick chemical pauses the run but keeps its progress.
            tracker.updateOperations(0);
            tracker.addError(RecipeError.NOT_ENOUGH_SECONDARY_INPUT);
            return;
        }
        setupVariableValues();
        itemInputHandler.calculateOperationsCanSupport(tracker, recipeItem);
        if (chemicalUsageMultiplier > 0L && tracker.shouldContinueChecking()) {
            chemicalInputHandler.calculateOperationsCanSupport(tracker, recipeChemical, chemicalUsageMultiplier);
        }
        if (tracker.shouldContinueChecking()) {
            output = outputFor.apply(recipeItem, recipeChemical);
            outputHandler.calculateOperationsCanSupport(tracker, output);
        }
    }

    /** Uses this tick's chemical: per-operation usage × operations; one operation's running total grows by its usage. */
    @Override
    protected void useResources(int operations) {
        super.useResources(operations);
        if (chemicalUsageMultiplier <= 0L || recipeChemical.isEmpty()) return;
        chemicalInputHandler.use(recipeChemical, chemicalUsageMultiplier * operations);
        chemicalUsedSoFar += chemicalUsageMultiplier;
        chemicalUsedSoFarChanged.accept(chemicalUsedSoFar);
    }

    /** The last tick: its chemical, then the item input, then the output. */
    @Override
    protected void finishProcessing(int operations) {
        if (recipeItem.isEmpty() || output == null) return;
        if (chemicalUsageMultiplier > 0L && !recipeChemical.isEmpty()) {
            chemicalInputHandler.use(recipeChemical, chemicalUsageMultiplier * operations);
        }
        itemInputHandler.use(recipeItem, operations);
        outputHandler.handleOutput(output, operations);
    }

    @Override
    protected void resetCache() {
        super.resetCache();
        chemicalUsedSoFar = 0L;
        chemicalUsedSoFarChanged.accept(0L);
    }

    @Override
    public boolean isInputValid() {
        return itemIngredient.test(itemInputHandler.getInput()) && chemicalIngredient.testType(chemicalInputHandler.getInput());
    }

    /** How much chemical one operation uses on a tick, given what it has used so far and the ticks run. */
    @FunctionalInterface
    public interface ChemicalUsageMultiplier {
        long getToUse(long usedSoFar, int operatingTicks);
    }
}
