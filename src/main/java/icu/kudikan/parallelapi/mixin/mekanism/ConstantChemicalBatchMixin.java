/*
 * For the item plus constant chemical cached recipe, keeps the chemical used so far as a
 * BigInteger when the chemical input handler supports exact amounts, and routes consumption to
 * that handler's BigInteger use method. The exact counter is seeded lazily from the native long
 * chemicalUsedSoFar the first time setupVariableValues or useResources needs it. It is reseeded
 * after loadSavedUsageSoFar, and resetCache sets it to zero. The native long is kept as a
 * saturated copy of the exact counter, so native code that reads it still sees a value. When the
 * handler is not exact, each hook passes the native values through.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import icu.kudikan.parallelapi.mekanism.NativeExactChemicalHandler;
import icu.kudikan.parallelapi.mekanism.NativeRecipeBatch;

import java.math.BigInteger;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.cache.ItemStackConstantChemicalToObjectCachedRecipe;
import mekanism.api.recipes.inputs.ILongInputHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "mekanism.api.recipes.cache.ItemStackConstantChemicalToObjectCachedRecipe", remap = false)
public abstract class ConstantChemicalBatchMixin {
    @Shadow @Final private ILongInputHandler<ChemicalStack> chemicalInputHandler;
    @Shadow private long chemicalUsedSoFar;
    @Shadow private long chemicalUsageMultiplier;

    /**
     * Meaningful only after initializeUsage has run since the last reset or load.
     */
    @Unique
    private BigInteger parallelapi$chemicalUsedExact = BigInteger.ZERO;
    /**
     * False means the next exact access reseeds the counter from chemicalUsedSoFar.
     */
    @Unique
    private boolean parallelapi$usageInitialized;

    @WrapOperation(
        method = "setupVariableValues",
        at = @At(
            value = "INVOKE",
            target = "Lmekanism/api/recipes/cache/ItemStackConstantChemicalToObjectCachedRecipe$ChemicalUsageMultiplier;getToUse(JI)J"
        )
    )
    private long parallelapi$perOperationUsage(
        ItemStackConstantChemicalToObjectCachedRecipe.ChemicalUsageMultiplier multiplier,
        long chemicalUsedSoFar,
        int operatingTicks,
        Operation<Long> original
    ) {
        if (this.chemicalInputHandler instanceof NativeExactChemicalHandler exact && exact.parallelapi$exactChemicalEnabled()) {
            this.parallelapi$initializeUsage();
            return original.call(multiplier, parallelapi$longProjection(this.parallelapi$chemicalUsedExact), operatingTicks);
        }
        return original.call(multiplier, chemicalUsedSoFar, operatingTicks);
    }

    @Inject(method = "useResources", at = @At("HEAD"))
    private void parallelapi$prepareUsage(int operations, CallbackInfo ci) {
        if (this.chemicalInputHandler instanceof NativeExactChemicalHandler exact && exact.parallelapi$exactChemicalEnabled()) {
            this.parallelapi$initializeUsage();
        }
    }

    @ModifyArg(
        method = "useResources",
        at = @At(value = "INVOKE", target = "Ljava/util/function/LongConsumer;accept(J)V"),
        index = 0
    )
    private long parallelapi$trackPerOperationUsage(long nativeUse) {
        if (this.chemicalInputHandler instanceof NativeExactChemicalHandler exact && exact.parallelapi$exactChemicalEnabled()) {
            this.parallelapi$chemicalUsedExact = this.parallelapi$chemicalUsedExact.add(BigInteger.valueOf(this.chemicalUsageMultiplier));
            this.chemicalUsedSoFar = parallelapi$longProjection(this.parallelapi$chemicalUsedExact);
            return this.chemicalUsedSoFar;
        }
        return nativeUse;
    }

    @Inject(method = "loadSavedUsageSoFar", at = @At("RETURN"))
    private void parallelapi$loadUsage(long savedUsage, CallbackInfo ci) {
        // Clearing the flag makes the next exact access reseed from the native field instead of
        // keeping the count from before the load.
        this.parallelapi$usageInitialized = false;
    }

    @Inject(method = "resetCache", at = @At("HEAD"))
    private void parallelapi$resetUsage(CallbackInfo ci) {
        // Both fields are reset, so the next exact access still reseeds from chemicalUsedSoFar.
        this.parallelapi$chemicalUsedExact = BigInteger.ZERO;
        this.parallelapi$usageInitialized = false;
    }

    @WrapOperation(
        method = {"useResources", "finishProcessing"},
        at = @At(
            value = "INVOKE",
            target = "Lmekanism/api/recipes/inputs/ILongInputHandler;use(Ljava/lang/Object;J)V"
        )
    )
    private void parallelapi$useChemical(
        final ILongInputHandler<ChemicalStack> handler,
        final Object inputToUse,
        final long nativeUsage,
        final Operation<Void> original,
        @Local(argsOnly = true) final int operations
    ) {
        if (handler instanceof NativeExactChemicalHandler exact && exact.parallelapi$exactChemicalEnabled()) {
            BigInteger amount = NativeRecipeBatch.operations(operations)
                .multiply(BigInteger.valueOf(this.chemicalUsageMultiplier));
            exact.parallelapi$useChemical((ChemicalStack) inputToUse, amount);
            return;
        }
        original.call(handler, inputToUse, nativeUsage);
    }

    @Unique
    private void parallelapi$initializeUsage() {
        if (!this.parallelapi$usageInitialized) {
            // A negative native value seeds zero. Later calls do nothing until a reset or load
            // clears the flag.
            this.parallelapi$chemicalUsedExact = BigInteger.valueOf(Math.max(0L, this.chemicalUsedSoFar));
            this.parallelapi$usageInitialized = true;
        }
    }

    @Unique
    private static long parallelapi$longProjection(BigInteger amount) {
        // Saturates instead of wrapping. Example: 2^63 becomes Long.MAX_VALUE, while 500 stays
        // 500.
        return amount.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0 ? Long.MAX_VALUE : amount.longValue();
    }
}
