// Stand-in for Mekanism's mekanism.common.upgrade.MachineUpgradeData: the slots, energy and progress of a
// machine or factory being upgraded.
package mekanism.common.upgrade;

import java.util.List;

import mekanism.api.inventory.IInventorySlot;

public class MachineUpgradeData implements IUpgradeData {
    public final List<IInventorySlot> inputSlots;
    public final List<IInventorySlot> outputSlots;
    public final long energy;
    public final int[] progress;
    public final boolean sorting;

    public MachineUpgradeData(List<IInventorySlot> inputSlots, List<IInventorySlot> outputSlots, long energy, int[] progress, boolean sorting) {
        this.inputSlots = List.copyOf(inputSlots);
        this.outputSlots = List.copyOf(outputSlots);
        this.energy = energy;
        this.progress = progress.clone();
        this.sorting = sorting;
    }
}
