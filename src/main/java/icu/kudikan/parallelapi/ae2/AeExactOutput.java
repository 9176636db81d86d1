/*
 * Pushes a machine's output, the physical slot plus its exact virtual count, into the item
 * handlers of adjacent blocks. ordinary and inscriber pick the output slot, its exact index and
 * the faces to try. eject then offers the combined count to each neighbour in turn. It takes the
 * accepted part out of stock, physical first, and inserts it. Anything the receiver gives back, or
 * everything if insertion throws, returns to the virtual slot.
 */
package icu.kudikan.parallelapi.ae2;

import icu.kudikan.parallelapi.inventory.VirtualItemSlot;

import java.math.BigInteger;
import java.util.EnumSet;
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

/// Ejects complete output counts into neighbouring item capabilities.
public final class AeExactOutput {
    private static final BigInteger INT_MAX = BigInteger.valueOf(Integer.MAX_VALUE);

    private AeExactOutput() {
    }

    /// Ejects an ordinary AE machine's output; returns null when the machine is not handled here.
    public static Boolean ordinary(Level level, BlockPos pos, Object inventory, Set<Direction> sides,
            Predicate<? super BlockEntity> excluded) {
        // Null tells the caller the machine is not handled here. That is the case on the client,
        // for an unmanaged or non-ordinary machine, or when the inventory is not the machine's
        // output, compared by identity.
        if (level == null || level.isClientSide())
            return null;
        BlockEntity machine = level.getBlockEntity(pos);
        if (!AeExactAccess.ordinary(machine) || !AeExactAccess.managed(machine)
                || inventory != AeAccess.call(machine, "getOutput"))
            return null;
        // The output is slot 0 of AE's output inventory, paired with the last exact slot.
        return eject(machine, inventory, 0, AeExactAccess.resources(machine).items.length - 1, sides, excluded);
    }

    /**
     * Example: lane 2 ejects into exact slot 2*4+3 = 11.
     */
    public static boolean inscriber(Object machine, Object thread, int lane) {
        if (!(Boolean) AeAccess.call(thread, "hasAutoExportWork"))
            return false;
        EnumSet<Direction> sides = EnumSet.allOf(Direction.class);
        // With separate sides the top and bottom faces are inputs, so only the four remaining
        // faces receive output.
        if ((Boolean) AeAccess.call(machine, "isSeparateSides")) {
            Direction top = (Direction) AeAccess.call(machine, "getTop");
            sides.remove(top);
            sides.remove(top.getOpposite());
        }
        // Slot 3 of the lane's internal inventory is its output.
        return eject((BlockEntity) machine, AeAccess.call(thread, "getInternalInventory"), 3, lane * 4 + 3, sides, null);
    }

    private static boolean eject(BlockEntity machine, Object inventory, int slot, int exactSlot, Set<Direction> sides,
            Predicate<? super BlockEntity> excluded) {
        AeExactResources resources = AeExactAccess.resources(machine);
        VirtualItemSlot virtual = resources.items[exactSlot];
        ItemStack physical = (ItemStack) AeAccess.call(inventory, "getStackInSlot", slot);
        // The template has count one. A physical stack that differs from a non-empty virtual slot
        // blocks ejection.
        ItemStack template = physical.isEmpty() ? virtual.template() : physical.copyWithCount(1);
        if (template.isEmpty() || !virtual.isEmpty() && !ItemStack.isSameItemSameComponents(template, virtual.template()))
            return false;
        BigInteger count = virtual.count().add(BigInteger.valueOf(physical.getCount()));
        // The offer is clamped to the int range because item handlers take int counts.
        int offered = count.min(INT_MAX).intValueExact();
        Level level = machine.getLevel();
        for (Direction side : sides) {
            BlockPos destination = machine.getBlockPos().relative(side);
            BlockEntity neighbour = level.getBlockEntity(destination);
            // Missing neighbours, the machine itself and neighbours the caller excludes are
            // skipped.
            if (neighbour == null || neighbour == machine || excluded != null && excluded.test(neighbour))
                continue;
            IItemHandler receiver = level.getCapability(Capabilities.ItemHandler.BLOCK, destination, side.getOpposite());
            if (receiver == null)
                continue;
            ItemStack quote = ItemHandlerHelper.insertItemStacked(receiver, template.copyWithCount(offered), true);
            // Example: offering 1064 with 14 left over in the simulation gives 1050 accepted.
            int accepted = offered - remainderCount(template, quote, offered);
            if (accepted <= 0)
                continue;

            // Take the accepted amount out of stock before inserting it into the receiver.
            int fromPhysical = Math.min(physical.getCount(), accepted);
            // Physical stock is drawn first: with 10 physical and 50 accepted, 10 come from the
            // slot and 40 from the virtual part.
            int fromVirtual = accepted - fromPhysical;
            // returned starts at the full amount, so an exception from the real insertion puts all
            // of it back.
            int returned = accepted;
            // changing is raised only while stock is edited directly, and the finally block lowers
            // it even if removal throws.
            resources.changing = true;
            try {
                if (fromVirtual > 0 && !virtual.removeExact(BigInteger.valueOf(fromVirtual)))
                    throw new IllegalStateException("AE output reservation exceeded its exact inventory");
                if (fromPhysical > 0)
                    AeAccess.call(inventory, "setItemDirect", slot,
                            physical.copyWithCount(physical.getCount() - fromPhysical));
            } finally {
                resources.changing = false;
            }
            try {
                ItemStack remainder = ItemHandlerHelper.insertItemStacked(receiver, template.copyWithCount(accepted), false);
                returned = remainderCount(template, remainder, accepted);
            } finally {
                // Returned items go to the virtual slot, even the share that came from the
                // physical slot.
                if (returned > 0)
                    virtual.addExact(template, BigInteger.valueOf(returned));
                AeExactProcessing.changed(machine);
            }
            // Stops at the first side that takes anything and reports that items moved.
            if (returned < accepted)
                return true;

            // The reservation changed the physical slot, so re-read it for the next side.
            physical = (ItemStack) AeAccess.call(inventory, "getStackInSlot", slot);
        }
        return false;
    }

    private static int remainderCount(ItemStack template, ItemStack remainder, int offered) {
        if (remainder.isEmpty())
            return 0;
        // A remainder must be the same item, with a count between zero and what was offered.
        if (!ItemStack.isSameItemSameComponents(template, remainder) || remainder.getCount() < 0
                || remainder.getCount() > offered)
            throw new IllegalStateException("Item receiver returned an invalid AE output remainder");
        return remainder.getCount();
    }
}
