// Stand-in for ExtendedAE's com.glodblock.github.extendedae.util.FCUtil: helpers of the ExtendedAE machines.
// ejectInv (auto-export to neighbours) is a mixin target of parallelapi.
package com.glodblock.github.extendedae.util;

import appeng.api.config.Actionable;
import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEKey;
import appeng.helpers.externalstorage.GenericStackInv;
import com.glodblock.github.glodium.recipe.stack.IngredientStack;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public final class FCUtil {
    private FCUtil() {
    }

    /**
     * Pushes the items of {@code source} into the item handlers of the neighbours on {@code sides} (skipping missing
     * and {@code excluded} block entities); true if anything moved.
     */
    public static boolean ejectInv(Level level, BlockPos pos, InternalInventory source, Set<Direction> sides,
            Predicate<? super BlockEntity> excluded) {
        if (level == null || level.isClientSide()) return false;
        boolean moved = false;
        for (Direction side : sides) {
            BlockPos target = pos.relative(side);
            BlockEntity neighbour = level.getBlockEntity(target);
            if (neighbour == null || excluded != null && excluded.test(neighbour)) continue;
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, target, side.getOpposite());
            if (handler == null) continue;
            for (int slot = 0; slot < source.size(); slot++) {
                ItemStack offered = source.getStackInSlot(slot).copy();
                if (offered.isEmpty()) continue;
                int accepted = offered.getCount() - ItemHandlerHelper.insertItemStacked(handler, offered, true).getCount();
                if (accepted <= 0) continue;
                ItemStack taken = source.extractItem(slot, accepted, false);
                ItemStack left = ItemHandlerHelper.insertItemStacked(handler, taken, false);
                if (!left.isEmpty()) source.insertItem(slot, left, false);
                moved |= left.getCount() < taken.getCount();
            }
        }
        return moved;
    }

    /**
     * Checks (simulate) or takes the recipe sample's amounts from the input slots and the tank's slot 0 (null: no
     * tank). Each item ingredient takes from the slots it fits, in order. Nothing is taken unless all of it is there.
     */
    public static boolean useSamples(List<?> samples, InternalInventory input, GenericStackInv tank, boolean simulate) {
        int[] left = new int[input.size()];
        for (int slot = 0; slot < left.length; slot++) left[slot] = input.getStackInSlot(slot).getCount();
        AEKey fluidKey = tank == null ? null : tank.getKey(0);
        long fluidLeft = tank == null ? 0 : tank.getAmount(0);
        for (Object sample : samples) {
            if (sample instanceof IngredientStack.Item item) {
                int need = item.getAmount();
                for (int slot = 0; slot < left.length && need > 0; slot++) {
                    if (left[slot] > 0 && item.getIngredient().test(input.getStackInSlot(slot))) {
                        int used = Math.min(need, left[slot]);
                        left[slot] -= used;
                        need -= used;
                    }
                }
                if (need > 0) return false;
            } else if (sample instanceof IngredientStack.Fluid fluid) {
                if (!(fluidKey instanceof AEFluidKey key) || !fluid.getIngredient().test(key.toStack(1)) || fluidLeft < fluid.getAmount()) {
                    return false;
                }
                fluidLeft -= fluid.getAmount();
            } else {
                return false;
            }
        }
        if (!simulate) {
            for (int slot = 0; slot < left.length; slot++) {
                int used = input.getStackInSlot(slot).getCount() - left[slot];
                if (used > 0) input.extractItem(slot, used, false);
            }
            if (tank != null && fluidKey != null && fluidLeft < tank.getAmount(0)) {
                tank.extract(0, fluidKey, tank.getAmount(0) - fluidLeft, Actionable.MODULATE);
            }
        }
        return true;
    }
}
