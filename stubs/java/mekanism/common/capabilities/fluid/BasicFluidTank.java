// Stand-in for Mekanism's mekanism.common.capabilities.fluid.BasicFluidTank: a tank that stores one FluidStack
// up to an int capacity, with insert/extract rules and rates per AutomationType.
package mekanism.common.capabilities.fluid;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.api.fluid.IExtendedFluidTank;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public class BasicFluidTank implements IExtendedFluidTank {
    public static final BiPredicate<FluidStack, AutomationType> ALWAYS = (stack, automation) -> true;
    public static final BiPredicate<FluidStack, AutomationType> INTERNAL_ONLY = (stack, automation) -> automation != AutomationType.EXTERNAL;

    protected FluidStack stored = FluidStack.EMPTY;
    protected final BiPredicate<FluidStack, AutomationType> canExtract;
    protected final BiPredicate<FluidStack, AutomationType> canInsert;
    private final Predicate<FluidStack> validator;
    private final IContentsListener listener;
    private final int capacity;
    private final int rate;

    protected BasicFluidTank(int capacity, int rate, BiPredicate<FluidStack, AutomationType> canExtract,
            BiPredicate<FluidStack, AutomationType> canInsert, Predicate<FluidStack> validator, IContentsListener listener) {
        this.capacity = capacity;
        this.rate = rate;
        this.canExtract = canExtract;
        this.canInsert = canInsert;
        this.validator = validator;
        this.listener = listener;
    }

    public static BasicFluidTank create(int capacity, IContentsListener listener) {
        return new BasicFluidTank(capacity, Integer.MAX_VALUE, ALWAYS, ALWAYS, stack -> true, listener);
    }

    public static BasicFluidTank input(int capacity, Predicate<FluidStack> validator, IContentsListener listener) {
        return new BasicFluidTank(capacity, Integer.MAX_VALUE, INTERNAL_ONLY, ALWAYS, validator, listener);
    }

    public static BasicFluidTank output(int capacity, IContentsListener listener) {
        return new BasicFluidTank(capacity, Integer.MAX_VALUE, ALWAYS, INTERNAL_ONLY, stack -> true, listener);
    }

    /** Pipes move at most the rate per call; the machine itself is not limited. */
    protected int getInsertRate(@Nullable AutomationType automationType) {
        // In this stub only EXTERNAL calls are held to the rate, in both getInsertRate and
        // getExtractRate; Mekanism's tank lifts the limit only for a null or MANUAL automation
        // type, so there INTERNAL moves are rate-limited and MANUAL ones are not, while here it is
        // the other way round.
        return automationType == AutomationType.EXTERNAL ? rate : Integer.MAX_VALUE;
    }

    protected int getExtractRate(@Nullable AutomationType automationType) {
        return automationType == AutomationType.EXTERNAL ? rate : Integer.MAX_VALUE;
    }

    @Override
    public FluidStack getFluid() { return stored; }

    @Override
    public int getFluidAmount() { return stored.getAmount(); }

    @Override
    public int getCapacity() { return capacity; }

    @Override
    public boolean isFluidValid(FluidStack stack) { return validator.test(stack); }

    @Override
    public void setStack(FluidStack stack) { setStack(stack, true); }

    @Override
    public void setStackUnchecked(FluidStack stack) { setStack(stack, false); }

    private void setStack(FluidStack stack, boolean validate) {
        if (stack.isEmpty()) {
            stored = FluidStack.EMPTY;
        } else if (!validate || isFluidValid(stack)) {
            stored = stack.copyWithAmount(stack.getAmount());
        } else {
            throw new RuntimeException("Invalid fluid for tank: " + stack);
        }
        onContentsChanged();
    }

    @Override
    public FluidStack insert(FluidStack stack, Action action, AutomationType automationType) {
        if (stack.isEmpty() || !isFluidValid(stack) || !canInsert.test(stack, automationType)) return stack;
        if (!stored.isEmpty() && !FluidStack.isSameFluidSameComponents(stored, stack)) return stack;
        int room = getCapacity() - getFluidAmount();
        int toAdd = Math.min(Math.min(stack.getAmount(), room), getInsertRate(automationType));
        if (toAdd <= 0) return stack;
        if (action.execute()) {
            stored = stack.copyWithAmount(getFluidAmount() + toAdd);
            onContentsChanged();
        }
        return toAdd == stack.getAmount() ? FluidStack.EMPTY : stack.copyWithAmount(stack.getAmount() - toAdd);
    }

    @Override
    public FluidStack extract(int amount, Action action, AutomationType automationType) {
        if (stored.isEmpty() || amount < 1 || !canExtract.test(stored, automationType)) return FluidStack.EMPTY;
        int removed = Math.min(Math.min(amount, getFluidAmount()), getExtractRate(automationType));
        if (removed <= 0) return FluidStack.EMPTY;
        FluidStack result = stored.copyWithAmount(removed);
        if (action.execute()) {
            int left = getFluidAmount() - removed;
            stored = left <= 0 ? FluidStack.EMPTY : stored.copyWithAmount(left);
            onContentsChanged();
        }
        return result;
    }

    @Override
    public int setStackSize(int amount, Action action) {
        if (stored.isEmpty()) return 0;
        if (amount <= 0) {
            if (action.execute()) setEmpty();
            return 0;
        }
        int size = Math.min(amount, getCapacity());
        if (action.execute() && size != getFluidAmount()) {
            stored = stored.copyWithAmount(size);
            onContentsChanged();
        }
        return size;
    }

    @Override
    public int growStack(int amount, Action action) {
        int before = getFluidAmount();
        if (before == 0 || amount == 0) return 0;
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
