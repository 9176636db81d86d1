/*
 * Intercepts ExtendedAE RecipeExecutor.execute and reads the executor's machine, maxTime and
 * energyMultiplier reflectively. An invalid contract is reported through TakeoverDiagnostics and
 * left to the original. Otherwise, an ordinary managed machine has its execution replaced by
 * AeExactProcessing.execute.
 */
package icu.kudikan.parallelapi.mixin.ae2;

import icu.kudikan.parallelapi.ae2.AeAccess;
import icu.kudikan.parallelapi.ae2.AeExactAccess;
import icu.kudikan.parallelapi.ae2.AeExactProcessing;
import icu.kudikan.parallelapi.takeover.TakeoverDiagnostics;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.glodblock.github.extendedae.util.RecipeExecutor", remap = false)
public abstract class ExtendedAeRecipeExecutorMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$exactExecute(int speed, boolean usePower, CallbackInfoReturnable<Object> cir) {
        Object machine = AeAccess.get(this, "machine");
        int duration = ((Number) AeAccess.get(this, "maxTime")).intValue();
        int energyMultiplier = ((Number) AeAccess.get(this, "energyMultiplier")).intValue();
        // && binds before ||. For example, maxTime 0 always fails, while an energyMultiplier of -1
        // fails only when usePower is true.
        if (duration <= 0 || usePower && energyMultiplier < 0) {
            if (machine instanceof BlockEntity host) {
                TakeoverDiagnostics.unsupported(host, "Invalid ordinary executor duration/energy contract", null);
            }
            // Returns without setting a value, so the original execute still runs after the
            // diagnostic.
            return;
        }
        if (AeExactProcessing.ordinary(machine) && AeExactAccess.managed(machine)) {
            cir.setReturnValue(AeExactProcessing.execute(this, machine, speed,
                    duration, energyMultiplier, usePower));
        }
    }
}
