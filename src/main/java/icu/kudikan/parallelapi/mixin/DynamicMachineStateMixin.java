/*
 * Gives every block entity a lazily created store of exact resources and ties it into saving,
 * loading and level attachment. Saving and loading touch the extra data only when AeExactAccess
 * marks the entity dynamic. Each time a level is set, the entity is passed to TakeoverDiagnostics.
 */
package icu.kudikan.parallelapi.mixin;

import icu.kudikan.parallelapi.ae2.AeExactAccess;
import icu.kudikan.parallelapi.ae2.AeExactProcessing;
import icu.kudikan.parallelapi.ae2.AeExactResources;
import icu.kudikan.parallelapi.takeover.DynamicMachineState;
import icu.kudikan.parallelapi.takeover.TakeoverDiagnostics;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockEntity.class)
public abstract class DynamicMachineStateMixin implements DynamicMachineState {
  /**
   * Stays null until first requested through parallelapi$dynamicResources. The peek method returns
   * it without creating it.
   */
  @Unique private AeExactResources parallelapi$dynamic;

  @Override
  public AeExactResources parallelapi$peekDynamicResources() {
    return parallelapi$dynamic;
  }

  @Override
  public AeExactResources parallelapi$dynamicResources(int slots) {
    // The first call fixes the slot count. A later call with a different count throws instead of
    // resizing, so stored contents are never reshaped to a new layout.
    if (parallelapi$dynamic == null) {
      parallelapi$dynamic = new AeExactResources(slots, 1);
    }
    if (parallelapi$dynamic.items.length != slots) {
      throw new IllegalStateException("Recipe inventory layout changed");
    }
    return parallelapi$dynamic;
  }

  /**
   * Runs after both save paths return, so the exact data is added to the finished tag.
   */
  @Inject(method = {"saveWithoutMetadata", "saveCustomOnly"}, at = @At("RETURN"))
  private void parallelapi$save(HolderLookup.Provider registries, CallbackInfoReturnable<CompoundTag> cir) {
    if (AeExactAccess.dynamic(this)) {
      AeExactProcessing.save(this, cir.getReturnValue(), registries);
    }
  }

  /**
   * TAIL placement applies the exact data after the entity's own fields have loaded.
   */
  @Inject(method = {"loadWithComponents", "loadCustomOnly"}, at = @At("TAIL"))
  private void parallelapi$load(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
    if (AeExactAccess.dynamic(this)) {
      AeExactProcessing.load(this, tag, registries);
    }
  }

  @Inject(method = "setLevel", at = @At("TAIL"))
  private void parallelapi$diagnose(Level level, CallbackInfo ci) {
    TakeoverDiagnostics.observe((BlockEntity) (Object) this);
  }
}
