// Shared stand-in base for ExtendedAE's Circuit Cutter and Crystal Assembler: input slots plus one output slot, speed
// cards, a recipe context and a RecipeExecutor, optional auto-export. (The mixin targets of parallelapi are declared
// again in the two machine classes, which is where the mixins look for them.)
package com.glodblock.github.extendedae.common.tileentities;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.upgrades.UpgradeInventory;
import appeng.blockentity.grid.AENetworkedPoweredBlockEntity;
import appeng.core.definitions.AEItems;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.CombinedInternalInventory;
import appeng.util.inv.FilteredInternalInventory;
import com.glodblock.github.extendedae.api.IRecipeMachine;
import com.glodblock.github.extendedae.util.FCUtil;
import com.glodblock.github.glodium.recipe.CommonRecipeContext;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RecipeMachineBlockEntity<R extends Recipe<?>, C extends CommonRecipeContext<R>>
        extends AENetworkedPoweredBlockEntity implements IGridTickable, IUpgradeableObject, IRecipeMachine<R, C> {
    protected final AppEngInternalInventory input;
    protected final AppEngInternalInventory output = new AppEngInternalInventory(this, 1);
    protected final CombinedInternalInventory inv;
    protected final UpgradeInventory upgrades = new UpgradeInventory(this, 4, Map.of(AEItems.SPEED_CARD, 4));
    private int progress;
    private boolean working;
    private boolean autoExport;

    protected RecipeMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int inputSlots) {
        super(type, pos, state);
        input = new AppEngInternalInventory(this, inputSlots);
        inv = new CombinedInternalInventory(input, output);
    }

    @Override
    public InternalInventory getInput() {
        return input;
    }

    @Override
    public InternalInventory getOutput() {
        return output;
    }

    @Override
    public InternalInventory getInternalInventory() {
        return inv;
    }

    @Override
    public IUpgradeInventory getUpgrades() {
        return upgrades;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public void setWorking(boolean working) {
        if (working != this.working) markForUpdate();
        this.working = working;
    }

    /** Progress per tick: 1 plus the installed speed cards. */
    protected int speed() {
        return 1 + upgrades.getInstalledUpgrades(AEItems.SPEED_CARD);
    }

    /** Auto-export of the output slot to every neighbour; true if anything moved. */
    protected boolean pushOutResult() {
        return autoExport && FCUtil.ejectInv(level, worldPosition, getOutput(), EnumSet.allOf(Direction.class), be -> be == this);
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        super.onChangeInventory(inventory, slot);
        if (inventory == input || inventory == output) getContext().onInvChange();
    }

    /** Automation may insert into the inputs and extract from the output. */
    @Override
    public InternalInventory getExposedInventoryForSide(Direction side) {
        int outputSlot = input.size();
        return new FilteredInternalInventory(inv, new FilteredInternalInventory.Filter() {
            @Override
            public boolean allowInsert(int slot, ItemStack stack) {
                return slot != outputSlot;
            }

            @Override
            public boolean allowExtract(int slot, int amount) {
                return slot == outputSlot;
            }
        });
    }

    @Override
    public TickingRequest getTickingRequest(IGridNode node) {
        boolean work = getContext().currentRecipe != null || !input.isEmpty() || autoExport && !output.isEmpty();
        return new TickingRequest(1, 20, !work);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        loadInventory(upgrades, tag.getList("upgrades", Tag.TAG_COMPOUND), registries);
        progress = tag.getInt("progress");
        autoExport = tag.getBoolean("autoExport");
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("upgrades", saveInventory(upgrades, registries));
        tag.putInt("progress", progress);
        tag.putBoolean("autoExport", autoExport);
    }

    @Override
    protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
        data.writeBoolean(working);
        data.writeInt(progress);
    }

    @Override
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        boolean changed = super.readFromStream(data);
        boolean readWorking = data.readBoolean();
        progress = data.readInt();
        changed |= readWorking != working;
        working = readWorking;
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
