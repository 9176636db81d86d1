/*
 * Keeps exact stack amounts held by Parallel API slot storage intact when a Mekanism factory
 * parses upgrade data or sorts its inputs. After upgrade parsing, output slots whose source
 * storage is enabled are copied tag for tag into the new factory. Sorting is taken over when any
 * input slot has enabled native storage: inputs are grouped by item and components, each group's
 * total is split by Support.distribute in multiples of the recipe's input size, and only slots
 * whose amount changes are rewritten by loading edited copies of their own tags.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.mekanism.NativeResourceStorage;
import icu.kudikan.parallelapi.mekanism.NativeStorageState;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.common.tile.factory.TileEntityFactory;
import mekanism.common.tile.factory.TileEntityFactory.ProcessInfo;
import mekanism.common.upgrade.IUpgradeData;
import mekanism.common.upgrade.MachineUpgradeData;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.ItemStackMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Preserves Parallel API stack amounts through factory slot sorting and machine upgrades.
 *
 * <p>Same-item factory groups are redistributed across their slots in multiples of the recipe
 * input size; empty slots that can process the item are borrowed as extra lanes.</p>
 */
@Pseudo
@Mixin(targets = "mekanism.common.tile.factory.TileEntityFactory", remap = false)
public abstract class NativeFactoryStorageMixin {
    @Shadow protected ProcessInfo[] processInfoSlots;
    @Shadow @Final protected List<IInventorySlot> outputSlots;

    @Shadow protected abstract MekanismRecipe<?> getRecipeForInput(int cacheIndex, ItemStack input, IInventorySlot output, IInventorySlot secondary, boolean usedSpareInput);
    @Shadow protected abstract int getNeededInput(MekanismRecipe<?> recipe, ItemStack slotStack);
    @Shadow public abstract boolean inputProducesOutput(int cacheIndex, ItemStack inputStack, IInventorySlot outputSlot, IInventorySlot secondaryOutputSlot, boolean usedSpareInput);

    @Inject(method = "parseUpgradeData", at = @At("RETURN"))
    private void parallelapi$upgradeOutputs(HolderLookup.Provider provider, IUpgradeData raw, CallbackInfo callback) {
        if (!(raw instanceof MachineUpgradeData data)) return;
        // Pairs slots by index up to the shorter list; copyExact leaves a target untouched when
        // its source slot is not enabled native storage.
        for (int index = 0; index < this.outputSlots.size() && index < data.outputSlots.size(); index++)
            Support.copyExact(data.outputSlots.get(index), this.outputSlots.get(index), provider);
    }

    @Inject(method = "sortInventory", at = @At("HEAD"), cancellable = true)
    private void parallelapi$sortExact(CallbackInfo callback) {
        boolean enabled = false;
        // One enabled input slot switches the whole factory to exact sorting; otherwise Mekanism's
        // own sort runs.
        for (ProcessInfo process : this.processInfoSlots)
            if (process.inputSlot() instanceof NativeResourceStorage<?> storage && storage.parallelapi$isEnabled()) {
                enabled = true;
                break;
            }
        if (!enabled) return;
        callback.cancel();
        TileEntityFactory<?> factory = (TileEntityFactory<?>) (Object) this;
        // Without a level there is no registry access for tag serialization, so no sorting happens
        // at all, because the original sort is already cancelled.
        if (factory.getLevel() == null) return;
        HolderLookup.Provider provider = factory.getLevel().registryAccess();
        // The type-and-tag map compares item and components but not count, so same-item stacks
        // with equal components share one group; empty inputs are kept as candidate lanes.
        Map<ItemStack, List<ProcessInfo>> groups = ItemStackMap.createTypeAndTagMap();
        List<ProcessInfo> empty = new ArrayList<>();
        for (ProcessInfo process : this.processInfoSlots)
            if (process.inputSlot().isEmpty()) empty.add(process);
            else groups.computeIfAbsent(process.inputSlot().getStack(), ignored -> new ArrayList<>()).add(process);

        for (Map.Entry<ItemStack, List<ProcessInfo>> entry : groups.entrySet()) {
            ItemStack item = entry.getKey().copyWithCount(1);
            List<ProcessInfo> targets = entry.getValue();
            BigInteger total = BigInteger.ZERO, exactMultiplier = BigInteger.ONE;
            for (ProcessInfo process : targets) {
                total = total.add(Support.amount(process.inputSlot()));
                // The largest multiplier in the group is written into rewritten tags that carry
                // none.
                exactMultiplier = exactMultiplier.max(Support.multiplier(process.inputSlot().serializeNBT(provider)));
            }
            // Recipe lookup uses a sample clamped to the item's max stack size, since the exact
            // total can exceed any int.
            int sampleCount = total.min(BigInteger.valueOf(item.getMaxStackSize())).intValue();
            ItemStack sample = item.copyWithCount(sampleCount);
            ProcessInfo recipeSlot = targets.getFirst();
            MekanismRecipe<?> recipe = this.getRecipeForInput(recipeSlot.process(), sample,
                    recipeSlot.outputSlot(), recipeSlot.secondaryOutputSlot(), true);
            // needed is the input one operation consumes, at least 1, and 1 when no recipe
            // matches.
            int needed = recipe == null ? 1 : Math.max(1, this.getNeededInput(recipe, sample));
            // Lanes are how many operations the total can feed, capped at the process count: total
            // 40 with needed 8 gives 5 lanes with six processes, and 3 with three.
            int lanes = total.divide(BigInteger.valueOf(needed))
                    .min(BigInteger.valueOf(this.processInfoSlots.length)).intValue();
            List<ProcessInfo> borrowed = new ArrayList<>();
            // Empty processes are borrowed only when the group has fewer slots than lanes, and
            // only if that process accepts the sample as input.
            if (lanes > targets.size())
                for (ProcessInfo process : empty)
                    if (this.inputProducesOutput(process.process(), sample, process.outputSlot(),
                            process.secondaryOutputSlot(), true)) {
                        targets.add(process); borrowed.add(process);
                        if (targets.size() >= lanes) break;
                    }
            // A single slot has nothing to redistribute.
            if (targets.size() == 1) continue;

            List<BigInteger> capacities = new ArrayList<>(targets.size());
            for (ProcessInfo process : targets) {
                IInventorySlot slot = process.inputSlot();
                // Enabled native storage reports its exact capacity for the item; other slots use
                // their limit, floored at 0.
                if (slot instanceof NativeResourceStorage<?> raw && raw.parallelapi$isEnabled()) {
                    @SuppressWarnings("unchecked") NativeResourceStorage<ItemStack> storage = (NativeResourceStorage<ItemStack>) raw;
                    capacities.add(storage.parallelapi$capacity(item));
                } else capacities.add(BigInteger.valueOf(Math.max(0, slot.getLimit(item))));
            }
            List<BigInteger> distribution = Support.distribute(total, capacities, needed);
            // A layout that cannot be placed leaves the group as it was.
            if (distribution == null) continue;
            List<CompoundTag> desired = new ArrayList<>(targets.size());
            for (int index = 0; index < targets.size(); index++) {
                IInventorySlot slot = targets.get(index).inputSlot();
                BigInteger amount = distribution.get(index);
                // Slots whose amount already matches get null and are not rewritten.
                if (amount.equals(Support.amount(slot))) { desired.add(null); continue; }
                CompoundTag tag = slot.serializeNBT(provider).copy();
                // Each edited tag is a copy of the slot's own serialization with version 1, the
                // new amount as decimal text, and the group's multiplier if the slot had none.
                tag.putInt("parallelapi:storage_version", 1);
                tag.putString("parallelapi:amount", amount.toString());
                if (!tag.contains("parallelapi:multiplier"))
                    tag.putString("parallelapi:multiplier", exactMultiplier.toString());
                // A positive amount stores a one-item template of the group's item; a zero amount
                // drops both the template and the item entry.
                if (amount.signum() > 0) tag.put("parallelapi:template", item.save(provider));
                else { tag.remove("parallelapi:template"); tag.remove("item"); }
                desired.add(tag);
            }
            // Borrowed processes leave the empty pool so later groups cannot claim them as lanes
            // too.
            empty.removeAll(borrowed);
            for (int index = 0; index < targets.size(); index++)
                if (desired.get(index) != null) targets.get(index).inputSlot().deserializeNBT(provider, desired.get(index));
        }
    }

    public static final class Support {
        private Support() {
        }

        /**
         * Exact amount for enabled native storage, otherwise the ordinary stack count.
         */
        public static BigInteger amount(IInventorySlot slot) {
            return slot instanceof NativeResourceStorage<?> storage && storage.parallelapi$isEnabled() ? storage.parallelapi$amount() : BigInteger.valueOf(slot.getCount());
        }

        /**
         * Reads the decimal multiplier text; text that cannot be parsed gives 1, and values below
         * 1 are raised to 1.
         */
        public static BigInteger multiplier(CompoundTag tag) {
            try { return new BigInteger(tag.getString("parallelapi:multiplier")).max(BigInteger.ONE); }
            catch (NumberFormatException exception) { return BigInteger.ONE; }
        }

        /**
         * Copies the whole serialized slot so exact amounts survive; returns false and leaves the
         * target alone when the source is not enabled native storage.
         */
        public static boolean copyExact(IInventorySlot source, IInventorySlot target, HolderLookup.Provider provider) {
            if (!(source instanceof NativeResourceStorage<?> storage) || !storage.parallelapi$isEnabled()) return false;
            target.deserializeNBT(provider, source.serializeNBT(provider).copy());
            return true;
        }

        /**
         * Splits total across capacities in multiples of minimum, then spreads the leftover below
         * minimum into the remaining room. Returns null when the amounts cannot be placed.
         */
        public static List<BigInteger> distribute(BigInteger total, List<BigInteger> capacities, int minimum) {
            NativeStorageState.requireAmount(total);
            if (minimum <= 0 || capacities.isEmpty()) throw new IllegalArgumentException("Invalid factory layout");
            BigInteger bigMinimum = BigInteger.valueOf(minimum);
            // Work is done in units of minimum, and units[1], the part below one unit, is placed
            // last; total 25 with minimum 3 gives 8 units and a tail of 1.
            BigInteger[] units = total.divideAndRemainder(bigMinimum);
            BigInteger remainingUnits = units[0];
            BigInteger capacityUnits = BigInteger.ZERO;
            List<BigInteger> out = new ArrayList<>(capacities.size());
            List<Integer> open = new ArrayList<>(capacities.size());
            boolean[] remainderBearer = new boolean[capacities.size()];
            for (int index = 0; index < capacities.size(); index++) {
                NativeStorageState.requireAmount(capacities.get(index));
                capacityUnits = capacityUnits.add(capacities.get(index).divide(bigMinimum));
                out.add(BigInteger.ZERO); open.add(index);
            }
            // Fails early when the whole-unit room of all slots together cannot hold every unit.
            if (capacityUnits.compareTo(remainingUnits) < 0) return null;
            // Each pass offers an even share to the open slots, fills any slot whose unit capacity
            // is below the share to its full capacity, and repeats with the rest until no slot
            // saturates.
            while (!open.isEmpty()) {
                BigInteger share = remainingUnits.divide(BigInteger.valueOf(open.size()));
                List<Integer> saturated = new ArrayList<>();
                for (int index : open) {
                    BigInteger capacity = capacities.get(index).divide(bigMinimum);
                    if (capacity.compareTo(share) < 0) { out.set(index, capacity.multiply(bigMinimum)); remainingUnits = remainingUnits.subtract(capacity); saturated.add(index); }
                }
                if (!saturated.isEmpty()) { open.removeAll(saturated); continue; }
                // Units left over after the even shares go one each, in list order, to slots whose
                // unit capacity exceeds the share, and those slots are marked as bearers; for
                // capacities 64, 10 and 64 with 8 units the share is 2 and extras is 2, giving
                // units 3, 3 and 2.
                BigInteger extras = remainingUnits.remainder(BigInteger.valueOf(open.size()));
                for (int index : open) {
                    BigInteger value = share;
                    if (extras.signum() > 0 && capacities.get(index).divide(bigMinimum).compareTo(share) > 0) { value = value.add(BigInteger.ONE); extras = extras.subtract(BigInteger.ONE); remainderBearer[index] = true; }
                    out.set(index, value.multiply(bigMinimum));
                }
                if (extras.signum() != 0) return null;
                break;
            }
            // The tail goes first to slots without an extra unit and then to bearers, each up to
            // its raw capacity; in the example the tail of 1 lands on the third slot, giving 9, 9
            // and 7.
            BigInteger tail = units[1];
            for (int round = 0; round < 2 && tail.signum() > 0; round++)
                for (int index = 0; index < out.size() && tail.signum() > 0; index++) {
                    if (remainderBearer[index] != (round == 1)) continue;
                    BigInteger room = capacities.get(index).subtract(out.get(index));
                    BigInteger add = tail.min(room);
                    out.set(index, out.get(index).add(add)); tail = tail.subtract(add);
                }
            // A tail that fits nowhere makes the whole split fail.
            return tail.signum() == 0 ? out : null;
        }
    }
}
