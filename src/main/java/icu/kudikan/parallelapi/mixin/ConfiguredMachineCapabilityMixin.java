/*
 * Hooks the return of every block capability lookup. For item handler and energy storage lookups
 * on machines that AeExactAccess reports as both supported and managed, it swaps the native result
 * for exact-amount replacements. Other capabilities, null results and contexts that are neither
 * null nor a Direction pass through unchanged.
 */
package icu.kudikan.parallelapi.mixin;

import icu.kudikan.parallelapi.ae2.AeExactAccess;
import icu.kudikan.parallelapi.ae2.AeExactCapabilities;
import icu.kudikan.parallelapi.ae2.AeExactInventory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BlockCapability.class, remap = false)
public abstract class ConfiguredMachineCapabilityMixin {
  @Inject(method = "getCapability", at = @At("RETURN"), cancellable = true)
  private void parallelapi$configuredEndpoint(
      Level level,
      BlockPos pos,
      BlockState state,
      BlockEntity machine,
      Object context,
      CallbackInfoReturnable<Object> cir) {
    // The mixin targets BlockCapability itself, so this cast yields the capability being queried,
    // which is then compared by identity against the two handled ones.
    var capability = (BlockCapability<?, ?>) (Object) this;
    if (capability != Capabilities.ItemHandler.BLOCK && capability != Capabilities.EnergyStorage.BLOCK) {
      return;
    }
    var original = cir.getReturnValue();
    if (original == null || context != null && !(context instanceof Direction)) {
      return;
    }
    // Lookups made without a block entity still resolve it from the level, so the managed check
    // can run.
    if (machine == null) {
      machine = level.getBlockEntity(pos);
    }
    if (!AeExactAccess.supported(machine) || !AeExactAccess.managed(machine)) {
      return;
    }
    var side = (Direction) context;
    if (capability == Capabilities.ItemHandler.BLOCK && original instanceof IItemHandler items) {
      cir.setReturnValue(AeExactInventory.wrap(machine, side, items));
    } else if (capability == Capabilities.EnergyStorage.BLOCK) {
      cir.setReturnValue(AeExactCapabilities.neoEnergy(machine, side));
    }
  }
}
