/*
 * Hooks Mekanism's recipe-cache lookup monitor so each newly created cached recipe is handed, with
 * the monitor's lookup handler and cache slot index, to NativeBatchBinding.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.mekanism.NativeBatchBinding;

import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.common.recipe.lookup.IRecipeLookupHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mekanism.common.recipe.lookup.monitor.RecipeCacheLookupMonitor", remap = false)
public abstract class NativeRecipeMonitorMixin {
    @Shadow @Final private IRecipeLookupHandler<?> handler;

    @Inject(method = "createNewCachedRecipe", at = @At("RETURN"))
    private void parallelapi$bind(MekanismRecipe<?> ignored, int slot, CallbackInfoReturnable<CachedRecipe<?>> cir) {
        // Runs at RETURN so the cached recipe already exists; a null result, where no recipe was
        // created, is skipped.
        if (cir.getReturnValue() != null) NativeBatchBinding.bind(handler, slot, cir.getReturnValue());
    }
}
