// Stand-in for Mekanism's mekanism.common.capabilities.chemical.VariableCapacityChemicalTank: a chemical tank
// whose capacity is read from a supplier each time.
package mekanism.common.capabilities.chemical;

import java.util.function.LongSupplier;
import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.IContentsListener;
import mekanism.api.chemical.BasicChemicalTank;
import mekanism.api.chemical.ChemicalStack;

public class VariableCapacityChemicalTank extends BasicChemicalTank {
    private final LongSupplier capacity;

    protected VariableCapacityChemicalTank(LongSupplier capacity, Predicate<ChemicalStack> validator, IContentsListener listener) {
        super(capacity.getAsLong(), Long.MAX_VALUE, ALWAYS, ALWAYS, validator, listener);
        this.capacity = capacity;
    }

    public static VariableCapacityChemicalTank create(LongSupplier capacity, Predicate<ChemicalStack> validator, IContentsListener listener) {
        return new VariableCapacityChemicalTank(capacity, validator, listener);
    }

    @Override
    public long getCapacity() { return capacity.getAsLong(); }

    /** Like the base one, but a shrunk capacity trims the contents to it. */
    @Override
    public long setStackSize(long amount, Action action) {
        if (stored.isEmpty()) return 0L;
        long size = Math.max(0L, Math.min(amount, getCapacity()));
        if (size == 0L) {
            if (action.execute()) setEmpty();
            return 0L;
        }
        if (action.execute() && size != stored.getAmount()) {
            stored = stored.copyWithAmount(size);
            onContentsChanged();
        }
        return size;
    }
}
