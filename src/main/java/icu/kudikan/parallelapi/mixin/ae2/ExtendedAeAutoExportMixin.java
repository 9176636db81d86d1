/*
 * Intercepts the ExtendedAE helper that ejects an inventory into neighbouring blocks and first
 * offers the call, with the same arguments, to AeExactOutput.ordinary. A non-null result becomes
 * the helper's answer and cancels its own ejection. A null result lets the original run unchanged,
 * so only the calls that AeExactOutput answers are taken over.
 */
package icu.kudikan.parallelapi.mixin.ae2;

import icu.kudikan.parallelapi.ae2.AeExactOutput;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.glodblock.github.extendedae.util.FCUtil", remap = false)
public abstract class ExtendedAeAutoExportMixin {
  @Inject(method = "ejectInv", at = @At("HEAD"), cancellable = true, remap = false)
  private static void parallelapi$exactOutput(
      Level level,
      BlockPos pos,
      @Coerce Object source,
      Set<Direction> sides,
      Predicate<? super BlockEntity> excluded,
      CallbackInfoReturnable<Boolean> cir) {
    var result = AeExactOutput.ordinary(level, pos, source, sides, excluded);
    if (result != null) {
      cir.setReturnValue(result);
    }
  }
}
