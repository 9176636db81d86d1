// Stand-in for Mekanism's mekanism.common.capabilities.fluid.VariableCapacityFluidTank: a tank whose capacity
// is read from a supplier each time (for example it grows with upgrades).
package mekanism.common.capabilities.fluid;

import java.util.function.IntSupplier;
import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.IContentsListener;

import net.neoforged.neoforge.fluids.FluidStack;

public class VariableCapacityFluidTank extends BasicFluidTank {
    private final IntSupplier capacity;

    protected VariableCapacityFluidTank(IntSupplier capacity, Predicate<FluidStack> validator, IContentsListener listener) {
        super(capacity.getAsInt(), Integer.MAX_VALUE, ALWAYS, ALWAYS, validator, listener);
        this.capacity = capacity;
    }

    public static VariableCapacityFluidTank create(IntSupplier capacity, Predicate<FluidStack> validator, IContentsListener listener) {
        return new VariableCapacityFluidTank(capacity, validator, listener);
    }

    @Override
    public int getCapacity() { return capacity.getAsInt(); }

    /** Like the base one, but a shrunk capacity trims the contents to it. */
    @Override
    public int setStackSize(int amount, Action action) {
        if (stored.isEmpty()) return 0;
        int size = Math.max(0, Math.min(amount, getCapacity()));
        if (size == 0) {
            if (action.execute()) setEmpty();
            return 0;
        }
        if (action.execute() && size != stored.getAmount()) {
            stored = stored.copyWithAmount(size);
            onContentsChanged();
        }
        return size;
    }
}
