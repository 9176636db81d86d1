// Stand-in for Mekanism's mekanism.common.attachments.containers.ContainerType: the kinds of contents a machine
// has (items, fluids, chemicals, energy), each with the key it is saved under.
package mekanism.common.attachments.containers;

import mekanism.api.chemical.IChemicalTank;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;

public final class ContainerType<CONTAINER, ATTACHMENT, HANDLER> {
    public static final ContainerType<IInventorySlot, Object, Object> ITEM = new ContainerType<>("Items");
    public static final ContainerType<IExtendedFluidTank, Object, Object> FLUID = new ContainerType<>("FluidTanks");
    public static final ContainerType<IChemicalTank, Object, Object> CHEMICAL = new ContainerType<>("ChemicalTanks");
    /**
     * There is no HEAT kind here, unlike Mekanism's ContainerType, which also covers heat
     * capacitors.
     */
    public static final ContainerType<IEnergyContainer, Object, Object> ENERGY = new ContainerType<>("EnergyContainers");

    private final String tag;

    private ContainerType(String tag) { this.tag = tag; }

    /** The NBT key the containers of this kind are saved under. */
    public String getTag() { return tag; }
}
