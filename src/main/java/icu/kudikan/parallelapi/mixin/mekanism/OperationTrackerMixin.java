/*
 * Exposes two private fields of Mekanism's operation tracker through NativeTrackerAccess:
 * currentMax is read, and maxForEnergy is overwritten.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.mekanism.NativeTrackerAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = "mekanism.api.recipes.cache.CachedRecipe$OperationTracker", remap = false)
public abstract class OperationTrackerMixin implements NativeTrackerAccess {

    @Shadow private int currentMax;

    @Shadow private int maxForEnergy;

    @Override
    public int parallelapi$currentOperations() {
        return currentMax;
    }

    @Override
    public void parallelapi$setEnergyOperations(int operations) {
        // The value is stored as given, with no range check.
        maxForEnergy = operations;
    }
}
