/*
 * Machine-wide helpers over the inventory slots, fluid tanks, chemical tanks and energy containers
 * of a Mekanism machine, each listed with a null side. ownsExact reports whether any of them is an
 * enabled exact storage. enable switches on exact mode, with the given multiplier, for every
 * listed storage that implements the exact interfaces. Any block entity that is not a
 * TileEntityMekanism gets false from both methods and is left unchanged.
 */
package icu.kudikan.parallelapi.mekanism;

import java.math.BigInteger;

import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Machine-wide access to the exact storages of a Mekanism machine. */
public final class NativeStorageAccess {
    private NativeStorageAccess() {}

    public static boolean ownsExact(BlockEntity blockEntity) {
        if (blockEntity instanceof TileEntityMekanism machine) {
            // Checks run in the order items, fluids, chemicals, energy and stop at the first
            // enabled storage found.
            return machine.getInventorySlots(null).stream().anyMatch(slot ->
                slot instanceof NativeResourceStorage<?> exact && exact.parallelapi$isEnabled())
                || machine.getFluidTanks(null).stream().anyMatch(tank ->
                    tank instanceof NativeResourceStorage<?> exact && exact.parallelapi$isEnabled())
                || machine.getChemicalTanks(null).stream().anyMatch(tank ->
                    tank instanceof NativeResourceStorage<?> exact && exact.parallelapi$isEnabled())
                || machine.getEnergyContainers(null).stream().anyMatch(container ->
                    container instanceof NativeEnergyStorage exact && exact.parallelapi$energyEnabled());
        }
        return false;
    }

    /** Returns true only when exact energy became enabled by this call. */
    public static boolean enable(BlockEntity blockEntity, BigInteger multiplier) {
        if (blockEntity instanceof TileEntityMekanism machine) {
            // Energy state is read before and after enabling, so the result reports only a change
            // from off to on.
            boolean hadExactEnergy = machine.getEnergyContainers(null).stream().anyMatch(container ->
                container instanceof NativeEnergyStorage exact && exact.parallelapi$energyEnabled());
            for (Object slot : machine.getInventorySlots(null)) {
                if (slot instanceof NativeResourceStorage<?> exact) exact.parallelapi$enable(multiplier);
            }
            for (Object tank : machine.getFluidTanks(null)) {
                if (tank instanceof NativeResourceStorage<?> exact) exact.parallelapi$enable(multiplier);
            }
            for (Object tank : machine.getChemicalTanks(null)) {
                if (tank instanceof NativeResourceStorage<?> exact) exact.parallelapi$enable(multiplier);
            }
            for (Object container : machine.getEnergyContainers(null)) {
                if (container instanceof NativeEnergyStorage exact) exact.parallelapi$enableEnergy(multiplier);
            }
            boolean hasExactEnergy = machine.getEnergyContainers(null).stream().anyMatch(container ->
                container instanceof NativeEnergyStorage exact && exact.parallelapi$energyEnabled());
            // Already-enabled energy, or no exact energy container at all, gives false even when
            // item, fluid or chemical storages were enabled.
            return !hadExactEnergy && hasExactEnergy;
        }
        return false;
    }
}
