/*
 * Gives each Mekanism tile a lane-keyed map of saved batches, which CachedRecipeParallelismMixin
 * fills through bind and planBatch. The map is written into the tile's NBT and read back under
 * "parallelapi:batches". Each entry is a compound holding the lane, the recipe id and the amount
 * as a decimal string, so amounts beyond the long range survive. Loading clears the map first and
 * keeps only entries that pass the range and parse checks.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.mekanism.NativeMachineBatchState;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "mekanism.common.tile.base.TileEntityMekanism", remap = false)
public abstract class NativeBatchPersistenceMixin implements NativeMachineBatchState {
    /**
     * Final and created with the tile, so callers of parallelapi$batches always share this one
     * map.
     */
    @Unique
    private final Map<Integer, SavedBatch> parallelapi$batches = new HashMap<>();

    @Override
    public Map<Integer, SavedBatch> parallelapi$batches() {
        return this.parallelapi$batches;
    }

    @Inject(method = "saveAdditional", at = @At("RETURN"))
    private void parallelapi$save(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        ListTag list = new ListTag();
        for (Map.Entry<Integer, SavedBatch> entry : this.parallelapi$batches.entrySet()) {
            CompoundTag batch = new CompoundTag();
            batch.putInt("lane", entry.getKey());
            batch.putString("recipe", entry.getValue().recipe());
            batch.putString("amount", entry.getValue().amount().toString());
            list.add(batch);
        }
        // An empty map writes no list and removes any existing key from the tag.
        if (!list.isEmpty()) {
            tag.put("parallelapi:batches", list);
        } else {
            tag.remove("parallelapi:batches");
        }
    }

    @Inject(method = "loadAdditional", at = @At("RETURN"))
    private void parallelapi$load(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Clearing first stops lanes missing from the loaded data from outliving the reload.
        this.parallelapi$batches.clear();
        // Asking for compound elements lets each entry be cast to CompoundTag.
        for (Tag raw : tag.getList("parallelapi:batches", Tag.TAG_COMPOUND)) {
            CompoundTag batch = (CompoundTag) raw;
            int lane = batch.getInt("lane");
            try {
                // A missing or malformed amount string throws NumberFormatException, and that
                // entry is skipped.
                BigInteger amount = new BigInteger(batch.getString("amount"));
                // Example: lane 1024, amount "0" or an empty recipe id drop the entry, while lane
                // 3 with amount "12" is kept.
                if (lane >= 0 && lane < 1024 && amount.signum() > 0 && !batch.getString("recipe").isEmpty()) {
                    this.parallelapi$batches.put(lane, new SavedBatch(batch.getString("recipe"), amount));
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
