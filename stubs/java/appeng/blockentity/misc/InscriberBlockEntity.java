// Stand-in for AE2's appeng.blockentity.misc.InscriberBlockEntity: the Inscriber. Slots 0 top, 1 bottom, 2 middle
// (input), 3 output; speed cards; one press at a time: progress (processingTime) rises by the speed each tick, paid
// from the AE buffer, then the press "smashes": 8 ticks later the inputs are used and the result is put out, and at
// tick 16 the press resets. Ticked by its grid (IGridTickable). tickingRequest, hasCraftWork, getTickingRequest,
// getExposedInventoryForSide, save/load, sync, drops and clear are mixin targets of parallelapi, which also reads
// and writes smash, processingTime and cachedTask through reflection.
package appeng.blockentity.misc;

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
import appeng.recipes.handlers.InscriberRecipe;
import appeng.recipes.handlers.InscriberRecipes;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.FilteredInternalInventory;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

public class InscriberBlockEntity extends AENetworkedPoweredBlockEntity implements IGridTickable, IUpgradeableObject {
    public static final int MAX_PROCESSING_TIME = 200;
    /** AE per tick of progress, times the speed. */
    public static final int POWER_PER_SPEED = 10;

    private final AppEngInternalInventory inv = new AppEngInternalInventory(this, 4);
    private final UpgradeInventory upgrades = new UpgradeInventory(this, 4, Map.of(AEItems.SPEED_CARD, 4));
    private boolean smash;
    private int finalStep;
    private int processingTime;
    private InscriberRecipe cachedTask;
    /**
     * In AE2 the player can switch the separate-sides and auto-export options from the machine's
     * settings. In this stub, this field and autoExport have no setter, so they change only when
     * loadTag reads them from a saved tag.
     */
    private boolean separateSides;
    private boolean autoExport;

    public InscriberBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        setInternalMaxPower(1600);
    }

    @Override
    public InternalInventory getInternalInventory() {
        return inv;
    }

    @Override
    public IUpgradeInventory getUpgrades() {
        return upgrades;
    }

    public boolean isSmash() {
        return smash;
    }

    public void setSmash(boolean smash) {
        this.smash = smash;
    }

    public int getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(int processingTime) {
        this.processingTime = processingTime;
    }

    public boolean isSeparateSides() {
        return separateSides;
    }

    /** The recipe the input slots fit now, or null. */
    public InscriberRecipe getTask() {
        if (cachedTask == null) cachedTask = InscriberRecipes.findRecipe(level, inv.getStackInSlot(2), inv.getStackInSlot(0), inv.getStackInSlot(1));
        return cachedTask;
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        if (inventory == inv && slot != 3) cachedTask = null;
        super.onChangeInventory(inventory, slot);
    }

    public boolean hasCraftWork() {
        return smash || processingTime > 0 || getTask() != null;
    }

    public boolean hasAutoExportWork() {
        return autoExport && !inv.getStackInSlot(3).isEmpty();
    }

    public TickingRequest getTickingRequest(IGridNode node) {
        return new TickingRequest(1, 20, !hasAutoExportWork() && !hasCraftWork());
    }

    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        if (smash) {
            finalStep++;
            if (finalStep == 8) {
                if (InscriberRecipes.press(inv, getTask())) {
                    cachedTask = null;
                    // The stub base class gives markForUpdate an empty body, so this call and the
                    // others in this class send nothing to clients. In AE2 it schedules a block
                    // update that syncs the machine to clients.
                    markForUpdate();
                }
            } else if (finalStep >= 16) {
                smash = false;
                finalStep = 0;
                processingTime = 0;
                markForUpdate();
            }
            return TickRateModulation.URGENT;
        }
        boolean exported = hasAutoExportWork() && pushOut(new FilteredInternalInventory(inv, new FilteredInternalInventory.Filter() {
        }, 3), exportSides());
        InscriberRecipe task = getTask();
        if (task != null && InscriberRecipes.outputFits(inv, task)) {
            int speed = InscriberRecipes.speed(upgrades.getInstalledUpgrades(AEItems.SPEED_CARD));
            if (usePower((double) POWER_PER_SPEED * speed)) {
                processingTime += speed;
                if (processingTime > MAX_PROCESSING_TIME) {
                    processingTime = MAX_PROCESSING_TIME;
                    smash = true;
                    finalStep = 0;
                    markForUpdate();
                }
            }
            return TickRateModulation.URGENT;
        }
        if (processingTime > 0 && task == null) processingTime = 0;
        return exported || hasAutoExportWork() ? TickRateModulation.URGENT : TickRateModulation.SLEEP;
    }

    private Set<Direction> exportSides() {
        EnumSet<Direction> sides = EnumSet.allOf(Direction.class);
        if (separateSides) {
            sides.remove(getTop());
            sides.remove(getTop().getOpposite());
        }
        return sides;
    }

    /** Top/bottom/sides split when separateSides: top → slot 0, bottom → slot 1, other sides → slots 2 and 3. */
    @Override
    public InternalInventory getExposedInventoryForSide(Direction side) {
        FilteredInternalInventory.Filter rules = new FilteredInternalInventory.Filter() {
            @Override
            public boolean allowInsert(int slot, ItemStack stack) {
                return slot != 3 && !smash;
            }

            @Override
            public boolean allowExtract(int slot, int amount) {
                return slot == 3 || separateSides && slot < 2 && !smash;
            }
        };
        if (!separateSides) return new FilteredInternalInventory(inv, rules);
        if (side == getTop()) return new FilteredInternalInventory(inv, rules, 0);
        if (side == getTop().getOpposite()) return new FilteredInternalInventory(inv, rules, 1);
        return new FilteredInternalInventory(inv, rules, 2, 3);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        loadInventory(upgrades, tag.getList("upgrades", Tag.TAG_COMPOUND), registries);
        smash = tag.getBoolean("smash");
        finalStep = tag.getInt("finalStep");
        processingTime = tag.getInt("processingTime");
        separateSides = tag.getBoolean("separateSides");
        autoExport = tag.getBoolean("autoExport");
        cachedTask = null;
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("upgrades", saveInventory(upgrades, registries));
        tag.putBoolean("smash", smash);
        tag.putInt("finalStep", finalStep);
        tag.putInt("processingTime", processingTime);
        tag.putBoolean("separateSides", separateSides);
        tag.putBoolean("autoExport", autoExport);
    }

    @Override
    protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
        data.writeBoolean(smash);
        data.writeInt(processingTime);
    }

    @Override
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        boolean changed = super.readFromStream(data);
        boolean readSmash = data.readBoolean();
        processingTime = data.readInt();
        changed |= readSmash != smash;
        smash = readSmash;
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
