// Stand-in for Mekanism's mekanism.common.capabilities.chemical.StackedWasteBarrel: the tank of a radioactive
// waste barrel (only radioactive chemicals go in). parallelapi only tests instanceof on it.
package mekanism.common.capabilities.chemical;

import mekanism.api.IContentsListener;
import mekanism.api.chemical.BasicChemicalTank;
import mekanism.api.chemical.ChemicalStack;

public class StackedWasteBarrel extends BasicChemicalTank {
    protected StackedWasteBarrel(long capacity, long rate, IContentsListener listener) {
        super(capacity, rate, ALWAYS, ALWAYS, ChemicalStack::isRadioactive, listener);
    }

    public static StackedWasteBarrel create(long capacity, long rate, IContentsListener listener) {
        return new StackedWasteBarrel(capacity, rate, listener);
    }
}
