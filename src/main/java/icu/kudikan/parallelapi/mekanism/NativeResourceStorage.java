/*
 * BigInteger-sized storage API for slots and tanks that support exact mode. Callers check
 * parallelapi$isEnabled first, and the simulate flag on insert and extract lets a caller measure
 * space before changing contents.
 */
package icu.kudikan.parallelapi.mekanism;

import java.math.BigInteger;

import mekanism.api.AutomationType;

public interface NativeResourceStorage<T> {
    boolean parallelapi$isEnabled();
    void parallelapi$enable(BigInteger multiplier);
    BigInteger parallelapi$amount();
    T parallelapi$template();
    BigInteger parallelapi$capacity(T resource);
    BigInteger parallelapi$insert(T resource, BigInteger amount, boolean simulate, AutomationType automation);
    BigInteger parallelapi$extract(BigInteger amount, boolean simulate, AutomationType automation);
    /**
     * Recipe consumption defaults to an internal extract; an implementation may override it.
     */
    default BigInteger parallelapi$consumeForRecipe(BigInteger amount, boolean simulate) {
        return parallelapi$extract(amount, simulate, AutomationType.INTERNAL);
    }
    boolean parallelapi$compatible(T resource);
    /** Empties this storage. */
    void parallelapi$clear();
}
