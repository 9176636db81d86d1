package icu.kudikan.parallelapi;

import java.math.BigInteger;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;

/** Compact formatting helpers for parallelism values. */
public final class ParallelDisplay {
    /**
     * Thin delegate that keeps the public formatting entry points in one place.
     */
    private ParallelDisplay() {}

    public static String compact(AbsoluteInteger value) {
        return ParallelNumberDisplay.compact(value);
    }

    public static String compact(BigInteger value) {
        return ParallelNumberDisplay.compact(value);
    }

    public static String compact(BigInteger value, int decimals) {
        return ParallelNumberDisplay.compact(value, decimals);
    }
}
