/*
 * Extends AE2 base block entities that AeExactAccess marks dynamic at four lifecycle points:
 * network writes, network reads, block drops and content clearing. AeExactSync appends its data
 * after AE2's own fields at the tail of writeToStream. The read hook therefore consumes it at the
 * tail of readFromStream, after AE2 has read its part in the same order.
 */
package icu.kudikan.parallelapi.mixin.ae2;

import icu.kudikan.parallelapi.ae2.AeExactAccess;
import icu.kudikan.parallelapi.ae2.AeExactSync;
import icu.kudikan.parallelapi.ae2.AeResourceDrops;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "appeng.blockentity.AEBaseBlockEntity", remap = false)
public abstract class ConfiguredAeLifecycleMixin {
  @Inject(method = "writeToStream", at = @At("TAIL"))
  private void parallelapi$write(RegistryFriendlyByteBuf buffer, CallbackInfo ci) {
    if (AeExactAccess.dynamic(this)) {
      AeExactSync.write(this, buffer);
    }
  }

  @Inject(method = "readFromStream", at = @At("TAIL"), cancellable = true)
  private void parallelapi$read(RegistryFriendlyByteBuf buffer, CallbackInfoReturnable<Boolean> cir) {
    if (AeExactAccess.dynamic(this)) {
      AeExactSync.read(this, buffer);
      // After exact data is read, the result is forced to true, overriding whatever AE2's own read
      // returned.
      cir.setReturnValue(true);
    }
  }

  @Inject(method = "addAdditionalDrops", at = @At("TAIL"))
  private void parallelapi$drops(Level level, BlockPos pos, List<ItemStack> drops, CallbackInfo ci) {
    if (!AeExactAccess.dynamic(this)) {
      return;
    }
    var packed = AeResourceDrops.pack(this);
    // An empty pack adds nothing, so blocks without stored resources drop only their usual items.
    if (!packed.isEmpty()) {
      drops.add(packed);
    }
  }

  @Inject(method = "clearContent", at = @At("TAIL"))
  private void parallelapi$clear(CallbackInfo ci) {
    if (AeExactAccess.dynamic(this)) {
      // Runs after AE2 empties its own content, so the exact resources are emptied in the same
      // call.
      AeExactAccess.resources(this).clear();
    }
  }
}
