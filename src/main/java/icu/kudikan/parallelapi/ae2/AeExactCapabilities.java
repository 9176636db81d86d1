/*
 * Attaches exact energy and fluid capabilities to every registered block entity type, but each
 * lookup resolves only for machines that AeExactAccess reports as managed; otherwise it returns
 * null. Energy lookups also require the queried side to be one of the machine's power sides. Each
 * resolved lookup builds a fresh Energy view over the machine's shared virtual energy buffer,
 * converting FE amounts through AeEnergyConversion. The views only accept energy and report
 * nothing extractable. Real, non-zero insertions mark the machine through AeExactProcessing.
 * neoEnergy wraps the same view as a plain int IEnergyStorage.
 */
package icu.kudikan.parallelapi.ae2;

import icu.kudikan.parallelapi.energy.BigIntegerEnergyStorage;
import icu.kudikan.parallelapi.energy.BigNumberValues;
import icu.kudikan.parallelapi.energy.ParallelEnergyCapabilities;
import icu.kudikan.parallelapi.energy.VirtualEnergyBuffer;

import java.math.BigInteger;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/** Exact neoforge-energy, FE/FN, and fluid capability facade. */
@EventBusSubscriber(modid = "parallelapi", bus = EventBusSubscriber.Bus.MOD)
public final class AeExactCapabilities {
    private AeExactCapabilities() {
    }

    @SubscribeEvent
    public static void register(RegisterCapabilitiesEvent event) {
        // Providers are registered for all types because filtering happens per lookup, so machines
        // that become managed later still resolve.
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            registerEnergy(event, type);
            event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, type, (machine, side) -> AeExactAccess.hasFluid(machine)
                    && AeExactAccess.managed(machine) ? new AeExactFluid(machine) : null);
        }
    }

    private static boolean allowed(BlockEntity machine, Direction side) {
        if (!AeExactAccess.managed(machine)) {
            return false;
        }
        // The power-side set is fetched reflectively on every lookup, so a change to the machine's
        // sides takes effect at the next query.
        Set<Direction> sides = (Set<Direction>) AeAccess.call(machine, "getPowerSides");
        // A null side passes only when all six directions are power sides; a machine powered only
        // from the north answers for north but not for null.
        return side == null ? sides.size() == 6 : sides.contains(side);
    }

    private static void registerEnergy(RegisterCapabilitiesEvent event, BlockEntityType<?> type) {
        event.registerBlockEntity(FluxCapabilities.BIG_NUMBER_BLOCK, type,
                (machine, side) -> allowed(machine, side) ? new Energy(machine) : null);
        event.registerBlockEntity(ParallelEnergyCapabilities.BIG_INTEGER_BLOCK_CAPABILITY, type,
                (machine, side) -> allowed(machine, side) ? new Energy(machine) : null);
        event.registerBlockEntity(FluxCapabilities.BLOCK, type,
                (machine, side) -> allowed(machine, side) ? new Energy(machine) : null);
    }

    /**
     * Returns null under the same side rule as the registered capabilities, otherwise an int-sized
     * adapter over a new Energy view.
     */
    public static IEnergyStorage neoEnergy(Object machine, Direction side) {
        if (!allowed((BlockEntity) machine, side)) {
            return null;
        }
        Energy energy = new Energy(machine);
        return new IEnergyStorage() {
            @Override
            public int receiveEnergy(int amount, boolean simulate) {
                // Negative amounts clamp to zero, which receiveEnergyBI answers with zero;
                // intValueExact throws ArithmeticException if the floored result does not fit in
                // an int.
                return energy.receiveEnergyBI(BigInteger.valueOf(Math.max(0, amount)), simulate).intValueExact();
            }

            @Override
            public int extractEnergy(int maxExtract, boolean simulate) {
                return 0;
            }

            @Override
            public int getEnergyStored() {
                long cap = energy.getMaxEnergyStoredL();
                long stored = energy.getEnergyStoredL();
                if (cap <= Integer.MAX_VALUE) {
                    return (int) stored;
                }
                // When capacity exceeds the int range, Integer.MAX_VALUE is reserved for a full AE
                // buffer and any partial level caps at one less; for example 3e9 FE stored of 5e9
                // reports 2147483646.
                VirtualEnergyBuffer buffer = AeExactAccess.resources(machine).energy;
                return buffer.storedNumber().compareTo(buffer.capacityNumber()) >= 0
                        ? Integer.MAX_VALUE : (int) Math.min(Integer.MAX_VALUE - 1L, stored);
            }

            @Override
            public int getMaxEnergyStored() {
                return (int) Math.min(Integer.MAX_VALUE, energy.getMaxEnergyStoredL());
            }

            @Override
            public boolean canExtract() {
                return false;
            }

            @Override
            public boolean canReceive() {
                return true;
            }
        };
    }

    /**
     * Holds no energy itself; every call reads the machine's buffer afresh, so any number of
     * instances stay consistent.
     */
    private static final class Energy implements IBigNumberEnergyStorage, BigIntegerEnergyStorage,
            IFNEnergyStorage {
        private final Object machine;

        private Energy(Object machine) {
            this.machine = machine;
            // Configuration runs on construction and again before each capacity read.
            AeExactEnergy.configure(machine);
        }

        public BigNumber receiveEnergy(BigNumber amount, boolean simulate) {
            if (amount == null || amount.signum() <= 0) {
                return new BigNumber(0);
            }
            try {
                // The third argument is false here and true in receiveEnergyBI; the result stays
                // an unfloored BigNumber.
                BigNumber accepted = AeEnergyConversion.feToAe(machine)
                        .receive(AeExactAccess.resources(machine).energy, amount, false, simulate);
                // Simulations and zero acceptances leave the machine unmarked.
                if (!simulate && accepted.signum() > 0) {
                    AeExactProcessing.changed(machine);
                }
                return accepted;
            } catch (ArithmeticException unsupported) {
                return new BigNumber(0);
            }
        }

        public BigNumber extractEnergy(BigNumber amount, boolean simulate) { return new BigNumber(0); }
        public BigNumber getEnergyStored() {
            // Returns the exact converted value, unlike getEnergyStoredBI, which floors to whole
            // FE.
            return AeEnergyConversion.feToAe(machine)
                    .toFe(AeExactAccess.resources(machine).energy.storedNumber());
        }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }

        @Override
        public BigInteger receiveEnergyBI(BigInteger amount, boolean simulate) {
            if (amount == null || amount.signum() <= 0) {
                return BigInteger.ZERO;
            }
            try {
                BigNumber accepted = AeEnergyConversion.feToAe(machine).receive(
                        AeExactAccess.resources(machine).energy, BigNumber.valueOf(amount), true, simulate);
                if (!simulate && accepted.signum() > 0) {
                    AeExactProcessing.changed(machine);
                }
                // Floors the accepted amount, so fractional FE acceptance is reported as the whole
                // FE below it.
                return AeEnergyConversion.floor(accepted);
            } catch (ArithmeticException unsupported) {
                return BigInteger.ZERO;
            }
        }

        @Override public BigInteger extractEnergyBI(BigInteger amount, boolean simulate) { return BigInteger.ZERO; }
        @Override public BigInteger getEnergyStoredBI() {
            return AeEnergyConversion.feToAe(machine).floorFe(
                    AeExactAccess.resources(machine).energy.storedNumber());
        }
        @Override public BigInteger getMaxEnergyStoredBI() {
            AeExactEnergy.configure(machine);
            return AeEnergyConversion.feToAe(machine).floorFe(
                    AeExactAccess.resources(machine).energy.capacityNumber());
        }

        public long receiveEnergyL(long amount, boolean simulate) {
            // Throws ArithmeticException if the accepted amount does not fit in a long.
            return receiveEnergyBI(BigInteger.valueOf(Math.max(0L, amount)), simulate).longValueExact();
        }
        public long extractEnergyL(long amount, boolean simulate) { return 0L; }
        public long getEnergyStoredL() {
            long capacity = getMaxEnergyStoredL();
            // Below saturation, stored is clamped to the reported capacity so it never exceeds
            // getMaxEnergyStoredL.
            if (capacity < Long.MAX_VALUE) {
                return getEnergyStoredBI().min(BigInteger.valueOf(capacity)).longValueExact();
            }
            // For a saturated capacity, a long compatibility level is derived from the exact
            // stored and capacity FE numbers.
            return BigNumberValues.toLongCompatibilityLevel(BigNumber.valueOf(getEnergyStoredBI()), BigNumber.valueOf(getMaxEnergyStoredBI()));
        }
        public long getMaxEnergyStoredL() {
            AeExactEnergy.configure(machine);
            AeEnergyConversion ratio = AeEnergyConversion.feToAe(machine);
            BigNumber capacity = AeExactAccess.resources(machine).energy.capacityNumber();
            // Cross-multiplying tests capacity × denominator ≥ Long.MAX_VALUE × numerator without
            // a division; with numerator 2 and denominator 1, capacities from 2 × Long.MAX_VALUE
            // AE upward saturate.
            if (BigNumberValues.multiply(capacity, BigNumber.valueOf(ratio.denominator()))
                    .compareTo(BigNumber.valueOf(BigInteger.valueOf(Long.MAX_VALUE).multiply(ratio.numerator()))) >= 0) {
                return Long.MAX_VALUE;
            }
            return ratio.floorFe(capacity).longValueExact();
        }
    }

}
