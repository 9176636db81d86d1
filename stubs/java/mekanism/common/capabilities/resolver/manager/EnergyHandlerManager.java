// Stand-in for Mekanism's mekanism.common.capabilities.resolver.manager.EnergyHandlerManager: hands out a machine's
// energy containers per side through its holder (parallelapi reads the holder field through an accessor).
package mekanism.common.capabilities.resolver.manager;

import java.util.List;

import mekanism.api.energy.IEnergyContainer;
import mekanism.common.capabilities.holder.energy.IEnergyContainerHolder;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public class EnergyHandlerManager {
    private final IEnergyContainerHolder holder;

    public EnergyHandlerManager(@Nullable IEnergyContainerHolder holder) { this.holder = holder; }

    public List<IEnergyContainer> getContainers(@Nullable Direction side) {
        return holder == null ? List.of() : holder.getEnergyContainers(side);
    }
}
