// Stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.IFluidHandler: tanked fluid access.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Fills from {@code resource}; returns the amount (that would be) filled. */
    int fill(FluidStack resource, FluidAction action);

    /** Drains fluid matching {@code resource}, up to its amount; returns what was (or would be) drained. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains up to {@code maxDrain} of whatever is stored; returns what was (or would be) drained. */
    FluidStack drain(int maxDrain, FluidAction action);

    enum FluidAction {
        EXECUTE,
        SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }

        public boolean simulate() {
            return this == SIMULATE;
        }
    }
}
