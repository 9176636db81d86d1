/*
 * Wraps Mekanism recipe input handlers so that, when the backing store is an enabled
 * NativeResourceStorage, support checks and consumption use its BigInteger amounts. Otherwise each
 * call goes to the original handler. The store is checked again on every call, so switching it on
 * or off changes behaviour at once. The support calculation limits the tracker to what the store
 * can cover, and use then consumes exactly that cost, throwing if the store no longer gives it up.
 */
package icu.kudikan.parallelapi.mekanism;

import java.math.BigInteger;
import java.util.function.ToLongFunction;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.ingredients.InputIngredient;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.inputs.ILongInputHandler;

import net.minecraft.world.item.ItemStack;

public final class NativeInputHandlers {
    private NativeInputHandlers() {
    }

    /**
     * Null means "fall back to the original handler", whether the store is not native or is native
     * but not enabled.
     */
    private static <T> NativeResourceStorage<T> exact(Object store) {
        return store instanceof NativeResourceStorage<?> storage
                && storage.parallelapi$isEnabled()
                ? (NativeResourceStorage<T>) storage : null;
    }

    public static <T> IInputHandler<T> wrap(IInputHandler<T> original, Object store,
            ToLongFunction<T> amount, CachedRecipe.OperationTracker.RecipeError error) {
        return new IInputHandler<>() {
            @Override
            public T getInput() {
                // Only item templates get an exact view: a copy of the template whose count comes
                // from the store's amount through intView. Other resource types keep the original
                // input.
                NativeResourceStorage<T> storage = exact(store);
                if (storage != null && storage.parallelapi$template() instanceof ItemStack template) {
                    return (T) template.copyWithCount(NativeStorageState.intView(storage.parallelapi$amount()));
                }
                return original.getInput();
            }

            // The ingredient is matched against the exact view, so the result follows the store's
            // amount.
            @Override
            public T getRecipeInput(InputIngredient<T> ingredient) {
                return exact(store) == null ? original.getRecipeInput(ingredient) : ingredient.getMatchingInstance(getInput());
            }

            @Override
            public void use(T input, int operations) {
                NativeResourceStorage<T> storage = exact(store);
                if (storage == null) {
                    original.use(input, operations);
                    return;
                }
                // The cost is the per-input amount, clamped at zero, times the batch operation
                // count, and the store must give up all of it in one real consume.
                BigInteger cost = BigInteger.valueOf(Math.max(0, amount.applyAsLong(input)))
                        .multiply(NativeRecipeBatch.operations(operations));
                if (!storage.parallelapi$consumeForRecipe(cost, false).equals(cost)) {
                    throw new IllegalStateException("Mekanism exact input changed after batch validation");
                }
            }

            @Override
            public void calculateOperationsCanSupport(CachedRecipe.OperationTracker tracker, T input, int usage) {
                NativeResourceStorage<T> storage = exact(store);
                if (storage == null) {
                    original.calculateOperationsCanSupport(tracker, input, usage);
                    NativeRecipeBatch.legacyBound(tracker);
                    return;
                }
                // A usage of zero or less leaves the tracker without a limit from this input.
                if (usage <= 0) {
                    return;
                }
                // Supported operations are the simulated consumable amount divided by the need per
                // operation, rounded down. For example, 1000 stored, 10 per input and usage 3 give
                // 1000 / 30 = 33. A zero need or an incompatible input gives zero.
                BigInteger unit = BigInteger.valueOf(Math.max(0, amount.applyAsLong(input)))
                        .multiply(BigInteger.valueOf(usage));
                BigInteger supported = unit.signum() == 0 || !storage.parallelapi$compatible(input)
                        ? BigInteger.ZERO
                        : storage.parallelapi$consumeForRecipe(storage.parallelapi$amount(), true).divide(unit);
                NativeRecipeBatch.bound(tracker, supported);
                if (supported.signum() == 0) {
                    tracker.resetProgress(error);
                }
            }
        };
    }

    public static ILongInputHandler<ChemicalStack> chemical(ILongInputHandler<ChemicalStack> original,
            Object store, CachedRecipe.OperationTracker.RecipeError error, boolean constant) {
        return new ChemicalHandler(original, store, error, constant);
    }

    /**
     * For chemical inputs, getInput and getRecipeInput keep the original behaviour even when
     * exact. Only use, the support calculation and the BigInteger entry point change.
     */
    private static final class ChemicalHandler implements ILongInputHandler<ChemicalStack>, NativeExactChemicalHandler {
        private final ILongInputHandler<ChemicalStack> original;
        private final Object store;
        private final CachedRecipe.OperationTracker.RecipeError error;
        /**
         * When true, a store that supports no operations sets the tracker to zero operations
         * instead of resetting progress with the error.
         */
        private final boolean constant;

        ChemicalHandler(ILongInputHandler<ChemicalStack> original, Object store,
                CachedRecipe.OperationTracker.RecipeError error, boolean constant) {
            this.original = original;
            this.store = store;
            this.error = error;
            this.constant = constant;
        }

        @Override
        public boolean parallelapi$exactChemicalEnabled() {
            return exact(store) != null;
        }

        @Override
        public void parallelapi$useChemical(ChemicalStack input, BigInteger operations) {
            NativeResourceStorage<ChemicalStack> storage = exact(store);
            if (storage == null) {
                throw new IllegalStateException("Exact chemical handler disabled");
            }
            BigInteger cost = BigInteger.valueOf(input.getAmount()).multiply(operations);
            if (!storage.parallelapi$consumeForRecipe(cost, false).equals(cost)) {
                throw new IllegalStateException("Mekanism exact chemical input changed after batch validation");
            }
        }

        @Override
        public ChemicalStack getInput() {
            return original.getInput();
        }

        @Override
        public ChemicalStack getRecipeInput(InputIngredient<ChemicalStack> ingredient) {
            return original.getRecipeInput(ingredient);
        }

        @Override
        public void use(ChemicalStack input, long operations) {
            NativeResourceStorage<ChemicalStack> storage = exact(store);
            if (storage == null) {
                original.use(input, operations);
                return;
            }
            BigInteger cost = BigInteger.valueOf(input.getAmount()).multiply(NativeRecipeBatch.operations(operations));
            if (!storage.parallelapi$consumeForRecipe(cost, false).equals(cost)) {
                throw new IllegalStateException("Mekanism exact chemical input changed after batch validation");
            }
        }

        @Override
        public void calculateOperationsCanSupport(CachedRecipe.OperationTracker tracker,
                ChemicalStack input, long usage) {
            NativeResourceStorage<ChemicalStack> storage = exact(store);
            if (storage == null) {
                original.calculateOperationsCanSupport(tracker, input, usage);
                NativeRecipeBatch.legacyBound(tracker);
                return;
            }
            if (usage <= 0) {
                return;
            }
            // The same floor division as the item path, using the chemical stack's amount per
            // input. For example, 500 stored at 20 per input with usage 5 supports 5.
            BigInteger unit = BigInteger.valueOf(input.getAmount()).multiply(BigInteger.valueOf(usage));
            BigInteger supported = unit.signum() == 0 || !storage.parallelapi$compatible(input)
                    ? BigInteger.ZERO : storage.parallelapi$consumeForRecipe(storage.parallelapi$amount(), true).divide(unit);
            NativeRecipeBatch.bound(tracker, supported);
            if (supported.signum() == 0) {
                if (constant) {
                    tracker.updateOperations(0);
                } else {
                    tracker.resetProgress(error);
                }
            }
        }
    }
}
