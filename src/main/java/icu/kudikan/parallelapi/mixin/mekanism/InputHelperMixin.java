/*
 * Post-processes Mekanism's InputHelper factories. The handler each one returns for an item slot,
 * fluid tank, chemical tank or constant chemical tank is replaced by what NativeInputHandlers
 * builds from the native handler, the storage it reads and the error reported when input runs
 * short. Items and fluids share one wrap method, told how to read a stack's amount. Chemicals use
 * a separate method whose last flag separates constant usage from normal usage.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.mekanism.NativeInputHandlers;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalTank;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.inputs.ILongInputHandler;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mekanism.api.recipes.inputs.InputHelper", remap = false)
public abstract class InputHelperMixin {

    /**
     * getInputHandler is overloaded, so each injection names the full descriptor to select the
     * slot, tank or chemical version. ItemStack::getCount supplies the amount of an item stack.
     */
    @Inject(method = "getInputHandler(Lmekanism/api/inventory/IInventorySlot;Lmekanism/api/recipes/cache/CachedRecipe$OperationTracker$RecipeError;)Lmekanism/api/recipes/inputs/IInputHandler;", at = @At("RETURN"), cancellable = true)
    private static void parallelapi$item(IInventorySlot slot, CachedRecipe.OperationTracker.RecipeError notEnoughErrorMessage, CallbackInfoReturnable<IInputHandler<ItemStack>> cir) {
        cir.setReturnValue(NativeInputHandlers.wrap(
            cir.getReturnValue(),
            slot,
            ItemStack::getCount,
            notEnoughErrorMessage
        ));
    }

    @Inject(method = "getInputHandler(Lmekanism/api/fluid/IExtendedFluidTank;Lmekanism/api/recipes/cache/CachedRecipe$OperationTracker$RecipeError;)Lmekanism/api/recipes/inputs/IInputHandler;", at = @At("RETURN"), cancellable = true)
    private static void parallelapi$fluid(IExtendedFluidTank tank, CachedRecipe.OperationTracker.RecipeError notEnoughErrorMessage, CallbackInfoReturnable<IInputHandler<FluidStack>> cir) {
        // Same wrap as for items, with FluidStack::getAmount reading the fluid amount.
        cir.setReturnValue(NativeInputHandlers.wrap(
            cir.getReturnValue(),
            tank,
            FluidStack::getAmount,
            notEnoughErrorMessage
        ));
    }

    @Inject(method = "getInputHandler(Lmekanism/api/chemical/IChemicalTank;Lmekanism/api/recipes/cache/CachedRecipe$OperationTracker$RecipeError;)Lmekanism/api/recipes/inputs/ILongInputHandler;", at = @At("RETURN"), cancellable = true)
    private static void parallelapi$chemical(IChemicalTank tank, CachedRecipe.OperationTracker.RecipeError notEnoughErrorMessage, CallbackInfoReturnable<ILongInputHandler<ChemicalStack>> cir) {
        // False marks normal per-operation chemical input.
        cir.setReturnValue(NativeInputHandlers.chemical(cir.getReturnValue(), tank, notEnoughErrorMessage, false));
    }

    @Inject(method = "getConstantInputHandler", at = @At("RETURN"), cancellable = true)
    private static void parallelapi$constantChemical(IChemicalTank tank, CallbackInfoReturnable<ILongInputHandler<ChemicalStack>> cir) {
        // The constant handler takes no error argument natively, so NOT_ENOUGH_SECONDARY_INPUT is
        // supplied here, with true marking constant usage.
        cir.setReturnValue(NativeInputHandlers.chemical(
            cir.getReturnValue(),
            tank,
            CachedRecipe.OperationTracker.RecipeError.NOT_ENOUGH_SECONDARY_INPUT,
            true
        ));
    }
}
