// Stand-in for Flux Networks' sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage: written from parallelapi's callers; only the members it uses.
package sonar.fluxnetworks.api.energy;

/** Energy storage with BigNumber amounts; both methods return the amount actually moved. */
public interface IBigNumberEnergyStorage {
    BigNumber receiveEnergy(BigNumber amount, boolean simulate);

    BigNumber extractEnergy(BigNumber amount, boolean simulate);

    BigNumber getEnergyStored();

    boolean canReceive();

    boolean canExtract();
}
