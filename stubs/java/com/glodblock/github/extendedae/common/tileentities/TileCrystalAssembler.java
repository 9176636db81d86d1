// Stand-in for ExtendedAE's com.glodblock.github.extendedae.common.tileentities.TileCrystalAssembler: nine input
// slots, one output slot and a one-slot fluid tank (getTank, an inner GenericStackInv whose this$0 is this machine);
// CrystalAssemblerRecipe through a RecipeExecutor (100 ticks, 10 AE per speed step). The methods declared here are
// mixin targets of parallelapi; tickingRequest calls pushOutResult() (auto-export first: a tick that exported does
// not craft).
package com.glodblock.github.extendedae.common.tileentities;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.stacks.AEFluidKey;
import appeng.helpers.externalstorage.GenericStackInv;
import com.glodblock.github.extendedae.recipe.CrystalAssemblerRecipe;
import com.glodblock.github.extendedae.util.FCUtil;
import com.glodblock.github.extendedae.util.RecipeExecutor;
import com.glodblock.github.glodium.recipe.CommonRecipeContext;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

public class TileCrystalAssembler extends RecipeMachineBlockEntity<CrystalAssemblerRecipe, TileCrystalAssembler.CrystalRecipeContext> {
    public static final long TANK_CAPACITY = 16000;

    private final GenericStackInv tank = new GenericStackInv(null, 1) {
        @Override
        protected void onChange() {
            TileCrystalAssembler.this.onTankChanged();
        }
    };
    private final CrystalRecipeContext context = new CrystalRecipeContext(this);
    private final RecipeExecutor<CrystalAssemblerRecipe> executor = new RecipeExecutor<>(this,
            recipe -> recipe.getResultItem(level == null ? RegistryAccess.EMPTY : level.registryAccess()), 100, 10);

    public TileCrystalAssembler(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 9);
        tank.setCapacity(TANK_CAPACITY);
        tank.setFilter(key -> key instanceof AEFluidKey);
    }

    public GenericStackInv getTank() {
        return tank;
    }

    private void onTankChanged() {
        setChanged();
        if (context != null) context.onInvChange();
        getMainNode().wake();
    }

    @Override
    public CrystalRecipeContext getContext() {
        return context;
    }

    @Override
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        if (pushOutResult()) return TickRateModulation.URGENT;
        return executor.execute(speed(), true);
    }

    @Override
    public TickingRequest getTickingRequest(IGridNode node) {
        TickingRequest request = super.getTickingRequest(node);
        return new TickingRequest(request.minTickRate(), request.maxTickRate(), request.isSleeping() && tank.isEmpty());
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
        tag.put("tank", tank.writeToTag(registries));
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        tank.readFromTag(tag.getList("tank", Tag.TAG_COMPOUND), registries);
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        super.addAdditionalDrops(level, pos, drops);
    }

    @Override
    public void clearContent() {
        super.clearContent();
        tank.clear();
    }

    @Override
    protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
    }

    @Override
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        return super.readFromStream(data);
    }

    public static class CrystalRecipeContext extends CommonRecipeContext<CrystalAssemblerRecipe> {
        private final TileCrystalAssembler machine;

        public CrystalRecipeContext(TileCrystalAssembler machine) {
            super(machine, CrystalAssemblerRecipe.TYPE);
            this.machine = machine;
        }

        @Override
        public boolean testRecipe(RecipeHolder<CrystalAssemblerRecipe> holder) {
            ItemStack result = holder.value().getResultItem(RegistryAccess.EMPTY);
            return FCUtil.useSamples(holder.value().getSample(), machine.getInput(), machine.getTank(), true)
                    && machine.getOutput().insertItem(0, result, true).isEmpty();
        }

        @Override
        public boolean runRecipe(RecipeHolder<CrystalAssemblerRecipe> holder) {
            return FCUtil.useSamples(holder.value().getSample(), machine.getInput(), machine.getTank(), false);
        }
    }
}
