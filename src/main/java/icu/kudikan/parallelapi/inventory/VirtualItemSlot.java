package icu.kudikan.parallelapi.inventory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * One relation between an immutable item template and an exact absolute count.
 *
 * <p>Insertion can only grow a matching stream; inserting an item never replaces the stored
 * variant with a different one.
 */
public final class VirtualItemSlot {

    private static final String ITEM_KEY = "item";
    private static final String COUNT_KEY = "count";

    private ItemStack template = ItemStack.EMPTY;
    private BigInteger count = BigInteger.ZERO;

    public synchronized boolean isEmpty() {
        return count.signum() == 0 || template.isEmpty();
    }

    public synchronized BigInteger count() {
        return count;
    }

    /** A defensive count-1 template; not a writable or real inventory stack. */
    public synchronized ItemStack template() {
        return template.isEmpty() ? ItemStack.EMPTY : template.copyWithCount(1);
    }

    /** Tests the exact item and data-component identity of this slot, without considering count. */
    public synchronized boolean canAccept(ItemStack incoming) {
        return incoming != null && !incoming.isEmpty()
                && !PackedItemStack.isPacked(incoming)
                && (isEmpty() || ItemStack.isSameItemSameComponents(template, incoming));
    }

    /**
     * Tests the predicate against a defensive copy of the template, so the predicate cannot
     * modify this slot.
     */
    public synchronized boolean matches(Predicate<ItemStack> predicate) {
        return !isEmpty() && predicate != null && predicate.test(template.copyWithCount(1));
    }

    /**
     * Inserts all matching items into the virtual stream.
     *
     * <p>This method deliberately does not accept packed carriers. Use the {@code HolderLookup.Provider}
     * overload when the incoming stack may be inert packed contents.
     *
     * @param incoming external stack which is not mutated
     * @param simulate whether to leave this slot unchanged
     * @return an empty stack for complete matching insertion, or a copy which could not be accepted
     */
    public synchronized ItemStack insert(ItemStack incoming, boolean simulate) {
        if (incoming == null || incoming.isEmpty() || !canAccept(incoming)) {
            // A rejected stack comes back as a copy, so the caller's stack is never aliased or
            // mutated.
            return incoming == null ? ItemStack.EMPTY : incoming.copy();
        }

        if (!simulate) addExact(incoming, BigInteger.valueOf(incoming.getCount()));
        return ItemStack.EMPTY;
    }

    /**
     * Runtime-facing insertion that unpacks disassembled inventory contents before matching.
     *
     * <p>Packed carriers are atomic: either the complete contents match, or the complete carrier is
     * rejected unchanged. A malformed carrier throws to the caller instead of deleting or partially
     * vending arbitrary item data.
     */
    public synchronized ItemStack insert(ItemStack incoming, HolderLookup.Provider registries, boolean simulate) {
        if (!PackedItemStack.isPacked(incoming)) return insert(incoming, simulate);
        // A malformed carrier throws out of unpack, leaving this slot unchanged.
        VirtualItemSlot packed = PackedItemStack.unpack(incoming, registries);
        // Matching uses the unpacked template, so a carrier is accepted only when its whole
        // contents fit this slot's variant.
        if (!canAccept(packed.template())) return incoming.copy();
        // The full packed count is added at once; the caller's carrier stack is not cleared here.
        if (!simulate) addExact(packed.template(), packed.count());
        return ItemStack.EMPTY;
    }

    /** Adds a non-negative exact count; mixing a different variant is a caller contract violation. */
    public synchronized void addExact(ItemStack incoming, BigInteger amount) {
        Objects.requireNonNull(incoming, "item");
        Objects.requireNonNull(amount, "amount");
        if (incoming.isEmpty() || amount.signum() <= 0) return;
        // A packed carrier would otherwise become a template and lose its contents to one stored
        // item.
        if (PackedItemStack.isPacked(incoming)) {
            throw new IllegalArgumentException("Restore packed items with the registry-aware insert method");
        }
        if (!isEmpty() && !ItemStack.isSameItemSameComponents(template, incoming)) {
            throw new IllegalArgumentException("A virtual item slot cannot mix item variants");
        }
        if (isEmpty()) {
            // Only a count-1 copy is stored; the real quantity lives in count.
            template = incoming.copyWithCount(1);
            count = BigInteger.ZERO;
        }
        count = count.add(amount);
    }

    /** Removes from the conceptual stream without inventing a concrete {@code int} stack count. */
    public synchronized boolean removeExact(BigInteger amount) {
        Objects.requireNonNull(amount, "amount");
        if (amount.signum() < 0 || count.compareTo(amount) < 0) return false;
        count = count.subtract(amount);
        // Reaching zero clears the template, so the slot can then take a different variant.
        if (count.signum() == 0) clear();
        return true;
    }

    /**
     * Consumes up to {@code amount} items matching a recipe ingredient.
     *
     * @return the number actually consumed; callers that require an exact recipe consumption must
     *     discard partial effects when the returned value is lower than what they requested
     */
    public synchronized BigInteger consumeMatching(Predicate<ItemStack> predicate, BigInteger amount) {
        // A null or non-matching predicate consumes nothing; the result is between zero and the
        // requested amount.
        if (amount.signum() <= 0 || !matches(predicate)) return BigInteger.ZERO;
        BigInteger removed = count.min(amount);
        count = count.subtract(removed);
        if (count.signum() == 0) clear();
        return removed;
    }

    /** Extracts one stack of at most {@code max} items. */
    public synchronized ItemStack extract(int max, boolean simulate) {
        if (max <= 0 || isEmpty()) return ItemStack.EMPTY;
        // Since max is an int, the minimum always fits, so intValue does not truncate here.
        int amount = count.min(BigInteger.valueOf(max)).intValue();
        if (amount <= 0) return ItemStack.EMPTY;
        ItemStack result = template.copyWithCount(amount);
        if (!simulate) removeExact(BigInteger.valueOf(amount));
        return result;
    }

    /** Capacity-bounded visible stack; \u03c9 items does not allocate \u03c9 vanilla stacks. */
    public synchronized ItemStack visibleStack() {
        if (isEmpty()) return ItemStack.EMPTY;
        // The view is capped at one stack size: a count of 1,000 with a maximum of 64 shows 64.
        int amount = count.min(BigInteger.valueOf(template.getMaxStackSize())).intValue();
        return amount <= 0 ? ItemStack.EMPTY : template.copyWithCount(amount);
    }

    /** Single bounded stack; fails when the count exceeds one stack. */
    @Deprecated
    public synchronized List<ItemStack> splitStacks() {
        if (isEmpty()) return List.of();
        // Larger counts cannot be returned as one stack and must be dropped through the
        // registry-aware overload.
        if (count.compareTo(BigInteger.valueOf(template.getMaxStackSize())) > 0) {
            throw new IllegalStateException("Exact removal drops require splitStacks(registries)");
        }
        return List.of(template.copyWithCount(count.intValueExact()));
    }

    /** Exact removal drop: packed when more than one bounded stack would otherwise be generated. */
    public synchronized List<ItemStack> splitStacks(HolderLookup.Provider registries) {
        if (isEmpty()) return List.of();
        if (count.compareTo(BigInteger.valueOf(template.getMaxStackSize())) <= 0) {
            return List.of(template.copyWithCount(count.intValueExact()));
        }
        // Over one stack, e.g. 200 items with a maximum of 64, becomes one carrier holding all 200
        // instead of four stacks.
        return List.of(PackedItemStack.pack(template, count, registries));
    }

    /** Returns at most {@code maximumStacks} bounded stacks, never the full count. */
    public synchronized List<ItemStack> projections(int maximumStacks) {
        List<ItemStack> stacks = new ArrayList<>();
        if (isEmpty() || maximumStacks <= 0) return stacks;

        BigInteger remaining = count;
        BigInteger stackMax = BigInteger.valueOf(template.getMaxStackSize());
        // The loop is bounded by maximumStacks, so a huge count never allocates a matching number
        // of stacks.
        while (remaining.signum() > 0 && stacks.size() < maximumStacks) {
            // Each step takes min(remaining, stack size): 130 with a maximum of 64 yields 64, 64,
            // then 2.
            int amount = remaining.min(stackMax).intValue();
            stacks.add(template.copyWithCount(amount));
            remaining = remaining.subtract(BigInteger.valueOf(amount));
        }
        return stacks;
    }

    /** Bounded simulation view of at most {@code maximumRequired} items. */
    public synchronized ItemStack simulationStack(int maximumRequired) {
        if (isEmpty() || maximumRequired <= 0) return ItemStack.EMPTY;
        int amount = count.min(BigInteger.valueOf(maximumRequired)).intValue();
        return amount <= 0 ? ItemStack.EMPTY : template.copyWithCount(amount);
    }

    public synchronized void clear() {
        template = ItemStack.EMPTY;
        count = BigInteger.ZERO;
    }

    public synchronized CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.put(ITEM_KEY, template.save(registries));
        tag.putString(COUNT_KEY, count.toString());
        return tag;
    }

    public synchronized void load(CompoundTag tag, HolderLookup.Provider registries) {
        load((Tag) tag, registries);
    }

    /** Tag-polymorphic deserialization; anything other than a complete compound leaves the slot empty. */
    public synchronized void load(Tag raw, HolderLookup.Provider registries) {
        clear();
        if (!(raw instanceof CompoundTag tag)
                || !tag.contains(ITEM_KEY) || !tag.contains(COUNT_KEY)) return;

        ItemStack loadedTemplate = ItemStack.parseOptional(registries, tag.getCompound(ITEM_KEY));
        if (loadedTemplate.isEmpty()) return;
        // A packed template would break the rule that carriers are never ordinary templates, so
        // this throws rather than loading as empty.
        if (PackedItemStack.isPacked(loadedTemplate)) {
            throw new IllegalArgumentException("A virtual template cannot be a packed item");
        }
        BigInteger loadedCount;
        try {
            loadedCount = new BigInteger(tag.getString(COUNT_KEY));
        } catch (NumberFormatException ignored) {
            return; // Corrupt save data must degrade to empty, not to an invented representation.
        }
        // A non-positive count leaves the slot empty, keeping template and count consistent.
        if (loadedCount.signum() <= 0) return;
        template = loadedTemplate.copyWithCount(1);
        count = loadedCount;
    }
}
