/*
 * Keeps a stored amount, a requested capacity and an input limit, with every public method
 * synchronized on the instance. receiveEnergy clips to maxInput and produceEnergy does not, and
 * both then go through addWithinCapacity, which clips to the space under the effective capacity.
 * consumeEnergy clips to stored. Every sum and difference goes through arithmetic, which uses
 * BigNumber's own operations for small exponent gaps and coefficient alignment for larger ones.
 * save and load carry the three fields as NBT.
 */
package icu.kudikan.parallelapi.energy;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Thread-safe finite, unsigned buffer backed by {@link BigNumber}.
 *
 * Small exponent gaps use BigNumber's own arithmetic. Larger gaps align the
 * coefficients in scientific notation. A gap larger than
 * {@link #MAX_EXACT_ALIGNMENT} fails with an {@link ArithmeticException}.
 */
public final class VirtualEnergyBuffer {
    /**
     * Measured in exponent digits: adding 1 to 1e5000 is a gap of 5000 and throws.
     */
    private static final int MAX_EXACT_ALIGNMENT = 4096;

    /**
     * May exceed requestedCapacity, for example after the capacity is lowered or a save is loaded,
     * and capacityNumber then reports stored.
     */
    private BigNumber stored;
    private BigNumber requestedCapacity;
    /**
     * Limits only receiveEnergy; produceEnergy and consumeEnergy ignore it.
     */
    private BigNumber maxInput;

    public VirtualEnergyBuffer() {
        this.stored = new BigNumber(0L);
        this.requestedCapacity = new BigNumber(0L);
        this.maxInput = new BigNumber(0L);
    }

    public VirtualEnergyBuffer(BigNumber capacity, BigNumber maxInput) {
        this();
        // Throws IllegalArgumentException through setCapacity when either argument is null or
        // negative.
        setCapacity(capacity, maxInput);
    }

    /** Returns a detached copy. */
    public synchronized BigNumber storedNumber() {
        return stored.deepCopy();
    }

    /** Returns a detached copy of the capacity, never less than the stored amount. */
    public synchronized BigNumber capacityNumber() {
        return (requestedCapacity.compareTo(stored) >= 0 ? requestedCapacity : stored).deepCopy();
    }

    /** Returns a detached copy of the configured external input limit. */
    public synchronized BigNumber maxInputNumber() {
        return maxInput.deepCopy();
    }

    /**
     * Lowering capacity below stored discards nothing; the buffer simply has no space left until
     * energy is consumed.
     */
    public synchronized void setCapacity(BigNumber capacity, BigNumber inputLimit) {
        BigNumber nextCapacity = requireNonNegative(capacity, "capacity");
        BigNumber nextInput = requireNonNegative(inputLimit, "maxInput");
        this.requestedCapacity = nextCapacity;
        this.maxInput = nextInput;
    }

    /** External input; clipped to both configured input and current space. */
    public synchronized BigNumber receiveEnergy(BigNumber amount, boolean simulate) {
        BigNumber accepted = requireNonNegative(amount, "amount");
        // With maxInput 100, an offer of 250 is cut to 100 before the space check.
        if (accepted.compareTo(maxInput) > 0) {
            accepted = maxInput.deepCopy();
        }
        return addWithinCapacity(accepted, simulate);
    }

    /** Internal generation/backfill; leftovers should remain with the producer. */
    public synchronized BigNumber produceEnergy(BigNumber amount, boolean simulate) {
        return addWithinCapacity(requireNonNegative(amount, "amount"), simulate);
    }

    /**
     * Returns what would be taken even when simulating. With 40 stored, a request of 100 returns
     * 40 and leaves stored at 0.
     */
    public synchronized BigNumber consumeEnergy(BigNumber amount, boolean simulate) {
        BigNumber consumed = requireNonNegative(amount, "amount");
        if (consumed.compareTo(stored) > 0) {
            consumed = stored.deepCopy();
        }
        if (consumed.signum() > 0) {
            // arithmetic can throw for a wide exponent gap, and it runs before stored is touched.
            BigNumber remaining = arithmetic(stored, consumed, false);
            if (!simulate) {
                stored = remaining;
            }
        }
        return consumed;
    }

    /**
     * Not synchronized itself; both callers already hold the lock, and capacityNumber re-enters
     * it. With capacity 1000 and 900 stored, an offer of 250 is accepted as 100.
     */
    private BigNumber addWithinCapacity(BigNumber offered, boolean simulate) {
        if (offered.signum() == 0) {
            return offered;
        }
        BigNumber available = arithmetic(capacityNumber(), stored, false);
        BigNumber accepted = offered.compareTo(available) <= 0 ? offered : available;
        if (!simulate && accepted.signum() > 0) {
            stored = arithmetic(stored, accepted, true);
        } else if (simulate && accepted.signum() > 0) {
            // Prove the exact transaction without committing it.
            arithmetic(stored, accepted, true);
        }
        return accepted;
    }

    /**
     * Subtraction floors at zero, and a zero operand returns early, so neither case reaches the
     * exponent checks.
     */
    private static BigNumber arithmetic(BigNumber left, BigNumber right, boolean add) {
        if (right.signum() == 0) {
            return left.deepCopy();
        }
        if (left.signum() == 0) {
            return add ? right.deepCopy() : new BigNumber(0L);
        }
        if (!add && left.compareTo(right) <= 0) {
            return new BigNumber(0L);
        }
        // Operands at the same exponent level use BigNumber's own add and subtract directly.
        if (left.compareExponentLevel(right) == 0) {
            BigNumber result = left.deepCopy();
            if (add) {
                result.add(right);
            } else {
                result.subtract(right);
            }
            return result;
        }

        BigInteger difference = left.toBigIntegerExponent()
                .subtract(right.toBigIntegerExponent());
        BigInteger distance = difference.abs();
        if (distance.compareTo(BigInteger.valueOf(MAX_EXACT_ALIGNMENT)) > 0) {
            throw new ArithmeticException(
                    "Energy exponent gap cannot be represented losslessly within "
                            + "the exact buffer budget"
            );
        }

        int shift = distance.intValueExact();
        // Gaps of up to 60 digits are left to BigNumber's own add and subtract.
        if (shift <= 60) {
            BigNumber result = left.deepCopy();
            if (add) {
                result.add(right);
            } else {
                result.subtract(right);
            }
            return result;
        }

        // Shift the lower operand's coefficient to the higher exponent and
        // combine the coefficients.
        BigNumber higher = difference.signum() > 0 ? left : right;
        // Example: 3.0e100 plus 5.0e30 has a gap of 70, so the right coefficient becomes 5.0e-70
        // and the sum keeps exponent 100. For 1.0e100 minus 5.0e30 the coefficient falls below one
        // and is renormalized to exponent 99.
        BigDecimal leftCoefficient = left.getCoefficient();
        BigDecimal rightCoefficient = right.getCoefficient();
        if (difference.signum() > 0) {
            rightCoefficient = rightCoefficient.scaleByPowerOfTen(-shift);
        } else {
            leftCoefficient = leftCoefficient.scaleByPowerOfTen(-shift);
        }
        BigDecimal coefficient = add
                ? leftCoefficient.add(rightCoefficient)
                : leftCoefficient.subtract(rightCoefficient);

        BigNumber result = higher.deepCopy();
        if (coefficient.compareTo(BigDecimal.TEN) >= 0) {
            // Keep the coefficient below ten by moving one digit into the exponent;
            // the new coefficient is written back through NBT.
            coefficient = coefficient.scaleByPowerOfTen(-1);
            result.incrementExponent();
        } else if (coefficient.compareTo(BigDecimal.ONE) < 0
                && !result.isExponentZero()) {
            // Renormalizing is skipped when the exponent is already zero, so a result below one
            // stays as a plain fraction.
            coefficient = coefficient.scaleByPowerOfTen(1);
            result.decrementExponent();
        }
        CompoundTag tag = result.toNBT();
        // Overwrites the coefficient in the higher operand's NBT form; readNumber checks this same
        // key.
        tag.putString("coefficient", coefficient.toPlainString());
        return BigNumber.fromNBT(tag);
    }

    public synchronized CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The version is written, but load never reads it.
        tag.putInt("version", 1);
        tag.put("stored", stored.deepCopy().toNBT());
        tag.put("requestedCapacity", requestedCapacity.deepCopy().toNBT());
        tag.put("maxInput", maxInput.deepCopy().toNBT());
        return tag;
    }

    /**
     * Keys that are missing keep the current capacity and input limit, but a missing stored entry
     * reads as zero. The requestedCapacity key is preferred, with capacity read when it is absent.
     * A non-compound tag replaces only stored.
     */
    public synchronized void load(Tag saved) {
        if (saved instanceof CompoundTag tag) {
            BigNumber nextStored = readNumber(tag.get("stored"));
            Tag capacity = tag.contains("requestedCapacity")
                    ? tag.get("requestedCapacity")
                    : tag.get("capacity");
            BigNumber nextCapacity = capacity == null
                    ? requestedCapacity.deepCopy()
                    : readNumber(capacity);
            BigNumber nextInput = tag.contains("maxInput")
                    ? readNumber(tag.get("maxInput"))
                    : maxInput.deepCopy();
            // Fields are assigned only after every read succeeds, so the three change together.
            stored = nextStored;
            requestedCapacity = nextCapacity;
            maxInput = nextInput;
        } else {
            stored = readNumber(saved);
        }
    }

    /**
     * Accepts a BigNumber compound with a string coefficient, a numeric tag or a decimal integer
     * string, and clamps negatives to zero. A malformed string throws NumberFormatException, an
     * IllegalArgumentException, and reads as zero.
     */
    private static BigNumber readNumber(Tag tag) {
        try {
            BigNumber result;
            if (tag instanceof CompoundTag compound) {
                if (!compound.contains("coefficient", Tag.TAG_STRING)) {
                    return new BigNumber(0L);
                }
                result = BigNumber.fromNBT(compound);
            } else if (tag instanceof NumericTag number) {
                result = new BigNumber(Math.max(0L, number.getAsLong()));
            } else if (tag instanceof StringTag text) {
                BigInteger integer = new BigInteger(text.getAsString());
                result = BigNumber.valueOf(integer.max(BigInteger.ZERO));
            } else {
                return new BigNumber(0L);
            }
            return result.signum() < 0 ? new BigNumber(0L) : result.deepCopy();
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return new BigNumber(0L);
        }
    }

    private static BigNumber requireNonNegative(BigNumber value, String name) {
        if (value == null || value.signum() < 0) {
            throw new IllegalArgumentException(name + " cannot be null or negative");
        }
        // The deepCopy result is stored in the fields rather than the caller's argument.
        return value.deepCopy();
    }
}
