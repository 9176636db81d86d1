package icu.kudikan.parallelapi.inventory;

import java.math.BigInteger;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/**
 * Marks an ordinary NBT payload as the disassembled contents of an inventory stack.
 *
 * <p>The payload is stored in {@link CustomData}. A marked stack is never accepted as an ordinary
 * template; recovering the contents requires an explicitly registry-aware call.
 */
public final class PackedItemStack {

    public static final String PAYLOAD_KEY = "parallelapi:packed_item";
    private static final int VERSION = 1;

    private PackedItemStack() {
    }

    /** Returns {@code true} when a stack is a disassembled item rather than a templatable object. */
    public static boolean isPacked(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        var data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(PAYLOAD_KEY);
    }

    /**
     * Converts the requested number of ordinary items into one inert carrier stack.
     *
     * @throws IllegalArgumentException when the template is empty, already packed, or the count is
     *     not positive
     */
    public static ItemStack pack(ItemStack template, BigInteger count, HolderLookup.Provider registries) {
        Objects.requireNonNull(registries, "registries");
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(count, "count");
        // Refusing a packed template prevents carriers nested inside carriers.
        if (template.isEmpty() || count.signum() <= 0 || isPacked(template)) {
            throw new IllegalArgumentException("Packed contents require an ordinary template and a positive count");
        }

        VirtualItemSlot contents = new VirtualItemSlot();
        // The count stays a BigInteger, so a carrier can hold more items than any int stack count.
        contents.addExact(template, count);

        CompoundTag packed = new CompoundTag();
        packed.putInt("version", VERSION);
        packed.put("contents", contents.save(registries));
        CompoundTag nbt = new CompoundTag();
        nbt.put(PAYLOAD_KEY, packed);

        ItemStack carrier = new ItemStack(Items.PAPER);
        // A stack size of 1 keeps each carrier a separate stack, which unpack also requires
        // through its count check.
        carrier.set(DataComponents.MAX_STACK_SIZE, 1);
        carrier.set(DataComponents.CUSTOM_NAME, Component.literal("Packed items"));
        carrier.set(DataComponents.CUSTOM_DATA, CustomData.of(nbt));
        return carrier;
    }

    /**
     * Recovers contents from a marked carrier. The carrier itself is neither copied nor cleared.
     *
     * @throws IllegalArgumentException for an ordinary item, a malformed payload, or an empty result
     */
    public static VirtualItemSlot unpack(ItemStack carrier, HolderLookup.Provider registries) {
        Objects.requireNonNull(registries, "registries");
        // Only a single PAPER carrier is recognised; a copied marker on another item or a stack of
        // several carriers is rejected before any payload is read.
        if (!isPacked(carrier) || !carrier.is(Items.PAPER) || carrier.getCount() != 1) {
            throw new IllegalArgumentException("Invalid packed item carrier");
        }
        // copyTag gives a private copy, so reading the payload never alters the carrier's own
        // component data.
        CompoundTag root = carrier.get(DataComponents.CUSTOM_DATA).copyTag();
        CompoundTag packed = root.getCompound(PAYLOAD_KEY);
        // A missing version reads as 0 and so fails this check, as does any payload written by a
        // different VERSION.
        if (packed.getInt("version") != VERSION || !packed.contains("contents", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Unsupported or malformed packed item payload");
        }

        VirtualItemSlot contents = new VirtualItemSlot();
        contents.load(packed.getCompound("contents"), registries);
        // An empty slot after load means the item or count could not be parsed; this throws rather
        // than vending nothing for the carrier.
        if (contents.isEmpty()) throw new IllegalArgumentException("Packed contents cannot be recovered");
        return contents;
    }

}
