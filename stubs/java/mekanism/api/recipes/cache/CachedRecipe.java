// Stand-in for Mekanism's mekanism.api.recipes.cache.CachedRecipe: drives one recipe in a machine each tick.
// process() builds an OperationTracker, lets energy, inputs and outputs bound the number of operations this tick
// (calculateOperationsThisTick), then uses the energy (useEnergy), counts a tick of progress, and either uses the
// per-tick resources (useResources) or, when the required ticks are reached, uses the inputs and produces the
// outputs (finishProcessing). Members follow parallelapi's mixins.
package mekanism.api.recipes.cache;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.recipes.MekanismRecipe;

public abstract class CachedRecipe<RECIPE extends MekanismRecipe<?>> {
    protected final RECIPE recipe;
    private final BooleanSupplier recheckAllErrors;
    private LongSupplier perTickEnergy = () -> 0L;
    private LongSupplier storedEnergy = () -> 0L;
    private IEnergyContainer energyContainer;
    private IntSupplier requiredTicks = () -> 1;
    private IntConsumer operatingTicksChanged = ticks -> {};
    private int operatingTicks;

    protected CachedRecipe(RECIPE recipe, BooleanSupplier recheckAllErrors) {
        this.recipe = Objects.requireNonNull(recipe, "recipe");
        this.recheckAllErrors = recheckAllErrors;
    }

    public RECIPE getRecipe() { return recipe; }

    /** Energy per operation per tick, drawn from the given container. */
    public CachedRecipe<RECIPE> setEnergyRequirements(LongSupplier perTickEnergy, IEnergyContainer energyContainer) {
        this.perTickEnergy = perTickEnergy;
        this.energyContainer = energyContainer;
        this.storedEnergy = energyContainer::getEnergy;
        return this;
    }

    public CachedRecipe<RECIPE> setRequiredTicks(IntSupplier requiredTicks) { this.requiredTicks = requiredTicks; return this; }

    public CachedRecipe<RECIPE> setOperatingTicksChanged(IntConsumer listener) { this.operatingTicksChanged = listener; return this; }

    public int getOperatingTicks() { return operatingTicks; }

    /** Restores progress saved by the machine. */
    public void loadSavedOperatingTicks(int ticks) { operatingTicks = Math.max(0, ticks); }

    /** Runs one tick of this recipe. */
    public void process() {
        // The tracker always starts at one operation here; Mekanism's class takes this from
        // setBaselineMaxOperations, which defaults to one.
        OperationTracker tracker = new OperationTracker(new LinkedHashSet<>(), recheckAllErrors.getAsBoolean(), 1);
        calculateOperationsThisTick(tracker);
        // Lost progress also drops whatever the cache kept for the run.
        if (tracker.reset) resetCache();
        int operations = tracker.operations();
        if (operations > 0) {
            useEnergy(operations);
            setOperatingTicks(operatingTicks + 1);
            if (operatingTicks >= Math.max(1, requiredTicks.getAsInt())) {
                finishProcessing(operations);
                // The run is over: the cache starts the next one fresh.
                resetCache();
            } else {
                useResources(operations);
            }
        }
    }

    private void setOperatingTicks(int ticks) {
        if (ticks != operatingTicks) {
            operatingTicks = ticks;
            operatingTicksChanged.accept(ticks);
        }
    }

    /** Forgets any state kept for the recipe in progress (the machine calls it when its recipe changes). */
    protected void resetCache() {
        setOperatingTicks(0);
    }

    /** Public entry point used by the machine when its inputs changed so the cached state no longer applies. */
    public void invalidate() {
        resetCache();
    }

    /**
     * The base part bounds the operations by energy: stored energy / energy per operation. Subclasses call super
     * first and then let their inputs and outputs bound the tracker.
     */
    protected void calculateOperationsThisTick(OperationTracker tracker) {
        long energyPerOperation = perTickEnergy.getAsLong();
        if (energyPerOperation > 0L && tracker.shouldContinueChecking()) {
            long stored = Math.max(0L, storedEnergy.getAsLong());
            tracker.maxForEnergy = (int) Math.min(Integer.MAX_VALUE, stored / energyPerOperation);
            if (tracker.maxForEnergy == 0) tracker.addError(OperationTracker.RecipeError.NOT_ENOUGH_ENERGY);
        }
    }

    /** Draws energy per operation × operations from the container. */
    protected void useEnergy(int operations) {
        long energyPerOperation = perTickEnergy.getAsLong();
        if (energyPerOperation > 0L && operations > 0 && energyContainer != null) {
            long total = energyPerOperation > Long.MAX_VALUE / operations ? Long.MAX_VALUE : energyPerOperation * operations;
            energyContainer.extract(total, Action.EXECUTE, AutomationType.INTERNAL);
        }
    }

    /** Resources used on every tick of progress except the finishing one. */
    protected void useResources(int operations) {
    }

    /** Uses the inputs and produces the outputs of the given number of operations. */
    protected abstract void finishProcessing(int operations);

    /** Whether the inputs currently still match this recipe (the machine looks up a new one if not). */
    public abstract boolean isInputValid();

    /** Collects how many operations a tick may run and why it may run none. */
    public static final class OperationTracker {
        private final Set<RecipeError> errors;
        private final boolean checkAll;
        private int currentMax;
        private int maxForEnergy = Integer.MAX_VALUE;
        private boolean reset;

        private OperationTracker(Set<RecipeError> errors, boolean checkAll, int startingMax) {
            this.errors = errors;
            this.checkAll = checkAll;
            this.currentMax = Math.max(0, startingMax);
        }

        /** Lowers the number of operations to max if it is lower; returns whether any remain. */
        public boolean updateOperations(int max) {
            if (max < currentMax) currentMax = Math.max(0, max);
            return currentMax > 0;
        }

        /** Stops this tick and throws away the progress made so far. */
        public void resetProgress(RecipeError error) {
            addError(error);
            currentMax = 0;
            reset = true;
        }

        public void addError(RecipeError error) { errors.add(error); }

        public boolean shouldContinueChecking() { return checkAll || (currentMax > 0 && maxForEnergy > 0); }

        public int operations() { return Math.max(0, Math.min(currentMax, maxForEnergy)); }

        /** Why a recipe could not run. */
        public static final class RecipeError {
            public static final RecipeError NOT_ENOUGH_ENERGY = new RecipeError();
            public static final RecipeError NOT_ENOUGH_INPUT = new RecipeError();
            public static final RecipeError NOT_ENOUGH_SECONDARY_INPUT = new RecipeError();
            public static final RecipeError NOT_ENOUGH_OUTPUT_SPACE = new RecipeError();
            public static final RecipeError NOT_ENOUGH_SECONDARY_OUTPUT_SPACE = new RecipeError();

            private RecipeError() {}
        }
    }
}
