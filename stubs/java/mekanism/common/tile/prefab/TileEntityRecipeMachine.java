// Stand-in for Mekanism's mekanism.common.tile.prefab.TileEntityRecipeMachine: a machine with one recipe lane,
// whose recipe cache is kept by a RecipeCacheLookupMonitor and run on each server tick.
package mekanism.common.tile.prefab;

import mekanism.api.recipes.MekanismRecipe;
import mekanism.common.recipe.lookup.IRecipeLookupHandler;
import mekanism.common.recipe.lookup.monitor.RecipeCacheLookupMonitor;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TileEntityRecipeMachine<RECIPE extends MekanismRecipe<?>> extends TileEntityMekanism implements IRecipeLookupHandler<RECIPE> {
    protected final RecipeCacheLookupMonitor<RECIPE> recipeCacheLookupMonitor;

    protected TileEntityRecipeMachine(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.recipeCacheLookupMonitor = new RecipeCacheLookupMonitor<>(this);
    }

    @Override
    public void onContentsChanged() {
        super.onContentsChanged();
        if (recipeCacheLookupMonitor != null) recipeCacheLookupMonitor.onContentsChanged();
    }

    @Override
    protected void onUpdateServer() {
        super.onUpdateServer();
        recipeCacheLookupMonitor.updateAndProcess();
    }
}
