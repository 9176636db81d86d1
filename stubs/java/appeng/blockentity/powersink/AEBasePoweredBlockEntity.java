// Stand-in for AE2's appeng.blockentity.powersink.AEBasePoweredBlockEntity: an AE2 machine with an internal AE
// buffer (field "stored") that takes power from outside (AE or FE) on its power sides and pays its work from it.
// Every power method here is a mixin target of parallelapi (AE2ExactEnergyMixin), so all power in, out and readings
// go through them.
package appeng.blockentity.powersink;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.config.PowerUnit;
import appeng.blockentity.AEBaseInvBlockEntity;
import appeng.me.energy.StoredEnergyAmount;
import java.util.EnumSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

public abstract class AEBasePoweredBlockEntity extends AEBaseInvBlockEntity {
    private final StoredEnergyAmount stored = new StoredEnergyAmount(0, 10000, this::setChanged);
    private Set<Direction> powerSides = EnumSet.allOf(Direction.class);

    public AEBasePoweredBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected void setInternalMaxPower(double maximum) {
        stored.setMaximum(maximum);
    }

    public double getInternalMaxPower() {
        return stored.getMaximum();
    }

    public double getInternalCurrentPower() {
        return stored.getAmount();
    }

    protected final Set<Direction> getPowerSides() {
        return powerSides;
    }

    protected void setPowerSides(Set<Direction> sides) {
        powerSides = sides.isEmpty() ? EnumSet.noneOf(Direction.class) : EnumSet.copyOf(sides);
    }

    /** How much the buffer still wants, up to {@code maximum} AE. */
    protected double getFunnelPowerDemand(double maximum) {
        return Math.max(0, Math.min(maximum, getInternalMaxPower() - getInternalCurrentPower()));
    }

    /** Stores AE; returns what did not fit. */
    protected double funnelPowerIntoStorage(double power, Actionable mode) {
        if (!(power > 0)) return power;
        return power - stored.insert(power, mode == Actionable.MODULATE);
    }

    /** Power offered from outside in AE; returns what was not taken. */
    public double injectAEPower(double amount, Actionable mode) {
        return funnelPowerIntoStorage(amount, mode);
    }

    /** Takes up to {@code amount} AE from the buffer; returns what was taken. */
    public double extractAEPower(double amount, Actionable mode) {
        if (!(amount > 0)) return 0;
        return stored.extract(amount, mode == Actionable.MODULATE);
    }

    /** Like {@link #extractAEPower(double, Actionable)}, with the amount scaled by the multiplier. */
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        return multiplier.divide(extractAEPower(multiplier.multiply(amount), mode));
    }

    /** How much (in {@code unit}) the machine would take, up to {@code maximum}. */
    public double getExternalPowerDemand(PowerUnit unit, double maximum) {
        return PowerUnit.AE.convertTo(unit, getFunnelPowerDemand(unit.convertTo(PowerUnit.AE, maximum)));
    }

    /** Power offered in {@code unit}; returns (in that unit) what was not taken. */
    public double injectExternalPower(PowerUnit unit, double amount, Actionable mode) {
        double leftover = funnelPowerIntoStorage(unit.convertTo(PowerUnit.AE, amount), mode);
        return PowerUnit.AE.convertTo(unit, leftover);
    }

    /** The FE capability of {@code side}: receive-only, null on a side that takes no power. */
    public IEnergyStorage getEnergyStorage(Direction side) {
        if (side != null && !powerSides.contains(side)) return null;
        return new IEnergyStorage() {
            @Override
            public int receiveEnergy(int amount, boolean simulate) {
                if (amount <= 0) return 0;
                double left = injectExternalPower(PowerUnit.FE, amount, simulate ? Actionable.SIMULATE : Actionable.MODULATE);
                return (int) Math.max(0, amount - Math.ceil(left));
            }

            @Override
            public int extractEnergy(int amount, boolean simulate) {
                return 0;
            }

            @Override
            public int getEnergyStored() {
                return (int) Math.min(Integer.MAX_VALUE, PowerUnit.AE.convertTo(PowerUnit.FE, getInternalCurrentPower()));
            }

            @Override
            public int getMaxEnergyStored() {
                return (int) Math.min(Integer.MAX_VALUE, PowerUnit.AE.convertTo(PowerUnit.FE, getInternalMaxPower()));
            }

            @Override
            public boolean canExtract() {
                return false;
            }

            @Override
            public boolean canReceive() {
                return true;
            }
        };
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        stored.setStored(tag.getDouble("internalCurrentPower"));
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putDouble("internalCurrentPower", stored.getAmount());
    }
}
