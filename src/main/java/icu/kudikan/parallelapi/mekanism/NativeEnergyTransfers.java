/*
 * Moves energy between a caller and a list of native stores in two phases. First it simulates each
 * enabled store in order, converting between external units and joules, and builds a plan in which
 * every step has been simulated again at its exact amount. Only after that, and only when not
 * simulating, does it carry out the plan. A quote that cannot be made lossless aborts with
 * ArithmeticException before anything moves. The planned external amount is returned.
 */
package icu.kudikan.parallelapi.mekanism;

import icu.kudikan.parallelapi.energy.VirtualEnergyBuffer;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.AutomationType;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class NativeEnergyTransfers {
    private NativeEnergyTransfers() {
    }

    /**
     * One planned step: the exact joule amount that a store confirmed it will move.
     */
    private record Transfer(NativeEnergyStorage storage, BigNumber joules) {
    }

    public static BigNumber transfer(List<NativeEnergyStorage> stores, BigNumber offered,
            double joulesPerUnit, boolean integral, boolean simulate, boolean insert) {
        if (offered == null || offered.signum() <= 0) {
            return new BigNumber(0L);
        }
        // For integral callers the offer is floored to whole units before any planning.
        BigNumber request = integral ? BigNumber.valueOf(NativeEnergyUnits.floor(offered)) : offered.deepCopy();
        // remaining is filled to the request and drained as stores are planned, while result gains
        // the same amounts.
        VirtualEnergyBuffer remaining = new VirtualEnergyBuffer(request, request);
        remaining.produceEnergy(request, false);
        VirtualEnergyBuffer result = new VirtualEnergyBuffer(request, request);
        // Quote every store first; only commit once the whole plan is known to be lossless.
        List<Transfer> plan = new ArrayList<>();
        for (NativeEnergyStorage storage : stores) {
            if (!storage.parallelapi$energyEnabled()) {
                continue;
            }
            BigNumber wanted = NativeEnergyUnits.convert(remaining.storedNumber(), joulesPerUnit, true);
            BigNumber quoted = move(storage, wanted, true, insert);
            BigNumber external;
            // Exact division by the ratio fails when the quotient recurs, and the fallback rounds
            // the quoted joules down to whole units. For example, at 2.5 joules per unit a 12 J
            // quote gives 4.8, or 4 when integral.
            try {
                external = NativeEnergyUnits.convert(quoted, joulesPerUnit, false);
            } catch (ArithmeticException recurringRatio) {
                external = BigNumber.valueOf(NativeEnergyUnits.floorUnits(quoted, joulesPerUnit));
            }
            if (integral) {
                external = BigNumber.valueOf(NativeEnergyUnits.floor(external));
            }
            if (external.signum() == 0) {
                continue;
            }
            // The rounded amount is turned back into joules and simulated again. In the example, 4
            // units become 10 J, which the store must accept in full.
            BigNumber joules = NativeEnergyUnits.convert(external, joulesPerUnit, true);
            if (external.compareTo(remaining.storedNumber()) > 0
                    || move(storage, joules, true, insert).compareTo(joules) != 0) {
                throw new ArithmeticException("Native energy quote is not lossless");
            }
            result.produceEnergy(external, false);
            remaining.consumeEnergy(external, false);
            plan.add(new Transfer(storage, joules));
            if (remaining.storedNumber().signum() == 0) {
                break;
            }
        }
        if (!simulate) {
            for (Transfer transfer : plan) {
                if (move(transfer.storage(), transfer.joules(), false, insert).compareTo(transfer.joules()) != 0) {
                    // This exception is not an ArithmeticException, so it is not turned into zero
                    // by the capability endpoint.
                    throw new IllegalStateException("Native energy acceptance changed after simulation");
                }
            }
        }
        return result.storedNumber();
    }

    private static BigNumber move(NativeEnergyStorage storage, BigNumber amount, boolean simulate, boolean insert) {
        return insert
                ? storage.parallelapi$insertEnergy(amount, simulate, AutomationType.EXTERNAL)
                : storage.parallelapi$extractEnergy(amount, simulate, AutomationType.EXTERNAL);
    }
}
