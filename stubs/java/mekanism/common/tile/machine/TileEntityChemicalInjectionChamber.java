// Stand-in for one concrete Mekanism machine, one like the Chemical Injection Chamber: an item input slot, a chemical
// tank whose chemical a run uses on every tick (chemicalPerTick per operation), an output slot and a machine energy
// container (20 000 J, 50 J per tick); a run takes 100 ticks.
package mekanism.common.tile.machine;

import java.util.List;

import mekanism.api.IContentsListener;
import mekanism.api.chemical.BasicChemicalTank;
import mekanism.api.chemical.IChemicalTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.ItemStackChemicalToItemStackRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.api.recipes.cache.ItemStackConstantChemicalToObjectCachedRecipe;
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

public class TileEntityChemicalInjectionChamber extends TileEntityProgressMachine<ItemStackChemicalToItemStackRecipe> {
    /** Chemical one operation uses per tick, in units of the recipe's chemical amount. */
    public long chemicalPerTick = 1L;
    public long chemicalUsedSoFar;
    private InputInventorySlot inputSlot;
    private OutputInventorySlot outputSlot;
    private BasicChemicalTank tank;
    private MachineEnergyContainer energyContainer;

    public TileEntityChemicalInjectionChamber(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // Every run takes a fixed 100 ticks here; Mekanism's chamber starts from 200 ticks and
        // shortens that with speed upgrades.
        super(type, pos, state, 100);
    }

    @Override
    protected List<IInventorySlot> createInventorySlots(IContentsListener listener) {
        inputSlot = InputInventorySlot.at(stack -> recipes().stream().anyMatch(recipe -> recipe.getItemInput().testType(stack)), listener, 64, 17);
        outputSlot = OutputInventorySlot.at(listener, 116, 35);
        return List.of(inputSlot, outputSlot);
    }

    @Override
    protected List<IChemicalTank> createChemicalTanks(IContentsListener listener) {
        // The tank's capacity is Long.MAX_VALUE here, unlike Mekanism's chamber, whose chemical
        // tank has a small fixed capacity.
        tank = BasicChemicalTank.input(Long.MAX_VALUE, stack -> recipes().stream().anyMatch(recipe -> recipe.getChemicalInput().testType(stack)), listener);
        return List.of(tank);
    }

    @Override
    protected void createEnergyContainers(EnergyContainerHolder holder, IContentsListener listener) {
        // Both values stay fixed here, whereas in Mekanism the chamber's energy capacity and usage
        // follow its upgrades.
        energyContainer = holder.addContainer(MachineEnergyContainer.input(20_000L, 50L, listener));
    }

    public MachineEnergyContainer getEnergyContainer() { ensureContainers(); return energyContainer; }

    private List<ItemStackChemicalToItemStackRecipe> recipes() {
        if (getLevel() == null) return List.of();
        return getLevel().getRecipeManager().getAllRecipesFor(ItemStackChemicalToItemStackRecipe.INJECTING).stream().map(RecipeHolder::value).toList();
    }

    @Override
    public ItemStackChemicalToItemStackRecipe getRecipe(int cacheIndex) {
        return recipes().stream().filter(recipe -> recipe.getItemInput().test(inputSlot.getStack())
                && recipe.getChemicalInput().testType(tank.getStack())).findFirst().orElse(null);
    }

    @Override
    public CachedRecipe<ItemStackChemicalToItemStackRecipe> createNewCachedRecipe(ItemStackChemicalToItemStackRecipe recipe, int cacheIndex) {
        return trackProgress(ItemStackConstantChemicalToObjectCachedRecipe.itemChemicalToItem(recipe, () -> false,
                InputHelper.getInputHandler(inputSlot, RecipeError.NOT_ENOUGH_INPUT), InputHelper.getConstantInputHandler(tank),
                (usedSoFar, ticks) -> chemicalPerTick, used -> chemicalUsedSoFar = used,
                OutputHelper.getOutputHandler(outputSlot, RecipeError.NOT_ENOUGH_OUTPUT_SPACE))
            .setEnergyRequirements(energyContainer::getEnergyPerTick, energyContainer));
    }
}
