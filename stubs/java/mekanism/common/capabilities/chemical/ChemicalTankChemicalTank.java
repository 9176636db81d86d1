// Stand-in for Mekanism's mekanism.common.capabilities.chemical.ChemicalTankChemicalTank: the tank of a
// Chemical Tank block (tiered capacity and output rate). parallelapi only tests instanceof on it.
package mekanism.common.capabilities.chemical;

import mekanism.api.IContentsListener;
import mekanism.api.chemical.BasicChemicalTank;

public class ChemicalTankChemicalTank extends BasicChemicalTank {
    protected ChemicalTankChemicalTank(long capacity, long rate, IContentsListener listener) {
        super(capacity, rate, ALWAYS, ALWAYS, stack -> true, listener);
    }

    public static ChemicalTankChemicalTank create(long capacity, long rate, IContentsListener listener) {
        return new ChemicalTankChemicalTank(capacity, rate, listener);
    }
}
