/*
 * Converts energy amounts between FE and AE as Flux Networks BigNumber values, using an integer
 * ratio in lowest terms. It also moves those amounts into and out of a VirtualEnergyBuffer. of and
 * feToAe build the ratio, while scaleExact does exact decimal scaling and rebuilds a BigNumber.
 * readExact and loadExact restore saved buffer state. receive settles how much FE a buffer can
 * take so that the AE side stays exact, and throws ArithmeticException when that cannot hold.
 */
package icu.kudikan.parallelapi.ae2;

import icu.kudikan.parallelapi.energy.VirtualEnergyBuffer;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import sonar.fluxnetworks.api.energy.BigNumber;

public record AeEnergyConversion(BigInteger numerator, BigInteger denominator) {
    public AeEnergyConversion {
        // Both parts must be positive. Dividing by their gcd keeps the ratio in lowest terms, so
        // 10/4 is stored as 5/2.
        if (numerator.signum() <= 0 || denominator.signum() <= 0) throw new ArithmeticException("Invalid AE energy unit");
        BigInteger divisor = numerator.gcd(denominator);
        numerator = numerator.divide(divisor);
        denominator = denominator.divide(divisor);
    }

    public static AeEnergyConversion of(double fe, double ae) {
        if (!Double.isFinite(fe) || !Double.isFinite(ae) || fe <= 0 || ae <= 0) {
            throw new ArithmeticException("Invalid AE energy unit");
        }
        // new BigDecimal(double) keeps the exact binary value. Giving both numbers the larger
        // scale turns their unscaled values into a ratio in the same unit: 0.5 and 1 become 5 and
        // 10, which reduces to 1/2.
        BigDecimal feDecimal = new BigDecimal(fe), aeDecimal = new BigDecimal(ae);
        int scale = Math.max(feDecimal.scale(), aeDecimal.scale());
        return new AeEnergyConversion(feDecimal.setScale(scale).unscaledValue(),
                aeDecimal.setScale(scale).unscaledValue());
    }

    public static AeEnergyConversion feToAe(Object machine) {
        Object fe = AeAccess.enumValue(machine, "appeng.api.config.PowerUnit", "FE");
        Object ae = AeAccess.enumValue(machine, "appeng.api.config.PowerUnit", "AE");
        return of(((Number) AeAccess.get(fe, "conversionRatio")).doubleValue(),
                ((Number) AeAccess.get(ae, "conversionRatio")).doubleValue());
    }

    public BigNumber toAe(BigNumber fe) {
        return scaleExact(fe, numerator, denominator);
    }

    public BigNumber toFe(BigNumber ae) {
        return scaleExact(ae, denominator, numerator);
    }

    // Throws ArithmeticException when the division has no exact decimal result.
    public static BigNumber scaleExact(BigNumber source, BigInteger multiplier, BigInteger divisor) {
        if (multiplier.signum() <= 0 || divisor.signum() <= 0) {
            throw new ArithmeticException("Invalid energy conversion ratio");
        }
        if (source.signum() <= 0) return new BigNumber(0L);
        // divide without a MathContext throws when the quotient does not terminate, for example
        // with multiplier 1 and divisor 3.
        BigDecimal coefficient = source.getCoefficient()
                .multiply(new BigDecimal(multiplier))
                .divide(new BigDecimal(divisor));
        BigNumber destination = source.deepCopy();
        // Move magnitude between coefficient and exponent until the coefficient is in [1, 10).
        while (coefficient.compareTo(BigDecimal.TEN) >= 0) {
            coefficient = coefficient.scaleByPowerOfTen(-1);
            destination.incrementExponent();
        }
        // The exponent is never pushed below zero, so a small value can leave a coefficient under
        // 1 here. At exponent zero, only coefficients of at least 0.1 are accepted.
        while (coefficient.compareTo(BigDecimal.ONE) < 0 && !destination.isExponentZero()) {
            coefficient = coefficient.scaleByPowerOfTen(1);
            destination.decrementExponent();
        }
        if (destination.isExponentZero()) {
            if (coefficient.compareTo(new BigDecimal("0.1")) < 0) {
                throw new ArithmeticException("Converted energy coefficient is outside Flux's persisted range");
            }
            return new BigNumber(coefficient);
        }
        // Writes the new coefficient into the copied value's NBT form and reads it back, so the
        // other copied fields are kept, then normalizes.
        CompoundTag canonical = destination.toNBT();
        canonical.putString("coefficient", coefficient.toPlainString());
        BigNumber result = BigNumber.fromNBT(canonical);
        result.normalize();
        return result;
    }

    public static BigNumber readExact(CompoundTag tag) {
        if (!tag.contains("coefficient", Tag.TAG_STRING)) return new BigNumber(0L);
        BigDecimal coefficient = new BigDecimal(tag.getString("coefficient"));
        if (coefficient.signum() < 0) throw new ArithmeticException("Negative saved AE energy");
        if (coefficient.signum() == 0) return new BigNumber(0L);
        // A copy with coefficient "1" serves as a template that carries the saved tag's other
        // fields. The loops below fold the real coefficient's powers of ten into that template,
        // the same way scaleExact does.
        CompoundTag value = tag.copy();
        value.putString("coefficient", "1");
        BigNumber template = BigNumber.fromNBT(value);
        BigDecimal unitCoefficient = coefficient;
        while (unitCoefficient.compareTo(BigDecimal.TEN) >= 0) {
            unitCoefficient = unitCoefficient.scaleByPowerOfTen(-1);
            template.incrementExponent();
        }
        while (unitCoefficient.compareTo(BigDecimal.ONE) < 0 && !template.isExponentZero()) {
            unitCoefficient = unitCoefficient.scaleByPowerOfTen(1);
            template.decrementExponent();
        }
        if (template.isExponentZero()) return new BigNumber(unitCoefficient);
        CompoundTag canonical = template.toNBT();
        canonical.putString("coefficient", unitCoefficient.toPlainString());
        BigNumber result = BigNumber.fromNBT(canonical);
        result.normalize();
        return result;
    }

    public static void loadExact(VirtualEnergyBuffer buffer, Tag source) {
        // The buffer's own load runs first, so any key missing from the tag falls back to the
        // value it restored. requestedCapacity, when present, wins over capacity.
        buffer.load(source);
        if (!(source instanceof CompoundTag tag)) return;
        BigNumber stored = tag.contains("stored", Tag.TAG_COMPOUND)
                ? readExact(tag.getCompound("stored"))
                : buffer.storedNumber();
        String capacityKey = tag.contains("requestedCapacity") ? "requestedCapacity" : "capacity";
        BigNumber capacity = tag.contains(capacityKey, Tag.TAG_COMPOUND)
                ? readExact(tag.getCompound(capacityKey))
                : buffer.capacityNumber();
        BigNumber transfer = tag.contains("maxInput", Tag.TAG_COMPOUND)
                ? readExact(tag.getCompound("maxInput"))
                : buffer.maxInputNumber();
        buffer.load(null);
        // Capacity is raised to at least stored before the deposit, so a saved amount above the
        // final capacity is not cut off. The deposit must report exactly stored, and only then is
        // the real capacity applied.
        buffer.setCapacity(stored.compareTo(capacity) > 0 ? stored : capacity, transfer);
        if (buffer.produceEnergy(stored, false).compareTo(stored) != 0) {
            throw new ArithmeticException("Saved AE energy cannot be restored exactly");
        }
        buffer.setCapacity(capacity, transfer);
    }

    public static BigInteger floor(BigNumber energy) {
        if (energy.signum() <= 0) return BigInteger.ZERO;
        // intValueExact throws if the exponent does not fit in an int, and an exponent above 4096
        // is refused. For example, coefficient 2.5 with exponent 1 gives 25.
        int exponent = energy.toBigIntegerExponent().intValueExact();
        if (exponent > 4096) throw new ArithmeticException("AE compatibility integer exceeds the exact projection budget");
        return energy.getCoefficient().scaleByPowerOfTen(exponent).toBigInteger();
    }

    public BigInteger floorFe(BigNumber aeEnergy) {
        int exponent = aeEnergy.toBigIntegerExponent().intValueExact();
        if (exponent > 4096) throw new ArithmeticException("AE compatibility integer exceeds the exact projection budget");
        BigDecimal amount = aeEnergy.getCoefficient().scaleByPowerOfTen(exponent).multiply(new BigDecimal(denominator));
        // FE equals AE times denominator divided by numerator, truncated and clamped at zero. With
        // ratio 1/2, 3 AE gives 6 FE.
        return amount.divideToIntegralValue(new BigDecimal(numerator)).toBigInteger().max(BigInteger.ZERO);
    }

    public BigNumber receive(VirtualEnergyBuffer buffer, BigNumber requestedFe, boolean compatibility, boolean simulate) {
        if (requestedFe == null || requestedFe.signum() <= 0) return new BigNumber(0L);
        BigNumber offeredFe = requestedFe.deepCopy();
        if (compatibility) offeredFe = BigNumber.valueOf(floor(offeredFe));
        BigNumber aeOffer;
        try {
            aeOffer = toAe(offeredFe);
        } catch (ArithmeticException nonIntegralRatio) {
            BigInteger integerFe = floor(offeredFe);
            // This fallback runs when the ratio does not divide exactly. It rounds FE down to a
            // multiple of denominator so that the AE value is whole. With ratio 1/3, 10 FE becomes
            // 9 FE and 3 AE.
            offeredFe = BigNumber.valueOf(integerFe.subtract(integerFe.mod(denominator)));
            aeOffer = toAe(offeredFe);
        }
        BigNumber aeAccepted = buffer.receiveEnergy(aeOffer, true);
        // If the simulated buffer takes less than offered, the accepted AE is turned back into FE
        // (floored when inexact). The FE and AE offers are then recomputed with the same rounding
        // rules.
        if (aeAccepted.compareTo(aeOffer) < 0) {
            try {
                offeredFe = toFe(aeAccepted);
            } catch (ArithmeticException nonIntegralRatio) {
                offeredFe = BigNumber.valueOf(floorFe(aeAccepted));
            }
            if (compatibility) offeredFe = BigNumber.valueOf(floor(offeredFe));
            try {
                aeOffer = toAe(offeredFe);
            } catch (ArithmeticException nonIntegralRatio) {
                BigInteger integerFe = floor(offeredFe);
                offeredFe = BigNumber.valueOf(integerFe.subtract(integerFe.mod(denominator)));
                aeOffer = toAe(offeredFe);
            }
        }
        // The final offer must not exceed the request, and a second simulation must accept it in
        // full.
        if (offeredFe.compareTo(requestedFe) > 0 || buffer.receiveEnergy(aeOffer, true).compareTo(aeOffer) != 0) {
            throw new ArithmeticException("AE energy acceptance is not lossless");
        }
        // Returns the FE actually consumed. A real insert that falls short means the buffer
        // changed between the simulation and the execution.
        if (simulate || aeOffer.signum() <= 0) return offeredFe;
        if (buffer.receiveEnergy(aeOffer, false).compareTo(aeOffer) != 0) {
            throw new IllegalStateException("AE energy acceptance changed during execution");
        }
        return offeredFe;
    }
}
