// Stand-in for Mekanism's mekanism.api.energy.IEnergyContainer: a machine's energy buffer in joules (long).
package mekanism.api.energy;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public interface IEnergyContainer extends INBTSerializable<CompoundTag>, IContentsListener {
    long getEnergy();

    void setEnergy(long energy);

    long getMaxEnergy();

    /** Returns the part of amount that was NOT accepted. */
    long insert(long amount, Action action, AutomationType automationType);

    /** Returns the amount actually extracted. */
    long extract(long amount, Action action, AutomationType automationType);

    default boolean isEmpty() { return getEnergy() <= 0L; }

    default long getNeeded() { return Math.max(0L, getMaxEnergy() - getEnergy()); }

    default void setEmpty() { setEnergy(0L); }
}
