// Stand-in for one concrete Mekanism machine, an item-to-item progress machine like the Enrichment Chamber: an input
// slot, an output slot and a machine energy container (20 000 J, 50 J per tick); a run takes 100 ticks.
package mekanism.common.tile.machine;

import java.util.List;

import mekanism.api.IContentsListener;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.api.recipes.cache.OneInputCachedRecipe;
import mekanism.api.recipes.inputs.InputHelper;
import mekanism.api.recipes.outputs.OutputHelper;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.capabilities.holder.energy.EnergyContainerHolder;
import mekanism.common.inventory.slot.InputInventorySlot;
import mekanism.common.inventory.slot.OutputInventorySlot;
import mekanism.common.tile.prefab.TileEntityProgressMachine;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class TileEntityEnrichmentChamber extends TileEntityProgressMachine<ItemStackToItemStackRecipe> {
    public static final long MAX_ENERGY = 20_000L;
    public static final long ENERGY_PER_TICK = 50L;
    public static final int TICKS_REQUIRED = 100;

    private InputInventorySlot inputSlot;
    private OutputInventorySlot outputSlot;
    private MachineEnergyContainer energyContainer;

    public TileEntityEnrichmentChamber(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, TICKS_REQUIRED);
    }

    @Override
    protected List<IInventorySlot> createInventorySlots(IContentsListener listener) {
        inputSlot = InputInventorySlot.at(this::isValidInput, listener, 64, 17);
        outputSlot = OutputInventorySlot.at(listener, 116, 35);
        // Only the input and output slots are made here; Mekanism's machine also has an energy
        // slot for charging from items.
        return List.of(inputSlot, outputSlot);
    }

    @Override
    protected void createEnergyContainers(EnergyContainerHolder holder, IContentsListener listener) {
        energyContainer = holder.addContainer(MachineEnergyContainer.input(MAX_ENERGY, ENERGY_PER_TICK, listener));
    }

    public InputInventorySlot getInputSlot() { ensureContainers(); return inputSlot; }

    public OutputInventorySlot getOutputSlot() { ensureContainers(); return outputSlot; }

    public MachineEnergyContainer getEnergyContainer() { ensureContainers(); return energyContainer; }

    private List<ItemStackToItemStackRecipe> recipes() {
        if (getLevel() == null) return List.of();
        return getLevel().getRecipeManager().getAllRecipesFor(ItemStackToItemStackRecipe.ENRICHING).stream().map(RecipeHolder::value).toList();
    }

    /**
     * Scans every enriching recipe on each check, where Mekanism answers this from its cached
     * input lookup.
     */
    private boolean isValidInput(ItemStack stack) {
        return recipes().stream().anyMatch(recipe -> recipe.getInput().testType(stack));
    }

    @Nullable
    @Override
    public ItemStackToItemStackRecipe getRecipe(int cacheIndex) {
        ItemStack input = inputSlot.getStack();
        if (input.isEmpty()) return null;
        return recipes().stream().filter(recipe -> recipe.test(input)).findFirst().orElse(null);
    }

    @Override
    public CachedRecipe<ItemStackToItemStackRecipe> createNewCachedRecipe(ItemStackToItemStackRecipe recipe, int cacheIndex) {
        return trackProgress(OneInputCachedRecipe.itemToItem(recipe, () -> false,
                InputHelper.getInputHandler(inputSlot, RecipeError.NOT_ENOUGH_INPUT),
                OutputHelper.getOutputHandler(outputSlot, RecipeError.NOT_ENOUGH_OUTPUT_SPACE))
            .setEnergyRequirements(energyContainer::getEnergyPerTick, energyContainer));
    }
}
