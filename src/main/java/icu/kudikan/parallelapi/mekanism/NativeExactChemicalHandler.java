/*
 * Lets callers consume chemical input for a BigInteger count of operations when exact storage is
 * active.
 */
package icu.kudikan.parallelapi.mekanism;

import java.math.BigInteger;

import mekanism.api.chemical.ChemicalStack;

public interface NativeExactChemicalHandler {
    boolean parallelapi$exactChemicalEnabled();

    void parallelapi$useChemical(ChemicalStack input, BigInteger operations);
}
