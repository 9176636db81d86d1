/*
 * Makes Mekanism chemical gauges show exact big-number amounts when the tank is a
 * NativeResourceStorage with exact mode enabled. The constructor hook keeps the tank supplier,
 * parallelapi$exact resolves it on each call, and both the fill-level and tooltip hooks cancel
 * Mekanism's code with their own result. When parallelapi$exact returns null they return early and
 * Mekanism's normal path runs.
 */
package icu.kudikan.parallelapi.mixin.client;

import icu.kudikan.parallelapi.CompactNumberDisplay;
import icu.kudikan.parallelapi.mekanism.NativeResourceStorage;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;
import java.util.function.Supplier;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalTank;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.gauge.GaugeType;
import mekanism.client.gui.element.gauge.GuiChemicalGauge;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mekanism.client.gui.element.gauge.GuiChemicalGauge", remap = false)
public abstract class NativeChemicalGaugeMixin {
    /**
     * Supplier of the gauge's tank, captured when the matched constructor returns and resolved
     * with get on every call rather than cached.
     */
    @Unique private Supplier<IChemicalTank> parallelapi$tank;

    @Inject(
            method = "<init>(Ljava/util/function/Supplier;Ljava/util/function/Supplier;Lmekanism/client/gui/element/gauge/GaugeType;Lmekanism/client/gui/IGuiWrapper;IIII)V",
            at = @At("RETURN")
    )
    private void parallelapi$capture(Supplier<IChemicalTank> tank, Supplier<List<IChemicalTank>> tanks, GaugeType type, IGuiWrapper gui, int x, int y, int width, int height, CallbackInfo ci) {
        parallelapi$tank = tank;
    }

    @Unique
    private NativeResourceStorage<ChemicalStack> parallelapi$exact() {
        // Returns null when no supplier was captured, the supplied tank is not a
        // NativeResourceStorage, or that storage reports exact mode disabled.
        return parallelapi$tank != null
                && parallelapi$tank.get() instanceof NativeResourceStorage<?> storage
                && storage.parallelapi$isEnabled()
                ? (NativeResourceStorage<ChemicalStack>) storage
                : null;
    }

    @Inject(method = "getScaledLevel", at = @At("HEAD"), cancellable = true)
    private void parallelapi$level(CallbackInfoReturnable<Integer> cir) {
        NativeResourceStorage<ChemicalStack> storage = parallelapi$exact();
        if (storage == null) return;
        BigInteger capacity = storage.parallelapi$capacity(storage.parallelapi$template());
        // The ratio is amount over capacity to 16 decimal places, rounded down; zero capacity
        // gives an empty gauge instead of a division error.
        double ratio = capacity.signum() == 0 ? 0.0 : new BigDecimal(storage.parallelapi$amount()).divide(new BigDecimal(capacity), 16, RoundingMode.DOWN).doubleValue();
        // Two pixels come off the height, the ratio is capped at 1 and the product rounded up:
        // height 50 with 1 of 3 gives 48 × 0.3333333333333333, about 16, drawn as 16.
        cir.setReturnValue((int) Math.ceil((((GuiChemicalGauge) (Object) this).getHeight() - 2) * Math.min(1.0, ratio)));
    }

    @Inject(method = "getTooltipText", at = @At("HEAD"), cancellable = true)
    private void parallelapi$text(CallbackInfoReturnable<List<Component>> cir) {
        NativeResourceStorage<ChemicalStack> storage = parallelapi$exact();
        if (storage == null) return;
        ChemicalStack template = storage.parallelapi$template();
        // The tooltip is the chemical's name, or the empty text for an empty template, then amount
        // and capacity each compacted to one decimal and suffixed with mB.
        Component name = template.isEmpty() ? Component.translatable("mekanism.empty") : template.getTextComponent();
        cir.setReturnValue(List.of(name, Component.literal(CompactNumberDisplay.compact(storage.parallelapi$amount(), 1)
                + " / " + CompactNumberDisplay.compact(storage.parallelapi$capacity(template), 1) + " mB")));
    }
}
