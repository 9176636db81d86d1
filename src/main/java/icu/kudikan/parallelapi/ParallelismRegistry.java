package icu.kudikan.parallelapi;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;

/**
 * Thread-safe registry for parallelism providers.
 * Providers can be registered and queried from any thread.
 */
public final class ParallelismRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger("parallelapi");
    /**
     * Copy-on-write array: writers replace it under the class lock, so readers can iterate a
     * snapshot without locking.
     */
    private static volatile ParallelismProvider[] providers = new ParallelismProvider[0];
    private static final Set<ParallelismProvider> REPORTED_FAILURES =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private ParallelismRegistry() {}

    /**
     * Registers a provider. If the provider is already registered (object identity), it is ignored.
     * @return true if newly added, false if already present.
     */
    public static synchronized boolean registerProvider(ParallelismProvider provider) {
        Objects.requireNonNull(provider, "provider");
        for (ParallelismProvider existing : providers) {
            if (existing == provider) return false;
        }
        ParallelismProvider[] next = new ParallelismProvider[providers.length + 1];
        System.arraycopy(providers, 0, next, 0, providers.length);
        next[providers.length] = provider;
        providers = next;
        return true;
    }

    /**
     * Unregisters a provider by object identity. Missing providers are ignored.
     */
    public static synchronized void unregisterProvider(ParallelismProvider provider) {
        if (provider == null) return;
        int index = -1;
        for (int i = 0; i < providers.length; i++) {
            if (providers[i] == provider) {
                index = i;
                break;
            }
        }
        if (index < 0) return;
        ParallelismProvider[] next = new ParallelismProvider[providers.length - 1];
        System.arraycopy(providers, 0, next, 0, index);
        // Shifts the tail left over the removed slot; for example removing index 1 from a length
        // of 4 copies two entries.
        System.arraycopy(providers, index + 1, next, index, next.length - index);
        providers = next;
    }

    /**
     * @return true if any providers are registered.
     */
    public static boolean hasProviders() {
        return providers.length > 0;
    }

    /**
     * @return number of providers currently registered.
     */
    public static int providerCount() {
        return providers.length;
    }

    /**
     * Computes the exact parallelism multiplier across all registered providers for a given block entity.
     * - Ignores null or zero results and providers that throw
     * - Multiplies all non-zero results together for the same machine
     */
    public static AbsoluteInteger multiplierFor(BlockEntity machineBlockEntity) {
        if (machineBlockEntity == null || providers.length == 0) return ParallelNumbers.one();
        AbsoluteInteger result = null;
        for (ParallelismProvider provider : providers) {
            AbsoluteInteger value;
            try {
                value = provider.getParallelismMultiplier(machineBlockEntity);
            } catch (Exception failure) {
                reportProviderFailure(provider, machineBlockEntity, failure);
                continue;
            }
            if (value == null || value.isZero()) continue;
            // The first result is copied so that later multiplications never change a provider's
            // own object.
            result = result == null ? value.copy() : ParallelNumbers.multiply(result, value);
        }
        // With no usable result, the multiplier is one, not zero.
        return result == null ? ParallelNumbers.one() : result;
    }

    private static void reportProviderFailure(ParallelismProvider provider, BlockEntity machine, Throwable failure) {
        if (REPORTED_FAILURES.add(provider)) {
            LOGGER.error(
                    "Parallelism provider {} failed for {}; treating it as no boost and continuing with the remaining providers. This is reported once per provider.",
                    provider.getClass().getName(), machine, failure);
        }
    }

    /**
     * Applies all providers to a base parallelism and returns the product.
     */
    public static AbsoluteInteger apply(BlockEntity machineBlockEntity, AbsoluteInteger baseParallelism) {
        Objects.requireNonNull(baseParallelism, "baseParallelism");
        // Returns a copy even when there is nothing to apply, so callers can mutate the result
        // freely.
        if (machineBlockEntity == null || providers.length == 0) return baseParallelism.copy();
        return ParallelNumbers.multiply(baseParallelism, multiplierFor(machineBlockEntity));
    }
}
