/*
 * Adds the NativeMekanismRecipeMachine marker to Mekanism factory tiles, which
 * RecipeTakeover.family maps to the Mekanism family.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.NativeMekanismRecipeMachine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "mekanism.common.tile.factory.TileEntityFactory", remap = false)
public abstract class TileEntityFactoryMixin implements NativeMekanismRecipeMachine {
}
