/*
 * Keeps a machine's AE energy in an exact VirtualEnergyBuffer and converts between that buffer and
 * the double amounts that AE's grid and energy handlers exchange. configure sizes the buffer to
 * the native capacity times the recipe multiplier, and fill, inject, externalDemand and
 * injectExternal rerun it before touching the buffer. cost and affordable price batches, pay takes
 * a cost all or nothing, and fill draws from the grid. Where a double must stand for an exact
 * amount, the code steps it by one ulp so the buffer is never asked to take or give more than it
 * can. Each change to the stored amount is followed by AeExactProcessing.changed.
 */
package icu.kudikan.parallelapi.ae2;

import icu.kudikan.parallelapi.ParallelNumbers;
import icu.kudikan.parallelapi.energy.BigNumberValues;
import icu.kudikan.parallelapi.energy.VirtualEnergyBuffer;
import icu.kudikan.parallelapi.takeover.RecipeTakeover;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.world.level.block.entity.BlockEntity;

import sonar.fluxnetworks.api.energy.BigNumber;

/** Exact AE2 energy service glue for virtual resources. */
public final class AeExactEnergy {
    /**
     * Upper bound on a single grid request, so a missing amount that saturates to infinity as a
     * double is clamped to a finite value.
     */
    public static final double MAX_AE_REQUEST = Double.MAX_VALUE;

    private AeExactEnergy() {}

    /**
     * Returns without effect for machines that AeExactAccess does not manage. Capacity and max
     * input are both set to the native capacity times the recipe multiplier when virtual resources
     * are on, else to the native capacity. For example, native 1600 with multiplier 8 gives 12800.
     * This also resets any raise that fill made.
     */
    public static void configure(Object blockEntity) {
        if (!AeExactAccess.managed(blockEntity)) return;
        AeExactResources resources = AeExactAccess.resources(blockEntity);
        BigInteger multiplier = RecipeTakeover.virtualResources((BlockEntity) blockEntity)
            ? ParallelNumbers.toBigInteger(RecipeTakeover.multiplierFor((BlockEntity) blockEntity))
            : BigInteger.ONE;
        BigNumber capacity = BigNumberValues
            .multiply(resources.nativeEnergyCapacity, BigNumber.valueOf(multiplier));
        resources.energy.setCapacity(capacity, capacity);
    }

    public static BigNumber cost(
        Object machine,
        BigInteger steps,
        long energyPerStep
    ) {
        Object mode = AeAccess.enumValue(
            machine,
            "appeng.api.config.PowerMultiplier",
            "CONFIG"
        );
        double multiplier = ((Number) AeAccess.get(mode, "multiplier"))
            .doubleValue();
        // A zero, negative, NaN or infinite CONFIG multiplier aborts instead of producing a free
        // or undefined cost.
        if (!Double.isFinite(multiplier) || multiplier <= 0D) {
            throw new IllegalStateException("Invalid AE power multiplier");
        }
        // new BigDecimal(double) keeps the multiplier's exact binary value, so the product is
        // exact: multiplier 0.5 with 4 steps of 10 each gives 20.
        return new BigNumber(new java.math.BigDecimal(multiplier)
            .multiply(new java.math.BigDecimal(
                steps.multiply(BigInteger.valueOf(energyPerStep))
            )));
    }

    public static boolean pay(Object blockEntity, BigNumber cost) {
        VirtualEnergyBuffer buffer = AeExactAccess.resources(blockEntity).energy;
        // All or nothing: if the simulated consume yields less than cost, the buffer is left
        // untouched and the method returns false.
        if (buffer.consumeEnergy(cost, true).compareTo(cost) < 0) return false;
        buffer.consumeEnergy(cost, false);
        AeExactProcessing.changed(blockEntity);
        return true;
    }

    /**
     * Binary search for the largest step count n in [0, limit] for which costPerStep × n is
     * covered by the stored energy. A zero or negative limit returns 0.
     */
    public static BigInteger affordable(
        Object blockEntity,
        BigNumber costPerStep,
        BigInteger limit
    ) {
        BigNumber energy = AeExactAccess.resources(blockEntity).energy
            .storedNumber();
        BigInteger low = BigInteger.ZERO;
        BigInteger high = limit;
        while (low.compareTo(high) < 0) {
            // mid rounds up so the search still moves when high is low + 1; rounding down would
            // keep low = mid and loop forever. Example: stored 25, cost 10, limit 5 tests 3 (too
            // much, so high becomes 2), then 1 (low 1), then 2 (low 2), and returns 2.
            BigInteger mid = low.add(high).add(BigInteger.ONE).shiftRight(1);
            if (energy.compareTo(BigNumberValues
                .multiply(costPerStep, BigNumber.valueOf(mid))) >= 0) {
                low = mid;
            } else {
                high = mid.subtract(BigInteger.ONE);
            }
        }
        return low;
    }

    /**
     * Tops the buffer up toward desired by drawing from the AE grid. A desired amount past the
     * configured capacity, such as a whole batch's cost, raises the capacity to it until the next
     * configure. Nothing missing, no grid or nothing available leaves it unchanged.
     */
    public static void fill(Object blockEntity, BigNumber desired) {
        configure(blockEntity);
        VirtualEnergyBuffer buffer = AeExactAccess.resources(blockEntity).energy;
        // Only the capacity grows here; the current max input is kept.
        if (desired.compareTo(buffer.capacityNumber()) > 0) buffer.setCapacity(desired, buffer.maxInputNumber());
        // missing is desired minus stored, floored at zero, then cut to what the buffer would
        // actually accept.
        BigNumber missing = BigNumberValues
            .subtractFloor(desired, buffer.storedNumber());
        missing = buffer.produceEnergy(missing, true);
        double amount = Math.min(MAX_AE_REQUEST, missing.toDoubleSaturated());
        if (!Double.isFinite(amount) || amount <= 0D) return;
        // The double can round below the exact missing amount. One ulp up makes the request cover
        // it, and any excess is trimmed after the simulation.
        if (new BigNumber(new java.math.BigDecimal(amount))
            .compareTo(missing) < 0) {
            double next = Math.nextUp(amount);
            if (Double.isFinite(next)) amount = next;
        }
        Object node = AeAccess.call(blockEntity, "getMainNode");
        Object grid = AeAccess.call(node, "getGrid");
        if (grid == null) return;
        Object service = AeAccess.call(grid, "getEnergyService");
        Object simulate = AeAccess.enumValue(
            blockEntity,
            "appeng.api.config.Actionable",
            "SIMULATE"
        );
        Object modulate = AeAccess.enumValue(
            blockEntity,
            "appeng.api.config.Actionable",
            "MODULATE"
        );
        Object one = AeAccess.enumValue(
            blockEntity,
            "appeng.api.config.PowerMultiplier",
            "ONE"
        );
        // PowerMultiplier.ONE asks for raw AE units, so the CONFIG multiplier that cost applies is
        // not applied again. The simulation caps the request at what the grid can give.
        double simulated = ((Number) AeAccess.call(
            service,
            "extractAEPower",
            amount,
            simulate,
            one
        )).doubleValue();
        if (!Double.isFinite(simulated) || simulated <= 0D) return;
        amount = Math.min(amount, simulated);
        BigNumber simulatedNumber = new BigNumber(
            new java.math.BigDecimal(amount)
        );
        // If the buffer cannot take the exact value of this double, one ulp down brings it within
        // capacity; if that reaches zero, nothing is drawn.
        if (buffer.produceEnergy(simulatedNumber, true).compareTo(simulatedNumber) < 0) {
            amount = Math.nextDown(amount);
            if (amount <= 0D) return;
        }
        double extracted = ((Number) AeAccess.call(
            service,
            "extractAEPower",
            amount,
            modulate,
            one
        )).doubleValue();
        // A non-finite, negative or over-request result would leave grid and buffer out of step,
        // so it aborts instead of being stored.
        if (!Double.isFinite(extracted) || extracted < 0D || extracted > amount) {
            throw new IllegalStateException(
                "AE energy service violated finite extraction contract"
            );
        }
        if (extracted > 0D) {
            BigNumber produced = new BigNumber(new java.math.BigDecimal(extracted));
            // The whole extracted amount must fit, because that energy has already left the grid.
            if (buffer.produceEnergy(produced, false).compareTo(produced) != 0) {
                throw new IllegalStateException(
                    "AE withdrawal exceeded exact buffer capacity"
                );
            }
            AeExactProcessing.changed(blockEntity);
        }
    }

    /**
     * Returns the rejected part of amount. Non-finite or non-positive amounts are returned
     * unchanged, which means all of it is rejected.
     */
    public static double inject(Object blockEntity, double amount, Object action) {
        if (!Double.isFinite(amount) || amount <= 0D) {
            return amount;
        }
        configure(blockEntity);
        BigNumber request = new BigNumber(
            new java.math.BigDecimal(amount)
        );
        VirtualEnergyBuffer buffer = AeExactAccess.resources(blockEntity).energy;
        BigNumber accepted = buffer.receiveEnergy(request, true);
        double acceptedDouble = Math.min(
            amount,
            accepted.toDoubleSaturated()
        );
        // Keeps acceptedDouble at or below the exact accepted value.
        if (new BigNumber(new java.math.BigDecimal(acceptedDouble))
            .compareTo(accepted) > 0) {
            acceptedDouble = Math.nextDown(acceptedDouble);
        }
        double rejected = Math.max(0D, amount - acceptedDouble);
        BigNumber fittingInput = new BigNumber(
            new java.math.BigDecimal(amount - rejected)
        );
        // amount - rejected can round up past accepted. One more ulp of rejection pulls the stored
        // part back under it; if it still does not fit, the whole amount is rejected below.
        if (fittingInput.compareTo(accepted) > 0) {
            rejected = Math.nextUp(rejected);
            fittingInput = new BigNumber(
                new java.math.BigDecimal(Math.max(
                    0D,
                    amount - rejected
                ))
            );
        }
        // Any mismatch rejects the full amount rather than storing a rounded figure.
        if (fittingInput.compareTo(accepted) > 0
            || buffer.receiveEnergy(fittingInput, true)
            .compareTo(fittingInput) != 0) return amount;
        // The action is matched by enum name, so every value other than SIMULATE stores the
        // energy.
        if (!"SIMULATE".equals(((Enum<?>) action).name()) && fittingInput.signum() > 0) {
            buffer.receiveEnergy(fittingInput, false);
            AeExactProcessing.changed(blockEntity);
        }
        return Math.min(amount, rejected);
    }

    /**
     * Reports how much of maximum, in the caller's unit, the buffer would take, using a simulated
     * conversion into AE units. NaN, non-positive input or an ArithmeticException from the
     * conversion gives 0, and positive infinity is bounded to Double.MAX_VALUE.
     */
    public static double externalDemand(Object blockEntity, Object unit, double maximum) {
        if (Double.isNaN(maximum) || maximum <= 0D) return 0D;
        configure(blockEntity);
        try {
            Object ae = AeAccess.enumValue(
                blockEntity,
                "appeng.api.config.PowerUnit",
                "AE"
            );
            AeEnergyConversion conversion = AeEnergyConversion.of(
                ((Number) AeAccess.get(unit, "conversionRatio")).doubleValue(),
                ((Number) AeAccess.get(ae, "conversionRatio")).doubleValue()
            );
            double bounded = Math.min(Double.MAX_VALUE, maximum);
            VirtualEnergyBuffer buffer = AeExactAccess.resources(blockEntity).energy;
            BigNumber requested = new BigNumber(new java.math.BigDecimal(bounded));
            BigNumber consumed = conversion.receive(buffer, requested, false, true);
            double demand = Math.min(bounded, consumed.toDoubleSaturated());
            // Steps down one ulp when the double exceeds the exact consumed figure, so demand is
            // never overstated.
            return new BigNumber(new java.math.BigDecimal(demand))
                .compareTo(consumed) > 0 ? Math.nextDown(demand) : demand;
        } catch (ArithmeticException invalid) {
            return 0D;
        }
    }

    /**
     * Uses the same rounding as inject, but amounts are in the caller's unit, and the fitting part
     * is converted with toAe before it is checked and stored. An ArithmeticException rejects the
     * whole amount.
     */
    public static double injectExternal(
        Object blockEntity,
        Object unit,
        double amount,
        Object action
    ) {
        if (!Double.isFinite(amount) || amount <= 0D) return amount;
        configure(blockEntity);
        try {
            Object ae = AeAccess.enumValue(
                blockEntity,
                "appeng.api.config.PowerUnit",
                "AE"
            );
            AeEnergyConversion conversion = AeEnergyConversion.of(
                ((Number) AeAccess.get(unit, "conversionRatio")).doubleValue(),
                ((Number) AeAccess.get(ae, "conversionRatio")).doubleValue()
            );
            VirtualEnergyBuffer buffer = AeExactAccess.resources(blockEntity).energy;
            BigNumber request = new BigNumber(new java.math.BigDecimal(amount));
            BigNumber consumed = conversion.receive(buffer, request, false, true);
            double acceptedDouble = Math.min(
                amount,
                consumed.toDoubleSaturated()
            );
            if (new BigNumber(new java.math.BigDecimal(acceptedDouble))
                .compareTo(consumed) > 0) {
                acceptedDouble = Math.nextDown(acceptedDouble);
            }
            double rejected = Math.max(0D, amount - acceptedDouble);
            BigNumber fitting = new BigNumber(
                new java.math.BigDecimal(amount - rejected)
            );
            if (fitting.compareTo(consumed) > 0) {
                rejected = Math.nextUp(rejected);
                fitting = new BigNumber(
                    new java.math.BigDecimal(Math.max(0D, amount - rejected))
                );
            }
            BigNumber injected = conversion.toAe(fitting);
            if (fitting.compareTo(consumed) > 0
                || buffer.receiveEnergy(injected, true)
                .compareTo(injected) != 0) return amount;
            if (!"SIMULATE".equals(((Enum<?>) action).name())
                && injected.signum() > 0) {
                buffer.receiveEnergy(injected, false);
                AeExactProcessing.changed(blockEntity);
            }
            return Math.min(amount, rejected);
        } catch (ArithmeticException invalid) {
            return amount;
        }
    }

    /**
     * Returns the amount taken, or 0 for a non-finite or non-positive request. Unlike the other
     * entry points, it does not call configure.
     */
    public static double extract(Object blockEntity, double requested, Object action) {
        if (!Double.isFinite(requested) || requested <= 0D) return 0D;
        BigNumber probe = new BigNumber(new java.math.BigDecimal(requested));
        VirtualEnergyBuffer buffer = AeExactAccess.resources(blockEntity).energy;
        double extracted = Math.min(
            requested,
            buffer.consumeEnergy(probe, true).toDoubleSaturated()
        );
        // If the exact value of the double exceeds what the buffer can give, one ulp down keeps
        // the returned figure covered.
        if (buffer.consumeEnergy(
            new BigNumber(new java.math.BigDecimal(extracted)),
            true
        ).compareTo(new BigNumber(new java.math.BigDecimal(extracted))) < 0) {
            extracted = Math.nextDown(extracted);
        }
        if (extracted > 0D && !"SIMULATE".equals(((Enum<?>) action).name())) {
            BigNumber amount = new BigNumber(new java.math.BigDecimal(extracted));
            // Checked again just before the real consume, so the energy removed matches the double
            // that is returned.
            if (buffer.consumeEnergy(amount, true).compareTo(amount) < 0) {
                extracted = Math.nextDown(extracted);
            }
            buffer.consumeEnergy(
                new BigNumber(new java.math.BigDecimal(extracted)),
                false
            );
            AeExactProcessing.changed(blockEntity);
        }
        return extracted;
    }
}
