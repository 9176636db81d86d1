/*
 * Gives Mekanism energy gauges an exact big-number fill and tooltip when the container is a
 * NativeEnergyStorage with energy mode enabled. The constructor hook stores the container, and the
 * two HEAD hooks read it on every call, cancelling the original with their own result. Other
 * containers, or a gauge whose container was never captured, fall through to Mekanism's code.
 */
package icu.kudikan.parallelapi.mixin.client;

import icu.kudikan.parallelapi.energy.BigNumberValues;
import icu.kudikan.parallelapi.mekanism.NativeEnergyStorage;
import icu.kudikan.parallelapi.mekanism.NativeEnergyUnits;

import java.util.List;

import mekanism.api.energy.IEnergyContainer;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.gauge.GaugeType;
import mekanism.client.gui.element.gauge.GuiEnergyGauge;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mekanism.client.gui.element.gauge.GuiEnergyGauge", remap = false)
public abstract class NativeEnergyGaugeMixin {
    /**
     * Null until the matched constructor returns; a null value fails the instanceof tests below.
     */
    @Unique private IEnergyContainer parallelapi$container;

    @Inject(method = "<init>(Lmekanism/api/energy/IEnergyContainer;Lmekanism/client/gui/element/gauge/GaugeType;Lmekanism/client/gui/IGuiWrapper;II)V", at = @At("RETURN"))
    private void parallelapi$capture(IEnergyContainer container, GaugeType type, IGuiWrapper gui, int x, int y, CallbackInfo ci) {
        parallelapi$container = container;
    }

    @Inject(method = "getScaledLevel", at = @At("HEAD"), cancellable = true) private void parallelapi$level(CallbackInfoReturnable<Integer> cir) {
        // The fill is the gauge height minus two pixels times the ratio from BigNumberValues,
        // rounded up: height 50 at half full gives 48 × 0.5 = 24.
        if (parallelapi$container instanceof NativeEnergyStorage s && s.parallelapi$energyEnabled())
            cir.setReturnValue((int) Math.ceil((((GuiEnergyGauge) (Object) this).getHeight() - 2) * BigNumberValues.ratio(s.parallelapi$energy(), s.parallelapi$energyCapacity())));
    }

    @Inject(method = "getTooltipText", at = @At("HEAD"), cancellable = true) private void parallelapi$text(CallbackInfoReturnable<List<Component>> cir) {
        // A single-line tooltip of stored over maximum energy in NativeEnergyUnits formatting.
        if (parallelapi$container instanceof NativeEnergyStorage s && s.parallelapi$energyEnabled())
            cir.setReturnValue(List.of(Component.literal(NativeEnergyUnits.display(s.parallelapi$energy()) + " / " + NativeEnergyUnits.display(s.parallelapi$energyCapacity()))));
    }
}
