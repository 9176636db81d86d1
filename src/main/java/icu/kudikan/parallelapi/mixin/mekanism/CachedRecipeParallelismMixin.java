/*
 * Lets one Mekanism cached recipe run a batch of operations per tick, with energy checked and
 * drawn as BigInteger amounts when the energy container supports it. The process method is wrapped
 * so NativeRecipeBatch holds this recipe as the current context; the operation count passed to the
 * tracker is scaled. calculateOperationsThisTick caps the batch by available energy, and useEnergy
 * settles the count and extracts the exact total. A planned batch size is kept per recipe and
 * mirrored into the owning machine's saved-batch map under a lane, so it is saved with the
 * machine. bind must run before planBatch writes reach that map, and resetCache clears the plan.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import icu.kudikan.parallelapi.NativeMekanismRecipeParallelism;
import icu.kudikan.parallelapi.energy.BigNumberValues;
import icu.kudikan.parallelapi.mekanism.NativeBatchBinding;
import icu.kudikan.parallelapi.mekanism.NativeEnergyStorage;
import icu.kudikan.parallelapi.mekanism.NativeEnergyUnits;
import icu.kudikan.parallelapi.mekanism.NativeMachineBatchState;
import icu.kudikan.parallelapi.mekanism.NativeRecipeBatch;
import icu.kudikan.parallelapi.mekanism.NativeRecipeBatchState;
import icu.kudikan.parallelapi.mekanism.NativeStorageState;
import icu.kudikan.parallelapi.mekanism.NativeTrackerAccess;

import java.math.BigInteger;
import java.util.function.LongSupplier;

import mekanism.api.AutomationType;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.recipes.cache.CachedRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mekanism.api.recipes.cache.CachedRecipe", remap = false)
public abstract class CachedRecipeParallelismMixin implements NativeRecipeBatchState, NativeBatchBinding.NativeBoundRecipe {
    /**
     * The recipe's own energy suppliers: perTickEnergy is the cost of one operation in both energy
     * paths, and storedEnergy is read only when the container is not exact.
     */
    @Shadow private LongSupplier perTickEnergy;
    @Shadow private LongSupplier storedEnergy;

    /**
     * Captured from setEnergyRequirements. Only a container that implements NativeEnergyStorage
     * and reports energy enabled takes the exact BigInteger path.
     */
    @Unique
    private IEnergyContainer parallelapi$energyContainer;
    /**
     * Null means no plan is held.
     */
    @Unique
    private BigInteger parallelapi$plannedBatch;
    /**
     * Set only by bind. Until then planBatch changes the local field alone.
     */
    @Unique
    private NativeMachineBatchState parallelapi$owner;
    /**
     * Key of this recipe's entry in the owner's map. The recipe id is stored with the amount so
     * bind can reject an entry left by a different recipe.
     */
    @Unique
    private int parallelapi$lane;
    @Unique
    private String parallelapi$recipeId;

    @Override
    public BigInteger parallelapi$plannedBatch() {
        return this.parallelapi$plannedBatch;
    }

    @Override
    public void parallelapi$planBatch(BigInteger amount) {
        this.parallelapi$plannedBatch = amount;
        if (this.parallelapi$owner != null) {
            if (amount == null) {
                this.parallelapi$owner.parallelapi$batches().remove(this.parallelapi$lane);
            } else {
                this.parallelapi$owner.parallelapi$batches().put(
                    this.parallelapi$lane,
                    new NativeMachineBatchState.SavedBatch(this.parallelapi$recipeId, amount)
                );
            }
        }
    }

    @Override
    public void parallelapi$bind(NativeMachineBatchState owner, int lane, String recipeId) {
        this.parallelapi$owner = owner;
        this.parallelapi$lane = lane;
        this.parallelapi$recipeId = recipeId;
        NativeMachineBatchState.SavedBatch saved = owner.parallelapi$batches().get(lane);
        if (saved != null && saved.recipe().equals(recipeId)) {
            this.parallelapi$plannedBatch = saved.amount();
        } else {
            owner.parallelapi$batches().remove(lane);
        }
    }

    @Inject(method = "resetCache", at = @At("HEAD"))
    private void parallelapi$clearBatch(CallbackInfo ci) {
        // Going through planBatch also removes the lane's entry from the owner's map, not just the
        // local field.
        this.parallelapi$planBatch(null);
    }

    @WrapMethod(method = "process")
    private void parallelapi$recipeContext(Operation<Void> original) {
        NativeRecipeBatch.begin(this);
        // end runs in finally, so a throw inside process cannot leave this recipe as the current
        // batch context for later code.
        try {
            original.call();
        } finally {
            NativeRecipeBatch.end();
        }
    }

    @Inject(method = "setEnergyRequirements", at = @At("RETURN"))
    private void parallelapi$captureEnergy(
        final LongSupplier energyPerTick,
        final IEnergyContainer energyContainer,
        CallbackInfoReturnable<CachedRecipe<?>> cir
    ) {
        // Read at RETURN, after the native method has stored its own energy requirements.
        this.parallelapi$energyContainer = energyContainer;
    }

    @Inject(method = "calculateOperationsThisTick", at = @At("HEAD"), cancellable = true)
    private void parallelapi$energyBound(final CachedRecipe.OperationTracker tracker, CallbackInfo ci) {
        // Exact path: uses the current bound when stored energy covers bound times cost, else
        // floor(energy)/cost. A trial extraction then checks that amount, the result is recorded
        // on the tracker, and the native calculation is cancelled. The other path only adds a
        // long-based bound and lets native code run.
        long energyPerOperation = this.perTickEnergy.getAsLong();
        if (this.parallelapi$energyContainer instanceof NativeEnergyStorage storage && storage.parallelapi$energyEnabled()) {
            if (energyPerOperation > 0L && tracker.shouldContinueChecking()) {
                BigInteger batch = NativeRecipeBatch.currentBound();
                // Example: cost 100, bound 50, stored 3,000. Since 5,000 > 3,000, the batch is
                // floor(3,000) / 100 = 30. With no bound set, the division is always used.
                BigInteger energyBatch = batch != null && storage.parallelapi$energy()
                    .compareTo(BigNumberValues.of(batch.multiply(BigInteger.valueOf(energyPerOperation)))) >= 0
                    ? batch
                    : NativeEnergyUnits.floor(storage.parallelapi$energy()).divide(BigInteger.valueOf(energyPerOperation));
                try {
                    // The call with true is used here only to compare what it returns. If it
                    // returns less than batch times cost, no operation runs this tick.
                    if (storage.parallelapi$extractEnergy(
                        BigNumberValues.of(energyBatch.multiply(BigInteger.valueOf(energyPerOperation))),
                        true,
                        AutomationType.INTERNAL
                    ).compareTo(BigNumberValues.of(energyBatch.multiply(BigInteger.valueOf(energyPerOperation)))) < 0) {
                        energyBatch = BigInteger.ZERO;
                    }
                } catch (ArithmeticException unsupported) {
                    energyBatch = BigInteger.ZERO;
                }
                NativeRecipeBatch.bound(tracker, energyBatch);
                ((NativeTrackerAccess) (Object) tracker).parallelapi$setEnergyOperations(NativeStorageState.intView(energyBatch));
                if (energyBatch.signum() == 0) {
                    tracker.addError(CachedRecipe.OperationTracker.RecipeError.NOT_ENOUGH_ENERGY);
                }
            }
            // The cancel is reached even when the cost is zero or the tracker has stopped
            // checking, so native energy logic never runs in the exact path.
            ci.cancel();
            return;
        }
        if (energyPerOperation > 0L) {
            // Negative stored energy is clamped to 0. Example: stored 950 and cost 100 give a
            // bound of 9, then the native method continues.
            long stored = Math.max(0L, this.storedEnergy.getAsLong());
            NativeRecipeBatch.bound(tracker, BigInteger.valueOf(stored / energyPerOperation));
        }
    }

    @Inject(method = "useEnergy", at = @At("HEAD"), cancellable = true)
    private void parallelapi$exactEnergy(int operations, CallbackInfo ci) {
        // settle runs for every container type, before the exact check.
        NativeRecipeBatch.settle(operations);
        if (this.parallelapi$energyContainer instanceof NativeEnergyStorage storage && storage.parallelapi$energyEnabled()) {
            // Example: cost 80 with 25 settled operations extracts 2,000. A negative cost is
            // clamped to 0. For any other container, the native useEnergy runs.
            BigInteger total = BigInteger.valueOf(Math.max(0L, this.perTickEnergy.getAsLong()))
                .multiply(NativeRecipeBatch.operations(operations));
            storage.parallelapi$extractEnergy(BigNumberValues.of(total), false, AutomationType.INTERNAL);
            ci.cancel();
        }
    }

    @ModifyArg(
        method = "process",
        at = @At(
            value = "INVOKE",
            target = "Lmekanism/api/recipes/cache/CachedRecipe$OperationTracker;<init>(Ljava/util/Set;ZI)V"
        ),
        index = 2,
        remap = false
    )
    private int parallelapi$scaleTheoreticalOperations(final int baseOperations) {
        // The returned value replaces the int third argument of the OperationTracker constructor
        // that process calls.
        return NativeMekanismRecipeParallelism.scaleTheoreticalOperations(baseOperations);
    }
}
