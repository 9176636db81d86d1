/*
 * Gives ExtendedAE's TileExInscriber a lazily created exact resource store and runs the AeExact
 * helpers around its lifecycle: inventory exposure, ticking preparation, save, load, drops, clear
 * and network sync. Per-thread ticking is not hooked here. ExtendedAeInscriberParallelismMixin
 * reaches this block entity as a thread's host and ticks it one slot per thread.
 */
package icu.kudikan.parallelapi.mixin.ae2;

import icu.kudikan.parallelapi.ae2.AeExactEnergy;
import icu.kudikan.parallelapi.ae2.AeExactInventory;
import icu.kudikan.parallelapi.ae2.AeExactMachine;
import icu.kudikan.parallelapi.ae2.AeExactProcessing;
import icu.kudikan.parallelapi.ae2.AeExactResources;
import icu.kudikan.parallelapi.ae2.AeExactSync;
import icu.kudikan.parallelapi.ae2.AeResourceDrops;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.glodblock.github.extendedae.common.tileentities.TileExInscriber", remap = false)
public abstract class ExtendedAeInscriberResourcesMixin implements AeExactMachine {
    /**
     * Null until parallelapi$resources first runs; peekResources returns it without creating it.
     */
    @Unique private AeExactResources parallelapi$exact;

    @Override
    public AeExactResources parallelapi$peekResources() {
        return parallelapi$exact;
    }

    @Override
    public AeExactResources parallelapi$resources() {
        if (parallelapi$exact == null) {
            // Built with the fixed arguments 16 and 4, unlike the circuit cutter mixin, which
            // takes its first argument from the inventory size.
            parallelapi$exact = new AeExactResources(16, 4);
        }
        return parallelapi$exact;
    }

    @Inject(method = "getExposedInventoryForSide", at = @At("RETURN"), cancellable = true, remap = false)
    private void parallelapi$inventory(Direction side, CallbackInfoReturnable<Object> cir) {
        // Only the internal-inventory getter is wrapped here; the circuit cutter mixin also wraps
        // the exposed item handler.
        cir.setReturnValue(AeExactInventory.wrapInternal(this, side, cir.getReturnValue()));
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"), remap = false)
    private void parallelapi$save(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        AeExactProcessing.save(this, tag, registries);
    }

    @Inject(method = "getTickingRequest", at = @At("HEAD"), remap = false)
    private void parallelapi$prepare(@Coerce Object node, CallbackInfoReturnable<?> cir) {
        // Materializes pending state before energy configuration; unlike the circuit cutter, this
        // hook does not trigger an inventory change.
        AeExactProcessing.materialize(this);
        AeExactEnergy.configure(this);
    }

    @Inject(method = "loadTag", at = @At("TAIL"), remap = false)
    private void parallelapi$load(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Injected at TAIL, so the exact state is read after the original loadTag has read the
        // machine's own data.
        AeExactProcessing.load(this, tag, registries);
    }

    @Inject(method = "addAdditionalDrops", at = @At("TAIL"), remap = false)
    private void parallelapi$drop(Level level, BlockPos pos, List<ItemStack> drops, CallbackInfo ci) {
        // Empty packs are skipped so no empty stack reaches the drop list.
        ItemStack packed = AeResourceDrops.pack(this);
        if (!packed.isEmpty()) {
            drops.add(packed);
        }
    }

    @Inject(method = "clearContent", at = @At("TAIL"), remap = false)
    private void parallelapi$clear(CallbackInfo ci) {
        // Calls parallelapi$resources, so clearing a machine that never had a store first creates
        // an empty one.
        parallelapi$resources().clear();
    }

    @Inject(method = "writeToStream", at = @At("TAIL"), remap = false)
    private void parallelapi$sync(RegistryFriendlyByteBuf buffer, CallbackInfo ci) {
        AeExactSync.write(this, buffer);
    }

    @Inject(method = "readFromStream", at = @At("TAIL"), cancellable = true, remap = false)
    private void parallelapi$receive(RegistryFriendlyByteBuf buffer, CallbackInfoReturnable<Boolean> cir) {
        AeExactSync.read(this, buffer);
        // Forces readFromStream to report true once the exact state has been read.
        cir.setReturnValue(true);
    }
}
