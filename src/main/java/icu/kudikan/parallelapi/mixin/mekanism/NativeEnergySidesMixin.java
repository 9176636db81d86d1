/*
 * Answers whether a Mekanism tile lets energy in (insert true) or out through a given side by
 * asking the energy container holder reached through the tile's energy handler manager.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.mekanism.NativeSidedEnergyAccess;

import mekanism.common.capabilities.holder.energy.IEnergyContainerHolder;
import mekanism.common.capabilities.resolver.manager.EnergyHandlerManager;

import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/** Implements directional native energy queries for Mekanism tile entities. */
@Pseudo
@Mixin(targets = "mekanism.common.tile.base.TileEntityMekanism", remap = false)
public abstract class NativeEnergySidesMixin implements NativeSidedEnergyAccess {
    @Shadow @Final protected EnergyHandlerManager energyHandlerManager;

    @Override
    public boolean parallelapi$allowsEnergy(Direction side, boolean insert) {
        // A null side, a missing manager or a missing holder all mean no access.
        if (side == null || this.energyHandlerManager == null) return false;
        IEnergyContainerHolder holder = ((EnergyHolderAccessor) this.energyHandlerManager).parallelapi$holder();
        return holder != null && (insert ? holder.canInsert(side) : holder.canExtract(side));
    }
}
