// Stand-in for Mekanism's energy container holder: keeps a machine's energy containers and the sides on which
// energy may go in or out (null side = the machine itself, which sees everything).
package mekanism.common.capabilities.holder.energy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import mekanism.api.energy.IEnergyContainer;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public class EnergyContainerHolder implements IEnergyContainerHolder {
    private final List<IEnergyContainer> containers = new ArrayList<>();
    private final Set<Direction> inputSides = EnumSet.allOf(Direction.class);
    private final Set<Direction> outputSides = EnumSet.noneOf(Direction.class);

    public <C extends IEnergyContainer> C addContainer(C container) {
        containers.add(container);
        return container;
    }

    /** Sets which sides accept energy and which give it out. */
    public void configureSides(Set<Direction> inputs, Set<Direction> outputs) {
        inputSides.clear();
        inputSides.addAll(inputs);
        outputSides.clear();
        outputSides.addAll(outputs);
    }

    @Override
    public List<IEnergyContainer> getEnergyContainers(@Nullable Direction side) {
        if (side != null && !inputSides.contains(side) && !outputSides.contains(side)) return List.of();
        return Collections.unmodifiableList(containers);
    }

    @Override
    public boolean canInsert(@Nullable Direction side) { return side == null || inputSides.contains(side); }

    @Override
    public boolean canExtract(@Nullable Direction side) { return side == null || outputSides.contains(side); }
}
