// Stand-in for ExtendedAE's com.glodblock.github.extendedae.common.tileentities.TileCircuitCutter: one input slot,
// one output slot; CircuitCutterRecipe through a RecipeExecutor (100 ticks, 10 AE per speed step). The methods
// declared here are mixin targets of parallelapi; tickingRequest calls pushOutResult() (auto-export first: a tick
// that exported does not craft).
package com.glodblock.github.extendedae.common.tileentities;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import com.glodblock.github.extendedae.recipe.CircuitCutterRecipe;
import com.glodblock.github.extendedae.util.FCUtil;
import com.glodblock.github.extendedae.util.RecipeExecutor;
import com.glodblock.github.glodium.recipe.CommonRecipeContext;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

public class TileCircuitCutter extends RecipeMachineBlockEntity<CircuitCutterRecipe, TileCircuitCutter.CutterRecipeContext> {
    private final CutterRecipeContext context = new CutterRecipeContext(this);
    private final RecipeExecutor<CircuitCutterRecipe> executor = new RecipeExecutor<>(this,
            recipe -> recipe.getResultItem(level == null ? RegistryAccess.EMPTY : level.registryAccess()), 100, 10);

    public TileCircuitCutter(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 1);
    }

    @Override
    public CutterRecipeContext getContext() {
        return context;
    }

    @Override
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        if (pushOutResult()) return TickRateModulation.URGENT;
        return executor.execute(speed(), true);
    }

    @Override
    public TickingRequest getTickingRequest(IGridNode node) {
        return super.getTickingRequest(node);
    }

    @Override
    public IItemHandler getExposedItemHandler(Direction side) {
        return super.getExposedItemHandler(side);
    }

    @Override
    public InternalInventory getExposedInventoryForSide(Direction side) {
        return super.getExposedInventoryForSide(side);
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        super.addAdditionalDrops(level, pos, drops);
    }

    @Override
    public void clearContent() {
        super.clearContent();
    }

    @Override
    protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
    }

    @Override
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        return super.readFromStream(data);
    }

    public static class CutterRecipeContext extends CommonRecipeContext<CircuitCutterRecipe> {
        private final TileCircuitCutter machine;

        public CutterRecipeContext(TileCircuitCutter machine) {
            super(machine, CircuitCutterRecipe.TYPE);
            this.machine = machine;
        }

        @Override
        public boolean testRecipe(RecipeHolder<CircuitCutterRecipe> holder) {
            ItemStack result = holder.value().getResultItem(RegistryAccess.EMPTY);
            return FCUtil.useSamples(holder.value().getSample(), machine.getInput(), null, true)
                    && machine.getOutput().insertItem(0, result, true).isEmpty();
        }

        @Override
        public boolean runRecipe(RecipeHolder<CircuitCutterRecipe> holder) {
            return FCUtil.useSamples(holder.value().getSample(), machine.getInput(), null, false);
        }
    }
}
