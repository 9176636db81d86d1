package icu.kudikan.parallelapi.energy;

import icu.kudikan.parallelapi.CompactNumberDisplay;

import java.math.BigInteger;
import java.util.Locale;
import java.util.Optional;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Pure Java human-readable formatting for BigNumber magnitudes.
 */
public final class BigNumberDisplay {

    private BigNumberDisplay() {
    }

    /**
     * Formats a BigNumber magnitude as an unsigned magnitude.
     * Zero, null and negative values are displayed as 0. Values whose exponent
     * cannot be formatted through coefficient and exponent fall back to the
     * exact value or a finite scientific string.
     */
    public static String compact(BigNumber energy) {
        // Clamping first means null and negative input follow the same zero path as a true zero.
        BigNumber value = BigNumberValues.nonNegative(energy);
        if (value.signum() <= 0) {
            return "0";
        }

        try {
            // Formatting from coefficient and exponent avoids expanding huge magnitudes into full
            // integers.
            return CompactNumberDisplay.compact(value.getCoefficient(), value.toBigIntegerExponent());
        } catch (RuntimeException ignored) {
            // A small exact magnitude may still be accessible even when the
            // coefficient/exponent form cannot be formatted.
            try {
                // Reached only when the scientific form fails; a negative exact value is ignored
                // rather than shown.
                Optional<BigInteger> exact = value.getExactEnergy();
                if (exact.isPresent() && exact.get().signum() >= 0) {
                    return CompactNumberDisplay.compact(exact.get());
                }
            } catch (RuntimeException ignoredAgain) {
                // Fall through to the finite scientific string fallback.
            }
            // Last resort, which itself never throws and shows 0 for anything it cannot render.
            return finiteScientificFallback(value);
        }
    }

    public static String compact(BigInteger value) {
        return CompactNumberDisplay.compact(value);
    }

    /**
     * Uses BigNumber's scientific string, showing 0 for blank or infinite
     * representations and stripping a trailing FE unit.
     */
    private static String finiteScientificFallback(BigNumber value) {
        try {
            String scientific = value.toScientificString();
            if (scientific == null || scientific.isBlank()) {
                return "0";
            }
            String lower = scientific.toLowerCase(Locale.ROOT);
            if (lower.contains("infinity") || lower.contains("infinite")
                    || scientific.contains("\u221e")) {
                // An infinite representation is not an honest display string.
                return "0";
            }
            return stripUnit(scientific.trim());
        } catch (RuntimeException ignored) {
            return "0";
        }
    }

    private static String stripUnit(String value) {
        // The spaced suffix is checked first so that "5 FE" loses the space too, not only the
        // letters.
        if (value.endsWith(" FE")) {
            return value.substring(0, value.length() - 3).trim();
        }
        if (value.endsWith("FE")) {
            return value.substring(0, value.length() - 2).trim();
        }
        return value;
    }
}
