/*
 * Adds an optional exact-amount mode to Mekanism's basic fluid tank, where the fluid amount is a
 * BigInteger held in a NativeStorageState instead of the int in `stored`. After
 * parallelapi$enable, every write goes through parallelapi$write. That method updates the state,
 * copies an int view of it back into `stored`, and fires onContentsChanged. Mekanism's own
 * getters, setStack, insert, extract, size changes and NBT methods are cancelled at HEAD and sent
 * to the BigInteger paths. While the mode is off, each of these hooks returns early, so the tank
 * behaves as before. A nested mixin applies the same capacity and size overrides to the
 * variable-capacity subclass.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.mekanism.NativeResourceStorage;
import icu.kudikan.parallelapi.mekanism.NativeStorageState;

import java.math.BigInteger;
import java.util.function.BiPredicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.common.capabilities.fluid.FluidTankFluidTank;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Once enabled, the exact amount and the fluid variant live in parallelapi$state, with amounts of
 * 0 keeping no variant. `stored` is only a copy of that state narrowed to int, rebuilt after each
 * change.
 */
@Pseudo
@Mixin(targets = "mekanism.common.capabilities.fluid.BasicFluidTank", remap = false)
public abstract class NativeFluidStorageMixin implements NativeResourceStorage<FluidStack>, IExtendedFluidTank,
        NativeStorageState.IntTank {
    @Shadow protected FluidStack stored;
    @Shadow @Final protected BiPredicate<FluidStack, AutomationType> canExtract;
    @Shadow @Final protected BiPredicate<FluidStack, AutomationType> canInsert;
    @Shadow protected abstract int getInsertRate(AutomationType automationType);
    @Shadow protected abstract int getExtractRate(AutomationType automationType);
    @Unique private final NativeStorageState<FluidStack> parallelapi$state = new NativeStorageState<>();
    /**
     * Set only while parallelapi$capacity reads the unmodified getCapacity. The capacity
     * injections check it and skip themselves; without it, capacity would call getCapacity, which
     * would call capacity again, without end.
     */
    @Unique private boolean parallelapi$readingBaseCapacity;

    @Override
    public boolean parallelapi$isEnabled() { return parallelapi$state.enabled(); }

    @Override
    public void parallelapi$enable(BigInteger multiplier) {
        // Tanks of this subclass are never switched to exact mode; the call does nothing.
        if ((Object) this instanceof FluidTankFluidTank) return;
        boolean wasEnabled = parallelapi$isEnabled();
        // The current fluid and amount become the initial state only on the first enable; later
        // calls pass a null template and leave the stored variant alone.
        boolean changed = parallelapi$state.enable(
                multiplier,
                wasEnabled || stored.isEmpty() ? null : stored.copyWithAmount(1),
                BigInteger.valueOf(stored.getAmount())
        );
        // On the first switch, `stored` is rewritten from the new state so int readers see the
        // projected view.
        if (!wasEnabled && parallelapi$isEnabled()) parallelapi$project();
        if (changed) onContentsChanged();
    }

    @Override
    public BigInteger parallelapi$amount() {
        return parallelapi$isEnabled() ? parallelapi$state.amount() : BigInteger.valueOf(stored.getAmount());
    }

    @Override
    public FluidStack parallelapi$template() {
        FluidStack template = parallelapi$isEnabled() ? parallelapi$state.template() : stored;
        return template == null || template.isEmpty() ? FluidStack.EMPTY : template.copyWithAmount(1);
    }

    @Override
    public boolean parallelapi$isReadingBaseCapacity() { return parallelapi$readingBaseCapacity; }

    @Override
    public BigInteger parallelapi$capacity(FluidStack resource) {
        parallelapi$readingBaseCapacity = true;
        int base;
        try { base = getCapacity(); }
        finally { parallelapi$readingBaseCapacity = false; }
        // With the mode off, the result is at least the current amount, so room derived from it is
        // never negative.
        return parallelapi$isEnabled()
                ? parallelapi$state.capacity(BigInteger.valueOf(base))
                : BigInteger.valueOf(base).max(parallelapi$amount());
    }

    @Override
    public boolean parallelapi$compatible(FluidStack resource) {
        // An empty tank accepts any non-empty fluid; otherwise fluid and components must match the
        // stored variant.
        return !resource.isEmpty() && (parallelapi$amount().signum() == 0
                || FluidStack.isSameFluidSameComponents(parallelapi$template(), resource));
    }

    @Override
    public BigInteger parallelapi$insert(
            FluidStack resource,
            BigInteger amount,
            boolean simulate,
            AutomationType automationType
    ) {
        NativeStorageState.requireAmount(amount);
        if (!parallelapi$isEnabled() || amount.signum() == 0 || !parallelapi$compatible(resource)
                || !isFluidValid(resource) || !canInsert.test(resource, automationType)) {
            return BigInteger.ZERO;
        }
        // The request is first capped by the automation type's insert rate, then by free room. For
        // example, a request of 1000 with 300 free gives 300.
        BigInteger accepted = NativeStorageState.limitRate(amount, getInsertRate(automationType))
                .min(parallelapi$state.room(parallelapi$capacity(resource)));
        if (!simulate && accepted.signum() > 0) {
            parallelapi$write(resource, parallelapi$amount().add(accepted));
        }
        return accepted;
    }

    @Override
    public BigInteger parallelapi$extract(
            BigInteger amount,
            boolean simulate,
            AutomationType automationType
    ) {
        NativeStorageState.requireAmount(amount);
        // The extract predicate sees the int-view stack, the same stack getFluid returns, not the
        // exact BigInteger amount.
        if (!parallelapi$isEnabled() || amount.signum() == 0 || parallelapi$amount().signum() == 0
                || !canExtract.test(parallelapi$visible(), automationType)) {
            return BigInteger.ZERO;
        }
        BigInteger extracted = NativeStorageState.limitRate(amount, getExtractRate(automationType))
                .min(parallelapi$amount());
        if (!simulate && extracted.signum() > 0) {
            parallelapi$write(parallelapi$template(), parallelapi$amount().subtract(extracted));
        }
        return extracted;
    }

    /**
     * Int-facing copy of the contents: the variant with the exact amount narrowed through intView,
     * or EMPTY when there is no variant.
     */
    @Unique
    private FluidStack parallelapi$visible() {
        FluidStack template = parallelapi$template();
        return template.isEmpty() ? FluidStack.EMPTY
                : template.copyWithAmount(NativeStorageState.intView(parallelapi$amount()));
    }

    @Unique
    private void parallelapi$project() { stored = parallelapi$visible(); }

    @Unique
    private void parallelapi$write(FluidStack resource, BigInteger amount) {
        // Writing 0 drops the variant, so the next insert may bring a different fluid.
        parallelapi$state.set(amount.signum() == 0 ? null : resource.copyWithAmount(1), amount);
        parallelapi$project();
        onContentsChanged();
    }

    @Override
    public void parallelapi$clear() {
        // With the mode off, the interface's default setEmpty runs. It must be called explicitly
        // because setEmpty is overridden below to come back here.
        if (!parallelapi$isEnabled()) {
            IExtendedFluidTank.super.setEmpty();
            return;
        }
        if (parallelapi$amount().signum() != 0) parallelapi$write(FluidStack.EMPTY, BigInteger.ZERO);
    }

    /**
     * Routed through clear so emptying a tank in exact mode resets the BigInteger state, not just
     * `stored`.
     */
    @Override
    public void setEmpty() { parallelapi$clear(); }

    @Inject(method = "getFluid", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$getFluid(CallbackInfoReturnable<FluidStack> cir) {
        if (parallelapi$isEnabled()) cir.setReturnValue(parallelapi$visible());
    }

    @Inject(method = "getFluidAmount", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$getAmount(CallbackInfoReturnable<Integer> cir) {
        if (parallelapi$isEnabled()) cir.setReturnValue(NativeStorageState.intView(parallelapi$amount()));
    }

    @Inject(method = "getCapacity", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$getCapacity(CallbackInfoReturnable<Integer> cir) {
        // Skipped while the base capacity is being read, so parallelapi$capacity gets Mekanism's
        // own value.
        if (parallelapi$isEnabled() && !parallelapi$readingBaseCapacity) {
            cir.setReturnValue(NativeStorageState.intView(parallelapi$capacity(FluidStack.EMPTY)));
        }
    }

    @Override
    public int getNeeded() {
        if (!parallelapi$isEnabled()) return IExtendedFluidTank.super.getNeeded();
        // Room is measured against capacity for the current variant and narrowed to int for
        // callers.
        return NativeStorageState.intView(parallelapi$state.room(parallelapi$capacity(parallelapi$template())));
    }

    @Inject(method = "setStack(Lnet/neoforged/neoforge/fluids/FluidStack;Z)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$setStack(FluidStack stack, boolean validate, CallbackInfo ci) {
        // With the mode off, Mekanism's own setStack runs unchanged.
        if (!parallelapi$isEnabled()) return;
        if (!stack.isEmpty() && validate && !isFluidValid(stack)) {
            throw new RuntimeException("Invalid fluid for tank: " + stack);
        }
        BigInteger stackAmount = BigInteger.valueOf(stack.getAmount());
        FluidStack template = stack;
        // A different fluid may replace the contents only if the exact amount fits its int view;
        // otherwise the excess would be lost without notice, so the call throws.
        if (!stack.isEmpty() && !parallelapi$compatible(stack)) {
            if (parallelapi$amount().compareTo(
                    BigInteger.valueOf(NativeStorageState.intView(parallelapi$amount()))) > 0) {
                throw new IllegalStateException(
                        "Clear exact tank via parallelapi$clear() before replacing its fluid variant");
            }
        } else {
            // For the same fluid or an empty stack, the requested int amount is passed to
            // reconcile together with the exact amount and its int view, and the result becomes
            // the new amount.
            stackAmount = NativeStorageState.reconcile(
                    parallelapi$amount(),
                    BigInteger.valueOf(NativeStorageState.intView(parallelapi$amount())),
                    stackAmount
            );
            // An empty stack carries no variant, so the current template is kept for the write.
            if (stack.isEmpty()) template = parallelapi$template();
        }
        // Skips the write, and its change event, when the tank is already empty and stays empty.
        if (stackAmount.signum() != 0 || parallelapi$amount().signum() != 0) {
            parallelapi$write(template, stackAmount);
        }
        // Always cancelled in exact mode, so the original setStack never overwrites `stored`.
        ci.cancel();
    }

    @Inject(method = "insert", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$insert(
            FluidStack stack,
            Action action,
            AutomationType automationType,
            CallbackInfoReturnable<FluidStack> cir
    ) {
        if (!parallelapi$isEnabled()) return;
        BigInteger accepted = parallelapi$insert(
                stack,
                BigInteger.valueOf(stack.getAmount()),
                action.simulate(),
                automationType
        );
        // Accepted never exceeds the stack's own int amount, so intValue cannot overflow. For
        // example, 1000 offered with 300 accepted returns a remainder of 700.
        cir.setReturnValue(accepted.signum() == 0
                ? stack
                : stack.copyWithAmount(stack.getAmount() - accepted.intValue()));
    }

    @Inject(method = "extract", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$extract(
            int amount,
            Action action,
            AutomationType automationType,
            CallbackInfoReturnable<FluidStack> cir
    ) {
        if (!parallelapi$isEnabled()) return;
        // Captured before extracting, because removing everything clears the template and the
        // returned stack would have no fluid.
        FluidStack template = parallelapi$template();
        BigInteger extracted = parallelapi$extract(
                BigInteger.valueOf(Math.max(0, amount)),
                action.simulate(),
                automationType
        );
        cir.setReturnValue(extracted.signum() == 0 ? FluidStack.EMPTY : template.copyWithAmount(extracted.intValue()));
    }

    @Override
    public int parallelapi$setLegacySize(int amount, Action action) {
        // An empty tank has no variant to resize, so the size stays 0.
        if (parallelapi$amount().signum() == 0) return 0;
        // The reconciled target is capped at capacity. With SIMULATE, only the capped int result
        // is reported.
        BigInteger desired = NativeStorageState.reconcile(
                parallelapi$amount(),
                BigInteger.valueOf(NativeStorageState.intView(parallelapi$amount())),
                BigInteger.valueOf(Math.max(0, amount))
        ).min(parallelapi$capacity(parallelapi$template()));
        if (action.execute() && !desired.equals(parallelapi$amount())) {
            parallelapi$write(parallelapi$template(), desired);
        }
        return NativeStorageState.intView(desired);
    }

    @Inject(method = "setStackSize", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$setStackSize(int amount, Action action, CallbackInfoReturnable<Integer> cir) {
        if (parallelapi$isEnabled()) cir.setReturnValue(parallelapi$setLegacySize(amount, action));
    }

    @Unique
    private BigInteger parallelapi$grow(BigInteger delta, Action action) {
        if (parallelapi$amount().signum() == 0) return BigInteger.ZERO;
        BigInteger changed;
        if (delta.signum() > 0) {
            changed = NativeStorageState.limitRate(delta, getInsertRate(null))
                    .min(parallelapi$state.room(parallelapi$capacity(parallelapi$template())));
        } else {
            // Shrinking is capped by the extract rate and by the current amount. For example, 50
            // stored and a delta of -80 gives -50.
            changed = NativeStorageState.limitRate(delta.negate(), getExtractRate(null))
                    .min(parallelapi$amount()).negate();
        }
        if (action.execute() && changed.signum() != 0) {
            parallelapi$write(parallelapi$template(), parallelapi$amount().add(changed));
        }
        return changed;
    }

    @Inject(method = "growStack", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$growStack(int amount, Action action, CallbackInfoReturnable<Integer> cir) {
        if (parallelapi$isEnabled()) {
            cir.setReturnValue(NativeStorageState.intView(parallelapi$grow(BigInteger.valueOf(amount), action)));
        }
    }

    @Override
    public BigInteger parallelapi$consumeForRecipe(BigInteger amount, boolean simulate) {
        NativeStorageState.requireAmount(amount);
        if (!parallelapi$isEnabled()) return BigInteger.ZERO;
        // Turns a consumption into a negative growth and negates the result back, so the caller
        // gets the positive amount removed.
        return parallelapi$grow(amount.negate(), simulate ? Action.SIMULATE : Action.EXECUTE).negate();
    }

    @Override
    public int shrinkStack(int amount, Action action) {
        if (!parallelapi$isEnabled()) return IExtendedFluidTank.super.shrinkStack(amount, action);
        return NativeStorageState.intView(parallelapi$grow(BigInteger.valueOf(amount).negate(), action).negate());
    }

    @Inject(method = "serializeNBT(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$save(HolderLookup.Provider provider, CallbackInfoReturnable<CompoundTag> cir) {
        if (!parallelapi$isEnabled()) return;
        CompoundTag tag = new CompoundTag();
        // The state writes its own entries first. The "stored" stack holds only the int view, and
        // the exact variant goes under its own key.
        parallelapi$state.save(tag);
        if (parallelapi$amount().signum() > 0) {
            tag.put("stored", parallelapi$visible().save(provider));
            tag.put("parallelapi:template", parallelapi$template().save(provider));
        }
        cir.setReturnValue(tag);
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        // A null result means the tag has no exact amount. This is only the case for NBT from a
        // tank that was not in exact mode.
        BigInteger exact = NativeStorageState.readAmount(tag);
        if (exact == null && !parallelapi$isEnabled()) {
            IExtendedFluidTank.super.deserializeNBT(provider, tag);
            return;
        }
        // The dedicated template key is preferred. The "stored" entry is the fallback when only
        // the int-view stack was saved.
        FluidStack stack = tag.contains("parallelapi:template")
                ? FluidStack.parseOptional(provider, tag.getCompound("parallelapi:template"))
                : FluidStack.parseOptional(provider, tag.getCompound("stored"));
        // An exact amount is loaded only if it is 0 or its variant could be parsed; otherwise the
        // legacy paths below are used.
        if (exact != null && (exact.signum() == 0 || !stack.isEmpty())) {
            parallelapi$state.load(exact.signum() == 0 ? null : stack.copyWithAmount(1), exact, tag);
            parallelapi$project();
            onContentsChanged();
            return;
        }
        // A tank already in exact mode reading plain NBT takes the int "stored" stack as its exact
        // contents.
        if (parallelapi$isEnabled()) {
            FluidStack legacy = FluidStack.parseOptional(provider, tag.getCompound("stored"));
            parallelapi$write(legacy, BigInteger.valueOf(legacy.getAmount()));
            return;
        }
        IExtendedFluidTank.super.deserializeNBT(provider, tag);
    }

    /**
     * Applies the same overrides to the variable-capacity subclass's own getCapacity and
     * setStackSize, which the base-class hooks do not cover. The `this` casts rely on the outer
     * mixin's interfaces on the same tank object.
     */
    @Pseudo
    @Mixin(targets = "mekanism.common.capabilities.fluid.VariableCapacityFluidTank", remap = false)
    public abstract static class VariableCapacity {
        /**
         * Injected at RETURN: the value the subclass computed is replaced only in exact mode and
         * when the base value is not being read.
         */
        @Inject(method = "getCapacity", at = @At("RETURN"), cancellable = true, remap = false)
        private void parallelapi$capacity(CallbackInfoReturnable<Integer> cir) {
            NativeStorageState.IntTank tank = (NativeStorageState.IntTank) this;
            if (!tank.parallelapi$isReadingBaseCapacity() && this instanceof NativeResourceStorage<?> storage
                    && storage.parallelapi$isEnabled()) {
                @SuppressWarnings("unchecked")
                NativeResourceStorage<FluidStack> fluid = (NativeResourceStorage<FluidStack>) storage;
                cir.setReturnValue(NativeStorageState.intView(fluid.parallelapi$capacity(FluidStack.EMPTY)));
            }
        }

        @Inject(method = "setStackSize", at = @At("HEAD"), cancellable = true, remap = false)
        private void parallelapi$setSize(int amount, Action action, CallbackInfoReturnable<Integer> cir) {
            if (this instanceof NativeResourceStorage<?> storage && storage.parallelapi$isEnabled()) {
                cir.setReturnValue(((NativeStorageState.IntTank) this).parallelapi$setLegacySize(amount, action));
            }
        }
    }
}
