// Stand-in for AE2's appeng.api.stacks.AEFluidKey: a fluid with its components, without an amount.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public final class AEFluidKey extends AEKey {
    static final String KIND = "ae2:f";
    private final FluidStack template;

    private AEFluidKey(FluidStack template) {
        this.template = template;
    }

    /** The key of the stack's fluid and components; null for an empty stack. */
    public static AEFluidKey of(FluidStack stack) {
        return stack == null || stack.isEmpty() ? null : new AEFluidKey(stack.copyWithAmount(1));
    }

    public Fluid getFluid() {
        return template.getFluid();
    }

    public boolean matches(FluidStack stack) {
        return !stack.isEmpty() && FluidStack.isSameFluidSameComponents(template, stack);
    }

    public FluidStack toStack(int amount) {
        return template.copyWithAmount(amount);
    }

    @Override
    public CompoundTag toTagGeneric(HolderLookup.Provider registries) {
        CompoundTag tag = (CompoundTag) template.save(registries);
        tag.putString(TYPE, KIND);
        return tag;
    }

    static AEFluidKey fromTag(HolderLookup.Provider registries, CompoundTag tag) {
        return of(FluidStack.parseOptional(registries, tag));
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof AEFluidKey key && FluidStack.isSameFluidSameComponents(template, key.template);
    }

    @Override
    public int hashCode() {
        return template.getFluid().hashCode();
    }

    @Override
    public String toString() {
        return template.toString();
    }
}
