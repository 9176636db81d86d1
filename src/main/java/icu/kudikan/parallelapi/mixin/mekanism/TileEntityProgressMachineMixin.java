/*
 * Adds the NativeMekanismRecipeMachine marker to Mekanism progress-machine tiles so
 * RecipeTakeover.family classifies them as the Mekanism family.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.NativeMekanismRecipeMachine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "mekanism.common.tile.prefab.TileEntityProgressMachine", remap = false)
public abstract class TileEntityProgressMachineMixin implements NativeMekanismRecipeMachine {
}
