/*
 * Takes over the energy methods of AE2 powered block entities whenever AeExactAccess marks the
 * entity managed. Each hook cancels the original at its head and answers from the entity's exact
 * energy buffer instead. Injection, extraction and demand go to AeExactEnergy, the FE capability
 * goes to AeExactCapabilities, and stored and maximum power are read as saturated doubles.
 * Capacity and demand queries call AeExactEnergy.configure before reading the buffer. Unmanaged
 * entities fall through to AE2's own code.
 */
package icu.kudikan.parallelapi.mixin.ae2;

import icu.kudikan.parallelapi.ae2.AeExactAccess;
import icu.kudikan.parallelapi.ae2.AeExactCapabilities;
import icu.kudikan.parallelapi.ae2.AeExactEnergy;
import icu.kudikan.parallelapi.energy.BigNumberValues;
import icu.kudikan.parallelapi.energy.VirtualEnergyBuffer;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "appeng.blockentity.powersink.AEBasePoweredBlockEntity", remap = false)
public abstract class AE2ExactEnergyMixin {
  @Inject(method = "getExternalPowerDemand", at = @At("HEAD"), cancellable = true, remap = false)
  private void parallelapi$externalDemand(@Coerce Object unit, double maximum, CallbackInfoReturnable<Double> cir) {
    if (AeExactAccess.managed(this)) {
      cir.setReturnValue(AeExactEnergy.externalDemand(this, unit, maximum));
    }
  }

  @Inject(method = "injectExternalPower", at = @At("HEAD"), cancellable = true, remap = false)
  private void parallelapi$external(@Coerce Object unit, double amount, @Coerce Object action,
      CallbackInfoReturnable<Double> cir) {
    if (AeExactAccess.managed(this)) {
      cir.setReturnValue(AeExactEnergy.injectExternal(this, unit, amount, action));
    }
  }

  @Inject(method = "getEnergyStorage", at = @At("HEAD"), cancellable = true, remap = false)
  private void parallelapi$fe(Direction side, CallbackInfoReturnable<IEnergyStorage> cir) {
    if (AeExactAccess.managed(this)) {
      cir.setReturnValue(AeExactCapabilities.neoEnergy(this, side));
    }
  }

  /**
   * Funnelling and direct AE power injection share this handler. If the exact arithmetic throws,
   * the full amount is handed back unchanged, the same value the call returns when nothing is
   * accepted.
   */
  @Inject(method = {"funnelPowerIntoStorage", "injectAEPower"}, at = @At("HEAD"), cancellable = true, remap = false)
  private void parallelapi$receive(double amount, @Coerce Object action, CallbackInfoReturnable<Double> cir) {
    if (AeExactAccess.managed(this)) {
      try {
        cir.setReturnValue(AeExactEnergy.inject(this, amount, action));
      } catch (ArithmeticException unsupported) {
        cir.setReturnValue(amount);
      }
    }
  }

  /**
   * The descriptor selects the two-argument extractAEPower that takes an Actionable. A failure in
   * the exact arithmetic reports nothing extracted.
   */
  @Inject(method = "extractAEPower(DLappeng/api/config/Actionable;)D", at = @At("HEAD"), cancellable = true, remap = false)
  private void parallelapi$extract(double amount, @Coerce Object action, CallbackInfoReturnable<Double> cir) {
    if (AeExactAccess.managed(this)) {
      try {
        cir.setReturnValue(AeExactEnergy.extract(this, amount, action));
      } catch (ArithmeticException unsupported) {
        cir.setReturnValue(0.0D);
      }
    }
  }

  @Inject(method = "getInternalCurrentPower", at = @At("HEAD"), cancellable = true, remap = false)
  private void parallelapi$stored(CallbackInfoReturnable<Double> cir) {
    if (AeExactAccess.managed(this)) {
      cir.setReturnValue(AeExactAccess.resources(this).energy.storedNumber().toDoubleSaturated());
    }
  }

  @Inject(method = "getInternalMaxPower", at = @At("HEAD"), cancellable = true, remap = false)
  private void parallelapi$capacity(CallbackInfoReturnable<Double> cir) {
    if (AeExactAccess.managed(this)) {
      AeExactEnergy.configure(this);
      cir.setReturnValue(AeExactAccess.resources(this).energy.capacityNumber().toDoubleSaturated());
    }
  }

  @Inject(method = "getFunnelPowerDemand", at = @At("HEAD"), cancellable = true, remap = false)
  private void parallelapi$demand(double maximum, CallbackInfoReturnable<Double> cir) {
    if (AeExactAccess.managed(this)) {
      AeExactEnergy.configure(this);
      VirtualEnergyBuffer energy = AeExactAccess.resources(this).energy;
      // Demand is the free space capped by the caller's maximum, and a NaN or negative maximum
      // becomes 0. With capacity 1000 and 600 stored, a maximum of 300 gives 300 and a maximum of
      // 500 gives 400.
      cir.setReturnValue(Math.min(
          Double.isNaN(maximum) ? 0.0D : Math.max(0.0D, maximum),
          BigNumberValues.subtractFloor(energy.capacityNumber(), energy.storedNumber()).toDoubleSaturated()));
    }
  }
}
