/*
 * Mixin into Mekanism's BasicChemicalTank that, once enabled with a multiplier, keeps the tank's
 * contents as an exact BigInteger amount plus a one-unit template inside a NativeStorageState,
 * while the shadowed `stored` field holds only a long-sized projection of that state. Injections
 * at the head of getStack, getStored, getCapacity, setStack, insert, extract, setStackSize,
 * growStack and serializeNBT redirect to the exact state when enabled and fall through to the
 * original code otherwise. Every mutation goes through parallelapi$write, which updates the state,
 * re-projects `stored` and fires onContentsChanged, in that order. The base capacity is read by
 * calling getCapacity with a flag raised, so that the capacity injections here and in the nested
 * VariableCapacity mixin let the unscaled value through.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.mekanism.NativeResourceStorage;
import icu.kudikan.parallelapi.mekanism.NativeStorageState;

import java.math.BigInteger;
import java.util.function.BiPredicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalTank;
import mekanism.common.capabilities.chemical.ChemicalTankChemicalTank;
import mekanism.common.capabilities.chemical.StackedWasteBarrel;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mekanism.api.chemical.BasicChemicalTank", remap = false)
public abstract class NativeChemicalStorageMixin
        implements NativeResourceStorage<ChemicalStack>, IChemicalTank, NativeStorageState.LongTank {
    /**
     * While enabled, this field holds only the long projection produced by parallelapi$project,
     * not the authoritative amount.
     */
    @Shadow
    protected ChemicalStack stored;

    /**
     * Tested against the visible long stack before any exact extraction.
     */
    @Shadow
    @Final
    protected BiPredicate<ChemicalStack, AutomationType> canExtractModern;

    /**
     * Tested against the incoming resource before any exact insertion.
     */
    @Shadow
    @Final
    protected BiPredicate<ChemicalStack, AutomationType> canInsertModern;

    /**
     * Holds the enabled flag, the exact amount and the one-unit template for this tank instance.
     */
    @Unique
    private final NativeStorageState<ChemicalStack> parallelapi$state = new NativeStorageState<>();
    /**
     * Raised only for the duration of the getCapacity call in parallelapi$capacity; without it,
     * the getCapacity injections would call parallelapi$capacity again and recurse without end.
     */
    @Unique
    private boolean parallelapi$readingBaseCapacity;

    @Shadow
    protected abstract long getInsertRate(@Nullable AutomationType automationType);

    @Shadow
    protected abstract long getExtractRate(@Nullable AutomationType automationType);

    @Override
    public boolean parallelapi$isEnabled() {
        return parallelapi$state.enabled();
    }

    @Override
    public void parallelapi$enable(BigInteger multiplier) {
        // Enabling is a no-op for ChemicalTankChemicalTank and StackedWasteBarrel instances.
        if (!((Object) this instanceof ChemicalTankChemicalTank) && !((Object) this instanceof StackedWasteBarrel)) {
            boolean wasEnabled = parallelapi$isEnabled();
            // The template is passed only on the first enable of a non-empty tank; for example,
            // stored 500 of a chemical seeds a one-unit template of it and an exact amount of 500.
            boolean changed = parallelapi$state.enable(multiplier,
                    !wasEnabled && !stored.isEmpty() ? stored.copyWithAmount(1L) : null,
                    BigInteger.valueOf(stored.getAmount()));
            // Re-projects `stored` only on the transition from disabled to enabled; later
            // re-enables leave it as is.
            if (!wasEnabled && parallelapi$isEnabled()) {
                parallelapi$project();
            }
            // Listeners are notified only when NativeStorageState.enable reports a change.
            if (changed) {
                onContentsChanged();
            }
        }
    }

    @Override
    public BigInteger parallelapi$amount() {
        return parallelapi$isEnabled() ? parallelapi$state.amount() : BigInteger.valueOf(stored.getAmount());
    }

    @Override
    public ChemicalStack parallelapi$template() {
        ChemicalStack template = parallelapi$isEnabled() ? parallelapi$state.template() : stored;
        // The result is always either EMPTY or a copy with amount 1, so callers never hold a
        // reference to the state's own template.
        return template == null || template.isEmpty() ? ChemicalStack.EMPTY : template.copyWithAmount(1L);
    }

    @Override
    public boolean parallelapi$isReadingBaseCapacity() {
        return parallelapi$readingBaseCapacity;
    }

    @Override
    public BigInteger parallelapi$capacity(ChemicalStack resource) {
        // The finally block lowers the flag even if getCapacity throws, so later reads are scaled
        // again.
        parallelapi$readingBaseCapacity = true;
        long base;
        try {
            base = getCapacity();
        } finally {
            parallelapi$readingBaseCapacity = false;
        }
        // When disabled, the result is never below the current amount: a base of 1000 with 1500
        // stored reports 1500.
        return parallelapi$isEnabled() ? parallelapi$state.capacity(BigInteger.valueOf(base))
                : BigInteger.valueOf(base).max(parallelapi$amount());
    }

    @Override
    public boolean parallelapi$compatible(ChemicalStack resource) {
        // An empty tank accepts any non-empty chemical; a non-empty one only accepts the
        // template's chemical.
        return !resource.isEmpty()
                && (parallelapi$amount().signum() == 0 || ChemicalStack.isSameChemical(parallelapi$template(), resource));
    }

    @Override
    public BigInteger parallelapi$insert(
            ChemicalStack resource,
            BigInteger amount,
            boolean simulate,
            @Nullable AutomationType automationType
    ) {
        NativeStorageState.requireAmount(amount);
        // Any failed gate returns zero without touching state, so a simulated and an executed call
        // take the same path up to the write.
        if (!parallelapi$isEnabled() || amount.signum() == 0 || !parallelapi$compatible(resource) || !isValid(resource)
                || !canInsertModern.test(resource, automationType)) {
            return BigInteger.ZERO;
        }
        // The result is the smaller of the rate-limited request and the free room; if limitRate
        // allows 800 and room is 300, 300 is accepted.
        BigInteger accepted = NativeStorageState.limitRate(amount, getInsertRate(automationType))
                .min(parallelapi$state.room(parallelapi$capacity(resource)));
        if (!simulate && accepted.signum() > 0) {
            // Passing the incoming resource lets an empty tank adopt its chemical as the new
            // template.
            parallelapi$write(resource, parallelapi$amount().add(accepted));
        }
        return accepted;
    }

    @Override
    public BigInteger parallelapi$extract(
            BigInteger amount,
            boolean simulate,
            @Nullable AutomationType automationType
    ) {
        NativeStorageState.requireAmount(amount);
        if (!parallelapi$isEnabled() || amount.signum() == 0 || parallelapi$amount().signum() == 0
                || !canExtractModern.test(parallelapi$visible(), automationType)) {
            return BigInteger.ZERO;
        }
        BigInteger extracted = NativeStorageState.limitRate(amount, getExtractRate(automationType))
                .min(parallelapi$amount());
        if (!simulate && extracted.signum() > 0) {
            // Extracting the whole amount writes zero, which drops the template in
            // parallelapi$write.
            parallelapi$write(parallelapi$template(), parallelapi$amount().subtract(extracted));
        }
        return extracted;
    }

    @Unique
    private ChemicalStack parallelapi$visible() {
        ChemicalStack template = parallelapi$template();
        return template.isEmpty() ? ChemicalStack.EMPTY
                : template.copyWithAmount(NativeStorageState.longView(parallelapi$amount()));
    }

    @Unique
    private void parallelapi$project() {
        stored = parallelapi$visible();
    }

    @Unique
    private void parallelapi$write(ChemicalStack resource, BigInteger amount) {
        // A zero amount stores a null template, so the emptied tank accepts any chemical
        // afterwards.
        parallelapi$state.set(amount.signum() == 0 ? null : resource.copyWithAmount(1L), amount);
        parallelapi$project();
        onContentsChanged();
    }

    @Override
    public void parallelapi$clear() {
        // When disabled, the interface default runs; when enabled but already empty, nothing is
        // written, avoiding a needless change notification.
        if (!parallelapi$isEnabled()) {
            IChemicalTank.super.setEmpty();
        } else if (parallelapi$amount().signum() != 0) {
            parallelapi$write(ChemicalStack.EMPTY, BigInteger.ZERO);
        }
    }

    /**
     * Overridden so that emptying the tank always goes through parallelapi$clear and therefore
     * through the exact state.
     */
    @Override
    public void setEmpty() {
        parallelapi$clear();
    }

    /**
     * When enabled, the original getStack body is skipped and the projected stack is built fresh
     * from the state.
     */
    @Inject(method = "getStack", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$getStack(CallbackInfoReturnable<ChemicalStack> cir) {
        if (parallelapi$isEnabled()) {
            cir.setReturnValue(parallelapi$visible());
        }
    }

    @Inject(method = "getStored", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$getAmount(CallbackInfoReturnable<Long> cir) {
        if (parallelapi$isEnabled()) {
            cir.setReturnValue(NativeStorageState.longView(parallelapi$amount()));
        }
    }

    /**
     * Skipped while the base capacity is being read, so parallelapi$capacity receives the unscaled
     * value.
     */
    @Inject(method = "getCapacity", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$getCapacity(CallbackInfoReturnable<Long> cir) {
        if (parallelapi$isEnabled() && !parallelapi$readingBaseCapacity) {
            cir.setReturnValue(
                    NativeStorageState.longView(parallelapi$capacity(ChemicalStack.EMPTY))
            );
        }
    }

    /**
     * When enabled, the room is measured against the scaled capacity, then converted to its long
     * view.
     */
    @Override
    public long getNeeded() {
        if (!parallelapi$isEnabled()) {
            return IChemicalTank.super.getNeeded();
        }
        return NativeStorageState.longView(parallelapi$state.room(parallelapi$capacity(parallelapi$template())));
    }

    /**
     * When enabled, the original setStack never runs; its validation and write are replaced by the
     * exact-state logic below.
     */
    @Inject(method = "setStack(Lmekanism/api/chemical/ChemicalStack;Z)V", at = @At("HEAD"), cancellable = true,
            remap = false)
    private void parallelapi$setStack(ChemicalStack stack, boolean validate, CallbackInfo ci) {
        if (!parallelapi$isEnabled()) {
            return;
        }
        if (!stack.isEmpty() && validate && !isValid(stack)) {
            throw new RuntimeException("Invalid chemical for tank: " + stack);
        }

        BigInteger amount = BigInteger.valueOf(stack.getAmount());
        ChemicalStack resource = stack;
        // A different chemical replaces the contents outright with the stack's long amount, but
        // only if the exact amount equals its long view.
        if (!stack.isEmpty() && !parallelapi$compatible(stack)) {
            // An exact amount larger than its long view would be lost by the swap, so this throws
            // instead.
            if (parallelapi$amount().compareTo(BigInteger.valueOf(NativeStorageState.longView(parallelapi$amount()))) > 0) {
                throw new IllegalStateException(
                        "Clear exact tank via parallelapi$clear() before replacing its chemical variant"
                );
            }
        } else {
            // For the same chemical or an empty stack, NativeStorageState.reconcile derives the
            // new exact amount from the current exact amount, its long view and the requested long
            // amount.
            amount = NativeStorageState.reconcile(
                    parallelapi$amount(),
                    BigInteger.valueOf(NativeStorageState.longView(parallelapi$amount())),
                    amount
            );
            // An empty stack keeps the current template, so a non-zero reconciled amount stays the
            // same chemical.
            if (stack.isEmpty()) {
                resource = parallelapi$template();
            }
        }

        // Nothing is written when both old and new amounts are zero, so no change event fires.
        if (amount.signum() != 0 || parallelapi$amount().signum() != 0) {
            parallelapi$write(resource, amount);
        }
        ci.cancel();
    }

    @Inject(method = "insert", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$insert(
            ChemicalStack stack,
            Action action,
            AutomationType automationType,
            CallbackInfoReturnable<ChemicalStack> cir
    ) {
        if (!parallelapi$isEnabled()) {
            return;
        }
        // The whole stack amount is offered, and the action's simulate flag decides whether state
        // is written.
        BigInteger accepted = parallelapi$insert(
                stack, BigInteger.valueOf(stack.getAmount()), action.simulate(), automationType
        );
        // The remainder is the stack amount minus what was accepted; offering 1000 with 400
        // accepted returns a copy of 600.
        cir.setReturnValue(accepted.signum() == 0
                ? stack
                : stack.copyWithAmount(stack.getAmount() - accepted.longValue()));
    }

    @Inject(method = "extract", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$extract(
            long amount,
            Action action,
            AutomationType automationType,
            CallbackInfoReturnable<ChemicalStack> cir
    ) {
        if (!parallelapi$isEnabled()) {
            return;
        }
        // The template is captured first because emptying the tank nulls it, after which
        // parallelapi$template returns EMPTY.
        ChemicalStack template = parallelapi$template();
        BigInteger extracted = parallelapi$extract(
                BigInteger.valueOf(Math.max(0L, amount)), action.simulate(), automationType
        );
        cir.setReturnValue(extracted.signum() == 0 ? ChemicalStack.EMPTY : template.copyWithAmount(extracted.longValue()));
    }

    @Override
    public long parallelapi$setLegacySize(long amount, Action action) {
        // An empty tank has no chemical to size, so it reports 0 and does not change.
        if (parallelapi$amount().signum() == 0) {
            return 0L;
        }
        // The reconciled amount is capped at the scaled capacity before any write.
        BigInteger desired = NativeStorageState.reconcile(
                parallelapi$amount(),
                BigInteger.valueOf(NativeStorageState.longView(parallelapi$amount())),
                BigInteger.valueOf(Math.max(0L, amount))
        ).min(parallelapi$capacity(parallelapi$template()));
        // Only an executing action that actually changes the amount writes; simulation just
        // reports the long view.
        if (action.execute() && !desired.equals(parallelapi$amount())) {
            parallelapi$write(parallelapi$template(), desired);
        }
        return NativeStorageState.longView(desired);
    }

    @Inject(method = "setStackSize", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$setStackSize(long amount, Action action, CallbackInfoReturnable<Long> cir) {
        if (parallelapi$isEnabled()) {
            cir.setReturnValue(parallelapi$setLegacySize(amount, action));
        }
    }

    /**
     * Shared by growStack, shrinkStack and recipe consumption; a null automation type selects the
     * unrestricted rates.
     */
    @Unique
    private BigInteger parallelapi$grow(BigInteger delta, Action action) {
        // An empty tank cannot grow or shrink, since there is no template to write back.
        if (parallelapi$amount().signum() == 0) {
            return BigInteger.ZERO;
        }
        // With 100 stored and a delta of -250, the extract path gives min(rate-limited 250, 100)
        // and then negates it, so if the rate allows the full request, changed is -100.
        BigInteger changed = delta.signum() > 0
                ? NativeStorageState.limitRate(delta, getInsertRate(null))
                        .min(parallelapi$state.room(parallelapi$capacity(parallelapi$template())))
                : NativeStorageState.limitRate(delta.negate(), getExtractRate(null))
                        .min(parallelapi$amount()).negate();
        if (action.execute() && changed.signum() != 0) {
            parallelapi$write(parallelapi$template(), parallelapi$amount().add(changed));
        }
        return changed;
    }

    @Inject(method = "growStack", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$growStack(long amount, Action action, CallbackInfoReturnable<Long> cir) {
        if (parallelapi$isEnabled()) {
            cir.setReturnValue(NativeStorageState.longView(parallelapi$grow(BigInteger.valueOf(amount), action)));
        }
    }

    /**
     * The double negation turns a consumption request into a negative grow and reports the
     * consumed amount as a positive value.
     */
    @Override
    public BigInteger parallelapi$consumeForRecipe(BigInteger amount, boolean simulate) {
        NativeStorageState.requireAmount(amount);
        return parallelapi$isEnabled()
                ? parallelapi$grow(amount.negate(), simulate ? Action.SIMULATE : Action.EXECUTE).negate()
                : BigInteger.ZERO;
    }

    /**
     * When disabled, the interface default handles shrinking; when enabled, the result is the
     * positive shrunk amount, in its long view.
     */
    @Override
    public long shrinkStack(long amount, Action action) {
        if (!parallelapi$isEnabled()) {
            return IChemicalTank.super.shrinkStack(amount, action);
        }
        return NativeStorageState.longView(
                parallelapi$grow(BigInteger.valueOf(amount).negate(), action).negate()
        );
    }

    /**
     * When enabled, the original serialization is skipped and the tag is built from the exact
     * state.
     */
    @Inject(method = "serializeNBT(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$save(HolderLookup.Provider provider, CallbackInfoReturnable<CompoundTag> cir) {
        if (!parallelapi$isEnabled()) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        // The state writes its own keys first; the chemical keys are added only for a non-empty
        // tank.
        parallelapi$state.save(tag);
        if (parallelapi$amount().signum() > 0) {
            // The long-sized stack stays under the usual "stored" key, while the template is saved
            // separately for exact reloading.
            tag.put("stored", parallelapi$visible().save(provider));
            tag.put("parallelapi:template", parallelapi$template().save(provider));
        }
        cir.setReturnValue(tag);
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        // A null result means the tag has no exact amount data.
        BigInteger exact = NativeStorageState.readAmount(tag);
        if (exact == null && !parallelapi$isEnabled()) {
            IChemicalTank.super.deserializeNBT(provider, tag);
            return;
        }

        // The template key is preferred; tags without it fall back to the chemical under "stored".
        ChemicalStack stack = tag.contains("parallelapi:template")
                ? ChemicalStack.parseOptional(provider, tag.getCompound("parallelapi:template"))
                : ChemicalStack.parseOptional(provider, tag.getCompound("stored"));
        // This branch covers tags with no exact amount, or with a non-zero exact amount but no
        // readable chemical.
        if (exact == null || exact.signum() != 0 && stack.isEmpty()) {
            if (!parallelapi$isEnabled()) {
                IChemicalTank.super.deserializeNBT(provider, tag);
                return;
            }
            // An enabled tank loading such a tag takes its exact amount from the stored stack's
            // long amount.
            ChemicalStack legacy = ChemicalStack.parseOptional(provider, tag.getCompound("stored"));
            parallelapi$write(legacy, BigInteger.valueOf(legacy.getAmount()));
        } else {
            // A zero exact amount loads with a null template, matching what parallelapi$write does
            // for empty tanks.
            parallelapi$state.load(exact.signum() == 0 ? null : stack.copyWithAmount(1L), exact, tag);
            parallelapi$project();
            onContentsChanged();
        }
    }

    /**
     * Companion mixin that applies the same scaling to VariableCapacityChemicalTank's own
     * getCapacity and setStackSize.
     */
    @Pseudo
    @Mixin(targets = "mekanism.common.capabilities.chemical.VariableCapacityChemicalTank", remap = false)
    public abstract static class VariableCapacity {
        /**
         * Injected at RETURN, so the original capacity is computed first and then replaced when
         * scaling applies.
         */
        @Inject(method = "getCapacity", at = @At("RETURN"), cancellable = true, remap = false)
        private void parallelapi$capacity(CallbackInfoReturnable<Long> cir) {
            NativeStorageState.LongTank tank = (NativeStorageState.LongTank) this;
            // The base-capacity flag is checked here too, so the base read inside
            // parallelapi$capacity gets the original value.
            if (!tank.parallelapi$isReadingBaseCapacity()
                    && this instanceof NativeResourceStorage<?> storage && storage.parallelapi$isEnabled()) {
                @SuppressWarnings("unchecked")
                NativeResourceStorage<ChemicalStack> chemical = (NativeResourceStorage<ChemicalStack>) storage;
                cir.setReturnValue(NativeStorageState.longView(chemical.parallelapi$capacity(ChemicalStack.EMPTY)));
            }
        }

        @Inject(method = "setStackSize", at = @At("HEAD"), cancellable = true, remap = false)
        private void parallelapi$setSize(long amount, Action action, CallbackInfoReturnable<Long> cir) {
            // When enabled, setStackSize is routed to the same exact sizing as the base mixin and
            // the original body is skipped.
            if (this instanceof NativeResourceStorage<?> storage && storage.parallelapi$isEnabled()) {
                cir.setReturnValue(((NativeStorageState.LongTank) this).parallelapi$setLegacySize(amount, action));
            }
        }
    }
}
