/*
 * Takes over hasCraftWork and tick on ExtendedAE inscriber threads whose host, read reflectively,
 * is a managed AeExactMachine. Each hook finds this thread's index in the host's threads array by
 * identity and passes that index as the slot to AeExactProcessing. Threads with other hosts run
 * the original methods.
 */
package icu.kudikan.parallelapi.mixin.ae2;

import icu.kudikan.parallelapi.ae2.AeAccess;
import icu.kudikan.parallelapi.ae2.AeExactAccess;
import icu.kudikan.parallelapi.ae2.AeExactMachine;
import icu.kudikan.parallelapi.ae2.AeExactProcessing;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.glodblock.github.extendedae.common.me.InscriberThread", remap = false)
public abstract class ExtendedAeInscriberParallelismMixin {
    @Inject(method = "hasCraftWork", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$pending(CallbackInfoReturnable<Boolean> cir) {
        Object host = AeAccess.get(this, "host");
        if (host instanceof AeExactMachine && AeExactAccess.managed(host)) {
            Object[] threads = (Object[]) AeAccess.get(host, "threads");
            for (int i = 0; i < threads.length; i++) {
                // Pending work can only force true; without it, the original hasCraftWork still
                // decides the answer.
                if (threads[i] == this && AeExactProcessing.pending(host, i)) {
                    cir.setReturnValue(true);
                    return;
                }
            }
        }
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$tick(CallbackInfoReturnable<Object> cir) {
        Object host = AeAccess.get(this, "host");
        if (host instanceof AeExactMachine && AeExactAccess.managed(host)) {
            Object[] threads = (Object[]) AeAccess.get(host, "threads");
            for (int i = 0; i < threads.length; i++) {
                if (threads[i] == this) {
                    // The index found here is the slot tickInscriber works on; for example, the
                    // third thread in the array ticks slot 2.
                    cir.setReturnValue(AeExactProcessing.tickInscriber(host, this, i));
                    return;
                }
            }
            // A managed host whose threads array lacks this thread throws instead of falling back
            // to the original tick.
            throw new IllegalStateException("ExtendedAE thread is not owned by its host");
        }
    }
}
