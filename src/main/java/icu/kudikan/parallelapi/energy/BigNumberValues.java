/*
 * Clamps BigNumber energy values to non-negative amounts and converts them to BigInteger, long,
 * int and double forms. Most helpers first pass operands through nonNegative, which maps null and
 * non-positive values to a new zero and otherwise returns deepCopy, so the in-place add, subtract
 * and multiply calls act on that result instead of the argument. exactBigInteger is the shared
 * exact path that toBigIntegerSaturated, toLongCompatibilityLevel and ratio try before they fall
 * back to saturated or coefficient-and-exponent approximations.
 */
package icu.kudikan.parallelapi.energy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Optional;
import java.util.OptionalLong;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;
import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Helpers that treat BigNumber energy values as non-negative amounts,
 * clamping null and negative inputs to zero.
 */
public final class BigNumberValues {
    /**
     * Upper bound that toLongCompatibilityLevel uses to decide whether an exact value fits below
     * the long range.
     */
    private static final BigInteger LONG_MAX_INTEGER = BigInteger.valueOf(Long.MAX_VALUE);

    private BigNumberValues() {
    }

    public static BigNumber zero() {
        return new BigNumber(0L);
    }

    public static BigNumber one() {
        return new BigNumber(1L);
    }

    /**
     * Unlike nonNegative, the of overloads reject negative input instead of clamping it.
     */
    public static BigNumber of(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("BigNumber value cannot be negative");
        }
        return new BigNumber(value);
    }

    public static BigNumber of(BigInteger value) {
        if (value == null || value.signum() < 0) {
            throw new IllegalArgumentException("BigNumber value cannot be negative");
        }
        return BigNumber.valueOf(value);
    }

    /**
     * Null is rejected, as is anything that compares below a default-constructed AbsoluteInteger.
     */
    public static BigNumber of(AbsoluteInteger value) {
        if (value == null || value.compareTo(new AbsoluteInteger()) < 0) {
            throw new IllegalArgumentException("BigNumber value cannot be negative");
        }
        return BigNumber.valueOf(value);
    }

    /**
     * Unlike nonNegative, copy keeps a negative value as it is and only maps null to zero.
     */
    public static BigNumber copy(BigNumber value) {
        return value == null ? zero() : value.deepCopy();
    }

    public static BigNumber nonNegative(BigNumber value) {
        if (value == null || value.signum() <= 0) {
            return zero();
        }
        return value.deepCopy();
    }

    public static boolean isPositive(BigNumber value) {
        return value != null && value.signum() > 0;
    }

    /**
     * Ties go to the left operand, and a negative side counts as zero, so min(-5, 3) gives 0.
     */
    public static BigNumber min(BigNumber left, BigNumber right) {
        BigNumber a = nonNegative(left);
        BigNumber b = nonNegative(right);
        return a.compareTo(b) <= 0 ? a : b;
    }

    public static BigNumber max(BigNumber left, BigNumber right) {
        BigNumber a = nonNegative(left);
        BigNumber b = nonNegative(right);
        return a.compareTo(b) >= 0 ? a : b;
    }

    public static BigNumber subtractFloor(BigNumber left, BigNumber right) {
        BigNumber result = nonNegative(left);
        if (right != null && right.signum() > 0) {
            // Mutates the copy only; a right side past the left one floors the result at zero.
            result.subtract(right);
        }
        // The second clamp is what floors the result: left 5 minus right 8 comes back as 0.
        return nonNegative(result);
    }

    /**
     * A null or non-positive right side is ignored, so add(3, -2) gives 3, not 1.
     */
    public static BigNumber add(BigNumber left, BigNumber right) {
        BigNumber result = nonNegative(left);
        if (right != null && right.signum() > 0) {
            result.add(right);
        }
        return result;
    }

    /**
     * Returns zero when either side is non-positive, so a negative factor never flips the sign.
     */
    public static BigNumber multiply(BigNumber left, BigNumber right) {
        BigNumber result = nonNegative(left);
        if (right == null || right.signum() <= 0 || result.signum() == 0) {
            return zero();
        }
        result.multiply(right);
        return result;
    }

    public static BigNumber multiplySmall(BigNumber left, long right) {
        if (right < 0L) {
            throw new IllegalArgumentException("BigNumber multiplier cannot be negative");
        }
        // A multiplier of zero short-circuits to a new zero instead of calling
        // multiplySmallInteger.
        return right == 0L ? zero() : nonNegative(left).multiplySmallInteger(right);
    }

    public static BigNumber divideFloor(BigNumber value, long divisor) {
        if (divisor <= 0L) {
            throw new IllegalArgumentException("BigNumber divisor must be positive");
        }
        // Zero and negative divisors are rejected before nonNegative runs.
        return nonNegative(value).divideSmallInteger(divisor);
    }

    /**
     * Null and non-positive values give Optional.of(ZERO), not empty. Worked case: coefficient 1.5
     * with exponent 3 scales to 1500. Coefficient 1.2345 with exponent 2 gives 123.45, so
     * toBigIntegerExact throws, and an exponent outside int range makes intValueExact throw. Only
     * ArithmeticException leads to the accessor fallbacks.
     */
    public static Optional<BigInteger> exactBigInteger(BigNumber value) {
        if (value == null || value.signum() <= 0) {
            return Optional.of(BigInteger.ZERO);
        }

        // Expand coefficient * 10^exponent when the exponent fits an int and
        // the result is integral; otherwise try BigNumber's exact accessors.
        try {
            BigDecimal coefficient = value.getCoefficient();
            BigInteger exponent = value.toBigIntegerExponent();
            int exponentAsInt = exponent.intValueExact();
            BigDecimal decimal = coefficient.scaleByPowerOfTen(exponentAsInt);
            return Optional.of(decimal.toBigIntegerExact());
        } catch (ArithmeticException ignored) {
            try {
                Optional<BigInteger> exact = value.getExactEnergy();
                if (exact.isPresent() && exact.get().signum() >= 0) {
                    return exact;
                }
            } catch (RuntimeException ignoredAgain) {
                // Fall through to the long accessor.
            }
            try {
                OptionalLong exact = value.getExactEnergyLong();
                if (exact.isPresent() && exact.getAsLong() >= 0L) {
                    return Optional.of(BigInteger.valueOf(exact.getAsLong()));
                }
            } catch (RuntimeException ignoredAgain) {
                // No exact representation available.
            }
            // Empty means none of the three routes produced a non-negative exact integer.
            return Optional.empty();
        }
    }

    public static BigInteger toBigIntegerSaturated(BigNumber value) {
        if (value == null || value.signum() <= 0) {
            return BigInteger.ZERO;
        }
        // When no exact form exists, BigNumber's own saturated conversion is used and clamped at
        // zero.
        return exactBigInteger(value)
                .orElseGet(() -> value.toBigIntegerSaturated().max(BigInteger.ZERO));
    }

    public static long toLongSaturated(BigNumber value) {
        // The long form comes from getEnergyStoredLong for positive values only.
        return value == null || value.signum() <= 0 ? 0L : value.getEnergyStoredLong();
    }

    /**
     * Reports a saturated compatibility projection, not an exact finite
     * amount. A full value reports Long.MAX_VALUE; a value at or past the
     * long range, or only projected from the ratio to capacity, is held to
     * one below MAX_VALUE so it is not mistaken for a full one.
     */
    public static long toLongCompatibilityLevel(BigNumber value, BigNumber capacity) {
        BigNumber safeValue = nonNegative(value);
        BigNumber safeCapacity = nonNegative(capacity);
        if (safeValue.signum() == 0 || safeCapacity.signum() == 0) {
            return 0L;
        }
        if (safeValue.compareTo(safeCapacity) >= 0) {
            return Long.MAX_VALUE;
        }
        Optional<BigInteger> exact = exactBigInteger(safeValue);
        // A strict bound, so an exact non-full value of Long.MAX_VALUE goes to the check below.
        if (exact.isPresent() && exact.get().compareTo(LONG_MAX_INTEGER) < 0) {
            return exact.get().longValue();
        }
        // A non-full value at or past Long.MAX_VALUE lies above every exact level, so it is held
        // one below MAX_VALUE rather than projected under them.
        if (safeValue.compareTo(BigNumber.valueOf(LONG_MAX_INTEGER)) >= 0) {
            return Long.MAX_VALUE - 1L;
        }

        // Reached only when the value is below Long.MAX_VALUE but has no exact integer form. A
        // ratio of 0.25 gives floor(0.25 * 9.22e18), about 2.31e18.
        double ratio = ratio(safeValue, safeCapacity);
        if (!(ratio > 0.0D)) {
            return 0L;
        }
        double levels = ratio * (double) Long.MAX_VALUE;
        // The double of Long.MAX_VALUE rounds up to 2^63, so a ratio just under 1 can reach it,
        // and that case is held one below full.
        if (levels >= (double) Long.MAX_VALUE) {
            return Long.MAX_VALUE - 1L;
        }
        return Math.max(0L, (long) Math.floor(levels));
    }

    public static int toIntCompatibilityLevel(BigNumber value, BigNumber capacity) {
        long level = toLongCompatibilityLevel(value, capacity);
        // Caps the long level at Integer.MAX_VALUE, so a full value and a near-full one both map
        // to the int maximum.
        return level >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(0L, level);
    }

    public static int toIntSaturated(BigNumber value) {
        long energy = toLongSaturated(value);
        // Anything above the int range, including a saturated long, reports Integer.MAX_VALUE.
        return energy > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) energy;
    }

    /**
     * Always returns a value in [0, 1]: zero on an empty side, 1 once the numerator reaches the
     * denominator, and otherwise a fraction.
     */
    public static double ratio(BigNumber numerator, BigNumber denominator) {
        BigNumber safeNumerator = nonNegative(numerator);
        BigNumber safeDenominator = nonNegative(denominator);
        if (safeDenominator.signum() == 0 || safeNumerator.signum() == 0) {
            return 0.0D;
        }
        if (safeNumerator.compareTo(safeDenominator) >= 0) {
            return 1.0D;
        }

        Optional<BigInteger> exactNumerator = exactBigInteger(safeNumerator);
        Optional<BigInteger> exactDenominator = exactBigInteger(safeDenominator);
        if (exactNumerator.isPresent() && exactDenominator.isPresent()
                && exactDenominator.get().signum() > 0) {
            // Sixteen digits rounded down, so 1 over 3 gives 0.3333333333333333.
            return new BigDecimal(exactNumerator.get())
                    .divide(new BigDecimal(exactDenominator.get()), 16, RoundingMode.DOWN)
                    .doubleValue();
        }

        // Without exact values, divide the coefficients and apply the
        // exponent difference, which stays representable for huge values.
        try {
            BigDecimal numeratorCoefficient = safeNumerator.getCoefficient();
            BigDecimal denominatorCoefficient = safeDenominator.getCoefficient();
            BigInteger numeratorExponent = safeNumerator.toBigIntegerExponent();
            BigInteger denominatorExponent = safeDenominator.toBigIntegerExponent();
            // Example: numerator 2.0e10 and denominator 8.0e12 give a delta of 2, so 2.0 / 8.0 =
            // 0.25 scaled by 10^-2 is 0.0025.
            BigInteger exponentDelta = denominatorExponent.subtract(numeratorExponent);

            // A gap over 324 decimal places lies below the smallest double, so the ratio is taken
            // as 0. A negative gap that large means the numerator is far larger, which gives 1.
            if (exponentDelta.compareTo(BigInteger.valueOf(324L)) > 0) {
                return 0.0D;
            }
            if (exponentDelta.compareTo(BigInteger.valueOf(-324L)) < 0) {
                return 1.0D;
            }

            double ratio = numeratorCoefficient.doubleValue()
                    / denominatorCoefficient.doubleValue();
            ratio *= Math.pow(10.0D, -exponentDelta.intValue());
            return Math.max(0.0D, Math.min(1.0D, ratio));
        } catch (RuntimeException ignored) {
            // Last resort. Two saturated doubles can divide to NaN, and any non-finite result is
            // reported as 0.
            double ratio = safeNumerator.toDoubleSaturated() / safeDenominator.toDoubleSaturated();
            return Double.isFinite(ratio) ? Math.max(0.0D, Math.min(1.0D, ratio)) : 0.0D;
        }
    }

    public static String display(BigNumber value) {
        // Delegates to BigNumberDisplay.compact, which shows null and non-positive values as 0.
        return BigNumberDisplay.compact(value);
    }
}
