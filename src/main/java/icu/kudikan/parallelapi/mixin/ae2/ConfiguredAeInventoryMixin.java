/*
 * For AE2 inventory block entities that AeExactAccess marks dynamic, it wraps both the exposed
 * item handler and the per-side exposed inventory after the original method returns. AE2's own
 * result is passed into AeExactInventory, and entities not marked dynamic keep it unchanged.
 */
package icu.kudikan.parallelapi.mixin.ae2;

import icu.kudikan.parallelapi.ae2.AeExactAccess;
import icu.kudikan.parallelapi.ae2.AeExactInventory;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "appeng.blockentity.AEBaseInvBlockEntity", remap = false)
public abstract class ConfiguredAeInventoryMixin {
  @Inject(method = "getExposedItemHandler", at = @At("RETURN"), cancellable = true)
  private void parallelapi$items(Direction side, CallbackInfoReturnable<IItemHandler> cir) {
    if (AeExactAccess.dynamic(this)) {
      cir.setReturnValue(AeExactInventory.wrap(this, side, cir.getReturnValue()));
    }
  }

  @Inject(method = "getExposedInventoryForSide", at = @At("RETURN"), cancellable = true)
  private void parallelapi$inventory(Direction side, CallbackInfoReturnable<Object> cir) {
    // The per-side inventory is typed as Object here, so it goes through wrapInternal rather than
    // the IItemHandler wrap used above.
    if (AeExactAccess.dynamic(this)) {
      cir.setReturnValue(AeExactInventory.wrapInternal(this, side, cir.getReturnValue()));
    }
  }
}
