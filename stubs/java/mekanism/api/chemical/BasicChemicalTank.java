// Stand-in for Mekanism's mekanism.api.chemical.BasicChemicalTank: a tank that stores one ChemicalStack up to a
// long capacity, with insert/extract rules and rates per AutomationType. Field names follow parallelapi's mixin.
package mekanism.api.chemical;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class BasicChemicalTank implements IChemicalTank {
    public static final BiPredicate<ChemicalStack, AutomationType> ALWAYS = (stack, automation) -> true;
    public static final BiPredicate<ChemicalStack, AutomationType> INTERNAL_ONLY = (stack, automation) -> automation != AutomationType.EXTERNAL;

    protected ChemicalStack stored = ChemicalStack.EMPTY;
    protected final BiPredicate<ChemicalStack, AutomationType> canExtractModern;
    protected final BiPredicate<ChemicalStack, AutomationType> canInsertModern;
    private final Predicate<ChemicalStack> validator;
    private final IContentsListener listener;
    private final long capacity;
    private final long rate;

    protected BasicChemicalTank(long capacity, long rate, BiPredicate<ChemicalStack, AutomationType> canExtract,
            BiPredicate<ChemicalStack, AutomationType> canInsert, Predicate<ChemicalStack> validator, IContentsListener listener) {
        this.capacity = capacity;
        this.rate = rate;
        this.canExtractModern = canExtract;
        this.canInsertModern = canInsert;
        this.validator = validator;
        this.listener = listener;
    }

    public static BasicChemicalTank create(long capacity, IContentsListener listener) {
        return new BasicChemicalTank(capacity, Long.MAX_VALUE, ALWAYS, ALWAYS, stack -> true, listener);
    }

    public static BasicChemicalTank input(long capacity, Predicate<ChemicalStack> validator, IContentsListener listener) {
        return new BasicChemicalTank(capacity, Long.MAX_VALUE, INTERNAL_ONLY, ALWAYS, validator, listener);
    }

    public static BasicChemicalTank output(long capacity, IContentsListener listener) {
        return new BasicChemicalTank(capacity, Long.MAX_VALUE, ALWAYS, INTERNAL_ONLY, stack -> true, listener);
    }

    protected long getInsertRate(@Nullable AutomationType automationType) {
        // Only EXTERNAL access is held to the rate in this stub, so INTERNAL gets Long.MAX_VALUE
        // too; Mekanism's tank lets only null or MANUAL access bypass the rate and holds INTERNAL
        // to it. The same goes for getExtractRate below.
        return automationType == AutomationType.EXTERNAL ? rate : Long.MAX_VALUE;
    }

    protected long getExtractRate(@Nullable AutomationType automationType) {
        return automationType == AutomationType.EXTERNAL ? rate : Long.MAX_VALUE;
    }

    @Override
    public ChemicalStack getStack() { return stored; }

    @Override
    public long getStored() { return stored.getAmount(); }

    @Override
    public long getCapacity() { return capacity; }

    @Override
    public boolean isValid(ChemicalStack stack) { return validator.test(stack); }

    @Override
    public void setStack(ChemicalStack stack) { setStack(stack, true); }

    @Override
    public void setStackUnchecked(ChemicalStack stack) { setStack(stack, false); }

    private void setStack(ChemicalStack stack, boolean validate) {
        if (stack.isEmpty()) {
            stored = ChemicalStack.EMPTY;
        } else if (!validate || isValid(stack)) {
            stored = stack.copy();
        } else {
            throw new RuntimeException("Invalid chemical for tank: " + stack);
        }
        onContentsChanged();
    }

    @Override
    public ChemicalStack insert(ChemicalStack stack, Action action, AutomationType automationType) {
        if (stack.isEmpty() || !isValid(stack) || !canInsertModern.test(stack, automationType)) return stack;
        if (!stored.isEmpty() && !ChemicalStack.isSameChemical(stored, stack)) return stack;
        long room = getCapacity() - getStored();
        long toAdd = Math.min(Math.min(stack.getAmount(), room), getInsertRate(automationType));
        if (toAdd <= 0) return stack;
        if (action.execute()) {
            stored = stack.copyWithAmount(getStored() + toAdd);
            onContentsChanged();
        }
        return toAdd == stack.getAmount() ? ChemicalStack.EMPTY : stack.copyWithAmount(stack.getAmount() - toAdd);
    }

    @Override
    public ChemicalStack extract(long amount, Action action, AutomationType automationType) {
        if (stored.isEmpty() || amount < 1 || !canExtractModern.test(stored, automationType)) return ChemicalStack.EMPTY;
        long removed = Math.min(Math.min(amount, getStored()), getExtractRate(automationType));
        if (removed <= 0) return ChemicalStack.EMPTY;
        ChemicalStack result = stored.copyWithAmount(removed);
        if (action.execute()) {
            long left = getStored() - removed;
            stored = left <= 0 ? ChemicalStack.EMPTY : stored.copyWithAmount(left);
            onContentsChanged();
        }
        return result;
    }

    @Override
    public long setStackSize(long amount, Action action) {
        if (stored.isEmpty()) return 0L;
        if (amount <= 0) {
            if (action.execute()) setEmpty();
            return 0L;
        }
        long size = Math.min(amount, getCapacity());
        if (action.execute() && size != getStored()) {
            stored = stored.copyWithAmount(size);
            onContentsChanged();
        }
        return size;
    }

    @Override
    public long growStack(long amount, Action action) {
        long before = getStored();
        if (before == 0 || amount == 0) return 0L;
        if (amount > 0) amount = Math.min(amount, getInsertRate(null));
        else amount = Math.max(amount, -getExtractRate(null));
        return setStackSize(before + amount, action) - before;
    }

    @Override
    public void onContentsChanged() {
        if (listener != null) listener.onContentsChanged();
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (!stored.isEmpty()) tag.put(STORED_KEY, stored.save(provider));
        return tag;
    }
}
