// Stand-in for Mekanism's mekanism.common.tile.base.TileEntityMekanism: the base of Mekanism's machines. It owns the
// machine's item slots, fluid tanks, chemical tanks and energy containers (made once, on first use, by the
// subclass's create* methods), runs onUpdateServer() from the static tickServer ticker, saves and loads the contents
// with the block (NBT) and carries them on the machine item (data component). Members follow parallelapi's callers.
package mekanism.common.tile.base;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.IContentsListener;
import mekanism.api.chemical.IChemicalTank;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.attachments.containers.ContainerType;
import mekanism.common.capabilities.holder.energy.EnergyContainerHolder;
import mekanism.common.capabilities.resolver.manager.EnergyHandlerManager;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.container.sync.SyncableLong;
import mekanism.common.registries.MekanismDataComponents;
import mekanism.common.upgrade.IUpgradeData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.INBTSerializable;

import org.jetbrains.annotations.Nullable;

public abstract class TileEntityMekanism extends BlockEntity implements IContentsListener {
    protected final EnergyHandlerManager energyHandlerManager;
    private final EnergyContainerHolder energyHolder;
    private List<IInventorySlot> inventorySlots;
    private List<IExtendedFluidTank> fluidTanks;
    private List<IChemicalTank> chemicalTanks;
    private boolean containersMade;

    protected TileEntityMekanism(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.energyHolder = new EnergyContainerHolder();
        this.energyHandlerManager = new EnergyHandlerManager(energyHolder);
    }

    // contents, made by the subclass on first use

    /** The item slots of the machine, in order; listener is to be given to each. */
    protected List<IInventorySlot> createInventorySlots(IContentsListener listener) { return List.of(); }

    protected List<IExtendedFluidTank> createFluidTanks(IContentsListener listener) { return List.of(); }

    protected List<IChemicalTank> createChemicalTanks(IContentsListener listener) { return List.of(); }

    /** Adds the machine's energy containers to the holder (and may set which sides take energy). */
    protected void createEnergyContainers(EnergyContainerHolder holder, IContentsListener listener) {
    }

    protected final void ensureContainers() {
        if (containersMade) return;
        containersMade = true;
        inventorySlots = List.copyOf(createInventorySlots(this));
        fluidTanks = List.copyOf(createFluidTanks(this));
        chemicalTanks = List.copyOf(createChemicalTanks(this));
        createEnergyContainers(energyHolder, this);
    }

    /** All slots (the side is not used by these machines: every side sees every slot). */
    public final List<IInventorySlot> getInventorySlots(@Nullable Direction side) {
        ensureContainers();
        return inventorySlots;
    }

    public final List<IExtendedFluidTank> getFluidTanks(@Nullable Direction side) {
        ensureContainers();
        return fluidTanks;
    }

    public List<IChemicalTank> getChemicalTanks(@Nullable Direction side) {
        ensureContainers();
        return chemicalTanks;
    }

    /** The energy containers reachable from a side (null = the machine itself). */
    public final List<IEnergyContainer> getEnergyContainers(@Nullable Direction side) {
        ensureContainers();
        return energyHandlerManager.getContainers(side);
    }

    /** Whether contents of this kind go onto the machine's item when it is broken. */
    public boolean persistsToItem(ContainerType<?, ?, ?> type) {
        if (type == ContainerType.ITEM) return !getInventorySlots(null).isEmpty();
        if (type == ContainerType.FLUID) return !getFluidTanks(null).isEmpty();
        if (type == ContainerType.CHEMICAL) return !getChemicalTanks(null).isEmpty();
        if (type == ContainerType.ENERGY) return !getEnergyContainers(null).isEmpty();
        return false;
    }

    /** Whether radioactive chemicals are released (rather than kept) when the machine is broken. */
    public boolean shouldDumpRadiation() { return !getChemicalTanks(null).isEmpty(); }

    @Override
    public void onContentsChanged() { setChanged(); }

    // ticking

    /** The ticker the machine's block hands to the level on the server. */
    public static void tickServer(Level level, BlockPos pos, BlockState state, TileEntityMekanism tile) {
        tile.ensureContainers();
        tile.onUpdateServer();
    }

    /** One server tick of the machine. */
    protected void onUpdateServer() {
    }

    // menus

    /** Adds the values a menu of this machine keeps in sync (here: the stored energy of each container). */
    public void addContainerTrackers(MekanismContainer container) {
        for (IEnergyContainer energy : getEnergyContainers(null)) {
            container.track(SyncableLong.create(energy::getEnergy, energy::setEnergy));
        }
    }

    // upgrades

    @Nullable
    public IUpgradeData getUpgradeData(HolderLookup.Provider provider) { return null; }

    public void parseUpgradeData(HolderLookup.Provider provider, IUpgradeData data) {
    }

    // NBT

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        writeContents(tag, provider, true);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        readContents(tag, provider);
    }

    private void writeContents(CompoundTag into, HolderLookup.Provider provider, boolean all) {
        ensureContainers();
        save(into, ContainerType.ITEM, inventorySlots, provider, all);
        save(into, ContainerType.FLUID, fluidTanks, provider, all);
        save(into, ContainerType.CHEMICAL, chemicalTanks, provider, all);
        save(into, ContainerType.ENERGY, getEnergyContainers(null), provider, all);
    }

    private void save(CompoundTag into, ContainerType<?, ?, ?> type, List<? extends INBTSerializable<CompoundTag>> containers,
            HolderLookup.Provider provider, boolean all) {
        if (!all && !persistsToItem(type)) return;
        ListTag list = new ListTag();
        for (int i = 0; i < containers.size(); i++) {
            CompoundTag data = containers.get(i).serializeNBT(provider);
            if (data.isEmpty()) continue;
            data.putInt("Slot", i);
            list.add(data);
        }
        if (!list.isEmpty()) into.put(type.getTag(), list);
    }

    private void readContents(CompoundTag from, HolderLookup.Provider provider) {
        ensureContainers();
        load(from, ContainerType.ITEM, inventorySlots, provider);
        load(from, ContainerType.FLUID, fluidTanks, provider);
        load(from, ContainerType.CHEMICAL, chemicalTanks, provider);
        load(from, ContainerType.ENERGY, getEnergyContainers(null), provider);
    }

    /** Containers missing from the tag are emptied, so loading restores exactly what was saved. */
    private static void load(CompoundTag from, ContainerType<?, ?, ?> type, List<? extends INBTSerializable<CompoundTag>> containers,
            HolderLookup.Provider provider) {
        List<CompoundTag> byIndex = new ArrayList<>();
        for (int i = 0; i < containers.size(); i++) byIndex.add(new CompoundTag());
        for (Tag raw : from.getList(type.getTag(), Tag.TAG_COMPOUND)) {
            CompoundTag data = (CompoundTag) raw;
            int index = data.getInt("Slot");
            if (index >= 0 && index < containers.size()) byIndex.set(index, data);
        }
        for (int i = 0; i < containers.size(); i++) containers.get(i).deserializeNBT(provider, byIndex.get(i));
    }

    // the machine item

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        if (getLevel() == null) return;
        CompoundTag contents = new CompoundTag();
        writeContents(contents, getLevel().registryAccess(), false);
        if (!contents.isEmpty()) builder.set(MekanismDataComponents.ATTACHED_CONTAINERS, CustomData.of(contents));
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        CustomData contents = input.get(MekanismDataComponents.ATTACHED_CONTAINERS);
        if (contents != null && getLevel() != null) readContents(contents.copyTag(), getLevel().registryAccess());
    }

    /** The components whose data moves between the machine and its item. */
    public List<DataComponentType<?>> getRemapEntries() {
        return List.of(MekanismDataComponents.ATTACHED_CONTAINERS);
    }
}
