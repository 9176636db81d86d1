// Stand-in for Mekanism's mekanism.common.tile.factory.TileEntityFactory: a factory with several lanes (processes),
// each with its own input slot, output slot, recipe cache and progress; it can sort items evenly across lanes
// (sortInventory) and take over the contents of a lower-tier machine (parseUpgradeData). Members follow
// parallelapi's NativeFactoryStorageMixin.
package mekanism.common.tile.factory;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.capabilities.holder.energy.EnergyContainerHolder;
import mekanism.common.inventory.slot.FactoryInputInventorySlot;
import mekanism.common.inventory.slot.OutputInventorySlot;
import mekanism.common.recipe.lookup.IRecipeLookupHandler;
import mekanism.common.recipe.lookup.monitor.RecipeCacheLookupMonitor;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.upgrade.IUpgradeData;
import mekanism.common.upgrade.MachineUpgradeData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class TileEntityFactory<RECIPE extends MekanismRecipe<?>> extends TileEntityMekanism implements IRecipeLookupHandler<RECIPE> {
    protected ProcessInfo[] processInfoSlots;
    protected final List<IInventorySlot> outputSlots = new ArrayList<>();
    protected final List<IInventorySlot> inputSlots = new ArrayList<>();
    private final int lanes;
    private final int ticksRequired;
    private final long maxEnergy;
    private final long energyPerTick;
    private final int[] progress;
    private final List<RecipeCacheLookupMonitor<RECIPE>> recipeCacheLookupMonitors = new ArrayList<>();
    private MachineEnergyContainer energyContainer;
    private boolean sorting;

    /**
     * Energy capacity, energy per tick and ticks per operation stay fixed for the factory's life
     * here, while Mekanism's factories recompute them from installed speed and energy upgrades.
     */
    protected TileEntityFactory(BlockEntityType<?> type, BlockPos pos, BlockState state, int lanes, int ticksRequired, long maxEnergy, long energyPerTick) {
        super(type, pos, state);
        this.lanes = lanes;
        this.ticksRequired = Math.max(1, ticksRequired);
        this.maxEnergy = maxEnergy;
        this.energyPerTick = energyPerTick;
        this.progress = new int[lanes];
        for (int i = 0; i < lanes; i++) recipeCacheLookupMonitors.add(new RecipeCacheLookupMonitor<>(this, i));
    }

    @Override
    protected List<IInventorySlot> createInventorySlots(IContentsListener listener) {
        processInfoSlots = new ProcessInfo[lanes];
        List<IInventorySlot> slots = new ArrayList<>();
        for (int i = 0; i < lanes; i++) {
            int lane = i;
            IContentsListener laneListener = () -> {
                listener.onContentsChanged();
                recipeCacheLookupMonitors.get(lane).onContentsChanged();
            };
            FactoryInputInventorySlot input = FactoryInputInventorySlot.create(this::isValidInputItem, laneListener, 0, 0);
            OutputInventorySlot output = OutputInventorySlot.at(laneListener, 0, 0);
            processInfoSlots[i] = new ProcessInfo(i, input, output, null);
            inputSlots.add(input);
            outputSlots.add(output);
            slots.add(input);
            slots.add(output);
        }
        return slots;
    }

    @Override
    protected void createEnergyContainers(EnergyContainerHolder holder, IContentsListener listener) {
        energyContainer = holder.addContainer(MachineEnergyContainer.input(maxEnergy, energyPerTick, listener));
    }

    public MachineEnergyContainer getEnergyContainer() { ensureContainers(); return energyContainer; }

    public int getProgress(int lane) { return progress[lane]; }

    public ProcessInfo getProcessInfo(int lane) { ensureContainers(); return processInfoSlots[lane]; }

    public void setSorting(boolean sorting) { this.sorting = sorting; }

    // what the concrete factory decides

    public abstract boolean isValidInputItem(ItemStack stack);

    /** The recipe for the given input in a lane, or null. */
    @Nullable
    protected abstract RECIPE getRecipeForInput(int process, ItemStack fallbackInput, IInventorySlot outputSlot, @Nullable IInventorySlot secondaryOutputSlot,
            boolean updateCache);

    /** How many of the input one operation of the recipe uses. */
    protected abstract int getNeededInput(RECIPE recipe, ItemStack inputStack);

    /** Whether the input would make something the lane's output slot can take. */
    public abstract boolean inputProducesOutput(int process, ItemStack fallbackInput, IInventorySlot outputSlot, @Nullable IInventorySlot secondaryOutputSlot,
            boolean updateCache);

    /** Builds the recipe cache for a lane (energy, progress and errors are attached by the factory). */
    protected abstract CachedRecipe<RECIPE> createCache(RECIPE recipe, ProcessInfo lane);

    @Nullable
    @Override
    public RECIPE getRecipe(int cacheIndex) {
        ProcessInfo lane = processInfoSlots[cacheIndex];
        ItemStack input = lane.inputSlot().getStack();
        return input.isEmpty() ? null : getRecipeForInput(cacheIndex, input, lane.outputSlot(), lane.secondaryOutputSlot(), false);
    }

    @Override
    public CachedRecipe<RECIPE> createNewCachedRecipe(RECIPE recipe, int cacheIndex) {
        return createCache(recipe, processInfoSlots[cacheIndex])
            .setEnergyRequirements(energyContainer::getEnergyPerTick, energyContainer)
            .setRequiredTicks(() -> ticksRequired)
            .setOperatingTicksChanged(ticks -> progress[cacheIndex] = ticks);
    }

    @Override
    public void loadSavedData(CachedRecipe<RECIPE> cached, int cacheIndex) {
        cached.loadSavedOperatingTicks(progress[cacheIndex]);
    }

    @Override
    protected void onUpdateServer() {
        super.onUpdateServer();
        // Here the inputs are re-sorted on every server tick while sorting is on, whereas
        // Mekanism's factory sorts only after an input slot has changed.
        if (sorting) sortInventory();
        for (RecipeCacheLookupMonitor<RECIPE> monitor : recipeCacheLookupMonitors) monitor.updateAndProcess();
    }

    /**
     * Spreads each kind of input evenly over the lanes that hold it, plus empty lanes that could process it, in whole
     * multiples of what one operation needs; what does not divide evenly stays in the first lanes.
     */
    private void sortInventory() {
        List<ProcessInfo> empty = new ArrayList<>();
        for (ProcessInfo lane : processInfoSlots) if (lane.inputSlot().isEmpty()) empty.add(lane);
        boolean[] done = new boolean[processInfoSlots.length];
        for (ProcessInfo first : processInfoSlots) {
            if (done[first.process()] || first.inputSlot().isEmpty()) continue;
            ItemStack kind = first.inputSlot().getStack().copyWithCount(1);
            List<ProcessInfo> group = new ArrayList<>();
            long total = 0;
            for (ProcessInfo lane : processInfoSlots) {
                ItemStack held = lane.inputSlot().getStack();
                if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, kind)) {
                    group.add(lane);
                    done[lane.process()] = true;
                    total += lane.inputSlot().getCount();
                }
            }
            RECIPE recipe = getRecipeForInput(first.process(), kind.copyWithCount((int) Math.min(total, kind.getMaxStackSize())), first.outputSlot(),
                    first.secondaryOutputSlot(), true);
            int needed = recipe == null ? 1 : Math.max(1, getNeededInput(recipe, kind));
            long wantedLanes = Math.min(total / needed, processInfoSlots.length);
            for (int i = 0; i < empty.size() && group.size() < wantedLanes; i++) {
                ProcessInfo lane = empty.get(i);
                if (inputProducesOutput(lane.process(), kind, lane.outputSlot(), lane.secondaryOutputSlot(), true)) {
                    group.add(lane);
                    empty.remove(i--);
                }
            }
            if (group.size() < 2) continue;
            long units = total / needed;
            long remainder = total % needed;
            long share = units / group.size();
            long extra = units % group.size();
            for (int i = 0; i < group.size(); i++) {
                long amount = (share + (i < extra ? 1 : 0)) * needed + (i == 0 ? remainder : 0);
                IInventorySlot slot = group.get(i).inputSlot();
                int count = (int) Math.min(amount, slot.getLimit(kind));
                if (count <= 0) slot.setEmpty();
                else if (slot.getCount() != count) slot.setStack(kind.copyWithCount(count));
            }
        }
    }

    // upgrades

    @Override
    public IUpgradeData getUpgradeData(HolderLookup.Provider provider) {
        ensureContainers();
        return new MachineUpgradeData(inputSlots, outputSlots, energyContainer.getEnergy(), progress, sorting);
    }

    /** Takes the energy, progress, sorting and slot contents of the machine being upgraded, lane by lane; input slots by their saved state. */
    @Override
    public void parseUpgradeData(HolderLookup.Provider provider, IUpgradeData upgradeData) {
        ensureContainers();
        if (!(upgradeData instanceof MachineUpgradeData data)) return;
        energyContainer.setEnergy(data.energy);
        sorting = data.sorting;
        for (int i = 0; i < lanes && i < data.progress.length; i++) progress[i] = data.progress[i];
        for (int i = 0; i < inputSlots.size() && i < data.inputSlots.size(); i++) {
            inputSlots.get(i).deserializeNBT(provider, data.inputSlots.get(i).serializeNBT(provider));
        }
        for (int i = 0; i < outputSlots.size() && i < data.outputSlots.size(); i++) {
            IInventorySlot target = outputSlots.get(i);
            target.setEmpty();
            ItemStack stack = data.outputSlots.get(i).getStack();
            if (!stack.isEmpty()) target.insertItem(stack, Action.EXECUTE, AutomationType.INTERNAL);
        }
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        for (int i = 0; i < lanes; i++) tag.putInt("progress" + i, progress[i]);
        tag.putBoolean("sorting", sorting);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        for (int i = 0; i < lanes; i++) progress[i] = Math.max(0, tag.getInt("progress" + i));
        sorting = tag.getBoolean("sorting");
    }

    /** One lane of the factory. */
    public record ProcessInfo(int process, FactoryInputInventorySlot inputSlot, IInventorySlot outputSlot, @Nullable IInventorySlot secondaryOutputSlot) {
    }
}
