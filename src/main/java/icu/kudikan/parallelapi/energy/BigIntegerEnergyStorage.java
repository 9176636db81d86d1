package icu.kudikan.parallelapi.energy;

import java.math.BigInteger;

/**
 * Energy storage/transfer contract for integrations that need finite magnitudes
 * to be represented exactly.
 */
public interface BigIntegerEnergyStorage {

    /**
     * Returns the amount accepted; with simulate set, nothing is meant to change.
     */
    BigInteger receiveEnergyBI(BigInteger amount, boolean simulate);

    /**
     * Returns the amount removed; with simulate set, nothing is meant to change.
     */
    BigInteger extractEnergyBI(BigInteger amount, boolean simulate);

    BigInteger getEnergyStoredBI();

    BigInteger getMaxEnergyStoredBI();

    boolean canExtract();

    boolean canReceive();
}
