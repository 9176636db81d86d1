/*
 * Formats positive BigInteger and BigDecimal values as a short mantissa with a power-of-1000 unit
 * suffix. Once the value reaches 1000 raised to the number of suffixes, it switches to engineering
 * notation. Every public overload goes through compactWithUnits with the built-in suffix table and
 * a decimal count clamped to 0..3, and null, zero and negative input print "0". A coefficient with
 * a BigInteger exponent is scaled into one BigDecimal when the exponent fits an int, and is
 * otherwise printed as a rounded coefficient with the exponent appended.
 */
package icu.kudikan.parallelapi;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public final class CompactNumberDisplay {
    private static final BigInteger UNIT_BASE = BigInteger.valueOf(1000);
    private static final BigDecimal THOUSAND = new BigDecimal(UNIT_BASE);
    /**
     * Suffix index i stands for a divisor of 1000^i, and index 0 is empty so values under 1000
     * print bare. The table length also sets the point where scientific notation starts.
     */
    private static final String[] UNITS = {
            "", "K", "M", "G", "T", "P", "E", "Z", "Y", "B",
            "N", "D", "C", "S", "O", "Q", "X", "W", "V", "U",
            "Tt", "Gt", "Mt", "St", "Ot", "Nt", "Dt", "Ct", "Pt", "Lt",
            "Kt", "Jt", "It", "Ht", "Gtt", "Dtt", "Ctt", "Btt", "Att"
    };
    private static final int DEFAULT_DECIMALS = 3;

    private CompactNumberDisplay() {}

    public static String compact(BigInteger value) {
        return compact(value, DEFAULT_DECIMALS);
    }

    public static String compact(BigInteger value, int decimals) {
        return compactWithUnits(value, UNITS, decimals);
    }

    public static String compact(BigDecimal value) {
        return compact(value, DEFAULT_DECIMALS);
    }

    public static String compact(BigDecimal value, int decimals) {
        return compactWithUnits(value, UNITS, decimals);
    }

    /**
     * Example: coefficient 12345 with exponent 10^12 does not fit an int, so intValueExact throws
     * and the result comes from coefficientExponent as "12350E1000000000000".
     */
    public static String compact(BigDecimal coefficient, BigInteger decimalExponent) {
        if (coefficient == null || decimalExponent == null || coefficient.signum() <= 0) {
            return "0";
        }
        BigDecimal normalized = coefficient.stripTrailingZeros();
        try {
            return compact(normalized.scaleByPowerOfTen(decimalExponent.intValueExact()));
        } catch (ArithmeticException exponentTooLarge) {
            return coefficientExponent(normalized, decimalExponent, DEFAULT_DECIMALS);
        }
    }

    static String compactWithUnits(BigInteger value, String[] units, int decimals) {
        if (value == null || value.signum() <= 0) return "0";
        return compactWithUnits(new BigDecimal(value), units, decimals);
    }

    static String compactWithUnits(BigDecimal value, String[] units, int decimals) {
        if (value == null || value.signum() <= 0 || units == null || units.length == 0) return "0";
        int visibleDecimals = normalizeDecimals(decimals);
        // Values at or above 1000^units.length skip the suffix search entirely, and both arrays
        // are rebuilt on every call from the given table length.
        BigDecimal scientificThreshold = new BigDecimal(UNIT_BASE.pow(units.length));
        BigDecimal[] divisors = buildDivisors(units.length);

        if (value.compareTo(scientificThreshold) >= 0) {
            return scientific(value, visibleDecimals);
        }

        int tier = 0;
        // Picks the largest divisor not above the value; for example, 1234567 stops at tier 2
        // (10^6) and prints "1.235M" after HALF_UP rounding to 3 decimals.
        while (tier + 1 < units.length && value.compareTo(divisors[tier + 1]) >= 0) {
            tier++;
        }

        // Rounding can push the mantissa to 1000, so the tier is raised and the division redone:
        // 999999.6 with 0 decimals gives 1000 at tier 1, then 1 at tier 2, printing "1M".
        while (true) {
            BigDecimal mantissa = value.divide(divisors[tier], visibleDecimals, RoundingMode.HALF_UP);
            if (mantissa.compareTo(THOUSAND) < 0) {
                // Values below 1 stay at tier 0 and may round away entirely, so 0.0004 with 3
                // decimals prints "0".
                return mantissa.stripTrailingZeros().toPlainString() + units[tier];
            }
            // Only reached when the mantissa at the last suffix rounds up to 1000.
            if (tier + 1 >= units.length) {
                return scientific(value, visibleDecimals);
            }
            tier++;
        }
    }

    private static int normalizeDecimals(int decimals) {
        // Clamps to 0..3, so 5 becomes 3 and -2 becomes 0.
        return Math.max(0, Math.min(DEFAULT_DECIMALS, decimals));
    }

    private static BigDecimal[] buildDivisors(int length) {
        BigDecimal[] divisors = new BigDecimal[length];
        BigDecimal power = BigDecimal.ONE;
        for (int i = 0; i < divisors.length; i++) {
            divisors[i] = power;
            power = power.multiply(THOUSAND);
        }
        return divisors;
    }

    private static String scientific(BigDecimal value, int decimals) {
        // Keeps at least two significant digits, and at most four after clamping; engineering
        // notation keeps exponents at multiples of three.
        int precision = Math.max(2, normalizeDecimals(decimals) + 1);
        return value.round(new MathContext(precision, RoundingMode.HALF_UP))
                .stripTrailingZeros()
                .toEngineeringString();
    }

    private static String coefficientExponent(BigDecimal coefficient, BigInteger exponent, int decimals) {
        int precision = Math.max(2, normalizeDecimals(decimals) + 1);
        String coefficientText = coefficient.round(new MathContext(precision, RoundingMode.HALF_UP))
                .stripTrailingZeros()
                .toPlainString();
        // The exponent is appended unchanged, so the coefficient is not normalised to a single
        // leading digit.
        return coefficientText + "E" + exponent;
    }
}
