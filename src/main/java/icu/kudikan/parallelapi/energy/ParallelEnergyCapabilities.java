/*
 * Declares the sided NeoForge block capability through which blocks expose a
 * BigIntegerEnergyStorage, registered under the parallelapi:big_integer_energy id with a Direction
 * as context.
 */
package icu.kudikan.parallelapi.energy;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * NeoForge capability descriptors for energy integrations that need exact
 * finite unsigned values.
 */
public final class ParallelEnergyCapabilities {

    public static final BlockCapability<BigIntegerEnergyStorage, Direction> BIG_INTEGER_BLOCK_CAPABILITY =
            BlockCapability.createSided(
                    ResourceLocation
                            .fromNamespaceAndPath("parallelapi", "big_integer_energy"),
                    BigIntegerEnergyStorage.class
            );

    private ParallelEnergyCapabilities() {
    }
}
