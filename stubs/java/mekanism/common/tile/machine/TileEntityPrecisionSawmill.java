// Stand-in for one concrete Mekanism machine, a sawmill like the Precision Sawmill: an input slot, a main and a
// secondary output slot and a machine energy container (20 000 J, 50 J per tick); a run takes 100 ticks.
package mekanism.common.tile.machine;

import java.util.List;
import java.util.Random;

import mekanism.api.IContentsListener;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.SawmillRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.api.recipes.cache.SawmillCachedRecipe;
import mekanism.api.recipes.inputs.InputHelper;
import mekanism.api.recipes.outputs.OutputHelper;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.capabilities.holder.energy.EnergyContainerHolder;
import mekanism.common.inventory.slot.InputInventorySlot;
import mekanism.common.inventory.slot.OutputInventorySlot;
import mekanism.common.tile.prefab.TileEntityProgressMachine;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileEntityPrecisionSawmill extends TileEntityProgressMachine<SawmillRecipe> {
    private final Random random = new Random();
    private InputInventorySlot inputSlot;
    private OutputInventorySlot mainSlot, secondarySlot;
    private MachineEnergyContainer energyContainer;

    public TileEntityPrecisionSawmill(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 100);
    }

    @Override
    protected List<IInventorySlot> createInventorySlots(IContentsListener listener) {
        inputSlot = InputInventorySlot.at(stack -> recipes().stream().anyMatch(recipe -> recipe.getInput().testType(stack)), listener, 56, 17);
        mainSlot = OutputInventorySlot.at(listener, 116, 35);
        secondarySlot = OutputInventorySlot.at(listener, 132, 35);
        // Three slots only; Mekanism's sawmill also has an energy slot for charging from items.
        return List.of(inputSlot, mainSlot, secondarySlot);
    }

    @Override
    protected void createEnergyContainers(EnergyContainerHolder holder, IContentsListener listener) {
        energyContainer = holder.addContainer(MachineEnergyContainer.input(20_000L, 50L, listener));
    }

    /** The input, main output and secondary output slots, in that order. */
    public List<IInventorySlot> slots() { return getInventorySlots(null); }

    public MachineEnergyContainer getEnergyContainer() { ensureContainers(); return energyContainer; }

    private List<SawmillRecipe> recipes() {
        if (getLevel() == null) return List.of();
        return getLevel().getRecipeManager().getAllRecipesFor(SawmillRecipe.SAWING).stream().map(RecipeHolder::value).toList();
    }

    @Override
    public SawmillRecipe getRecipe(int cacheIndex) {
        // Each call scans all sawing recipes in order, where Mekanism uses its cached input
        // lookup.
        return recipes().stream().filter(recipe -> recipe.test(inputSlot.getStack())).findFirst().orElse(null);
    }

    @Override
    public CachedRecipe<SawmillRecipe> createNewCachedRecipe(SawmillRecipe recipe, int cacheIndex) {
        return trackProgress(new SawmillCachedRecipe(recipe, () -> false, InputHelper.getInputHandler(inputSlot, RecipeError.NOT_ENOUGH_INPUT),
                OutputHelper.getOutputHandler(mainSlot, RecipeError.NOT_ENOUGH_OUTPUT_SPACE, secondarySlot, RecipeError.NOT_ENOUGH_SECONDARY_OUTPUT_SPACE),
                random).setEnergyRequirements(energyContainer::getEnergyPerTick, energyContainer));
    }
}
