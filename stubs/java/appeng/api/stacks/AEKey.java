// Stand-in for AE2's appeng.api.stacks.AEKey: an amount-less identity of a resource (an item or a fluid), saved to
// and read from a tag.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class AEKey {
    static final String TYPE = "#t";

    /** The key as a tag, with its kind under "#t". */
    public abstract CompoundTag toTagGeneric(HolderLookup.Provider registries);

    /** Reads what {@link #toTagGeneric} wrote; null for an unknown or broken tag. */
    public static AEKey fromTagGeneric(HolderLookup.Provider registries, CompoundTag tag) {
        return switch (tag.getString(TYPE)) {
            case AEItemKey.KIND -> AEItemKey.fromTag(registries, tag);
            case AEFluidKey.KIND -> AEFluidKey.fromTag(registries, tag);
            default -> null;
        };
    }
}
