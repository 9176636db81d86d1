// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GuiFluidGauge: shows one fluid tank.
// Declares the constructor, getScaledLevel() and getTooltipText() that NativeFluidGaugeMixin targets.
package mekanism.client.gui.element.gauge;

import java.util.List;
import java.util.function.Supplier;

import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.client.gui.IGuiWrapper;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.fluids.FluidStack;

public class GuiFluidGauge extends GuiTankGauge<FluidStack, IExtendedFluidTank> {
    public GuiFluidGauge(Supplier<IExtendedFluidTank> tankSupplier, Supplier<List<IExtendedFluidTank>> tanksSupplier, GaugeType type, IGuiWrapper gui, int x, int y, int sizeX, int sizeY) {
        super(tankSupplier, type, gui, x, y, sizeX, sizeY);
    }

    @Override
    public int getScaledLevel() {
        IExtendedFluidTank tank = getTank();
        if (tank == null) return 0;
        FluidStack fluid = tank.getFluid();
        return fluid.isEmpty() ? 0 : scale(fluid.getAmount(), tank.getCapacity());
    }

    /** The fluid's name and "amount / capacity mB", or the empty label. */
    @Override
    public List<Component> getTooltipText() {
        IExtendedFluidTank tank = getTank();
        if (tank == null || tank.getFluid().isEmpty()) return List.of(Component.translatable("mekanism.empty"));
        FluidStack fluid = tank.getFluid();
        return List.of(fluid.getHoverName(), Component.literal(fluid.getAmount() + " / " + tank.getCapacity() + " mB"));
    }

    @Override
    protected int getColor() {
        // This stub fills the gauge with one fixed colour, while Mekanism draws the stored fluid's
        // own texture.
        return 0xFF3F76E4;
    }
}
