/*
 * Exposes big-number energy capabilities on Mekanism recipe machines whose energy containers use
 * the exact native storage. Registration attaches one provider to both capability types. The
 * provider filters each tile, switches its native storage on with the current multiplier, and
 * returns an endpoint only when the queried side has an enabled container. The endpoint uses Forge
 * Energy toward callers and joules toward the containers, and hands each move to
 * NativeEnergyTransfers.
 */
package icu.kudikan.parallelapi.mekanism;

import icu.kudikan.parallelapi.NativeMekanismRecipeMachine;
import icu.kudikan.parallelapi.ParallelNumbers;
import icu.kudikan.parallelapi.SharedParallelismConsumer;
import icu.kudikan.parallelapi.config.ParallelApiConfig;
import icu.kudikan.parallelapi.energy.BigIntegerEnergyStorage;
import icu.kudikan.parallelapi.energy.BigNumberValues;
import icu.kudikan.parallelapi.energy.ParallelEnergyCapabilities;
import icu.kudikan.parallelapi.takeover.RecipeTakeover;

import java.math.BigInteger;
import java.util.ArrayList;

import mekanism.api.AutomationType;
import mekanism.api.energy.IEnergyContainer;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.util.UnitDisplayUtils;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;

public final class NativeEnergyCapabilities {
    private NativeEnergyCapabilities() {
    }

    public static void register(RegisterCapabilitiesEvent event) {
        // Every registered type gets the provider. handler returns null for tiles that do not
        // qualify, so the filtering is done per block entity rather than per type.
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            event.registerBlockEntity(FluxCapabilities.BIG_NUMBER_BLOCK, type,
                    NativeEnergyCapabilities::handler);
            event.registerBlockEntity(ParallelEnergyCapabilities.BIG_INTEGER_BLOCK_CAPABILITY, type,
                    NativeEnergyCapabilities::handler);
        }
    }

    /**
     * Returns null, meaning no capability, unless the tile is a native recipe machine, does not
     * consume shared parallelism, and the feature is enabled in config.
     */
    private static Endpoint handler(BlockEntity machine, Direction side) {
        if (!(machine instanceof TileEntityMekanism tile)
                || !(machine instanceof NativeMekanismRecipeMachine)
                || machine instanceof SharedParallelismConsumer
                || !ParallelApiConfig.nativeMekanismRecipeParallelismEnabled()) {
            return null;
        }
        // A machine qualifies if it is selected for virtual resources, or if any container in the
        // null-side list already runs the exact storage.
        boolean selected = RecipeTakeover.virtualResources(machine);
        boolean ownsExact = tile.getEnergyContainers(null).stream()
                .anyMatch(c -> c instanceof NativeEnergyStorage s && s.parallelapi$energyEnabled());
        if (!selected && !ownsExact) {
            return null;
        }
        // Storage is enabled on every query, before the side check below, so the first query on a
        // newly selected machine already sees enabled containers. Machines that are not selected
        // get a multiplier of one.
        NativeStorageAccess.enable(machine, selected ? ParallelNumbers.toBigInteger(RecipeTakeover.multiplierFor(machine)) : BigInteger.ONE);
        boolean enabled = tile.getEnergyContainers(side).stream()
                .anyMatch(c -> c instanceof NativeEnergyStorage s && s.parallelapi$energyEnabled());
        return enabled ? new Endpoint(tile, side) : null;
    }

    /**
     * Keeps only the tile and side and reads the side's containers again on each call, so the
     * values it reports follow the tile.
     */
    private static final class Endpoint implements IBigNumberEnergyStorage, BigIntegerEnergyStorage {
        private final TileEntityMekanism tile;
        private final Direction side;

        Endpoint(TileEntityMekanism tile, Direction side) {
            this.tile = tile;
            this.side = side;
        }

        /**
         * Used with intoJoules false to turn summed joules into Forge Energy with Mekanism's Forge
         * Energy conversion factor.
         */
        private BigNumber convert(BigNumber amount, boolean intoJoules) {
            return NativeEnergyUnits.convert(amount, UnitDisplayUtils.EnergyUnit.FORGE_ENERGY.getConversion(), intoJoules);
        }

        /**
         * The tile must implement NativeSidedEnergyAccess, or this cast throws.
         */
        private boolean allowed(boolean insert) {
            return ((NativeSidedEnergyAccess) tile).parallelapi$allowsEnergy(side, insert);
        }

        @Override
        public boolean canReceive() {
            return allowed(true) && tile.getEnergyContainers(side).stream()
                    .anyMatch(c -> c instanceof NativeEnergyStorage s && s.parallelapi$canInsertEnergy(AutomationType.EXTERNAL));
        }

        @Override
        public boolean canExtract() {
            return allowed(false) && tile.getEnergyContainers(side).stream()
                    .anyMatch(c -> c instanceof NativeEnergyStorage s && s.parallelapi$canExtractEnergy(AutomationType.EXTERNAL));
        }

        /**
         * Collects this side's native stores in container order and lets NativeEnergyTransfers
         * plan across them. If that planning throws an ArithmeticException (a bad ratio, a value
         * out of range, or a quote that would lose energy), the whole move becomes zero rather
         * than a partial move. A null, zero or negative amount, or a side that refuses this
         * direction, also gives zero.
         */
        private BigNumber transfer(BigNumber amount, boolean simulate, boolean insert, boolean integral) {
            if (amount == null || amount.signum() <= 0 || !allowed(insert)) {
                return BigNumberValues.zero();
            }
            ArrayList<NativeEnergyStorage> stores = new ArrayList<>();
            for (IEnergyContainer container : tile.getEnergyContainers(side)) {
                if (container instanceof NativeEnergyStorage storage) {
                    stores.add(storage);
                }
            }
            try {
                return NativeEnergyTransfers.transfer(stores, amount, UnitDisplayUtils.EnergyUnit.FORGE_ENERGY.getConversion(), integral, simulate, insert);
            } catch (ArithmeticException unsupported) {
                return BigNumberValues.zero();
            }
        }

        /**
         * Non-integral path, so fractional Forge Energy amounts can be moved and returned.
         */
        public BigNumber receiveEnergy(BigNumber amount, boolean simulate) {
            return transfer(amount, simulate, true, false);
        }

        public BigNumber extractEnergy(BigNumber amount, boolean simulate) {
            return transfer(amount, simulate, false, false);
        }

        /**
         * Sums stored joules over this side's enabled native containers and reports the total in
         * Forge Energy.
         */
        public BigNumber getEnergyStored() {
            BigNumber total = BigNumberValues.zero();
            for (IEnergyContainer c : tile.getEnergyContainers(side)) {
                if (c instanceof NativeEnergyStorage s && s.parallelapi$energyEnabled()) {
                    total.add(s.parallelapi$energy());
                }
            }
            return convert(total, false);
        }

        private BigNumber capacity() {
            BigNumber total = BigNumberValues.zero();
            for (IEnergyContainer c : tile.getEnergyContainers(side)) {
                if (c instanceof NativeEnergyStorage s && s.parallelapi$energyEnabled()) {
                    total.add(s.parallelapi$energyCapacity());
                }
            }
            return convert(total, false);
        }

        private static BigInteger floor(BigNumber value) {
            return NativeEnergyUnits.floor(value);
        }

        @Override
        public BigInteger receiveEnergyBI(BigInteger amount, boolean simulate) {
            return primitive(amount, simulate, true);
        }

        @Override
        public BigInteger extractEnergyBI(BigInteger amount, boolean simulate) {
            return primitive(amount, simulate, false);
        }

        /**
         * Integral path: the request is floored before planning and the result is capped at the
         * request. For example, asking for 100 returns at most 100 whole units.
         */
        private BigInteger primitive(BigInteger amount, boolean simulate, boolean insert) {
            if (amount == null || amount.signum() <= 0) {
                return BigInteger.ZERO;
            }
            return floor(transfer(BigNumberValues.of(amount), simulate, insert, true)).min(amount);
        }

        @Override
        public BigInteger getEnergyStoredBI() {
            // Flooring drops fractional Forge Energy, so 12.8 stored is reported as 12.
            return floor(getEnergyStored());
        }

        @Override
        public BigInteger getMaxEnergyStoredBI() {
            return floor(capacity());
        }
    }
}
