/*
 * Turns AE2's InscriberBlockEntity into a single-slot exact machine. When AeExactAccess reports it
 * as managed, the tick is replaced by tickInscriber on slot 0, and hasCraftWork reports true while
 * slot 0 has pending work. Unmanaged machines keep the original behaviour for both. The inventory
 * wrapping, ticking preparation, save, load, drops, clear and sync hooks follow the same pattern
 * as the ExtendedAE inscriber resources mixin.
 */
package icu.kudikan.parallelapi.mixin.ae2;

import icu.kudikan.parallelapi.ae2.AeExactAccess;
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
@Mixin(targets = "appeng.blockentity.misc.InscriberBlockEntity", remap = false)
public abstract class InscriberParallelismMixin implements AeExactMachine {
    /**
     * Null until parallelapi$resources is first called; peekResources returns it as it stands.
     */
    @Unique private AeExactResources parallelapi$exact;

    @Override
    public AeExactResources parallelapi$peekResources() {
        return parallelapi$exact;
    }

    @Override
    public AeExactResources parallelapi$resources() {
        if (parallelapi$exact == null) {
            // Built with the fixed arguments 4 and 1; slot 0 is the only index the hooks below
            // pass to AeExactProcessing.
            parallelapi$exact = new AeExactResources(4, 1);
        }
        return parallelapi$exact;
    }

    @Inject(method = "tickingRequest", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$tick(@Coerce Object node, int ticks, CallbackInfoReturnable<Object> cir) {
        if (AeExactAccess.managed(this)) {
            // Passes this block entity as both the host and the thread argument, where the
            // ExtendedAE threads pass their host and themselves. Index 0 matches the slot that
            // hasCraftWork checks.
            cir.setReturnValue(AeExactProcessing.tickInscriber(this, this, 0));
        }
    }

    @Inject(method = "getExposedInventoryForSide", at = @At("RETURN"), cancellable = true, remap = false)
    private void parallelapi$inventory(Direction side, CallbackInfoReturnable<Object> cir) {
        cir.setReturnValue(AeExactInventory.wrapInternal(this, side, cir.getReturnValue()));
    }

    @Inject(method = "hasCraftWork", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$pending(CallbackInfoReturnable<Boolean> cir) {
        // Can only force true; a managed machine with no pending slot-0 work, or an unmanaged one,
        // falls through to the original answer.
        if (AeExactAccess.managed(this) && AeExactProcessing.pending(this, 0)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getTickingRequest", at = @At("HEAD"), remap = false)
    private void parallelapi$prepare(@Coerce Object node, CallbackInfoReturnable<?> cir) {
        // Materialize runs before energy configuration, the same order the other exact machines
        // use.
        AeExactProcessing.materialize(this);
        AeExactEnergy.configure(this);
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"), remap = false)
    private void parallelapi$save(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        AeExactProcessing.save(this, tag, registries);
    }

    @Inject(method = "loadTag", at = @At("TAIL"), remap = false)
    private void parallelapi$load(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Injected at TAIL, so the exact state is restored after the original loadTag has read the
        // machine's own data.
        AeExactProcessing.load(this, tag, registries);
    }

    @Inject(method = "addAdditionalDrops", at = @At("TAIL"), remap = false)
    private void parallelapi$drop(Level level, BlockPos pos, List<ItemStack> drops, CallbackInfo ci) {
        ItemStack packed = AeResourceDrops.pack(this);
        // An empty pack means there is nothing extra to drop.
        if (!packed.isEmpty()) {
            drops.add(packed);
        }
    }

    @Inject(method = "clearContent", at = @At("TAIL"), remap = false)
    private void parallelapi$clear(CallbackInfo ci) {
        // Uses parallelapi$resources, so a missing store is created before it is cleared.
        parallelapi$resources().clear();
    }

    @Inject(method = "writeToStream", at = @At("TAIL"), remap = false)
    private void parallelapi$sync(RegistryFriendlyByteBuf buffer, CallbackInfo ci) {
        AeExactSync.write(this, buffer);
    }

    @Inject(method = "readFromStream", at = @At("TAIL"), cancellable = true, remap = false)
    private void parallelapi$receive(RegistryFriendlyByteBuf buffer, CallbackInfoReturnable<Boolean> cir) {
        AeExactSync.read(this, buffer);
        // Forces readFromStream's boolean result to true after the exact sync data is read.
        cir.setReturnValue(true);
    }
}
