// Stand-in for ExtendedAE's com.glodblock.github.extendedae.common.me.InscriberThread: one of the four lanes of the
// Extended Inscriber, with its own four slots (0 top, 1 bottom, 2 middle, 3 output) and press progress, paid from
// and ticked by its host. tick() and hasCraftWork() are mixin targets of parallelapi, which also reads host,
// cachedTask, smash and processingTime through reflection.
package com.glodblock.github.extendedae.common.me;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.core.definitions.AEItems;
import appeng.recipes.handlers.InscriberRecipe;
import appeng.recipes.handlers.InscriberRecipes;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import com.glodblock.github.extendedae.common.tileentities.TileExInscriber;
import net.minecraft.nbt.CompoundTag;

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

    public TickRateModulation tick() {
        if (smash) {
            finalStep++;
            if (finalStep == 8) {
                if (InscriberRecipes.press(inv, getTask())) {
                    cachedTask = null;
                    host.markForUpdate();
                }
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
        if (task != null && InscriberRecipes.outputFits(inv, task)) {
            int speed = InscriberRecipes.speed(host.getUpgrades().getInstalledUpgrades(AEItems.SPEED_CARD));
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
