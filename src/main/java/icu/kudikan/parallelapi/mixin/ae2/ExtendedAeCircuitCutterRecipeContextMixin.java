/*
 * Applies to the recipe contexts of two ExtendedAE machines. When the context's host machine is
 * managed, recipe tests are answered by AeExactProcessing.testContext instead of the original
 * check.
 */
package icu.kudikan.parallelapi.mixin.ae2;

import icu.kudikan.parallelapi.ae2.AeAccess;
import icu.kudikan.parallelapi.ae2.AeExactAccess;
import icu.kudikan.parallelapi.ae2.AeExactProcessing;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
    "com.glodblock.github.extendedae.common.tileentities.TileCircuitCutter$CutterRecipeContext",
    "com.glodblock.github.extendedae.common.tileentities.TileCrystalAssembler$CrystalRecipeContext"
}, remap = false)
public abstract class ExtendedAeCircuitCutterRecipeContextMixin {
  @Inject(method = "testRecipe", at = @At("HEAD"), cancellable = true, remap = false)
  private void parallelapi$testVirtualRecipe(@Coerce Object recipeHolder, CallbackInfoReturnable<Boolean> cir) {
    // The host is fetched through AeAccess.get under the name host. Unmanaged hosts fall through
    // to ExtendedAE's own testRecipe, so each call is tested by exactly one of the two checks.
    if (AeExactAccess.managed(AeAccess.get(this, "host"))) {
      cir.setReturnValue(AeExactProcessing.testContext(this, recipeHolder));
    }
  }
}
