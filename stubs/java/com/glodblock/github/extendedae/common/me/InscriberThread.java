// Stand-in for ExtendedAE's com.glodblock.github.extendedae.common.me.InscriberThread: one of the four lanes of the
// Extended Inscriber, with its own four slots (0 top, 1 bottom, 2 middle, 3 output) and press progress, paid from
// and ticked by its host. tick() and hasCraftWork() are mixin targets of parallelapi, which also reads host,
// cachedTask, smash and processingTime through reflection.
package com.glodblock.github.extendedae.common.me;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.core.definitions.AEItems;
import appeng.recipes.handlers.InscriberProcessType;
import appeng.recipes.handlers.InscriberRecipe;
import appeng.recipes.handlers.InscriberRecipes;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import com.glodblock.github.extendedae.common.tileentities.TileExInscriber;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class InscriberThread implements InternalInventoryHost {
    public static final int MAX_PROCESSING_TIME = 200;
    /** AE per tick of progress, times the speed. */
    public static final int POWER_PER_SPEED = 10;

    private final TileExInscriber host;
    private final AppEngInternalInventory inv = new AppEngInternalInventory(this, 4);
    private boolean smash;
    private int finalStep;
    private int processingTime;
    private InscriberRecipe cachedTask;

    public InscriberThread(TileExInscriber host) {
        this.host = host;
    }

    public InternalInventory getInternalInventory() {
        return inv;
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

    public InscriberRecipe getTask() {
        if (cachedTask == null) cachedTask = InscriberRecipes.findRecipe(host.getLevel(), inv.getStackInSlot(2), inv.getStackInSlot(0), inv.getStackInSlot(1));
        return cachedTask;
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        if (slot != 3) cachedTask = null;
        host.onChangeInventory(inventory, slot);
    }

    public boolean hasCraftWork() {
        return smash || processingTime > 0 || getTask() != null;
    }

    public boolean hasAutoExportWork() {
        return host.isAutoExport() && !inv.getStackInSlot(3).isEmpty();
    }

    /** Progress per tick: 2 with no speed card, 3, 5, 10 and 50 with one to four (cards are the host's). */
    private int speed() {
        return switch (host.getUpgrades().getInstalledUpgrades(AEItems.SPEED_CARD)) {
            case 1 -> 3;
            case 2 -> 5;
            case 3 -> 10;
            case 4 -> 50;
            default -> 2;
        };
    }

    public TickRateModulation tick() {
        if (smash) {
            finalStep++;
            if (finalStep == 8) {
                finishPress();
            } else if (finalStep >= 16) {
                smash = false;
                finalStep = 0;
                processingTime = 0;
                host.markForUpdate();
            }
            return TickRateModulation.URGENT;
        }
        boolean exported = hasAutoExportWork() && host.ejectLaneOutput(this);
        InscriberRecipe task = getTask();
        if (task != null && outputFits(task)) {
            int speed = speed();
            if (host.usePower((double) POWER_PER_SPEED * speed)) {
                processingTime += speed;
                if (processingTime > MAX_PROCESSING_TIME) {
                    processingTime = MAX_PROCESSING_TIME;
                    smash = true;
                    finalStep = 0;
                    host.markForUpdate();
                }
            }
            return TickRateModulation.URGENT;
        }
        if (task == null) processingTime = 0;
        return exported || hasAutoExportWork() ? TickRateModulation.URGENT : TickRateModulation.SLEEP;
    }

    private boolean outputFits(InscriberRecipe task) {
        ItemStack result = task.getResultItem();
        ItemStack present = inv.getStackInSlot(3);
        return present.isEmpty() || ItemStack.isSameItemSameComponents(present, result)
                && present.getCount() + result.getCount() <= Math.min(inv.getSlotLimit(3), present.getMaxStackSize());
    }

    private void finishPress() {
        InscriberRecipe task = getTask();
        if (task == null || !outputFits(task)) return;
        ItemStack result = task.getResultItem();
        ItemStack present = inv.getStackInSlot(3);
        inv.setItemDirect(3, result.copyWithCount(present.getCount() + result.getCount()));
        inv.extractItem(2, 1, false);
        if (task.getProcessType() == InscriberProcessType.PRESS) {
            inv.extractItem(0, 1, false);
            inv.extractItem(1, 1, false);
        }
        cachedTask = null;
        host.markForUpdate();
    }

    public void save(CompoundTag tag) {
        tag.putBoolean("smash", smash);
        tag.putInt("finalStep", finalStep);
        tag.putInt("processingTime", processingTime);
    }

    public void load(CompoundTag tag) {
        smash = tag.getBoolean("smash");
        finalStep = tag.getInt("finalStep");
        processingTime = tag.getInt("processingTime");
        cachedTask = null;
    }
}
