// Stand-in for NeoForge's net.neoforged.neoforge.energy.IEnergyStorage: int-sized FE storage.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Adds up to {@code toReceive}; returns what was (or, when simulating, would be) accepted. */
    int receiveEnergy(int toReceive, boolean simulate);

    /** Removes up to {@code toExtract}; returns what was (or would be) removed. */
    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
