// Stand-in for Flux Networks' sonar.fluxnetworks.api.energy.IFNEnergyStorage: written from parallelapi's callers; only the members it uses.
package sonar.fluxnetworks.api.energy;

/** Energy storage with long amounts; both transfer methods return the amount actually moved. */
public interface IFNEnergyStorage {
    long receiveEnergyL(long amount, boolean simulate);

    long extractEnergyL(long amount, boolean simulate);

    long getEnergyStoredL();

    long getMaxEnergyStoredL();

    boolean canReceive();

    boolean canExtract();
}
