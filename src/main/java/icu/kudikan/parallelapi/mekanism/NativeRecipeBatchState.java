/*
 * Recipe-side batch plan that NativeRecipeBatch caps with and updates on settle.
 */
package icu.kudikan.parallelapi.mekanism;

import java.math.BigInteger;

public interface NativeRecipeBatchState {
    BigInteger parallelapi$plannedBatch();
    void parallelapi$planBatch(BigInteger operations);
}
