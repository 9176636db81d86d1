/*
 * Tracks one fluid variant as a one-millibucket template plus an unbounded BigInteger amount, and
 * every method synchronizes on the tank so the pair is read and written together. addExact and
 * insert grow the amount, capturing the template first when the tank is empty. removeExact and
 * extract shrink it, and the tank clears once the amount reaches zero. The int-based insert,
 * extract and visibleStack bridge to bounded FluidStack amounts, while save and load persist the
 * amount as a decimal string so it is not limited by int or long.
 */
package icu.kudikan.parallelapi.inventory;

import java.math.BigInteger;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.fluids.FluidStack;

/** Exact count for one fluid, storing only the immutable unit template. */
public final class VirtualFluidTank {
    /**
     * Always held at amount 1 when set; the real quantity lives only in count.
     */
    private FluidStack template = FluidStack.EMPTY;
    private BigInteger count = BigInteger.ZERO;

    public synchronized boolean isEmpty() {
        // A zero count or an empty template both count as empty, so canAccept lets any fluid in
        // once the amount reaches zero.
        return count.signum() == 0 || template.isEmpty();
    }

    public synchronized BigInteger count() {
        return count;
    }

    /** A one-millibucket immutable template, or {@link FluidStack#EMPTY}. */
    public synchronized FluidStack template() {
        return isEmpty() ? FluidStack.EMPTY : template.copyWithAmount(1);
    }

    /** Enforces this tank's single-variant invariant, including components on modded fluids. */
    public synchronized boolean canAccept(FluidStack incoming) {
        return incoming != null && !incoming.isEmpty()
                && (isEmpty() || FluidStack.isSameFluidSameComponents(template, incoming));
    }

    /** Adds a non-negative count without any capacity or fluid-limit coercion. */
    public synchronized void addExact(FluidStack incoming, BigInteger amount) {
        Objects.requireNonNull(incoming, "fluid");
        Objects.requireNonNull(amount, "amount");
        if (incoming.isEmpty() || amount.signum() <= 0) return;
        if (!canAccept(incoming)) {
            throw new IllegalArgumentException("A virtual fluid tank cannot mix fluid variants");
        }
        if (isEmpty()) {
            // Only an empty tank takes a new template, and count restarts from zero so the new
            // fluid's amount is counted from nothing.
            template = incoming.copyWithAmount(1);
            count = BigInteger.ZERO;
        }
        count = count.add(amount);
    }

    /** Removes an exact count only when it is fully available. */
    public synchronized boolean removeExact(BigInteger amount) {
        Objects.requireNonNull(amount, "amount");
        // Negative amounts are refused; removing zero succeeds without changing anything.
        if (amount.signum() < 0 || count.compareTo(amount) < 0) return false;
        count = count.subtract(amount);
        // Dropping the template at zero lets the tank later accept a different fluid.
        if (count.signum() == 0) clear();
        return true;
    }

    /** Accepts an arbitrarily large exposed fluid amount because the tank has no physical cap. */
    public synchronized int insert(FluidStack incoming, boolean simulate) {
        if (!canAccept(incoming)) return 0;
        int amount = incoming.getAmount();
        // The full incoming amount is always reported, since there is no cap; a simulated 2,000 mB
        // insert returns 2000 and stores nothing.
        if (!simulate) addExact(incoming, BigInteger.valueOf(amount));
        return amount;
    }

    /** Extracts at most one bounded fluid stack. */
    public synchronized FluidStack extract(int max, boolean simulate) {
        if (max <= 0 || isEmpty()) return FluidStack.EMPTY;
        // Taking the minimum with max keeps the value in int range, so intValueExact cannot throw:
        // with 5,000 stored and max 1,000, 1,000 is returned and 4,000 remain.
        int amount = count.min(BigInteger.valueOf(max)).intValueExact();
        FluidStack result = template.copyWithAmount(amount);
        if (!simulate) removeExact(BigInteger.valueOf(amount));
        return result;
    }

    public synchronized FluidStack visibleStack() {
        // Counts above Integer.MAX_VALUE are shown capped, so 3,000,000,000 mB displays as
        // 2,147,483,647.
        return isEmpty() ? FluidStack.EMPTY : template.copyWithAmount(
                count.min(BigInteger.valueOf(Integer.MAX_VALUE)).intValueExact());
    }

    public synchronized CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (!isEmpty()) {
            tag.put("fluid", template.save(registries));
            tag.putString("count", count.toString());
        }
        return tag;
    }

    public synchronized void load(Tag tag, HolderLookup.Provider registries) {
        // Clearing first means every early return below leaves the tank empty rather than keeping
        // old contents.
        clear();
        if (!(tag instanceof CompoundTag compound)
                || !compound.contains("fluid", Tag.TAG_COMPOUND)
                || !compound.contains("count", Tag.TAG_STRING)) return;
        BigInteger loadedCount;
        try {
            loadedCount = new BigInteger(compound.getString("count"));
        } catch (NumberFormatException ignored) {
            return;
        }
        // A zero or negative saved count is treated as no contents.
        if (loadedCount.signum() <= 0) return;
        FluidStack loaded = FluidStack.parseOptional(registries, compound.getCompound("fluid"));
        if (loaded.isEmpty()) return;
        template = loaded.copyWithAmount(1);
        count = loadedCount;
    }

    public synchronized void clear() {
        template = FluidStack.EMPTY;
        count = BigInteger.ZERO;
    }
}
