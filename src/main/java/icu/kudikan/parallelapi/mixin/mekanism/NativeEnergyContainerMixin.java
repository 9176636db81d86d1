/*
 * Redirects a Mekanism basic energy container to an arbitrary-precision VirtualEnergyBuffer once
 * it is enabled, with capacity equal to the container's own maximum energy times a multiplier.
 * While enabled, injections at the head of getEnergy, getMaxEnergy, setEnergy, insert, extract and
 * isEmpty answer from the buffer; otherwise they fall through to Mekanism. After each committed
 * change the shadowed long stored is rewritten as a saturated mirror of the buffer. The buffer is
 * enabled by parallelapi$enableEnergy or by loading a tag that carries buffer data, and saving
 * appends the buffer and the multiplier to Mekanism's own tag.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.energy.BigNumberValues;
import icu.kudikan.parallelapi.energy.VirtualEnergyBuffer;
import icu.kudikan.parallelapi.mekanism.NativeEnergyStorage;

import java.math.BigInteger;
import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.IEnergyContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import sonar.fluxnetworks.api.energy.BigNumber;

@Pseudo
@Mixin(targets = "mekanism.common.capabilities.energy.BasicEnergyContainer", remap = false)
public abstract class NativeEnergyContainerMixin implements NativeEnergyStorage, IEnergyContainer {
    @Shadow private long stored;
    @Shadow @Final protected Predicate<AutomationType> canInsert;
    @Shadow @Final protected Predicate<AutomationType> canExtract;

    @Shadow protected abstract long getInsertRate(AutomationType automationType);

    @Shadow protected abstract long getExtractRate(AutomationType automationType);

    /**
     * Holds the exact energy and capacity while enabled; its capacity is rewritten from the base
     * maximum on each refresh.
     */
    @Unique private final VirtualEnergyBuffer parallelapi$buffer = new VirtualEnergyBuffer();
    @Unique private boolean parallelapi$enabled;
    @Unique private BigInteger parallelapi$multiplier = BigInteger.ONE;
    /**
     * Set only around the base getMaxEnergy read in refreshCapacity, so that the getMaxEnergy
     * injection lets Mekanism compute its unscaled maximum instead of calling back into the scaled
     * capacity, which would recurse.
     */
    @Unique private boolean parallelapi$readingBaseEnergy;

    @Override
    public boolean parallelapi$energyEnabled() {
        return this.parallelapi$enabled;
    }

    @Override
    public boolean parallelapi$isReadingBaseEnergy() {
        return this.parallelapi$readingBaseEnergy;
    }

    @Override
    public void parallelapi$readBaseEnergy(boolean value) {
        this.parallelapi$readingBaseEnergy = value;
    }

    @Override
    public long getNeeded() {
        // Room left is capacity minus stored, floored at zero and clamped to the long range, so
        // room beyond Long.MAX_VALUE is still reported as Long.MAX_VALUE.
        return this.parallelapi$enabled ? BigNumberValues.toLongSaturated(BigNumberValues.subtractFloor(this.parallelapi$energyCapacity(), this.parallelapi$energy())) : IEnergyContainer.super.getNeeded();
    }

    @Override
    public void setEmpty() {
        if (this.parallelapi$enabled) {
            // Drains the whole buffer and zeroes the mirror before notifying listeners.
            this.parallelapi$buffer.consumeEnergy(this.parallelapi$energy(), false);
            this.stored = 0L;
            this.onContentsChanged();
        } else {
            IEnergyContainer.super.setEmpty();
        }
    }

    @Override
    public void parallelapi$enableEnergy(BigInteger multiplier) {
        // A multiplier of 1 on a container that is not yet enabled leaves it native; once enabled,
        // any multiplier of at least 1, including 1, is accepted and rescales capacity.
        if (multiplier.compareTo(BigInteger.ONE) < 0) throw new IllegalArgumentException("multiplier < 1");
        if (this.parallelapi$enabled || !multiplier.equals(BigInteger.ONE)) {
            boolean first = !this.parallelapi$enabled;
            this.parallelapi$enabled = true;
            this.parallelapi$multiplier = multiplier;
            this.parallelapi$refreshCapacity();
            // Only the first enable seeds the buffer with Mekanism's current stored amount; later
            // calls keep the buffer contents and change only the capacity.
            if (first) this.parallelapi$buffer.produceEnergy(new BigNumber(this.stored), false);
        }
    }

    @Unique
    private void parallelapi$refreshCapacity() {
        this.parallelapi$readingBaseEnergy = true;
        long base;
        try { base = this.getMaxEnergy(); } finally { this.parallelapi$readingBaseEnergy = false; }
        // For example, a base maximum of 1,000,000 with multiplier 8 gives a capacity of
        // 8,000,000; a negative base counts as 0. The same value is passed as both capacity
        // arguments.
        BigNumber capacity = BigNumberValues.of(BigInteger.valueOf(Math.max(0L, base)).multiply(this.parallelapi$multiplier));
        this.parallelapi$buffer.setCapacity(capacity, capacity);
    }

    @Override
    public BigNumber parallelapi$energy() {
        return this.parallelapi$buffer.storedNumber();
    }

    @Override
    public BigNumber parallelapi$energyCapacity() {
        // Capacity is recomputed on every read, so changes to the base maximum show up without
        // enabling again.
        this.parallelapi$refreshCapacity();
        return this.parallelapi$buffer.capacityNumber();
    }

    @Override
    public boolean parallelapi$canInsertEnergy(AutomationType type) {
        return this.canInsert.test(type);
    }

    @Override
    public boolean parallelapi$canExtractEnergy(AutomationType type) {
        return this.canExtract.test(type);
    }

    @Override
    public BigNumber parallelapi$insertEnergy(BigNumber energy, boolean simulate, AutomationType type) {
        // Returns zero without touching state when disabled, when the automation type may not
        // insert, or for non-positive amounts.
        if (!this.parallelapi$enabled || !this.canInsert.test(type) || energy.signum() <= 0) return BigNumberValues.zero();
        this.parallelapi$refreshCapacity();
        long rate = this.getInsertRate(type);
        // Long.MAX_VALUE marks an unlimited rate; otherwise the offer is capped at the per-call
        // rate, with negative rates treated as 0, so offering 500 at rate 200 passes 200 to the
        // buffer.
        BigNumber offered = rate == Long.MAX_VALUE ? energy : BigNumberValues.min(energy, new BigNumber(Math.max(0L, rate)));
        BigNumber accepted = this.parallelapi$buffer.receiveEnergy(offered, simulate);
        // Only a committed, non-zero transfer resyncs the saturated mirror and fires
        // onContentsChanged; simulations leave both alone.
        if (!simulate && accepted.signum() > 0) { this.stored = BigNumberValues.toLongSaturated(this.parallelapi$energy()); this.onContentsChanged(); }
        return accepted;
    }

    @Override
    public BigNumber parallelapi$extractEnergy(BigNumber energy, boolean simulate, AutomationType type) {
        if (!this.parallelapi$enabled || !this.canExtract.test(type) || energy.signum() <= 0) return BigNumberValues.zero();
        long rate = this.getExtractRate(type);
        // Uses the same rate capping as insertion, applied to the requested amount.
        BigNumber requested = rate == Long.MAX_VALUE ? energy : BigNumberValues.min(energy, new BigNumber(Math.max(0L, rate)));
        BigNumber extracted = this.parallelapi$buffer.consumeEnergy(requested, simulate);
        if (!simulate && extracted.signum() > 0) { this.stored = BigNumberValues.toLongSaturated(this.parallelapi$energy()); this.onContentsChanged(); }
        return extracted;
    }

    @Inject(method = "getEnergy", at = @At("HEAD"), cancellable = true)
    private void parallelapi$getEnergy(CallbackInfoReturnable<Long> callback) {
        // Reports the buffer amount clamped to the long range.
        if (this.parallelapi$enabled) callback.setReturnValue(BigNumberValues.toLongSaturated(this.parallelapi$energy()));
    }

    @Inject(method = "getMaxEnergy", at = @At("HEAD"), cancellable = true)
    private void parallelapi$getCapacity(CallbackInfoReturnable<Long> callback) {
        // Returns the scaled capacity unless refreshCapacity is reading the base maximum at that
        // moment.
        if (this.parallelapi$enabled && !this.parallelapi$readingBaseEnergy) callback.setReturnValue(BigNumberValues.toLongSaturated(this.parallelapi$energyCapacity()));
    }

    @Inject(method = "setEnergy", at = @At("HEAD"), cancellable = true)
    private void parallelapi$setEnergy(long energy, CallbackInfo callback) {
        if (!this.parallelapi$enabled) {
            return;
        }
        if (energy < 0L) throw new IllegalArgumentException("negative energy");
        // The target is compared with the clamped current amount and only the difference is
        // consumed or produced: with current 100, a target of 40 consumes 60 and a target of 150
        // produces 50.
        long current = BigNumberValues.toLongSaturated(this.parallelapi$energy());
        if (energy < current) this.parallelapi$buffer.consumeEnergy(new BigNumber(current - energy), false);
        else if (energy > current) this.parallelapi$buffer.produceEnergy(new BigNumber(energy - current), false);
        this.stored = BigNumberValues.toLongSaturated(this.parallelapi$energy());
        if (energy != current) this.onContentsChanged();
        // Cancelling keeps Mekanism's own setEnergy body from running after the buffer has been
        // updated.
        callback.cancel();
    }

    @Inject(method = "insert", at = @At("HEAD"), cancellable = true)
    private void parallelapi$insert(long amount, Action action, AutomationType automation, CallbackInfoReturnable<Long> callback) {
        // Mekanism insert returns the remainder, so the accepted amount is subtracted from the
        // offer: offering 1000 with 300 accepted returns 700. Non-positive amounts fall through to
        // Mekanism.
        if (this.parallelapi$enabled && amount > 0L) callback.setReturnValue(amount - BigNumberValues.toLongSaturated(this.parallelapi$insertEnergy(new BigNumber(amount), action.simulate(), automation)));
    }

    @Inject(method = "extract", at = @At("HEAD"), cancellable = true)
    private void parallelapi$extract(long amount, Action action, AutomationType automation, CallbackInfoReturnable<Long> callback) {
        // Extraction returns the amount actually removed, clamped to the long range.
        if (this.parallelapi$enabled && amount > 0L) callback.setReturnValue(BigNumberValues.toLongSaturated(this.parallelapi$extractEnergy(new BigNumber(amount), action.simulate(), automation)));
    }

    @Inject(method = "isEmpty", at = @At("HEAD"), cancellable = true)
    private void parallelapi$isEmpty(CallbackInfoReturnable<Boolean> callback) {
        if (this.parallelapi$enabled) callback.setReturnValue(this.parallelapi$energy().signum() == 0);
    }

    @Inject(method = "serializeNBT(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;", at = @At("RETURN"))
    private void parallelapi$save(HolderLookup.Provider registries, CallbackInfoReturnable<CompoundTag> callback) {
        if (this.parallelapi$enabled) {
            // Added after Mekanism has written its tag, so the tag keeps the long stored value
            // alongside the exact buffer and the multiplier as decimal text.
            callback.getReturnValue().put("parallelapi:energy", this.parallelapi$buffer.save());
            callback.getReturnValue().putString("parallelapi:multiplier", this.parallelapi$multiplier.toString());
        }
    }

    @Inject(method = "deserializeNBT(Lnet/minecraft/core/HolderLookup$Provider;Lnet/minecraft/nbt/CompoundTag;)V", at = @At("HEAD"), cancellable = true)
    private void parallelapi$load(HolderLookup.Provider registries, CompoundTag data, CallbackInfo callback) {
        // Tags without buffer data load through Mekanism unchanged, and the enabled flag is left
        // as it was.
        if (!data.contains("parallelapi:energy", Tag.TAG_COMPOUND)) return;
        this.parallelapi$buffer.load(data.getCompound("parallelapi:energy"));
        // Multiplier text that cannot be parsed falls back to 1, and values below 1 are raised to
        // 1.
        try { this.parallelapi$multiplier = new BigInteger(data.getString("parallelapi:multiplier")).max(BigInteger.ONE); } catch (NumberFormatException ignored) { this.parallelapi$multiplier = BigInteger.ONE; }
        this.parallelapi$enabled = true;
        this.stored = BigNumberValues.toLongSaturated(this.parallelapi$energy());
        this.onContentsChanged();
        // Loading the tag enables buffer mode; cancelling stops Mekanism from reading the tag
        // again over the restored state.
        callback.cancel();
    }
}
