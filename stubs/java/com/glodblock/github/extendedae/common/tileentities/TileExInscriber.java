// Stand-in for ExtendedAE's com.glodblock.github.extendedae.common.tileentities.TileExInscriber: the Extended
// Inscriber, four InscriberThreads (field threads) with four slots each (getIndexInventory; getInternalInventory is
// all 16, lane by lane), shared speed cards and AE buffer. The methods declared here are mixin targets of parallelapi.
package com.glodblock.github.extendedae.common.tileentities;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.upgrades.UpgradeInventory;
import appeng.blockentity.grid.AENetworkedPoweredBlockEntity;
import appeng.core.definitions.AEItems;
import appeng.util.inv.CombinedInternalInventory;
import appeng.util.inv.FilteredInternalInventory;
import com.glodblock.github.extendedae.common.me.InscriberThread;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileExInscriber extends AENetworkedPoweredBlockEntity implements IGridTickable, IUpgradeableObject {
    public static final int LANES = 4;

    private final InscriberThread[] threads = new InscriberThread[LANES];
    private final CombinedInternalInventory inv;
    private final UpgradeInventory upgrades = new UpgradeInventory(this, 5, Map.of(AEItems.SPEED_CARD, 4));
    private boolean separateSides;
    private boolean autoExport;

    public TileExInscriber(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        InternalInventory[] lanes = new InternalInventory[LANES];
        for (int i = 0; i < LANES; i++) {
            threads[i] = new InscriberThread(this);
            lanes[i] = threads[i].getInternalInventory();
        }
        inv = new CombinedInternalInventory(lanes);
        setInternalMaxPower(1600);
    }

    public InternalInventory getIndexInventory(int lane) {
        return threads[lane].getInternalInventory();
    }

    @Override
    public InternalInventory getInternalInventory() {
        return inv;
    }

    @Override
    public IUpgradeInventory getUpgrades() {
        return upgrades;
    }

    public boolean isSeparateSides() {
        return separateSides;
    }

    public boolean isAutoExport() {
        return autoExport;
    }

    private Set<Direction> exportSides() {
        EnumSet<Direction> sides = EnumSet.allOf(Direction.class);
        if (separateSides) {
            sides.remove(getTop());
            sides.remove(getTop().getOpposite());
        }
        return sides;
    }

    /** Auto-export of one lane's output slot; true if anything moved. */
    public boolean ejectLaneOutput(InscriberThread thread) {
        return pushOut(new FilteredInternalInventory(thread.getInternalInventory(), new FilteredInternalInventory.Filter() {
        }, 3), exportSides());
    }

    /**
     * Slots 4·lane + (0 top, 1 bottom, 2 middle, 3 output). With separate sides the top face reaches every lane's top
     * slot, the bottom face every bottom slot and the other faces every middle and output slot.
     */
    @Override
    public InternalInventory getExposedInventoryForSide(Direction side) {
        FilteredInternalInventory.Filter rules = new FilteredInternalInventory.Filter() {
            @Override
            public boolean allowInsert(int slot, ItemStack stack) {
                return slot % 4 != 3 && !threads[slot / 4].isSmash();
            }

            @Override
            public boolean allowExtract(int slot, int amount) {
                return slot % 4 == 3 || separateSides && slot % 4 < 2 && !threads[slot / 4].isSmash();
            }
        };
        if (!separateSides) return new FilteredInternalInventory(inv, rules);
        if (side == getTop()) return new FilteredInternalInventory(inv, rules, IntStream.range(0, LANES).map(i -> i * 4).toArray());
        if (side == getTop().getOpposite()) return new FilteredInternalInventory(inv, rules, IntStream.range(0, LANES).map(i -> i * 4 + 1).toArray());
        return new FilteredInternalInventory(inv, rules, IntStream.range(0, LANES * 2).map(i -> i / 2 * 4 + 2 + i % 2).toArray());
    }

    @Override
    public TickingRequest getTickingRequest(IGridNode node) {
        boolean work = false;
        for (InscriberThread thread : threads) work |= thread.hasCraftWork() || thread.hasAutoExportWork();
        return new TickingRequest(1, 20, !work);
    }

    /** Ticks every lane; sleeps only when every lane asks to. */
    @Override
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        TickRateModulation rate = TickRateModulation.SLEEP;
        for (InscriberThread thread : threads) {
            TickRateModulation lane = thread.tick();
            if (lane.ordinal() > rate.ordinal()) rate = lane;
        }
        return rate;
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        loadInventory(upgrades, tag.getList("upgrades", Tag.TAG_COMPOUND), registries);
        for (int i = 0; i < LANES; i++) threads[i].load(tag.getCompound("thread" + i));
        separateSides = tag.getBoolean("separateSides");
        autoExport = tag.getBoolean("autoExport");
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("upgrades", saveInventory(upgrades, registries));
        for (int i = 0; i < LANES; i++) {
            CompoundTag lane = new CompoundTag();
            threads[i].save(lane);
            tag.put("thread" + i, lane);
        }
        tag.putBoolean("separateSides", separateSides);
        tag.putBoolean("autoExport", autoExport);
    }

    @Override
    protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
        for (InscriberThread thread : threads) {
            data.writeBoolean(thread.isSmash());
            data.writeInt(thread.getProcessingTime());
        }
    }

    @Override
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        boolean changed = super.readFromStream(data);
        for (InscriberThread thread : threads) {
            boolean smash = data.readBoolean();
            changed |= smash != thread.isSmash();
            thread.setSmash(smash);
            thread.setProcessingTime(data.readInt());
        }
        return changed;
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        super.addAdditionalDrops(level, pos, drops);
        for (ItemStack card : upgrades) drops.add(card.copy());
    }

    @Override
    public void clearContent() {
        super.clearContent();
        upgrades.clear();
    }
}
