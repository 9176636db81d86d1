/*
 * Attaches an exact resource store to the ExtendedAE circuit cutter and crystal assembler block
 * entities and runs the AeExact helpers through their lifecycle. Both inventory getters are
 * wrapped on return, and the ticking request materializes state and configures energy before it is
 * built. Save, load, drops, clear and network sync each run the matching helper after the original
 * body. tickingRequest is hooked in three places that share one flag: it is reset at the head, set
 * around pushOutResult and read at the return.
 */
package icu.kudikan.parallelapi.mixin.ae2;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import icu.kudikan.parallelapi.ae2.AeAccess;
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
import net.neoforged.neoforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
        "com.glodblock.github.extendedae.common.tileentities.TileCircuitCutter",
        "com.glodblock.github.extendedae.common.tileentities.TileCrystalAssembler"
}, remap = false)
public abstract class ExtendedAeCircuitCutterVirtualSlotsMixin implements AeExactMachine {
    // Created lazily by parallelapi$resources; peekResources returns it unchanged, so it is null
    // for a machine that has never needed it.
    @Unique private AeExactResources parallelapi$exact;
    // Scratch flag for a single tickingRequest call: cleared at its head, set after pushOutResult
    // when the export was managed, and read at its return.
    @Unique private boolean parallelapi$exported;

    @Override
    public AeExactResources parallelapi$peekResources() {
        return parallelapi$exact;
    }

    @Override
    public boolean parallelapi$ordinaryRecipeMachine() {
        return true;
    }

    @Override
    public AeExactResources parallelapi$resources() {
        // The first constructor argument comes from the internal inventory's size, looked up
        // reflectively through AeAccess, so the store fits whichever of the two targets this is;
        // the second argument is fixed at 1.
        if (parallelapi$exact == null) {
            parallelapi$exact = new AeExactResources(
                    ((Number) AeAccess.call(AeAccess.call(this, "getInternalInventory"), "size")).intValue(), 1);
        }
        return parallelapi$exact;
    }

    @Inject(method = "getExposedItemHandler", at = @At("RETURN"), cancellable = true, remap = false)
    private void parallelapi$handler(Direction side, CallbackInfoReturnable<IItemHandler> cir) {
        // Replaces the original handler with the AeExactInventory wrapper for the same side.
        cir.setReturnValue(AeExactInventory.wrap(this, side, cir.getReturnValue()));
    }

    @Inject(method = "getExposedInventoryForSide", at = @At("RETURN"), cancellable = true, remap = false)
    private void parallelapi$internal(Direction side, CallbackInfoReturnable<Object> cir) {
        cir.setReturnValue(AeExactInventory.wrapInternal(this, side, cir.getReturnValue()));
    }

    @Inject(method = "tickingRequest", at = @At("HEAD"), remap = false)
    private void parallelapi$materialize(@Coerce Object node, int ticks,
            CallbackInfoReturnable<?> cir) {
        // Cleared first so a value left over from an earlier tick cannot raise this tick's result.
        this.parallelapi$exported = false;
        AeExactProcessing.materialize(this);
    }

    // A managed export is hidden from the tick so crafting still runs; the tick result is raised on return.
    @ModifyExpressionValue(method = "tickingRequest", at = @At(value = "INVOKE",
            target = "pushOutResult()Z", remap = false), remap = false)
    private boolean parallelapi$exportDoesNotSkipCraft(boolean exported) {
        // If exported is true on a managed machine, the flag becomes true and false is returned,
        // so the tick goes on to craft. On an unmanaged machine the flag stays false and true
        // passes through unchanged.
        this.parallelapi$exported = exported && AeExactAccess.managed(this);
        return exported && !this.parallelapi$exported;
    }

    @Inject(method = "tickingRequest", at = @At("RETURN"), cancellable = true, remap = false)
    private void parallelapi$keepExportAwake(@Coerce Object node, int ticks,
            CallbackInfoReturnable<Object> cir) {
        if (this.parallelapi$exported) {
            // Replaces the original tick result with AeExactProcessing's URGENT rate whenever this
            // tick recorded a managed export.
            cir.setReturnValue(AeExactProcessing.rate(this, "URGENT"));
        }
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"), remap = false)
    private void parallelapi$save(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        AeExactProcessing.save(this, tag, registries);
    }

    @Inject(method = "getTickingRequest", at = @At("HEAD"), remap = false)
    private void parallelapi$prepare(@Coerce Object node,
            CallbackInfoReturnable<?> cir) {
        // Materialize runs before energy is configured; after both, pending work in slot 0
        // triggers the context's onInvChange, reached reflectively.
        AeExactProcessing.materialize(this);
        AeExactEnergy.configure(this);
        if (AeExactProcessing.pending(this, 0)) {
            AeAccess.call(AeAccess.call(this, "getContext"), "onInvChange");
        }
    }

    @Inject(method = "loadTag", at = @At("TAIL"), remap = false)
    private void parallelapi$load(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        AeExactProcessing.load(this, tag, registries);
    }

    @Inject(method = "addAdditionalDrops", at = @At("TAIL"), remap = false)
    private void parallelapi$drops(Level level, BlockPos pos, List<ItemStack> drops, CallbackInfo ci) {
        // pack may return an empty stack; only a non-empty one is added to the drops.
        ItemStack packed = AeResourceDrops.pack(this);
        if (!packed.isEmpty()) {
            drops.add(packed);
        }
    }

    @Inject(method = "clearContent", at = @At("TAIL"), remap = false)
    private void parallelapi$clear(CallbackInfo ci) {
        // Goes through parallelapi$resources rather than the field, so a store is created if none
        // existed before it is cleared.
        parallelapi$resources().clear();
    }

    @Inject(method = "writeToStream", at = @At("TAIL"), remap = false)
    private void parallelapi$sync(RegistryFriendlyByteBuf buffer, CallbackInfo ci) {
        AeExactSync.write(this, buffer);
    }

    @Inject(method = "readFromStream", at = @At("TAIL"), cancellable = true, remap = false)
    private void parallelapi$receive(RegistryFriendlyByteBuf buffer, CallbackInfoReturnable<Boolean> cir) {
        AeExactSync.read(this, buffer);
        // The original's boolean result is discarded and forced to true after the exact state is
        // read.
        cir.setReturnValue(true);
    }
}
