/*
 * Carries Mekanism storage contents through block-to-item-to-block round trips for storages that
 * report themselves enabled, alongside Mekanism's own item persistence. When the block becomes an
 * item, collectImplicitComponents builds one compound with a list per container type ("items",
 * "fluids", "chemicals", "energy") that the tile persists to items. Each list entry pairs a
 * store's position in its list with its serialized NBT, and applyImplicitComponents writes each
 * entry back into the store at that position when the block is placed. getRemapEntries is extended
 * to include the component, and menu setup is passed to NativeStorageMenuSync. Both collecting and
 * applying do nothing while the tile has no level, because the registry lookup comes from the
 * level.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.mekanism.NativeEnergyStorage;
import icu.kudikan.parallelapi.mekanism.NativeResourceStorage;
import icu.kudikan.parallelapi.mekanism.NativeStorageComponents;
import icu.kudikan.parallelapi.mekanism.NativeStorageMenuSync;

import java.util.ArrayList;
import java.util.List;

import mekanism.common.attachments.containers.ContainerType;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.INBTSerializable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mekanism.common.tile.base.TileEntityMekanism", remap = false)
public abstract class NativeStorageItemPersistenceMixin extends BlockEntity {

    /**
     * Present only so the class compiles against BlockEntity's constructor.
     */
    protected NativeStorageItemPersistenceMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Runs after Mekanism has added its own trackers, so the menu ends up with both sets.
     */
    @Inject(method = "addContainerTrackers", at = @At("RETURN"))
    private void parallelapi$track(MekanismContainer menu, CallbackInfo ci) {
        NativeStorageMenuSync.track((TileEntityMekanism) (Object) this, menu);
    }

    @Inject(method = "collectImplicitComponents", at = @At("RETURN"))
    private void parallelapi$collect(DataComponentMap.Builder builder, CallbackInfo ci) {
        TileEntityMekanism tile = (TileEntityMekanism) (Object) this;
        // Without a level there is no registry access to serialize with, so no component is
        // written.
        if (tile.getLevel() == null) {
            return;
        }

        CompoundTag root = new CompoundTag();
        HolderLookup.Provider lookup = tile.getLevel().registryAccess();
        if (tile.persistsToItem(ContainerType.ITEM)) {
            parallelapi$save(root, "items", tile.getInventorySlots(null), lookup);
        }
        if (tile.persistsToItem(ContainerType.FLUID)) {
            parallelapi$save(root, "fluids", tile.getFluidTanks(null), lookup);
        }
        if (tile.persistsToItem(ContainerType.CHEMICAL)) {
            parallelapi$save(root, "chemicals", tile.getChemicalTanks(null), lookup);
        }
        if (tile.persistsToItem(ContainerType.ENERGY)) {
            parallelapi$save(root, "energy", tile.getEnergyContainers(null), lookup);
        }
        // When no store is enabled the component is left off entirely, so ordinary machines drop
        // items without an empty tag.
        if (!root.isEmpty()) {
            builder.set(NativeStorageComponents.EXACT_STORAGE, CustomData.of(root));
        }
    }

    /**
     * Writes one entry per store that is enabled and INBTSerializable, keyed by its position in
     * the list rather than a running count; with stores [disabled, enabled], the only entry has
     * index 1, so loading targets the same store even though an earlier one was skipped.
     */
    @Unique
    private static void parallelapi$save(
            CompoundTag root,
            String key,
            List<?> stores,
            HolderLookup.Provider lookup
    ) {
        ListTag list = new ListTag();
        for (int i = 0; i < stores.size(); i++) {
            Object store = stores.get(i);
            // && binds tighter than ||, so either an enabled resource storage or an enabled energy
            // storage qualifies.
            boolean enabled = store instanceof NativeResourceStorage<?> s && s.parallelapi$isEnabled()
                    || store instanceof NativeEnergyStorage e && e.parallelapi$energyEnabled();
            if (!enabled || !(store instanceof INBTSerializable<?> serializable)) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putInt("index", i);
            entry.put("data", serializable.serializeNBT(lookup));
            list.add(entry);
        }
        // The key is omitted when nothing qualified, which keeps root empty in that case.
        if (!list.isEmpty()) {
            root.put(key, list);
        }
    }

    /**
     * Runs after Mekanism applies its own components, so for the listed stores this data replaces
     * what Mekanism restored.
     */
    @Inject(method = "applyImplicitComponents", at = @At("RETURN"))
    private void parallelapi$apply(BlockEntity.DataComponentInput input, CallbackInfo ci) {
        CustomData attachment = input.get(NativeStorageComponents.EXACT_STORAGE);
        TileEntityMekanism tile = (TileEntityMekanism) (Object) this;
        if (attachment == null || tile.getLevel() == null) {
            return;
        }

        // All four keys are read whether or not the tile persists that type; a missing key yields
        // an empty list and no change.
        CompoundTag root = attachment.copyTag();
        HolderLookup.Provider lookup = tile.getLevel().registryAccess();
        parallelapi$load(root, "items", tile.getInventorySlots(null), lookup);
        parallelapi$load(root, "fluids", tile.getFluidTanks(null), lookup);
        parallelapi$load(root, "chemicals", tile.getChemicalTanks(null), lookup);
        parallelapi$load(root, "energy", tile.getEnergyContainers(null), lookup);
    }

    @Unique
    private static void parallelapi$load(
            CompoundTag root,
            String key,
            List<?> stores,
            HolderLookup.Provider lookup
    ) {
        // Only compound entries are listed; entries of any other type are left out.
        for (Tag rawEntry : root.getList(key, Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) rawEntry;
            // A missing "index" reads as 0, so such an entry targets the first store.
            int index = entry.getInt("index");
            // Entries pointing outside the current store list, or at a store that cannot
            // deserialize, are skipped rather than failing the load.
            if (index < 0 || index >= stores.size() || !(stores.get(index) instanceof INBTSerializable serializable)) {
                continue;
            }
            // A missing "data" reads as an empty compound, which is still passed to the store.
            serializable.deserializeNBT(lookup, entry.getCompound("data"));
        }
    }

    @Inject(method = "getRemapEntries", at = @At("RETURN"), cancellable = true)
    private void parallelapi$remap(CallbackInfoReturnable<List<DataComponentType<?>>> cir) {
        // The returned list is copied before adding, and the component is added only if absent, so
        // it appears once.
        ArrayList<DataComponentType<?>> entries = new ArrayList<>(cir.getReturnValue());
        if (!entries.contains(NativeStorageComponents.EXACT_STORAGE.get())) {
            entries.add(NativeStorageComponents.EXACT_STORAGE.get());
        }
        cir.setReturnValue(entries);
    }
}
