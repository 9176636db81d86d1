/*
 * Replaces drops of Mekanism blocks so the exact-storage component collected from the block entity
 * travels on one dropped machine item. When global radiation is enabled and the tile dumps
 * radiation, chemical entries for tanks holding radioactive chemicals are stripped from the copied
 * data first. Persistence holds the two tag and list helpers used for this.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.mekanism.NativeStorageComponents;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mekanism.common.lib.radiation.RadiationManager;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "mekanism.common.block.BlockMekanism", remap = false)
public abstract class NativeMachineLootPersistenceMixin extends Block {
    protected NativeMachineLootPersistenceMixin(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        var drops = super.getDrops(state, params);
        // Only applies when the loot context carries a Mekanism block entity; other drops are
        // returned unchanged.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof TileEntityMekanism tile) {
            var custom = tile.collectComponents().get(NativeStorageComponents.EXACT_STORAGE.get());
            // Without exact-storage data the drops are not touched.
            if (custom == null) return drops;
            Set<Integer> radioactive = new HashSet<>();
            if (RadiationManager.isGlobalRadiationEnabled() && tile.shouldDumpRadiation()) {
                var tanks = tile.getChemicalTanks(null);
                // Collects tank indices holding radioactive chemicals; they are matched against
                // each chemical entry's "index" value below.
                for (int index = 0; index < tanks.size(); index++) {
                    if (!tanks.get(index).isEmpty() && tanks.get(index).getStack().isRadioactive()) radioactive.add(index);
                }
            }
            return Persistence.attach(drops, asItem(), Persistence.withoutChemicals(custom.copyTag(), radioactive));
        }
        return drops;
    }

    public static final class Persistence {
        private Persistence() { }
        public static CompoundTag withoutChemicals(CompoundTag original, Set<Integer> omitted) {
            // Works on a copy so the component's own tag is left unchanged.
            var result = original.copy();
            if (!omitted.isEmpty()) {
                var kept = new ListTag();
                for (var tag : result.getList("chemicals", Tag.TAG_COMPOUND)) {
                    var entry = (CompoundTag) tag;
                    // Entries whose index is in the omitted set are dropped; kept entries are
                    // copied into the new list.
                    if (!omitted.contains(entry.getInt("index"))) kept.add(entry.copy());
                }
                // The key is removed outright when every entry was dropped.
                if (kept.isEmpty()) result.remove("chemicals");
                else result.put("chemicals", kept);
            }
            return result;
        }

        public static List<ItemStack> attach(List<ItemStack> drops, Item machine, CompoundTag exact) {
            // Builds a new list; the input list is not modified.
            var result = new ArrayList<ItemStack>(drops.size());
            boolean attached = false;
            for (var drop : drops) {
                if (!drop.isEmpty() && drop.is(machine)) {
                    var copy = drop.copy();
                    // Any exact data already on a machine drop is removed so only one stack ends
                    // up carrying it.
                    copy.remove(NativeStorageComponents.EXACT_STORAGE.get());
                    // Only the first machine drop carries the data, split off as a single item,
                    // e.g. a stack of 3 becomes 1 with data plus 2 without; empty data attaches
                    // nothing.
                    if (!attached && !exact.isEmpty()) {
                        var carrier = copy.copyWithCount(1);
                        carrier.set(NativeStorageComponents.EXACT_STORAGE.get(), CustomData.of(exact));
                        result.add(carrier);
                        if (copy.getCount() > 1) result.add(copy.copyWithCount(copy.getCount() - 1));
                        attached = true;
                    } else {
                        result.add(copy);
                    }
                } else {
                    // Drops of other items pass through as they are.
                    result.add(drop);
                }
            }
            return result;
        }
    }
}
