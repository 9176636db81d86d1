/*
 * A machine's map of saved batches, each pairing a recipe id with a BigInteger amount.
 */
package icu.kudikan.parallelapi.mekanism;

import java.math.BigInteger;
import java.util.Map;

public interface NativeMachineBatchState {
    Map<Integer, SavedBatch> parallelapi$batches();

    record SavedBatch(String recipe, BigInteger amount) {
    }
}
