// Stand-in for Mekanism's mekanism.common.capabilities.holder.IHolder: which sides of a machine let contents in
// or out. By default every side does.
package mekanism.common.capabilities.holder;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IHolder {
    default boolean canInsert(@Nullable Direction side) { return true; }

    default boolean canExtract(@Nullable Direction side) { return true; }
}
