// Stand-in for Mekanism's mekanism.common.capabilities.energy.MachineEnergyContainer: a machine's buffer whose
// maximum and per-tick use can be changed by upgrades; pipes may insert but not extract.
package mekanism.common.capabilities.energy;

import mekanism.api.IContentsListener;

public class MachineEnergyContainer extends BasicEnergyContainer {
    private final long baseMaxEnergy;
    private final long baseEnergyPerTick;
    private long currentMaxEnergy;
    private long energyPerTick;

    protected MachineEnergyContainer(long maxEnergy, long energyPerTick, IContentsListener listener) {
        super(maxEnergy, INTERNAL_ONLY, ALWAYS, listener);
        this.baseMaxEnergy = maxEnergy;
        this.currentMaxEnergy = maxEnergy;
        this.baseEnergyPerTick = energyPerTick;
        this.energyPerTick = energyPerTick;
    }

    public static MachineEnergyContainer input(long maxEnergy, long energyPerTick, IContentsListener listener) {
        return new MachineEnergyContainer(maxEnergy, energyPerTick, listener);
    }

    /** The upgrade-adjusted maximum. */
    @Override
    public long getMaxEnergy() { return currentMaxEnergy; }

    /** The maximum before upgrades. */
    public long getBaseMaxEnergy() { return baseMaxEnergy; }

    public long getEnergyPerTick() { return energyPerTick; }

    public long getBaseEnergyPerTick() { return baseEnergyPerTick; }

    /** Applies an upgrade-changed maximum; stored energy above it is trimmed. */
    public void updateMaxEnergy(long maxEnergy) {
        currentMaxEnergy = Math.max(0L, maxEnergy);
        if (getEnergy() > currentMaxEnergy) setEnergy(currentMaxEnergy);
    }

    public void updateEnergyPerTick(long energyPerTick) { this.energyPerTick = Math.max(0L, energyPerTick); }
}
