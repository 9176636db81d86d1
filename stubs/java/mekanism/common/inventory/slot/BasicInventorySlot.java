// Stand-in for Mekanism's mekanism.common.inventory.slot.BasicInventorySlot: a slot that stores one ItemStack
// up to a limit, with insert/extract rules per AutomationType. Only the members that parallelapi uses or targets.
package mekanism.common.inventory.slot;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.api.SerializerHelper;
import mekanism.api.inventory.IInventorySlot;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class BasicInventorySlot implements IInventorySlot {
    public static final int DEFAULT_LIMIT = 64;
    public static final BiPredicate<ItemStack, AutomationType> ALWAYS = (stack, automation) -> true;
    public static final BiPredicate<ItemStack, AutomationType> INTERNAL_ONLY = (stack, automation) -> automation != AutomationType.EXTERNAL;

    protected ItemStack current = ItemStack.EMPTY;
    private final BiPredicate<ItemStack, AutomationType> canExtract;
    private final BiPredicate<ItemStack, AutomationType> canInsert;
    private final Predicate<ItemStack> validator;
    private final IContentsListener listener;
    private final int limit;
    private final int x;
    private final int y;

    protected BasicInventorySlot(int limit, BiPredicate<ItemStack, AutomationType> canExtract, BiPredicate<ItemStack, AutomationType> canInsert,
            Predicate<ItemStack> validator, IContentsListener listener, int x, int y) {
        this.limit = limit;
        this.canExtract = canExtract;
        this.canInsert = canInsert;
        this.validator = validator;
        this.listener = listener;
        this.x = x;
        this.y = y;
    }

    /** A plain slot: anything valid goes in and out, holding up to a normal stack. */
    public static BasicInventorySlot at(IContentsListener listener, int x, int y) {
        return new BasicInventorySlot(DEFAULT_LIMIT, ALWAYS, ALWAYS, stack -> true, listener, x, y);
    }

    public static BasicInventorySlot at(Predicate<ItemStack> validator, IContentsListener listener, int x, int y) {
        return new BasicInventorySlot(DEFAULT_LIMIT, ALWAYS, ALWAYS, validator, listener, x, y);
    }

    public int getX() { return x; }

    public int getY() { return y; }

    @Override
    public ItemStack getStack() { return current; }

    @Override
    public void setStack(ItemStack stack) { setStack(stack, true); }

    /** Sets the contents without the validity check. */
    public void setStackUnchecked(ItemStack stack) { setStack(stack, false); }

    private void setStack(ItemStack stack, boolean validate) {
        if (stack.isEmpty()) {
            current = ItemStack.EMPTY;
        } else if (!validate || isItemValid(stack)) {
            current = stack.copy();
        } else {
            throw new RuntimeException("Invalid stack for slot: " + stack);
        }
        onContentsChanged();
    }

    public boolean isItemValidForInsertion(ItemStack stack, AutomationType automationType) {
        return validator.test(stack) && canInsert.test(stack, automationType);
    }

    @Override
    public ItemStack insertItem(ItemStack stack, Action action, AutomationType automationType) {
        if (stack.isEmpty() || !isItemValidForInsertion(stack, automationType)) return stack;
        if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) return stack;
        int room = getLimit(stack) - current.getCount();
        int toAdd = Math.min(stack.getCount(), room);
        if (toAdd <= 0) return stack;
        if (action.execute()) {
            current = stack.copyWithCount(current.getCount() + toAdd);
            onContentsChanged();
        }
        return toAdd == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - toAdd);
    }

    @Override
    public ItemStack extractItem(int amount, Action action, AutomationType automationType) {
        if (current.isEmpty() || amount < 1 || !canExtract.test(current, automationType)) return ItemStack.EMPTY;
        int removed = Math.min(amount, Math.min(current.getCount(), current.getMaxStackSize()));
        ItemStack result = current.copyWithCount(removed);
        if (action.execute()) {
            int left = current.getCount() - removed;
            current = left <= 0 ? ItemStack.EMPTY : current.copyWithCount(left);
            onContentsChanged();
        }
        return result;
    }

    @Override
    public int getLimit(ItemStack stack) {
        return stack.isEmpty() ? limit : Math.min(limit, stack.getMaxStackSize());
    }

    @Override
    public boolean isItemValid(ItemStack stack) { return validator.test(stack); }

    @Override
    public int getCount() { return current.getCount(); }

    @Override
    public int setStackSize(int amount, Action action) {
        if (current.isEmpty()) return 0;
        if (amount <= 0) {
            if (action.execute()) setEmpty();
            return 0;
        }
        int size = Math.min(amount, getLimit(current));
        if (action.execute() && size != current.getCount()) {
            current = current.copyWithCount(size);
            onContentsChanged();
        }
        return size;
    }

    @Override
    public int growStack(int amount, Action action) {
        int before = getCount();
        if (before == 0 || amount == 0) return 0;
        return setStackSize(before + amount, action) - before;
    }

    @Override
    public void onContentsChanged() {
        if (listener != null) listener.onContentsChanged();
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (!current.isEmpty()) tag.put("item", SerializerHelper.saveOversized(provider, current));
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        setStack(tag.contains("item") ? SerializerHelper.parseOversizedOptional(provider, tag.getCompound("item")) : ItemStack.EMPTY, false);
    }
}
