// Stand-in for Mekanism's mekanism.common.capabilities.energy.MachineEnergyContainer: a machine's buffer whose
// per-tick use is read by its machine's recipe; pipes may insert but not extract.
package mekanism.common.capabilities.energy;

import mekanism.api.IContentsListener;

public class MachineEnergyContainer extends BasicEnergyContainer {
    private final long baseMaxEnergy;
    private final long energyPerTick;

    protected MachineEnergyContainer(long maxEnergy, long energyPerTick, IContentsListener listener) {
        super(maxEnergy, INTERNAL_ONLY, ALWAYS, listener);
        this.baseMaxEnergy = maxEnergy;
        this.energyPerTick = energyPerTick;
    }

    public static MachineEnergyContainer input(long maxEnergy, long energyPerTick, IContentsListener listener) {
        return new MachineEnergyContainer(maxEnergy, energyPerTick, listener);
    }

    /** The upgrade-adjusted maximum (there are no upgrades here, so the base). */
    @Override
    public long getMaxEnergy() { return baseMaxEnergy; }

    /** The maximum before upgrades. */
    public long getBaseMaxEnergy() { return baseMaxEnergy; }

    /**
     * Fixed in this stub, while in Mekanism the per-tick use follows the machine's upgrades.
     */
    public long getEnergyPerTick() { return energyPerTick; }
}
