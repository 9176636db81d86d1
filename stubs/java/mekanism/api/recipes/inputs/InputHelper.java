// Stand-in for Mekanism's mekanism.api.recipes.inputs.InputHelper: builds the input handlers of the recipe
// caches for item slots, fluid tanks and chemical tanks (parallelapi's InputHelperMixin wraps what these return).
package mekanism.api.recipes.inputs;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalTank;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.api.recipes.ingredients.InputIngredient;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public final class InputHelper {
    private InputHelper() {}

    private static int clampInt(long value) { return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value)); }

    private static long saturatedMultiply(long a, long b) {
        long high = Math.multiplyHigh(a, b);
        long low = a * b;
        return (high == 0 && low >= 0) ? low : Long.MAX_VALUE;
    }

    public static IInputHandler<ItemStack> getInputHandler(IInventorySlot slot, RecipeError notEnoughError) {
        return new IInputHandler<>() {
            @Override
            public ItemStack getInput() { return slot.getStack(); }

            @Override
            public ItemStack getRecipeInput(InputIngredient<ItemStack> ingredient) {
                ItemStack input = getInput();
                return input.isEmpty() ? ItemStack.EMPTY : ingredient.getMatchingInstance(input);
            }

            @Override
            public void use(ItemStack recipeInput, int operations) {
                if (operations <= 0 || recipeInput.isEmpty()) return;
                ItemStack stored = getInput();
                if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, recipeInput)) return;
                int amount = clampInt((long) recipeInput.getCount() * operations);
                int removed = slot.shrinkStack(amount, Action.EXECUTE);
                // A short removal throws here, unlike Mekanism's handler, which logs the mismatch
                // and carries on.
                if (removed != amount) throw new IllegalStateException("Input slot held " + removed + " of " + amount + " needed");
            }

            @Override
            public void calculateOperationsCanSupport(OperationTracker tracker, ItemStack recipeInput, int usageMultiplier) {
                if (!tracker.shouldContinueChecking() || usageMultiplier <= 0) return;
                ItemStack stored = getInput();
                if (recipeInput.isEmpty() || stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, recipeInput)) {
                    tracker.resetProgress(notEnoughError);
                    return;
                }
                int operations = clampInt(stored.getCount() / ((long) recipeInput.getCount() * usageMultiplier));
                if (!tracker.updateOperations(operations)) tracker.resetProgress(notEnoughError);
            }
        };
    }

    public static IInputHandler<FluidStack> getInputHandler(IExtendedFluidTank tank, RecipeError notEnoughError) {
        return new IInputHandler<>() {
            @Override
            public FluidStack getInput() { return tank.getFluid(); }

            @Override
            public FluidStack getRecipeInput(InputIngredient<FluidStack> ingredient) {
                FluidStack input = getInput();
                return input.isEmpty() ? FluidStack.EMPTY : ingredient.getMatchingInstance(input);
            }

            @Override
            public void use(FluidStack recipeInput, int operations) {
                if (operations <= 0 || recipeInput.isEmpty()) return;
                int amount = clampInt((long) recipeInput.getAmount() * operations);
                FluidStack removed = tank.extract(amount, Action.EXECUTE, AutomationType.INTERNAL);
                // A short removal throws here, unlike Mekanism's handler, which logs the mismatch
                // and carries on.
                if (removed.getAmount() != amount) throw new IllegalStateException("Input tank held " + removed.getAmount() + " of " + amount + " needed");
            }

            @Override
            public void calculateOperationsCanSupport(OperationTracker tracker, FluidStack recipeInput, int usageMultiplier) {
                if (!tracker.shouldContinueChecking() || usageMultiplier <= 0) return;
                FluidStack stored = getInput();
                if (recipeInput.isEmpty() || stored.isEmpty() || !FluidStack.isSameFluidSameComponents(stored, recipeInput)) {
                    tracker.resetProgress(notEnoughError);
                    return;
                }
                FluidStack available = tank.extract(stored.getAmount(), Action.SIMULATE, AutomationType.INTERNAL);
                int operations = clampInt(available.getAmount() / ((long) recipeInput.getAmount() * usageMultiplier));
                if (!tracker.updateOperations(operations)) tracker.resetProgress(notEnoughError);
            }
        };
    }

    public static ILongInputHandler<ChemicalStack> getInputHandler(IChemicalTank tank, RecipeError notEnoughError) {
        return new ChemicalInputHandler(tank, notEnoughError, false);
    }

    /** For chemicals used a little on every tick: running short stops the tick but keeps the progress. */
    public static ILongInputHandler<ChemicalStack> getConstantInputHandler(IChemicalTank tank) {
        return new ChemicalInputHandler(tank, RecipeError.NOT_ENOUGH_SECONDARY_INPUT, true);
    }

    private record ChemicalInputHandler(IChemicalTank tank, RecipeError notEnoughError, boolean constant) implements ILongInputHandler<ChemicalStack> {
        @Override
        public ChemicalStack getInput() { return tank.getStack(); }

        @Override
        public ChemicalStack getRecipeInput(InputIngredient<ChemicalStack> ingredient) {
            ChemicalStack input = getInput();
            return input.isEmpty() ? ChemicalStack.EMPTY : ingredient.getMatchingInstance(input);
        }

        @Override
        public void use(ChemicalStack recipeInput, long operations) {
            if (operations <= 0 || recipeInput.isEmpty()) return;
            long amount = saturatedMultiply(recipeInput.getAmount(), operations);
            ChemicalStack removed = tank.extract(amount, Action.EXECUTE, AutomationType.INTERNAL);
            // A short removal throws here, unlike Mekanism's handler, which logs the mismatch and
            // carries on.
            if (removed.getAmount() != amount) throw new IllegalStateException("Input tank held " + removed.getAmount() + " of " + amount + " needed");
        }

        @Override
        public void calculateOperationsCanSupport(OperationTracker tracker, ChemicalStack recipeInput, long usageMultiplier) {
            if (!tracker.shouldContinueChecking() || usageMultiplier <= 0) return;
            ChemicalStack stored = getInput();
            long operations = 0L;
            if (!recipeInput.isEmpty() && !stored.isEmpty() && ChemicalStack.isSameChemical(stored, recipeInput)) {
                long available = tank.extract(stored.getAmount(), Action.SIMULATE, AutomationType.INTERNAL).getAmount();
                operations = available / saturatedMultiply(recipeInput.getAmount(), usageMultiplier);
            }
            if (!tracker.updateOperations(clampInt(operations))) {
                if (constant) {
                    tracker.addError(notEnoughError);
                } else {
                    tracker.resetProgress(notEnoughError);
                }
            }
        }
    }
}
