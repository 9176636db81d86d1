/*
 * Redirects inserts into AE2's GenericStackInv when AeExactFluid reports an owner for it. Slot 0
 * is handled by insertGeneric and any other slot accepts 0, while inventories without an owner
 * fall through to the original insert.
 */
package icu.kudikan.parallelapi.mixin.ae2;

import icu.kudikan.parallelapi.ae2.AeExactFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "appeng.helpers.externalstorage.GenericStackInv", remap = false)
public abstract class ExtendedAeCrystalTankMixin {
    @Inject(method = "insert(ILappeng/api/stacks/AEKey;JLappeng/api/config/Actionable;)J",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$insert(int slot, @Coerce Object key,
            long amount, @Coerce Object action, CallbackInfoReturnable<Long> cir) {
        // A null owner is the only case that lets the original insert run.
        if (AeExactFluid.owner(this) != null) {
            cir.setReturnValue(slot == 0
                    ? AeExactFluid.insertGeneric(this, key, amount, action) : 0L);
        }
    }
}
