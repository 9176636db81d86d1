// Stand-in for Mekanism's mekanism.api.chemical.IChemicalTank: one chemical tank of a machine (long mB).
package mekanism.api.chemical;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public interface IChemicalTank extends INBTSerializable<CompoundTag>, IContentsListener {
    String STORED_KEY = "stored";

    ChemicalStack getStack();

    long getStored();

    long getCapacity();

    boolean isValid(ChemicalStack stack);

    void setStack(ChemicalStack stack);

    void setStackUnchecked(ChemicalStack stack);

    ChemicalStack insert(ChemicalStack stack, Action action, AutomationType automationType);

    ChemicalStack extract(long amount, Action action, AutomationType automationType);

    long setStackSize(long amount, Action action);

    long growStack(long amount, Action action);

    default boolean isEmpty() { return getStack().isEmpty(); }

    default Chemical getChemical() { return getStack().getChemical(); }

    default void setEmpty() { setStack(ChemicalStack.EMPTY); }

    default long getNeeded() { return Math.max(0L, getCapacity() - getStored()); }

    default long shrinkStack(long amount, Action action) { return -growStack(-amount, action); }

    @Override
    default void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        setStackUnchecked(tag.contains(STORED_KEY) ? ChemicalStack.parseOptional(provider, tag.getCompound(STORED_KEY)) : ChemicalStack.EMPTY);
    }
}
