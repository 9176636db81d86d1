/*
 * Hooks the return of four static getOutputHandler overloads on Mekanism's OutputHelper and
 * replaces each handler they build with a wrapper. The item, fluid and chemical hooks pass
 * NativeOutputHandlers.wrap the original handler, the target slot or tank, a function reading a
 * stack's amount, and the recipe error. The two-slot sawmill hook goes to
 * NativeSawmillOutputHandler.wrap instead. Because the hooks run at RETURN, the original handler
 * already exists and is handed to the wrapper rather than rebuilt. @Pseudo with a string target
 * lets the mixin name a class it does not compile against.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.mekanism.NativeOutputHandlers;
import icu.kudikan.parallelapi.mekanism.NativeSawmillOutputHandler;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalTank;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.SawmillRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.api.recipes.outputs.IOutputHandler;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The output side of InputHelperMixin: wraps every output handler the helper returns. */
@Pseudo
@Mixin(targets = "mekanism.api.recipes.outputs.OutputHelper", remap = false)
public abstract class OutputHelperMixin {
    /**
     * The full descriptor picks one overload, since all four share the name. cancellable = true is
     * required for setReturnValue; without it, Mixin rejects the call at runtime.
     */
    @Inject(method = "getOutputHandler(Lmekanism/api/inventory/IInventorySlot;Lmekanism/api/recipes/cache/CachedRecipe$OperationTracker$RecipeError;)Lmekanism/api/recipes/outputs/IOutputHandler;", at = @At("RETURN"), cancellable = true)
    private static void parallelapi$item(IInventorySlot slot, RecipeError error, CallbackInfoReturnable<IOutputHandler<ItemStack>> cir) {
        // ItemStack::getCount gives the wrapper the size of each stack; the fluid and chemical
        // hooks use getAmount instead.
        cir.setReturnValue(NativeOutputHandlers.wrap(cir.getReturnValue(), slot, ItemStack::getCount, error));
    }

    @Inject(method = "getOutputHandler(Lmekanism/api/fluid/IExtendedFluidTank;Lmekanism/api/recipes/cache/CachedRecipe$OperationTracker$RecipeError;)Lmekanism/api/recipes/outputs/IOutputHandler;", at = @At("RETURN"), cancellable = true)
    private static void parallelapi$fluid(IExtendedFluidTank tank, RecipeError error, CallbackInfoReturnable<IOutputHandler<FluidStack>> cir) {
        cir.setReturnValue(NativeOutputHandlers.wrap(cir.getReturnValue(), tank, FluidStack::getAmount, error));
    }

    @Inject(method = "getOutputHandler(Lmekanism/api/chemical/IChemicalTank;Lmekanism/api/recipes/cache/CachedRecipe$OperationTracker$RecipeError;)Lmekanism/api/recipes/outputs/IOutputHandler;", at = @At("RETURN"), cancellable = true)
    private static void parallelapi$chemical(IChemicalTank tank, RecipeError error, CallbackInfoReturnable<IOutputHandler<ChemicalStack>> cir) {
        cir.setReturnValue(NativeOutputHandlers.wrap(cir.getReturnValue(), tank, ChemicalStack::getAmount, error));
    }

    /** Sawmill main + chance outputs. */
    @Inject(method = "getOutputHandler(Lmekanism/api/inventory/IInventorySlot;Lmekanism/api/recipes/cache/CachedRecipe$OperationTracker$RecipeError;Lmekanism/api/inventory/IInventorySlot;Lmekanism/api/recipes/cache/CachedRecipe$OperationTracker$RecipeError;)Lmekanism/api/recipes/outputs/IOutputHandler;", at = @At("RETURN"), cancellable = true)
    private static void parallelapi$sawmill(IInventorySlot main, RecipeError mainError, IInventorySlot secondary, RecipeError secondaryError,
                                            CallbackInfoReturnable<IOutputHandler<SawmillRecipe.ChanceOutput>> cir) {
        // Unlike the other three hooks, this wrapper gets neither recipe error, and it receives
        // the original handler last.
        cir.setReturnValue(NativeSawmillOutputHandler.wrap(main, secondary, cir.getReturnValue()));
    }
}
