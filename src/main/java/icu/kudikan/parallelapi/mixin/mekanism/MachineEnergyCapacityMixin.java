/*
 * When a machine energy container has parallel energy enabled, getMaxEnergy returns the BigInteger
 * energyCapacity converted through toLongSaturated instead of Mekanism's value. getBaseMaxEnergy
 * raises a reading-base flag for the length of its call, so a getMaxEnergy reached inside it falls
 * through to the native value. The previous flag value is restored in finally, so nested calls
 * keep the outer state.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import icu.kudikan.parallelapi.energy.BigNumberValues;
import icu.kudikan.parallelapi.mekanism.NativeEnergyStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mekanism.common.capabilities.energy.MachineEnergyContainer", remap = false)
public abstract class MachineEnergyCapacityMixin {
    @Inject(method = "getMaxEnergy", at = @At("HEAD"), cancellable = true)
    private void parallelapi$capacity(CallbackInfoReturnable<Long> cir) {
        // The cast has no check, so a container that does not implement NativeEnergyStorage would
        // throw ClassCastException here.
        NativeEnergyStorage storage = (NativeEnergyStorage) this;
        if (storage.parallelapi$energyEnabled() && !storage.parallelapi$isReadingBaseEnergy()) {
            cir.setReturnValue(BigNumberValues.toLongSaturated(storage.parallelapi$energyCapacity()));
        }
    }

    @WrapMethod(method = "getBaseMaxEnergy")
    private long parallelapi$unscaledBase(Operation<Long> original) {
        NativeEnergyStorage storage = (NativeEnergyStorage) this;
        // Saving the previous flag rather than clearing it afterwards keeps an outer
        // getBaseMaxEnergy call in base mode after an inner one returns.
        boolean previous = storage.parallelapi$isReadingBaseEnergy();
        storage.parallelapi$readBaseEnergy(true);
        try {
            return original.call();
        } finally {
            storage.parallelapi$readBaseEnergy(previous);
        }
    }
}
