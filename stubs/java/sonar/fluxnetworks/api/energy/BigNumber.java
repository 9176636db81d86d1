// Stand-in for Flux Networks' sonar.fluxnetworks.api.energy.BigNumber: written from parallelapi's callers; only the members it uses.
package sonar.fluxnetworks.api.energy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.nbt.CompoundTag;

/**
 * A decimal value = coefficient x 10^exponent, with a BigDecimal coefficient (sign lives here) and a
 * BigInteger exponent >= 0 that may exceed int range.
 * <p>
 * Mutable: add, subtract, multiply, multiplySmallInteger and divideSmallInteger change the receiver and
 * return it; incrementExponent/decrementExponent move the exponent only. Canonical form (kept by every
 * constructor, fromNBT, the arithmetic and normalize): zero is 0 x 10^0; |value| >= 1 has |coefficient| in
 * [1, 10); |value| < 1 sits at exponent 0 with the coefficient holding the whole value. Comparisons and
 * conversions work on the value, so they stay right for the non-canonical forms that
 * increment/decrementExponent can leave behind.
 * <p>
 * Arithmetic is exact. Aligning two operands (add/subtract) or expanding a value into an integer
 * (divideSmallInteger, getExactEnergy, toBigIntegerSaturated) is done only up to {@link #MAX_DIGITS}
 * digits: an add/subtract or a non-terminating division past that throws ArithmeticException instead of
 * dropping digits; the exact accessors report empty and the saturated ones saturate.
 */
public class BigNumber implements Comparable<BigNumber> {
    /** Largest exponent gap that add/subtract align, and largest exponent expanded into a BigInteger. */
    public static final int MAX_DIGITS = 100_000;
    private static final BigInteger MAX_DIGITS_INTEGER = BigInteger.valueOf(MAX_DIGITS);
    private static final String COEFFICIENT = "coefficient";
    private static final String EXPONENT = "exponent";

    private BigDecimal coefficient;
    private BigInteger exponent;

    public BigNumber(long value) {
        this(BigDecimal.valueOf(value));
    }

    public BigNumber(BigDecimal value) {
        this(value, BigInteger.ZERO);
    }

    private BigNumber(BigDecimal coefficient, BigInteger exponent) {
        this.coefficient = coefficient;
        this.exponent = exponent;
        normalize();
    }

    public static BigNumber valueOf(BigInteger value) {
        return new BigNumber(new BigDecimal(value));
    }

    public static BigNumber valueOf(AbsoluteInteger value) {
        return valueOf(value.toBigIntegerExact());
    }

    /** Reads {"coefficient": plain decimal string, "exponent": decimal string}; missing keys read as 0. */
    public static BigNumber fromNBT(CompoundTag tag) {
        String coefficientText = tag.getString(COEFFICIENT);
        String exponentText = tag.getString(EXPONENT);
        BigDecimal coefficient = coefficientText.isEmpty() ? BigDecimal.ZERO : new BigDecimal(coefficientText);
        BigInteger exponent = exponentText.isEmpty() ? BigInteger.ZERO : new BigInteger(exponentText);
        if (exponent.signum() < 0) {
            // A negative saved exponent is folded into the coefficient; the exponent never goes below 0.
            coefficient = coefficient.scaleByPowerOfTen(exponent.intValueExact());
            exponent = BigInteger.ZERO;
        }
        return new BigNumber(coefficient, exponent);
    }

    /** Writes the coefficient as a plain decimal StringTag and the exponent as a decimal StringTag. */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString(COEFFICIENT, coefficient.toPlainString());
        tag.putString(EXPONENT, exponent.toString());
        return tag;
    }

    public BigNumber deepCopy() {
        BigNumber copy = new BigNumber(0L);
        copy.coefficient = coefficient;
        copy.exponent = exponent;
        return copy;
    }

    public BigDecimal getCoefficient() {
        return coefficient;
    }

    public BigInteger toBigIntegerExponent() {
        return exponent;
    }

    public boolean isExponentZero() {
        return exponent.signum() == 0;
    }

    /** Exponent + 1; the coefficient is left as it is (so the value is multiplied by ten). */
    public void incrementExponent() {
        exponent = exponent.add(BigInteger.ONE);
    }

    /** Exponent - 1; the coefficient is left as it is. Throws ArithmeticException at exponent 0. */
    public void decrementExponent() {
        if (exponent.signum() == 0) {
            throw new ArithmeticException("BigNumber exponent cannot go below zero");
        }
        exponent = exponent.subtract(BigInteger.ONE);
    }

    /** Brings the receiver into canonical form (see the class comment) without changing its value. */
    public void normalize() {
        if (coefficient.signum() == 0) {
            coefficient = BigDecimal.ZERO;
            exponent = BigInteger.ZERO;
            return;
        }
        BigDecimal stripped = coefficient.stripTrailingZeros();
        BigInteger level = exponent.add(BigInteger.valueOf(leadingDigit(stripped)));
        if (level.signum() >= 0) {
            coefficient = plain(stripped.scaleByPowerOfTen(-leadingDigit(stripped)));
            exponent = level;
        } else {
            // |value| < 1: the exponent is then smaller than -leadingDigit, so it fits an int.
            coefficient = plain(stripped.scaleByPowerOfTen(exponent.intValueExact()));
            exponent = BigInteger.ZERO;
        }
    }

    public int signum() {
        return coefficient.signum();
    }

    @Override
    public int compareTo(BigNumber other) {
        int sign = signum();
        if (sign != other.signum()) {
            return Integer.compare(sign, other.signum());
        }
        if (sign == 0) {
            return 0;
        }
        int levels = level().compareTo(other.level());
        if (levels != 0) {
            return sign * levels;
        }
        // Same decimal level, so the exponents differ by no more than the coefficients' own digit offsets.
        int shift = exponent.subtract(other.exponent).intValueExact();
        return coefficient.scaleByPowerOfTen(shift).compareTo(other.coefficient);
    }

    /**
     * Compares the canonical exponents (0 for every |value| < 1): 0 means both sit at the same exponent.
     * This stand-in's add/subtract are exact at any gap up to MAX_DIGITS, so 0 is only a hint.
     */
    public int compareExponentLevel(BigNumber other) {
        return canonicalExponent().compareTo(other.canonicalExponent());
    }

    public BigNumber add(BigNumber other) {
        return combine(other, false);
    }

    public BigNumber subtract(BigNumber other) {
        return combine(other, true);
    }

    public BigNumber multiply(BigNumber other) {
        coefficient = coefficient.multiply(other.coefficient);
        exponent = exponent.add(other.exponent);
        normalize();
        return this;
    }

    /** this *= factor, in place; returns this. */
    public BigNumber multiplySmallInteger(long factor) {
        coefficient = coefficient.multiply(BigDecimal.valueOf(factor));
        normalize();
        return this;
    }

    /** this = floor(this / divisor), in place; returns this. */
    public BigNumber divideSmallInteger(long divisor) {
        if (divisor == 0L) {
            throw new ArithmeticException("BigNumber division by zero");
        }
        BigDecimal by = BigDecimal.valueOf(divisor);
        normalize();
        if (exponent.compareTo(MAX_DIGITS_INTEGER) <= 0) {
            coefficient = expanded().divide(by, 0, RoundingMode.FLOOR);
            exponent = BigInteger.ZERO;
        } else {
            // Too many digits to expand: exact only when coefficient / divisor terminates early enough.
            BigDecimal quotient;
            try {
                quotient = coefficient.divide(by).stripTrailingZeros();
            } catch (ArithmeticException nonTerminating) {
                throw new ArithmeticException("BigNumber floor quotient needs more than " + MAX_DIGITS + " digits");
            }
            if (BigInteger.valueOf(quotient.scale()).compareTo(exponent) > 0) {
                throw new ArithmeticException("BigNumber floor quotient needs more than " + MAX_DIGITS + " digits");
            }
            coefficient = quotient;
        }
        normalize();
        return this;
    }

    /** The value as a BigInteger when it is a whole number of at most MAX_DIGITS digits, else empty. */
    public Optional<BigInteger> getExactEnergy() {
        BigNumber canonical = canonical();
        if (canonical.exponent.compareTo(MAX_DIGITS_INTEGER) > 0) {
            return Optional.empty();
        }
        BigDecimal value = canonical.expanded();
        return value.stripTrailingZeros().scale() <= 0
                ? Optional.of(value.toBigIntegerExact())
                : Optional.empty();
    }

    /** The value as a long when it is a whole number within long range, else empty. */
    public OptionalLong getExactEnergyLong() {
        if (level().compareTo(BigInteger.valueOf(18)) > 0) {
            return OptionalLong.empty();
        }
        Optional<BigInteger> exact = getExactEnergy();
        return exact.isPresent() && exact.get().bitLength() < 64
                ? OptionalLong.of(exact.get().longValueExact())
                : OptionalLong.empty();
    }

    /** floor(value); past MAX_DIGITS digits it saturates at +/-(10^(MAX_DIGITS+1) - 1). */
    public BigInteger toBigIntegerSaturated() {
        if (signum() == 0) {
            return BigInteger.ZERO;
        }
        BigNumber canonical = canonical();
        if (canonical.exponent.compareTo(MAX_DIGITS_INTEGER) > 0) {
            BigInteger cap = BigInteger.TEN.pow(MAX_DIGITS + 1).subtract(BigInteger.ONE);
            return signum() > 0 ? cap : cap.negate();
        }
        return canonical.expanded().setScale(0, RoundingMode.FLOOR).toBigIntegerExact();
    }

    /** floor(value) clamped to [Long.MIN_VALUE, Long.MAX_VALUE]. */
    public long getEnergyStoredLong() {
        if (signum() != 0 && level().compareTo(BigInteger.valueOf(19)) >= 0) {
            return signum() > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
        BigInteger floor = toBigIntegerSaturated();
        if (floor.bitLength() >= 64) {
            return floor.signum() > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
        return floor.longValueExact();
    }

    /** The nearest double, clamped to +/-Double.MAX_VALUE (never infinite); tiny values give 0. */
    public double toDoubleSaturated() {
        if (signum() == 0) {
            return 0.0D;
        }
        if (level().compareTo(BigInteger.valueOf(309)) > 0) {
            return signum() > 0 ? Double.MAX_VALUE : -Double.MAX_VALUE;
        }
        double value = canonical().expanded().doubleValue();
        return Double.isInfinite(value) ? Math.copySign(Double.MAX_VALUE, value) : value;
    }

    /** Plain digits at exponent 0 ("0", "7", "0.5"), otherwise coefficient "E" exponent, e.g. "1.25E45". No unit. */
    public String toScientificString() {
        String digits = plain(coefficient.stripTrailingZeros()).toPlainString();
        return exponent.signum() == 0 ? digits : digits + "E" + exponent;
    }

    private BigNumber combine(BigNumber other, boolean subtract) {
        BigNumber right = other.deepCopy();
        right.normalize();
        normalize();
        BigDecimal rightCoefficient = subtract ? right.coefficient.negate() : right.coefficient;
        if (right.signum() == 0) {
            return this;
        }
        if (signum() == 0) {
            coefficient = rightCoefficient;
            exponent = right.exponent;
            return this;
        }
        BigInteger gap = exponent.subtract(right.exponent);
        if (gap.abs().compareTo(MAX_DIGITS_INTEGER) > 0) {
            throw new ArithmeticException("BigNumber exponent gap " + gap.abs() + " exceeds " + MAX_DIGITS
                    + " digits; the sum cannot be kept exact");
        }
        int shift = gap.intValueExact();
        if (shift >= 0) {
            coefficient = coefficient.add(rightCoefficient.scaleByPowerOfTen(-shift));
        } else {
            coefficient = coefficient.scaleByPowerOfTen(shift).add(rightCoefficient);
            exponent = right.exponent;
        }
        normalize();
        return this;
    }

    private BigNumber canonical() {
        BigNumber copy = deepCopy();
        copy.normalize();
        return copy;
    }

    /** coefficient x 10^exponent as one BigDecimal; only called with exponent <= MAX_DIGITS. */
    private BigDecimal expanded() {
        return coefficient.scaleByPowerOfTen(exponent.intValueExact());
    }

    /** floor(log10(|value|)) for a non-zero value, whatever the representation. */
    private BigInteger level() {
        return exponent.add(BigInteger.valueOf(leadingDigit(coefficient)));
    }

    private BigInteger canonicalExponent() {
        return signum() == 0 ? BigInteger.ZERO : level().max(BigInteger.ZERO);
    }

    /** Power of ten of the leading digit of a non-zero decimal: 0 for 3.5, 2 for 350, -1 for 0.35. */
    private static int leadingDigit(BigDecimal value) {
        return value.precision() - value.scale() - 1;
    }

    /** Keeps a non-negative scale so toPlainString never needs an exponent and reads back as written. */
    private static BigDecimal plain(BigDecimal value) {
        return value.scale() < 0 ? value.setScale(0) : value;
    }
}
