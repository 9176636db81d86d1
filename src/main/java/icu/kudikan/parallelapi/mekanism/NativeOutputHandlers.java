/*
 * Routes Mekanism recipe outputs into an enabled NativeResourceStorage as BigInteger totals, and
 * hands them to the wrapped Mekanism handler when the target has no enabled exact storage. The
 * handler from wrap first calls bound when Mekanism asks how many operations fit. bound simulates
 * filling the free room, turns the accepted amount into whole operations and narrows the
 * NativeRecipeBatch bound. Later handleOutput calls output, which scales the per-operation amount
 * by NativeRecipeBatch.operations and inserts it for real. That real insert must take exactly what
 * was asked, so the storage must not change between the two steps.
 */
package icu.kudikan.parallelapi.mekanism;

import java.math.BigInteger;
import java.util.function.ToLongFunction;

import mekanism.api.AutomationType;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.outputs.IOutputHandler;

public final class NativeOutputHandlers {
    private NativeOutputHandlers() {}

    /** Wraps Mekanism's output handler: an enabled exact store takes the output; otherwise the original does. */
    public static <T> IOutputHandler<T> wrap(IOutputHandler<T> original, Object store, ToLongFunction<T> amount,
                                             CachedRecipe.OperationTracker.RecipeError error) {
        return new IOutputHandler<>() {
            @Override
            public void handleOutput(T output, int operations) {
                if (!output(store, output, amount.applyAsLong(output), operations)) original.handleOutput(output, operations);
            }

            @Override
            public void calculateOperationsCanSupport(CachedRecipe.OperationTracker tracker, T output) {
                if (!bound(store, output, amount.applyAsLong(output), tracker, error)) original.calculateOperationsCanSupport(tracker, output);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static <T> NativeResourceStorage<T> exact(Object object) {
        // Returns null unless the object implements NativeResourceStorage and is enabled; every
        // caller reads null as "not handled here" and falls back.
        return object instanceof NativeResourceStorage<?> storage && storage.parallelapi$isEnabled()
            ? (NativeResourceStorage<T>) storage : null;
    }

    public static <T> boolean output(Object object, T resource, long amountPerOperation, int operations) {
        NativeResourceStorage<T> storage = exact(object);
        // A true result after this point means the exact storage owns the output, so the original
        // handler is skipped even when nothing is inserted.
        if (storage == null) return false;
        if (amountPerOperation > 0 && operations > 0) {
            // With 3 per operation and a reported count that maps to 1000 batch operations, 3000
            // is inserted.
            BigInteger amount = BigInteger.valueOf(amountPerOperation).multiply(NativeRecipeBatch.operations(operations));
            outputExact(object, resource, amount);
        }
        return true;
    }

    public static <T> boolean outputExact(Object object, T resource, BigInteger amount) {
        NativeResourceStorage<T> storage = exact(object);
        if (storage == null) return false;
        if (amount.signum() > 0) {
            BigInteger inserted = storage.parallelapi$insert(resource, amount, false, AutomationType.INTERNAL);
            // A shortfall means the storage accepted less than bound's simulation allowed.
            if (!inserted.equals(amount)) throw new IllegalStateException("Mekanism exact output changed after batch validation");
        }
        return true;
    }

    public static <T> boolean bound(Object object, T resource, long amountPerOperation, CachedRecipe.OperationTracker tracker,
                                    CachedRecipe.OperationTracker.RecipeError error) {
        NativeResourceStorage<T> storage = exact(object);
        if (storage == null) return false;
        if (amountPerOperation > 0) {
            // Free room is capacity minus stored amount, floored at zero; the simulated insert
            // then applies the storage's own resource checks, so an incompatible resource can
            // accept 0.
            BigInteger room = storage.parallelapi$capacity(resource).subtract(storage.parallelapi$amount()).max(BigInteger.ZERO);
            BigInteger accepted = storage.parallelapi$insert(resource, room, true, AutomationType.INTERNAL);
            // Floor division: 10 accepted at 3 per operation allows 3 operations; 2 accepted
            // allows 0 and records the error.
            BigInteger operations = accepted.divide(BigInteger.valueOf(amountPerOperation));
            NativeRecipeBatch.bound(tracker, operations);
            if (operations.signum() == 0) tracker.addError(error);
        }
        return true;
    }
}
