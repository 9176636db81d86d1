package icu.kudikan.parallelapi.mekanism;

import net.minecraft.core.Direction;

/** Lets side-specific energy containers allow or reject energy on a given side. */
public interface NativeSidedEnergyAccess {
    boolean parallelapi$allowsEnergy(Direction side, boolean insert);
}
