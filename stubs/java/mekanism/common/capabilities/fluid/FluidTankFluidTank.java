// Stand-in for Mekanism's mekanism.common.capabilities.fluid.FluidTankFluidTank: the tank of a Fluid Tank block
// (a tiered tank whose rate is its tier's output). parallelapi only tests instanceof on it.
package mekanism.common.capabilities.fluid;

import mekanism.api.IContentsListener;

public class FluidTankFluidTank extends BasicFluidTank {
    protected FluidTankFluidTank(int capacity, int rate, IContentsListener listener) {
        super(capacity, rate, ALWAYS, ALWAYS, stack -> true, listener);
    }

    public static FluidTankFluidTank create(int capacity, int rate, IContentsListener listener) {
        return new FluidTankFluidTank(capacity, rate, listener);
    }
}
