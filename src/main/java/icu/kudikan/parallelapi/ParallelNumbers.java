/*
 * Creates, converts and combines non-negative AbsoluteInteger parallelism values, rejecting
 * negative input with IllegalArgumentException and checked nulls with NullPointerException.
 * Conversions to primitives come in three kinds: exact, which throws when the value is too large;
 * saturated, which clamps to the type's maximum; and compatibility levels, which reserve the
 * maximum for values at or above a capacity. Multiplication uses AbsoluteInteger's long overload
 * when the multiplier fits a long and falls back to BigInteger otherwise.
 */
package icu.kudikan.parallelapi;

import java.math.BigInteger;
import java.util.Objects;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;

/** Exact parallelism arithmetic and conversions around Flux Networks' integer type. */
public final class ParallelNumbers {
    /**
     * Upper bound for the long fast paths and for the exact range of compatibility levels.
     */
    private static final AbsoluteInteger LONG_MAX = valueOf(Long.MAX_VALUE);

    private ParallelNumbers() {}

    public static AbsoluteInteger valueOf(long value) {
        if (value < 0) throw new IllegalArgumentException("Parallelism cannot be negative, was " + value);
        AbsoluteInteger result = new AbsoluteInteger();
        // Zero skips the add, leaving the freshly constructed value as it is.
        if (value > 0) result.add(value);
        return result;
    }

    public static AbsoluteInteger fromBigInteger(BigInteger value) {
        Objects.requireNonNull(value, "value");
        if (value.signum() < 0) {
            throw new IllegalArgumentException("Parallelism cannot be negative, was " + value);
        }
        return AbsoluteInteger.fromBigInteger(value);
    }

    public static BigInteger toBigInteger(AbsoluteInteger value) {
        return Objects.requireNonNull(value, "value").toBigIntegerExact();
    }

    public static AbsoluteInteger one() {
        return valueOf(1);
    }

    public static boolean isOne(AbsoluteInteger value) {
        // Null counts as not one instead of throwing.
        return value != null && value.toBigIntegerExact().equals(BigInteger.ONE);
    }

    public static boolean fitsLong(AbsoluteInteger value) {
        return Objects.requireNonNull(value, "value").compareTo(LONG_MAX) <= 0;
    }

    public static long toLongSaturated(AbsoluteInteger value) {
        return Objects.requireNonNull(value, "value").toLongSaturated();
    }

    public static long toLongExact(AbsoluteInteger value) {
        Objects.requireNonNull(value, "value");
        // The range check makes the saturated conversion below exact, so 2^63 throws instead of
        // returning Long.MAX_VALUE.
        if (!fitsLong(value)) {
            throw new ArithmeticException("Parallelism does not fit in long: " + value.toInputString());
        }
        return value.toLongSaturated();
    }

    public static int toIntSaturated(AbsoluteInteger value) {
        long saturated = toLongSaturated(value);
        // For example, 5,000,000,000 becomes Integer.MAX_VALUE.
        return saturated > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) saturated;
    }

    /**
     * Maps a value against a capacity onto 0..Long.MAX_VALUE. Values below Long.MAX_VALUE are kept
     * exactly, larger ones below the capacity are held one below Long.MAX_VALUE, and values at or
     * above the capacity saturate.
     */
    public static long toLongCompatibilityLevel(AbsoluteInteger value, AbsoluteInteger capacity) {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(capacity, "capacity");
        // A zero capacity maps every value to 0 and is checked before the capacity comparison, so
        // value 7 with capacity 0 gives 0, not Long.MAX_VALUE.
        if (value.isZero() || capacity.isZero()) return 0L;
        // With capacity 10^20, value 10^20 returns Long.MAX_VALUE, while value Long.MAX_VALUE
        // itself is not below LONG_MAX and returns Long.MAX_VALUE - 1.
        if (value.compareTo(capacity) >= 0) return Long.MAX_VALUE;
        // Values below Long.MAX_VALUE stay exact even when the capacity is larger.
        if (value.compareTo(LONG_MAX) < 0) return value.toLongSaturated();
        // A larger value lies above every exact level, and Long.MAX_VALUE is reserved for values at
        // or above capacity, so it is held one below.
        return Long.MAX_VALUE - 1L;
    }

    public static int toIntCompatibilityLevel(AbsoluteInteger value, AbsoluteInteger capacity) {
        long projected = toLongCompatibilityLevel(value, capacity);
        // Every long level from Integer.MAX_VALUE up, including Long.MAX_VALUE - 1, collapses to
        // Integer.MAX_VALUE, so the int level cannot tell a value held below capacity from one at
        // capacity.
        return projected >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) projected;
    }

    public static AbsoluteInteger multiply(AbsoluteInteger value, long multiplier) {
        Objects.requireNonNull(value, "value");
        if (multiplier < 0) throw new IllegalArgumentException("Multiplier cannot be negative, was " + multiplier);
        return value.multiply(multiplier);
    }

    public static AbsoluteInteger multiply(AbsoluteInteger value, AbsoluteInteger multiplier) {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(multiplier, "multiplier");
        // For example, a multiplier of 2^70 skips the long path, and both sides are multiplied as
        // BigIntegers before converting back.
        if (fitsLong(multiplier)) return value.multiply(multiplier.toLongSaturated());
        return fromBigInteger(toBigInteger(value).multiply(toBigInteger(multiplier)));
    }

    public static AbsoluteInteger add(AbsoluteInteger left, AbsoluteInteger right) {
        // The sum is built in the object returned by left.copy(), and right is added into it.
        AbsoluteInteger result = Objects.requireNonNull(left, "left").copy();
        result.add(Objects.requireNonNull(right, "right"));
        return result;
    }
}
