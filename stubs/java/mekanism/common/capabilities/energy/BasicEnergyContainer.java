// Stand-in for Mekanism's mekanism.common.capabilities.energy.BasicEnergyContainer: a long joule buffer with a
// maximum and insert/extract rules per AutomationType. Only the members that parallelapi uses or targets.
package mekanism.common.capabilities.energy;

import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.api.energy.IEnergyContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class BasicEnergyContainer implements IEnergyContainer {
    public static final Predicate<AutomationType> ALWAYS = automation -> true;
    public static final Predicate<AutomationType> INTERNAL_ONLY = automation -> automation != AutomationType.EXTERNAL;

    private long stored;
    protected final Predicate<AutomationType> canExtract;
    protected final Predicate<AutomationType> canInsert;
    private final long maxEnergy;
    private final IContentsListener listener;

    protected BasicEnergyContainer(long maxEnergy, Predicate<AutomationType> canExtract, Predicate<AutomationType> canInsert, IContentsListener listener) {
        this.maxEnergy = maxEnergy;
        this.canExtract = canExtract;
        this.canInsert = canInsert;
        this.listener = listener;
    }

    public static BasicEnergyContainer create(long maxEnergy, IContentsListener listener) {
        return new BasicEnergyContainer(maxEnergy, ALWAYS, ALWAYS, listener);
    }

    /** No rate limit: Long.MAX_VALUE. */
    protected long getInsertRate(AutomationType automationType) { return Long.MAX_VALUE; }

    protected long getExtractRate(AutomationType automationType) { return Long.MAX_VALUE; }

    @Override
    public long getEnergy() { return stored; }

    @Override
    public void setEnergy(long energy) {
        long clamped = Math.max(0L, Math.min(energy, getMaxEnergy()));
        if (clamped != stored) {
            stored = clamped;
            onContentsChanged();
        }
    }

    @Override
    public long getMaxEnergy() { return maxEnergy; }

    @Override
    public long insert(long amount, Action action, AutomationType automationType) {
        if (amount <= 0L || !canInsert.test(automationType)) return amount;
        long accepted = Math.min(Math.min(amount, getInsertRate(automationType)), Math.max(0L, getMaxEnergy() - getEnergy()));
        if (accepted <= 0L) return amount;
        if (action.execute()) {
            stored += accepted;
            onContentsChanged();
        }
        return amount - accepted;
    }

    @Override
    public long extract(long amount, Action action, AutomationType automationType) {
        if (amount <= 0L || isEmpty() || !canExtract.test(automationType)) return 0L;
        long removed = Math.min(Math.min(amount, getExtractRate(automationType)), getEnergy());
        if (action.execute() && removed > 0L) {
            stored -= removed;
            onContentsChanged();
        }
        return removed;
    }

    @Override
    public boolean isEmpty() { return stored <= 0L; }

    @Override
    public void onContentsChanged() {
        if (listener != null) listener.onContentsChanged();
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (stored > 0L) tag.putLong("stored", stored);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        stored = Math.max(0L, tag.getLong("stored"));
        onContentsChanged();
    }
}
