/*
 * Exact big-number energy view exposed by Mekanism energy containers. Callers pass amounts in
 * joules, and compare what insert or extract returns against the amount requested to detect a
 * partial move.
 */
package icu.kudikan.parallelapi.mekanism;

import java.math.BigInteger;

import mekanism.api.AutomationType;

import sonar.fluxnetworks.api.energy.BigNumber;

public interface NativeEnergyStorage {
    boolean parallelapi$energyEnabled();

    boolean parallelapi$isReadingBaseEnergy();

    void parallelapi$readBaseEnergy(boolean value);

    void parallelapi$enableEnergy(BigInteger multiplier);

    BigNumber parallelapi$energy();

    BigNumber parallelapi$energyCapacity();

    BigNumber parallelapi$insertEnergy(BigNumber amount, boolean simulate, AutomationType automationType);

    BigNumber parallelapi$extractEnergy(BigNumber amount, boolean simulate, AutomationType automationType);

    boolean parallelapi$canInsertEnergy(AutomationType automationType);

    boolean parallelapi$canExtractEnergy(AutomationType automationType);
}
