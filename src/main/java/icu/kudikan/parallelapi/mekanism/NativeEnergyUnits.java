/*
 * Converts Flux Networks BigNumber energy between joules and other units by scaling the decimal
 * coefficient and then renormalising the exponent. It also projects values to BigInteger for
 * integer APIs and to text for display. Values it cannot represent cause an ArithmeticException.
 */
package icu.kudikan.parallelapi.mekanism;

import icu.kudikan.parallelapi.energy.BigNumberValues;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import mekanism.common.util.UnitDisplayUtils;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class NativeEnergyUnits {
    private NativeEnergyUnits() {
    }

    public static BigNumber convert(BigNumber value, double joulesPerUnit, boolean intoJoules) {
        if (!Double.isFinite(joulesPerUnit) || joulesPerUnit <= 0) {
            throw new ArithmeticException("Invalid energy conversion");
        }
        BigDecimal ratio = BigDecimal.valueOf(joulesPerUnit);
        // Division without a MathContext is exact and throws when the quotient recurs, for example
        // with a ratio of 3. Callers catch this to fall back.
        BigDecimal coefficient = intoJoules
                ? value.getCoefficient().multiply(ratio)
                : value.getCoefficient().divide(ratio);
        return withCoefficient(value, coefficient);
    }

    /**
     * Moves the coefficient into the range 1 to 10 by adjusting the exponent, but never lowers the
     * exponent below zero, so small values keep a fractional coefficient. For example, 1 J at 2.5
     * J per unit stays 0.4, while at 20 J per unit 0.05 is under 0.1 and throws.
     */
    private static BigNumber withCoefficient(BigNumber value, BigDecimal coefficient) {
        if (coefficient.signum() == 0) {
            return new BigNumber(0L);
        }
        BigNumber exponent = value.deepCopy();
        while (coefficient.compareTo(BigDecimal.TEN) >= 0) {
            coefficient = coefficient.scaleByPowerOfTen(-1);
            exponent.incrementExponent();
        }
        while (coefficient.compareTo(BigDecimal.ONE) < 0 && !exponent.isExponentZero()) {
            coefficient = coefficient.scaleByPowerOfTen(1);
            exponent.decrementExponent();
        }
        if (coefficient.compareTo(new BigDecimal("0.1")) < 0) {
            throw new ArithmeticException("Converted energy is below the native coefficient range");
        }
        // Rebuilds the number through NBT, keeping the copied exponent and overwriting its
        // coefficient with the plain decimal string.
        CompoundTag tag = exponent.toNBT();
        tag.putString("coefficient", coefficient.toPlainString());
        return BigNumber.fromNBT(tag);
    }

    /**
     * Scales the coefficient by the exponent and truncates; for example, 2.56 with exponent 1
     * gives 25. An exponent above 4096, or one too large for an int, throws.
     */
    public static BigInteger floor(BigNumber value) {
        if (value.signum() <= 0) {
            return BigInteger.ZERO;
        }
        int exponent = value.toBigIntegerExponent().intValueExact();
        if (exponent > 4096) {
            throw new ArithmeticException("Energy compatibility projection is too large");
        }
        return value.getCoefficient().scaleByPowerOfTen(exponent).toBigInteger();
    }

    /**
     * The same projection, but it divides by the ratio before truncating; for example, 12 J at 2.5
     * per unit gives 4.
     */
    public static BigInteger floorUnits(BigNumber joules, double joulesPerUnit) {
        if (joules.signum() <= 0) {
            return BigInteger.ZERO;
        }
        int exponent = joules.toBigIntegerExponent().intValueExact();
        if (exponent > 4096) {
            throw new ArithmeticException("Energy compatibility projection is too large");
        }
        return joules.getCoefficient().scaleByPowerOfTen(exponent)
                .divideToIntegralValue(BigDecimal.valueOf(joulesPerUnit)).toBigInteger();
    }

    public static String display(BigNumber joules) {
        UnitDisplayUtils.EnergyUnit unit = UnitDisplayUtils.EnergyUnit.getConfigured();
        BigDecimal ratio = BigDecimal.valueOf(unit.getConversion());
        // DECIMAL128 rounding lets this division always finish, so only the range check can fail,
        // and a value that is too small is shown as zero.
        BigDecimal coefficient = joules.getCoefficient().divide(ratio, MathContext.DECIMAL128);
        BigNumber converted;
        try {
            converted = withCoefficient(joules, coefficient);
        } catch (ArithmeticException belowRange) {
            return "0 " + (unit == UnitDisplayUtils.EnergyUnit.FORGE_ENERGY ? "FE" : "J");
        }
        String symbol = unit == UnitDisplayUtils.EnergyUnit.FORGE_ENERGY ? "FE" : "J";
        return BigNumberValues.display(converted) + " " + symbol;
    }
}
