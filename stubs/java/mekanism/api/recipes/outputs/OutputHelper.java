// Stand-in for Mekanism's mekanism.api.recipes.outputs.OutputHelper: builds the output handlers of the recipe
// caches (static factories shaped like InputHelper's, one per kind of store, plus the sawmill's main + chance pair).
package mekanism.api.recipes.outputs;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalTank;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.SawmillRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public final class OutputHelper {
    private OutputHelper() {}

    private static int clampInt(long value) { return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value)); }

    /** How many of stack (count per operation) fit in the slot, found with a simulated insert. */
    private static int itemOperations(IInventorySlot slot, ItemStack stack) {
        int trial = slot.getLimit(stack);
        if (trial <= 0) return 0;
        ItemStack rest = slot.insertItem(stack.copyWithCount(trial), Action.SIMULATE, AutomationType.INTERNAL);
        return (trial - rest.getCount()) / stack.getCount();
    }

    private static void insertItem(IInventorySlot slot, ItemStack toOutput, int operations) {
        if (toOutput.isEmpty() || operations <= 0) return;
        ItemStack rest = slot.insertItem(toOutput.copyWithCount(clampInt((long) toOutput.getCount() * operations)), Action.EXECUTE, AutomationType.INTERNAL);
        // Here an output the slot refuses throws, while Mekanism's helper inserts the output
        // without checking what is left over.
        if (!rest.isEmpty()) throw new IllegalStateException("Output slot refused " + rest);
    }

    public static IOutputHandler<ItemStack> getOutputHandler(IInventorySlot slot, RecipeError notEnoughSpaceError) {
        return new IOutputHandler<>() {
            @Override
            public void handleOutput(ItemStack toOutput, int operations) { insertItem(slot, toOutput, operations); }

            @Override
            public void calculateOperationsCanSupport(OperationTracker tracker, ItemStack toOutput) {
                if (toOutput.isEmpty() || !tracker.shouldContinueChecking()) return;
                if (!tracker.updateOperations(itemOperations(slot, toOutput))) tracker.addError(notEnoughSpaceError);
            }
        };
    }

    public static IOutputHandler<FluidStack> getOutputHandler(IExtendedFluidTank tank, RecipeError notEnoughSpaceError) {
        return new IOutputHandler<>() {
            @Override
            public void handleOutput(FluidStack toOutput, int operations) {
                if (toOutput.isEmpty() || operations <= 0) return;
                FluidStack rest = tank.insert(toOutput.copyWithAmount(clampInt((long) toOutput.getAmount() * operations)), Action.EXECUTE, AutomationType.INTERNAL);
                if (!rest.isEmpty()) throw new IllegalStateException("Output tank refused " + rest);
            }

            @Override
            public void calculateOperationsCanSupport(OperationTracker tracker, FluidStack toOutput) {
                if (toOutput.isEmpty() || !tracker.shouldContinueChecking()) return;
                int trial = tank.getCapacity();
                FluidStack rest = tank.insert(toOutput.copyWithAmount(trial), Action.SIMULATE, AutomationType.INTERNAL);
                int operations = (trial - rest.getAmount()) / toOutput.getAmount();
                if (!tracker.updateOperations(operations)) tracker.addError(notEnoughSpaceError);
            }
        };
    }

    public static IOutputHandler<ChemicalStack> getOutputHandler(IChemicalTank tank, RecipeError notEnoughSpaceError) {
        return new IOutputHandler<>() {
            @Override
            public void handleOutput(ChemicalStack toOutput, int operations) {
                if (toOutput.isEmpty() || operations <= 0) return;
                long amount = toOutput.getAmount() > Long.MAX_VALUE / operations ? Long.MAX_VALUE : toOutput.getAmount() * operations;
                ChemicalStack rest = tank.insert(toOutput.copyWithAmount(amount), Action.EXECUTE, AutomationType.INTERNAL);
                if (!rest.isEmpty()) throw new IllegalStateException("Output tank refused " + rest);
            }

            @Override
            public void calculateOperationsCanSupport(OperationTracker tracker, ChemicalStack toOutput) {
                if (toOutput.isEmpty() || !tracker.shouldContinueChecking()) return;
                long trial = tank.getCapacity();
                ChemicalStack rest = tank.insert(toOutput.copyWithAmount(trial), Action.SIMULATE, AutomationType.INTERNAL);
                long operations = (trial - rest.getAmount()) / toOutput.getAmount();
                if (!tracker.updateOperations(clampInt(operations))) tracker.addError(notEnoughSpaceError);
            }
        };
    }

    /**
     * Sawmill outputs: the main output into mainSlot, and for each operation one roll of the secondary output into
     * secondarySlot. Room for the secondary is checked against its largest possible roll.
     */
    public static IOutputHandler<SawmillRecipe.ChanceOutput> getOutputHandler(IInventorySlot mainSlot, RecipeError mainSpaceError,
            IInventorySlot secondarySlot, RecipeError secondarySpaceError) {
        return new IOutputHandler<>() {
            @Override
            public void handleOutput(SawmillRecipe.ChanceOutput toOutput, int operations) {
                if (operations <= 0) return;
                insertItem(mainSlot, toOutput.getMainOutput(), operations);
                ItemStack secondary = toOutput.getSecondaryOutput();
                for (int i = 0; i < operations; i++) {
                    insertItem(secondarySlot, secondary, 1);
                    if (i + 1 < operations) secondary = toOutput.nextSecondaryOutput();
                }
            }

            @Override
            public void calculateOperationsCanSupport(OperationTracker tracker, SawmillRecipe.ChanceOutput toOutput) {
                if (!tracker.shouldContinueChecking()) return;
                ItemStack main = toOutput.getMainOutput();
                if (!main.isEmpty() && !tracker.updateOperations(itemOperations(mainSlot, main))) {
                    tracker.addError(mainSpaceError);
                    return;
                }
                ItemStack secondary = toOutput.getMaxSecondaryOutput();
                if (!secondary.isEmpty() && !tracker.updateOperations(itemOperations(secondarySlot, secondary))) {
                    tracker.addError(secondarySpaceError);
                }
            }
        };
    }
}
