/*
 * Exposes the private holder field of Mekanism's EnergyHandlerManager, so code cast to this
 * interface can read the manager's energy container holder.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import mekanism.common.capabilities.holder.energy.IEnergyContainerHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "mekanism.common.capabilities.resolver.manager.EnergyHandlerManager", remap = false)
public interface EnergyHolderAccessor {
    @Accessor("holder") IEnergyContainerHolder parallelapi$holder();
}
