/*
 * Thin delegates to CompactNumberDisplay. The AbsoluteInteger overload converts exactly to
 * BigInteger first, so parallelism of any size prints with a unit suffix or in engineering
 * notation.
 */
package icu.kudikan.parallelapi;

import java.math.BigInteger;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;

/** Compact formatting helpers for parallelism values. */
public final class ParallelDisplay {
    private ParallelDisplay() {}

    public static String compact(AbsoluteInteger value) {
        return CompactNumberDisplay.compact(ParallelNumbers.toBigInteger(value));
    }

    public static String compact(BigInteger value) {
        return CompactNumberDisplay.compact(value);
    }

    public static String compact(BigInteger value, int decimals) {
        return CompactNumberDisplay.compact(value, decimals);
    }
}
