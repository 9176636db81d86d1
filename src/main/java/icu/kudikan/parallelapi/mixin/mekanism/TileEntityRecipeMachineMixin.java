/*
 * Adds the NativeMekanismRecipeMachine marker to Mekanism recipe-machine tiles, so RecipeTakeover
 * treats them as the Mekanism family.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.NativeMekanismRecipeMachine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "mekanism.common.tile.prefab.TileEntityRecipeMachine", remap = false)
public abstract class TileEntityRecipeMachineMixin implements NativeMekanismRecipeMachine {
}
