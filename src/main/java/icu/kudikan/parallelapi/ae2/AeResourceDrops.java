/*
 * Packs a managed machine's stored resources into a single paper item that carries them as custom
 * data, and restores them from such an item. pack returns an empty stack when nothing is stored.
 * restore accepts only a version 1 item packed by the same machine class, and only into a machine
 * whose exact resources are all empty and whose physical tank is empty whenever the item carries
 * physical fluid. It returns a copy of the item to reject it and an empty stack to accept it, and
 * with simulate set it only reports the outcome without changing anything.
 */
package icu.kudikan.parallelapi.ae2;

import icu.kudikan.parallelapi.inventory.VirtualItemSlot;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class AeResourceDrops {
    public static final String KEY = "parallelapi:ae_resources";

    private AeResourceDrops() {
    }

    public static boolean isPacked(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(KEY);
    }

    public static ItemStack pack(Object machine) {
        if (!AeExactAccess.managed(machine)) return ItemStack.EMPTY;
        BlockEntity host = (BlockEntity) machine;
        AeExactResources resources = AeExactAccess.resources(machine);
        boolean any = resources.energy.storedNumber().signum() > 0 || !resources.fluid.isEmpty();
        // Fluid in the machine's own AE tank lives outside the exact resources, so it is checked
        // and packed on its own.
        boolean physicalFluid = AeExactProcessing.physicalFluidCount(machine).signum() > 0;
        any |= physicalFluid;
        for (VirtualItemSlot slot : resources.items) any |= !slot.isEmpty();
        for (AeExactResources.Work work : resources.work) any |= work.active();
        if (!any) return ItemStack.EMPTY;

        // The registry access comes from the host's level, so the block entity must be placed in a
        // level.
        CompoundTag contents = resources.save(host.getLevel().registryAccess());
        if (physicalFluid) {
            Object stack = AeAccess.call(AeAccess.call(machine, "getTank"), "getStack", 0);
            contents.put("physicalFluid", (CompoundTag) AeAccess.call(
                    AeAccess.type(machine, "appeng.api.stacks.GenericStack"), "writeTag",
                    host.getLevel().registryAccess(), stack));
        }
        // The class name is recorded so restore refuses to unpack into a different machine type.
        contents.putString("machine", machine.getClass().getName());
        CompoundTag wrapper = new CompoundTag();
        wrapper.put(KEY, contents);

        ItemStack item = new ItemStack(Items.PAPER);
        // A stack size of 1 keeps each item a single snapshot; restore rejects any count other
        // than 1.
        item.set(DataComponents.MAX_STACK_SIZE, 1);
        item.set(DataComponents.CUSTOM_NAME, Component.literal("AE machine resources"));
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(wrapper));
        return item;
    }

    public static ItemStack restore(Object machine, ItemStack item, boolean simulate) {
        if (item.getCount() != 1 || !item.is(Items.PAPER) || !isPacked(item)) return item.copy();
        CompoundTag contents = item.get(DataComponents.CUSTOM_DATA).copyTag().getCompound(KEY);
        if (contents.getInt("version") != 1 || !contents.getString("machine").equals(machine.getClass().getName())) return item.copy();

        Object physicalFluid = null;
        if (contents.contains("physicalFluid")) {
            // Fluid already in the tank would be overwritten, so the item is refused.
            if (AeExactProcessing.physicalFluidCount(machine).signum() > 0) return item.copy();
            physicalFluid = AeAccess.call(AeAccess.type(machine, "appeng.api.stacks.GenericStack"), "readTag",
                    ((BlockEntity) machine).getLevel().registryAccess(), contents.getCompound("physicalFluid"));
            // readTag returning null is treated as unreadable data, and the item is rejected.
            if (physicalFluid == null) return item.copy();
        }
        AeExactResources resources = AeExactAccess.resources(machine);
        // Restoring only into an empty machine means the clearing done by load cannot destroy
        // anything.
        if (resources.energy.storedNumber().signum() > 0 || !resources.fluid.isEmpty()) return item.copy();
        for (VirtualItemSlot slot : resources.items) if (!slot.isEmpty()) return item.copy();
        for (AeExactResources.Work work : resources.work) if (work.active()) return item.copy();
        if (!simulate) {
            resources.load(contents, ((BlockEntity) machine).getLevel().registryAccess());
            // The tank is set after load, and changed then runs once both parts are in place.
            if (physicalFluid != null) AeAccess.call(AeAccess.call(machine, "getTank"), "setStack", 0, physicalFluid);
            AeExactProcessing.changed(machine);
        }
        return ItemStack.EMPTY;
    }
}
