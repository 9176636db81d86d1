/*
 * Makes AE machine inventories show and move the full exact counts kept in AeExactResources. wrap
 * builds an IItemHandler over AE's handler and maps each face slot to an exact virtual slot. Reads
 * add that slot's count to the physical stack. Insertion overflow and packed stacks go into the
 * virtual slot. Extractions are topped up from the virtual slot. wrapInternal puts that handler
 * behind a dynamic proxy of AE's InternalInventory, so AE's own bulk add, remove, iteration and
 * emptiness checks see the same exact view. For machines AeExactAccess does not manage, both
 * return the given delegate unchanged.
 */
package icu.kudikan.parallelapi.ae2;

import icu.kudikan.parallelapi.inventory.PackedItemStack;
import icu.kudikan.parallelapi.inventory.VirtualItemSlot;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

/// Keeps GUI and adjacent-capability behavior while routing complete stacks through [AeExactResources].
public final class AeExactInventory {
    private AeExactInventory() {
    }

    /// Replaces AE's internal inventory with a proxy that works on the exact item view.
    public static Object wrapInternal(Object machine, Direction side, Object delegate) {
        if (!AeExactAccess.managed(machine))
            return delegate;
        // The proxy and the handler it exposes through toItemHandler share this one exact view, so
        // both paths see the same counts.
        IItemHandler wrapped = wrap(machine, side, (IItemHandler) AeAccess.call(delegate, "toItemHandler"));
        Class<?> contract = AeAccess.type(machine, "appeng.api.inventories.InternalInventory");
        // Dispatch is by method name alone, and the argument casts in each case assume that name's
        // parameter order.
        return Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[] {contract}, (proxy, method, args) -> switch (method.getName()) {
            case "size" -> wrapped.getSlots();
            case "getStackInSlot" -> wrapped.getStackInSlot((Integer) args[0]);
            case "toItemHandler" -> wrapped;
            case "getSlotLimit" -> wrapped.getSlotLimit((Integer) args[0]);
            case "isItemValid" -> wrapped.isItemValid((Integer) args[0], (ItemStack) args[1]);
            case "insertItem" -> wrapped.insertItem((Integer) args[0], (ItemStack) args[1], (Boolean) args[2]);
            case "extractItem" -> wrapped.extractItem((Integer) args[0], (Integer) args[1], (Boolean) args[2]);
            case "addItems", "simulateAdd" -> {
                // addItems with one argument is a real add; its two-argument form carries the
                // simulate flag second.
                boolean simulate = method.getName().equals("simulateAdd") || args.length == 2 && (Boolean) args[1];
                ItemStack remaining = ((ItemStack) args[0]).copy();
                // Slots are filled in order, and the copy leaves the caller's stack untouched. The
                // exact insertItem returns an empty stack once it accepts anything, so the first
                // accepting slot ends the loop.
                for (int slot = 0; slot < wrapped.getSlots() && !remaining.isEmpty(); slot++)
                    remaining = wrapped.insertItem(slot, remaining, simulate);
                yield remaining;
            }
            case "removeItems", "simulateRemove", "removeSimilarItems", "simulateSimilarRemove" -> {
                int amount = (Integer) args[0];
                ItemStack wanted = (ItemStack) args[1];
                @SuppressWarnings("unchecked")
                Predicate<ItemStack> predicate = (Predicate<ItemStack>) args[args.length - 1];
                boolean simulate = method.getName().startsWith("simulate");
                boolean fuzzy = method.getName().contains("Similar");
                ItemStack result = ItemStack.EMPTY;
                for (int slot = 0; slot < wrapped.getSlots() && amount > 0; slot++) {
                    ItemStack visible = wrapped.getStackInSlot(slot);
                    // Skips empty slots and slots that don't match a non-empty wanted stack,
                    // either fuzzily through AE's helper with args[2] as the mode or exactly. Also
                    // skips slots holding a different item than what was already collected, so the
                    // result is a single item type.
                    if (visible.isEmpty() || !wanted.isEmpty() && (fuzzy
                            ? !(Boolean) AeAccess.call(AeAccess.type(machine, "appeng.util.helpers.ItemComparisonHelper"),
                                    "isFuzzyEqualItem", visible, wanted, args[2])
                            : !ItemStack.isSameItemSameComponents(wanted, visible))
                            || !result.isEmpty() && !ItemStack.isSameItemSameComponents(result, visible))
                        continue;
                    // A simulated extraction comes first so the predicate can judge the stack
                    // before anything is removed.
                    ItemStack extracted = wrapped.extractItem(slot, amount, true);
                    if (extracted.isEmpty() || predicate != null && !predicate.test(extracted))
                        continue;
                    if (!simulate)
                        extracted = wrapped.extractItem(slot, amount, false);
                    if (extracted.isEmpty())
                        continue;
                    // Example: asking for 10 with 4 in slot 0 and 6 in slot 1 grows the result to
                    // 10 and drops amount to zero, ending the loop.
                    if (result.isEmpty())
                        result = extracted;
                    else
                        result.grow(extracted.getCount());
                    amount -= extracted.getCount();
                    // Similar-item removal stops after the first slot that yields anything.
                    if (fuzzy)
                        break;
                }
                yield result;
            }
            case "iterator" -> {
                // Snapshot of one visible stack per slot, empty ones included; later changes are
                // not reflected in the iterator.
                List<ItemStack> visible = new ArrayList<>();
                for (int slot = 0; slot < wrapped.getSlots(); slot++)
                    visible.add(wrapped.getStackInSlot(slot));
                yield visible.iterator();
            }
            case "isEmpty" -> {
                boolean empty = true;
                for (int slot = 0; slot < wrapped.getSlots(); slot++)
                    empty &= wrapped.getStackInSlot(slot).isEmpty();
                yield empty;
            }
            // Default interface methods run against the proxy, so their calls come back through
            // the cases above. Any other method goes straight to AE's original inventory.
            default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args)
                    : method.invoke(delegate, args);
        });
    }

    /// Uses the complete AE amount for a covered face, but keeps insertion and removal semantics.
    public static IItemHandler wrap(Object machine, Direction side, IItemHandler delegate) {
        // An existing exact handler is returned as-is, so wrapping twice never stacks two views.
        if (delegate == null || delegate instanceof ExactItemHandler || !AeExactAccess.managed(machine))
            return delegate;
        AeExactResources resources = AeExactAccess.resources(machine);
        int[] map = new int[delegate.getSlots()];
        // A machine that is not an ordinary processor is treated as an inscriber with four exact
        // slots per lane.
        boolean inscriber = !AeExactAccess.ordinary(machine);
        // For ordinary machines, face slots must line up one-to-one with the exact slots, or AE's
        // handler is kept.
        if (!inscriber && delegate.getSlots() != resources.items.length)
            return delegate;
        int lanes = resources.work.length;
        boolean separate = inscriber && (Boolean) AeAccess.call(machine, "isSeparateSides");
        Direction top = inscriber ? (Direction) AeAccess.call(machine, "getTop") : null;
        // With separate sides, the top face reaches lane slot 0 and the bottom face lane slot 1.
        // Other faces reach slots 2 and 3 of each lane in turn. Example: side slot 3 maps to
        // 1*4+2+1 = 7, lane 1's output.
        for (int i = 0; i < map.length; i++) {
            if (!inscriber || !separate)
                map[i] = i;
            else if (side == top)
                map[i] = i * 4;
            else if (side == top.getOpposite())
                map[i] = i * 4 + 1;
            else
                map[i] = i / 2 * 4 + 2 + i % 2;
        }
        // A face whose slots map past the lanes' exact slots (the map rises with the slot) would
        // index past the exact stock, so it keeps AE's handler.
        if (inscriber && map.length > 0 && map[map.length - 1] >= lanes * 4)
            return delegate;
        return new ExactItemHandler() {
            @Override
            public int getSlots() {
                return delegate.getSlots();
            }

            private VirtualItemSlot virtual(int slot) {
                return resources.items[map[slot]];
            }

            // Output is lane slot 3 for inscribers and the last slot for ordinary machines.
            private boolean output(int slot) {
                return inscriber && map[slot] % 4 == 3 || !inscriber && map[slot] == getSlots() - 1;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                ItemStack physical = delegate.getStackInSlot(slot);
                VirtualItemSlot virtual = virtual(slot);
                // A physical stack of another item hides the virtual part. Otherwise the counts
                // add, so 64 physical and 1000 virtual show as 1064.
                if (virtual.isEmpty()
                        || !physical.isEmpty() && !ItemStack.isSameItemSameComponents(physical, virtual.template()))
                    return physical;
                BigInteger total = virtual.count().add(BigInteger.valueOf(physical.getCount()));
                // Capability consumers receive a visible stack clamped to the int range.
                return virtual.template().copyWithCount(total.min(BigInteger.valueOf(Integer.MAX_VALUE)).intValueExact());
            }

            @Override
            public int getSlotLimit(int slot) {
                // No per-slot cap is reported, since overflow beyond the physical slot lands in
                // the virtual slot.
                return Integer.MAX_VALUE;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                if (output(slot))
                    return false;
                // Packed stacks of either kind pass here and are checked properly on insertion.
                if (AeResourceDrops.isPacked(stack))
                    return true;
                if (PackedItemStack.isPacked(stack))
                    return true;
                return delegate.isItemValid(slot, stack) && virtual(slot).canAccept(stack);
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Rejection always hands back a copy of the full stack.
                if (stack.isEmpty() || output(slot))
                    return stack.copy();
                BlockEntity host = (BlockEntity) machine;
                // Unpacking needs the level's registries, so nothing is accepted before the
                // machine has a level.
                if (host.getLevel() == null)
                    return stack.copy();
                if (inscriber) {
                    // With a single lane the machine is itself the lane; otherwise the lane object
                    // is threads[map[slot] / 4].
                    Object thread = lanes == 1 ? machine : ((Object[]) AeAccess.get(machine, "threads"))[map[slot] / 4];
                    // Refuse insertion while the lane is smashing.
                    if ((Boolean) AeAccess.call(thread, "isSmash"))
                        return stack.copy();
                }
                // AE resource drops go whole to AeResourceDrops.restore, which decides the
                // remainder.
                if (AeResourceDrops.isPacked(stack))
                    return AeResourceDrops.restore(machine, stack, simulate);
                ItemStack ordinary = stack;
                BigInteger amount = BigInteger.valueOf(stack.getCount());
                // An item pack carries a template and a BigInteger count. A malformed pack is
                // rejected unchanged.
                if (PackedItemStack.isPacked(stack)) {
                    try {
                        VirtualItemSlot packed = PackedItemStack.unpack(stack, host.getLevel().registryAccess());
                        ordinary = packed.template();
                        amount = packed.count();
                    } catch (IllegalArgumentException invalid) {
                        return stack.copy();
                    }
                }
                ItemStack physical = delegate.getStackInSlot(slot);
                // The physical slot, AE's own validity check and the virtual slot must all accept
                // the plain item.
                if (!physical.isEmpty() && !ItemStack.isSameItemSameComponents(physical, ordinary)
                        || !delegate.isItemValid(slot, ordinary) || !virtual(slot).canAccept(ordinary))
                    return stack.copy();
                if (PackedItemStack.isPacked(stack)) {
                    // Packed stacks go straight into the exact virtual slot.
                    if (!simulate) {
                        virtual(slot).addExact(ordinary, amount);
                        AeExactProcessing.changed(machine);
                    }
                    return ItemStack.EMPTY;
                }
                // Whatever the physical slot cannot hold overflows into the virtual slot.
                ItemStack remaining = delegate.insertItem(slot, stack, simulate);
                if (!remaining.isEmpty()) {
                    virtual(slot).insert(remaining, simulate);
                    if (!simulate)
                        AeExactProcessing.changed(machine);
                }
                // The whole stack is reported as accepted, including the overflow handed to the
                // virtual slot.
                return ItemStack.EMPTY;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                if (amount <= 0)
                    return ItemStack.EMPTY;
                Object thread = inscriber
                        ? lanes == 1 ? machine : ((Object[]) AeAccess.get(machine, "threads"))[map[slot] / 4]
                        : null;
                // Besides outputs, only lane slots 0 and 1 of a separate-sided inscriber can be
                // drained, and only while that lane is not smashing. thread is null for ordinary
                // machines, but the check ends before it is used.
                if (!output(slot) && (!inscriber || !separate || map[slot] % 4 > 1
                        || (Boolean) AeAccess.call(thread, "isSmash")))
                    return ItemStack.EMPTY;

                ItemStack physical = delegate.extractItem(slot, amount, true);
                VirtualItemSlot virtual = virtual(slot);
                // With an empty physical slot, the virtual template supplies the item type.
                ItemStack template = physical.isEmpty() ? virtual.template() : physical;
                if (template.isEmpty())
                    return ItemStack.EMPTY;

                // The virtual part tops up the physical quote to the requested amount.
                boolean matching = !virtual.isEmpty() && ItemStack.isSameItemSameComponents(template, virtual.template());
                // Example: asking for 64 with 10 physical and 1000 virtual gives fromVirtual 54
                // and a quote of 64.
                int fromVirtual = matching
                        ? virtual.count().min(BigInteger.valueOf((long) amount - physical.getCount())).intValueExact()
                        : 0;
                int quoted = physical.getCount() + fromVirtual;
                if (simulate)
                    return template.copyWithCount(quoted);

                // Only the physically quoted count is taken from AE's slot; the rest comes from
                // virtual stock.
                ItemStack extracted = delegate.extractItem(slot, physical.getCount(), false);

                // Recompute the virtual share from what the physical extraction actually returned.
                int remaining = amount - extracted.getCount();
                fromVirtual = matching ? virtual.count().min(BigInteger.valueOf(remaining)).intValueExact() : 0;
                // A failed removeExact means the stock fell below the recomputed share, which is
                // treated as a broken invariant.
                if (fromVirtual > 0 && !virtual.removeExact(BigInteger.valueOf(fromVirtual)))
                    throw new IllegalStateException("AE virtual extraction exceeded its quoted count");
                int moved = extracted.getCount() + fromVirtual;
                if (moved == 0)
                    return ItemStack.EMPTY;

                AeExactProcessing.changed(machine);
                return template.copyWithCount(moved);
            }
        };
    }

    /**
     * Marks handlers built by wrap so they are recognised and not wrapped again.
     */
    public interface ExactItemHandler extends IItemHandler {
    }
}
