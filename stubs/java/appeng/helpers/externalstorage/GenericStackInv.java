// Stand-in for AE2's appeng.helpers.externalstorage.GenericStackInv: slots that each hold one GenericStack (any AE
// key, e.g. a fluid) up to a capacity. insert(int, AEKey, long, Actionable) is a mixin target of parallelapi; a
// machine's tank is an inner subclass whose this$0 field parallelapi reads to find the machine.
package appeng.helpers.externalstorage;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import java.util.function.Predicate;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;

public class GenericStackInv {
    private final GenericStack[] stacks;
    private final Runnable listener;
    /**
     * One capacity for every key here; AE2 sets capacities per key type.
     */
    private long capacity = Long.MAX_VALUE;
    private Predicate<AEKey> filter = key -> true;

    public GenericStackInv(Runnable listener, int size) {
        this.listener = listener;
        this.stacks = new GenericStack[size];
    }

    public int size() {
        return stacks.length;
    }

    public GenericStack getStack(int slot) {
        return stacks[slot];
    }

    public AEKey getKey(int slot) {
        return stacks[slot] == null ? null : stacks[slot].what();
    }

    public long getAmount(int slot) {
        return stacks[slot] == null ? 0 : stacks[slot].amount();
    }

    public void setStack(int slot, GenericStack stack) {
        stacks[slot] = stack == null || stack.amount() <= 0 ? null : stack;
        onChange();
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public void setFilter(Predicate<AEKey> filter) {
        this.filter = filter;
    }

    public boolean canInsert() {
        return true;
    }

    public boolean canExtract() {
        return true;
    }

    public boolean isAllowedIn(int slot, AEKey what) {
        return what != null && slot >= 0 && slot < stacks.length && filter.test(what);
    }

    /** Adds up to {@code amount} of {@code what} to the slot; returns what was (or would be) added. */
    public long insert(int slot, AEKey what, long amount, Actionable mode) {
        if (amount <= 0 || !canInsert() || !isAllowedIn(slot, what)) return 0;
        GenericStack present = stacks[slot];
        if (present != null && !present.what().equals(what)) return 0;
        long held = present == null ? 0 : present.amount();
        long inserted = Math.min(amount, capacity - held);
        if (inserted <= 0) return 0;
        if (mode == Actionable.MODULATE) setStack(slot, new GenericStack(what, held + inserted));
        return inserted;
    }

    /** Takes up to {@code amount} of {@code what} from the slot; returns what was (or would be) taken. */
    public long extract(int slot, AEKey what, long amount, Actionable mode) {
        GenericStack present = stacks[slot];
        if (amount <= 0 || !canExtract() || present == null || !present.what().equals(what)) return 0;
        long extracted = Math.min(amount, present.amount());
        if (mode == Actionable.MODULATE) setStack(slot, new GenericStack(what, present.amount() - extracted));
        return extracted;
    }

    public boolean isEmpty() {
        for (GenericStack stack : stacks) {
            if (stack != null) return false;
        }
        return true;
    }

    public void clear() {
        for (int slot = 0; slot < stacks.length; slot++) stacks[slot] = null;
        onChange();
    }

    /** Called after every change. */
    protected void onChange() {
        if (listener != null) listener.run();
    }

    public ListTag writeToTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (GenericStack stack : stacks) list.add(GenericStack.writeTag(registries, stack));
        return list;
    }

    public void readFromTag(ListTag list, HolderLookup.Provider registries) {
        for (int slot = 0; slot < stacks.length; slot++) {
            stacks[slot] = slot < list.size() ? GenericStack.readTag(registries, list.getCompound(slot)) : null;
        }
        onChange();
    }

}
