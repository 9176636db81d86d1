// Stand-in for Mekanism's mekanism.common.tile.prefab.TileEntityProgressMachine: a recipe machine whose recipe
// takes ticksRequired ticks of progress; the progress is saved with the block.
package mekanism.common.tile.prefab;

import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.cache.CachedRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TileEntityProgressMachine<RECIPE extends MekanismRecipe<?>> extends TileEntityRecipeMachine<RECIPE> {
    public int operatingTicks;
    public int ticksRequired;

    protected TileEntityProgressMachine(BlockEntityType<?> type, BlockPos pos, BlockState state, int ticksRequired) {
        super(type, pos, state);
        // Fixed for the machine's life here; Mekanism keeps this as a base value and lowers
        // ticksRequired when speed upgrades are installed.
        this.ticksRequired = Math.max(1, ticksRequired);
    }

    /** Ties a new recipe cache to this machine's progress counter. */
    protected <C extends CachedRecipe<RECIPE>> C trackProgress(C cached) {
        cached.setRequiredTicks(() -> ticksRequired).setOperatingTicksChanged(ticks -> operatingTicks = ticks);
        return cached;
    }

    @Override
    public void loadSavedData(CachedRecipe<RECIPE> cached, int cacheIndex) {
        cached.loadSavedOperatingTicks(operatingTicks);
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("progress", operatingTicks);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        operatingTicks = Math.max(0, tag.getInt("progress"));
    }
}
