// Stand-in for Flux Networks' sonar.fluxnetworks.api.energy.AbsoluteInteger: written from parallelapi's callers; only the members it uses.
package sonar.fluxnetworks.api.energy;

import java.math.BigInteger;

/**
 * A mutable, non-negative integer of any size. {@code add} changes the receiver (callers copy first);
 * {@code multiply(long)} returns a new value and leaves the receiver alone (ParallelismRegistry.apply and
 * ParallelNumbers.multiply hand it the caller's own object). Negative input is refused with
 * IllegalArgumentException (every caller checks the sign before, with the same exception).
 */
public class AbsoluteInteger implements Comparable<AbsoluteInteger> {
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private BigInteger value = BigInteger.ZERO;

    public AbsoluteInteger() {
    }

    public static AbsoluteInteger fromBigInteger(BigInteger value) {
        AbsoluteInteger result = new AbsoluteInteger();
        result.value = requireNonNegative(value);
        return result;
    }

    public AbsoluteInteger add(long amount) {
        value = value.add(requireNonNegative(BigInteger.valueOf(amount)));
        return this;
    }

    public AbsoluteInteger add(AbsoluteInteger amount) {
        value = value.add(amount.value);
        return this;
    }

    public AbsoluteInteger multiply(long factor) {
        return fromBigInteger(value.multiply(requireNonNegative(BigInteger.valueOf(factor))));
    }

    public AbsoluteInteger copy() {
        return fromBigInteger(value);
    }

    public boolean isZero() {
        return value.signum() == 0;
    }

    public BigInteger toBigIntegerExact() {
        return value;
    }

    public long toLongSaturated() {
        return value.compareTo(LONG_MAX) >= 0 ? Long.MAX_VALUE : value.longValue();
    }

    /** Plain decimal digits, as a player would type the number. */
    public String toInputString() {
        return value.toString();
    }

    @Override
    public int compareTo(AbsoluteInteger other) {
        return value.compareTo(other.value);
    }

    private static BigInteger requireNonNegative(BigInteger value) {
        if (value.signum() < 0) {
            throw new IllegalArgumentException("AbsoluteInteger cannot be negative: " + value);
        }
        return value;
    }
}
