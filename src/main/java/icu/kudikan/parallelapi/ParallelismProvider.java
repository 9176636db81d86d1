package icu.kudikan.parallelapi;

import net.minecraft.world.level.block.entity.BlockEntity;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;

/**
 * Exact multiplier contributed by an add-on. Returning null, zero or one adds no boost.
 */
@FunctionalInterface
public interface ParallelismProvider {
    /**
     * Called once per query; an exception is treated as no boost and is logged once per provider.
     */
    AbsoluteInteger getParallelismMultiplier(BlockEntity machineBlockEntity);
}
