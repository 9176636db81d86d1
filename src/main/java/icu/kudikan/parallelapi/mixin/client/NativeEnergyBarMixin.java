/*
 * Swaps in exact big-number values on Mekanism's vertical power bar when its container is a
 * NativeEnergyStorage with energy mode enabled. Both hooks then cancel the original method with
 * their own result, and any other container falls through to Mekanism's code.
 */
package icu.kudikan.parallelapi.mixin.client;

import icu.kudikan.parallelapi.energy.BigNumberValues;
import icu.kudikan.parallelapi.mekanism.NativeEnergyStorage;
import icu.kudikan.parallelapi.mekanism.NativeEnergyUnits;

import mekanism.api.energy.IEnergyContainer;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mekanism.client.gui.element.bar.GuiVerticalPowerBar$1", remap = false)
public abstract class NativeEnergyBarMixin {
    /**
     * Container held by the targeted bar class, shadowed so both hooks can test it.
     */
    @Shadow @Final private IEnergyContainer val$container;

    @Inject(method = "getLevel", at = @At("HEAD"), cancellable = true) private void parallelapi$level(CallbackInfoReturnable<Double> cir) {
        if (val$container instanceof NativeEnergyStorage s && s.parallelapi$energyEnabled())
            cir.setReturnValue(BigNumberValues.ratio(s.parallelapi$energy(), s.parallelapi$energyCapacity()));
    }

    @Inject(method = "getTooltip", at = @At("HEAD"), cancellable = true) private void parallelapi$text(CallbackInfoReturnable<Component> cir) {
        // The tooltip shows stored and maximum energy, each formatted by NativeEnergyUnits,
        // separated by a slash.
        if (val$container instanceof NativeEnergyStorage s && s.parallelapi$energyEnabled())
            cir.setReturnValue(Component.literal(NativeEnergyUnits.display(s.parallelapi$energy()) + " / " + NativeEnergyUnits.display(s.parallelapi$energyCapacity())));
    }
}
