// Stand-in for Mekanism's mekanism.api.fluid.IExtendedFluidTank: one fluid tank of a machine (int mB).
package mekanism.api.fluid;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.fluids.FluidStack;

public interface IExtendedFluidTank extends INBTSerializable<CompoundTag>, IContentsListener {
    String STORED_KEY = "stored";

    FluidStack getFluid();

    int getFluidAmount();

    int getCapacity();

    boolean isFluidValid(FluidStack stack);

    /** Replaces the contents, checking validity. */
    void setStack(FluidStack stack);

    /** Replaces the contents without the validity check (used when loading). */
    void setStackUnchecked(FluidStack stack);

    FluidStack insert(FluidStack stack, Action action, AutomationType automationType);

    FluidStack extract(int amount, Action action, AutomationType automationType);

    int setStackSize(int amount, Action action);

    int growStack(int amount, Action action);

    default boolean isEmpty() { return getFluid().isEmpty(); }

    default void setEmpty() { setStack(FluidStack.EMPTY); }

    default int getNeeded() { return Math.max(0, getCapacity() - getFluidAmount()); }

    default int shrinkStack(int amount, Action action) { return -growStack(-amount, action); }

    @Override
    default void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        setStackUnchecked(tag.contains(STORED_KEY) ? FluidStack.parseOptional(provider, tag.getCompound(STORED_KEY)) : FluidStack.EMPTY);
    }
}
