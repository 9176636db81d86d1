// Stand-in for AE2's appeng.blockentity.AEBaseInvBlockEntity: an AE2 machine with an internal item inventory that is
// saved, dropped and cleared, and exposed to automation per side (getExposedInventoryForSide /
// getExposedItemHandler are mixin targets of parallelapi).
package appeng.blockentity;

import appeng.api.inventories.InternalInventory;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public abstract class AEBaseInvBlockEntity extends AEBaseBlockEntity implements InternalInventoryHost {
    public AEBaseInvBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** All of the machine's item slots. */
    public abstract InternalInventory getInternalInventory();

    /** What automation on {@code side} may reach (the whole internal inventory unless a machine says otherwise). */
    public InternalInventory getExposedInventoryForSide(Direction side) {
        return getInternalInventory();
    }

    /** The item capability of {@code side}. */
    public IItemHandler getExposedItemHandler(Direction side) {
        return getExposedInventoryForSide(side).toItemHandler();
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        setChanged();
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        loadInventory(getInternalInventory(), tag.getList("inv", Tag.TAG_COMPOUND), registries);
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("inv", saveInventory(getInternalInventory(), registries));
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        super.addAdditionalDrops(level, pos, drops);
        for (ItemStack stack : getInternalInventory()) drops.add(stack.copy());
    }

    @Override
    public void clearContent() {
        super.clearContent();
        getInternalInventory().clear();
    }

    /** Moves what the item handlers next to {@code sides} accept out of {@code source}; true if anything moved. */
    protected boolean pushOut(InternalInventory source, Set<Direction> sides) {
        if (level == null) return false;
        boolean moved = false;
        for (Direction side : sides) {
            IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, worldPosition.relative(side), side.getOpposite());
            if (target == null) continue;
            for (int slot = 0; slot < source.size(); slot++) {
                ItemStack offered = source.getStackInSlot(slot).copy();
                if (offered.isEmpty()) continue;
                int accepted = offered.getCount() - ItemHandlerHelper.insertItemStacked(target, offered, true).getCount();
                if (accepted <= 0) continue;
                ItemStack taken = source.extractItem(slot, accepted, false);
                ItemStack left = ItemHandlerHelper.insertItemStacked(target, taken, false);
                if (!left.isEmpty()) source.insertItem(slot, left, false);
                moved |= left.getCount() < taken.getCount();
            }
        }
        return moved;
    }

    /** The non-empty slots as {slot index, item}. */
    protected static ListTag saveInventory(InternalInventory inventory, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < inventory.size(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            CompoundTag entry = (CompoundTag) stack.save(registries);
            entry.putInt("Slot", slot);
            list.add(entry);
        }
        return list;
    }

    /** Replaces the contents with what {@link #saveInventory} wrote. */
    protected static void loadInventory(InternalInventory inventory, ListTag list, HolderLookup.Provider registries) {
        for (int slot = 0; slot < inventory.size(); slot++) inventory.setItemDirect(slot, ItemStack.EMPTY);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < inventory.size()) inventory.setItemDirect(slot, ItemStack.parseOptional(registries, entry));
        }
    }
}
