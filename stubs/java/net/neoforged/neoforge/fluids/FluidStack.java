// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidStack: an amount (mB) of a fluid with its
// components. Components are held as a tag here (nothing in parallelapi sets any); stacks are mutable.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    private final Fluid fluid;
    private final CompoundTag components;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, new CompoundTag());
    }

    public FluidStack(Fluid fluid, int amount, CompoundTag components) {
        this.fluid = fluid == null ? Fluids.EMPTY : fluid;
        this.amount = amount;
        this.components = components;
    }

    /** The fluid; {@code Fluids.EMPTY} for an empty stack. */
    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        if (this == EMPTY) throw new UnsupportedOperationException("FluidStack.EMPTY cannot change");
        this.amount = amount;
    }

    public void grow(int by) {
        setAmount(amount + by);
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0;
    }

    public FluidStack copyWithAmount(int amount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount, components.copy());
    }

    /** Same fluid and equal components; amounts are ignored. Two empty stacks match. */
    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        if (first.isEmpty() || second.isEmpty()) return first.isEmpty() && second.isEmpty();
        return first.fluid == second.fluid && first.components.equals(second.components);
    }

    /** Display name: the translatable {@code fluid.<namespace>.<path>} of the fluid's registry id. */
    public Component getHoverName() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(getFluid());
        return Component.translatable("fluid." + String.valueOf(id).replace(':', '.'));
    }

    /** {@code {id, amount[, components]}}; an empty stack cannot be saved (as in NeoForge). */
    public Tag save(HolderLookup.Provider provider) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.FLUID.getKey(fluid).toString());
        tag.putInt("amount", amount);
        if (!components.isEmpty()) tag.put("components", components.copy());
        return tag;
    }

    /** Reads what {@link #save} wrote; a missing, unknown or empty entry gives {@link #EMPTY}. */
    public static FluidStack parseOptional(HolderLookup.Provider provider, CompoundTag tag) {
        if (tag == null || !tag.contains("id", Tag.TAG_STRING)) return EMPTY;
        String id = tag.getString("id");
        int colon = id.indexOf(':');
        // An id that ResourceLocation refuses throws here. NeoForge's parseOptional decodes
        // through its codec and gives EMPTY for any tag it cannot read.
        ResourceLocation key = colon < 0 ? ResourceLocation.fromNamespaceAndPath("minecraft", id)
                : ResourceLocation.fromNamespaceAndPath(id.substring(0, colon), id.substring(colon + 1));
        Fluid fluid = BuiltInRegistries.FLUID.get(key);
        if (fluid == null || fluid == Fluids.EMPTY) return EMPTY;
        FluidStack stack = new FluidStack(fluid, tag.getInt("amount"),
                tag.contains("components", Tag.TAG_COMPOUND) ? tag.getCompound("components").copy() : new CompoundTag());
        return stack.isEmpty() ? EMPTY : stack;
    }

    @Override
    public String toString() {
        return isEmpty() ? "FluidStack.EMPTY" : amount + " mB " + BuiltInRegistries.FLUID.getKey(fluid);
    }
}
