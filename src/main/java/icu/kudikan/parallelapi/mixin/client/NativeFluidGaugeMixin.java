/*
 * Makes Mekanism fluid gauges show exact big-number amounts when the tank is a
 * NativeResourceStorage with exact mode on. The tank supplier kept by the constructor hook is
 * resolved by parallelapi$exact at each call, and the fill and tooltip hooks cancel Mekanism's
 * code with their own values. A null from parallelapi$exact lets the original method run
 * unchanged.
 */
package icu.kudikan.parallelapi.mixin.client;

import icu.kudikan.parallelapi.CompactNumberDisplay;
import icu.kudikan.parallelapi.mekanism.NativeResourceStorage;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;
import java.util.function.Supplier;

import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.gauge.GaugeType;
import mekanism.client.gui.element.gauge.GuiFluidGauge;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mekanism.client.gui.element.gauge.GuiFluidGauge", remap = false)
public abstract class NativeFluidGaugeMixin {
    /**
     * Supplier captured after the matched constructor returns; resolved with get on each call
     * rather than cached.
     */
    @Unique private Supplier<IExtendedFluidTank> parallelapi$tank;

    @Inject(method = "<init>(Ljava/util/function/Supplier;Ljava/util/function/Supplier;Lmekanism/client/gui/element/gauge/GaugeType;Lmekanism/client/gui/IGuiWrapper;IIII)V", at = @At("RETURN"))
    private void parallelapi$capture(Supplier<IExtendedFluidTank> tank, Supplier<List<IExtendedFluidTank>> tanks, GaugeType type, IGuiWrapper gui, int x, int y, int width, int height, CallbackInfo ci) {
        parallelapi$tank = tank;
    }

    @Unique private NativeResourceStorage<FluidStack> parallelapi$exact() {
        // Null when nothing was captured, the tank is some other type, or exact mode is off.
        return parallelapi$tank != null && parallelapi$tank.get() instanceof NativeResourceStorage<?> s && s.parallelapi$isEnabled()
                ? (NativeResourceStorage<FluidStack>) s : null;
    }

    @Inject(method = "getScaledLevel", at = @At("HEAD"), cancellable = true) private void parallelapi$level(CallbackInfoReturnable<Integer> cir) {
        NativeResourceStorage<FluidStack> s = parallelapi$exact();
        if (s == null) return;
        BigInteger capacity = s.parallelapi$capacity(s.parallelapi$template());
        // Zero capacity gives a zero ratio instead of dividing by zero; otherwise the division
        // keeps 16 decimal places, rounded down.
        double ratio = capacity.signum() == 0 ? 0.0 : new BigDecimal(s.parallelapi$amount()).divide(new BigDecimal(capacity), 16, RoundingMode.DOWN).doubleValue();
        // Capped at full and rounded up after taking two pixels off the height: height 40 with 3
        // of 4 gives 38 × 0.75 = 28.5, drawn as 29.
        cir.setReturnValue((int) Math.ceil((((GuiFluidGauge) (Object) this).getHeight() - 2) * Math.min(1.0, ratio)));
    }

    @Inject(method = "getTooltipText", at = @At("HEAD"), cancellable = true) private void parallelapi$text(CallbackInfoReturnable<List<Component>> cir) {
        NativeResourceStorage<FluidStack> s = parallelapi$exact();
        if (s == null) return;
        // The name is the fluid's hover name, or the empty text when the template is empty,
        // followed by amount and capacity compacted to one decimal in mB.
        Component name = s.parallelapi$template().isEmpty() ? Component.translatable("mekanism.empty") : s.parallelapi$template().getHoverName();
        cir.setReturnValue(List.of(name, Component.literal(CompactNumberDisplay.compact(s.parallelapi$amount(), 1)
                + " / " + CompactNumberDisplay.compact(s.parallelapi$capacity(s.parallelapi$template()), 1) + " mB")));
    }
}
