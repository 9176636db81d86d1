// Stand-in for Mekanism's mekanism.api.recipes.outputs.IOutputHandler: tells the tracker how many operations the
// output store has room for, and puts the output of a number of operations into it.
package mekanism.api.recipes.outputs;

import mekanism.api.recipes.cache.CachedRecipe.OperationTracker;

public interface IOutputHandler<OUTPUT> {
    /** Puts toOutput × operations into the store. */
    void handleOutput(OUTPUT toOutput, int operations);

    /** Bounds the tracker by how many times toOutput fits. */
    void calculateOperationsCanSupport(OperationTracker tracker, OUTPUT toOutput);
}
