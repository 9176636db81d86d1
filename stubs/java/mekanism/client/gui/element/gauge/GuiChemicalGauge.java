// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GuiChemicalGauge: shows one chemical
// tank. Declares the constructor, getScaledLevel() and getTooltipText() that NativeChemicalGaugeMixin targets.
package mekanism.client.gui.element.gauge;

import java.util.List;
import java.util.function.Supplier;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalTank;
import mekanism.client.gui.IGuiWrapper;

import net.minecraft.network.chat.Component;

public class GuiChemicalGauge extends GuiTankGauge<ChemicalStack, IChemicalTank> {
    public GuiChemicalGauge(Supplier<IChemicalTank> tankSupplier, Supplier<List<IChemicalTank>> tanksSupplier, GaugeType type, IGuiWrapper gui, int x, int y, int sizeX, int sizeY) {
        super(tankSupplier, type, gui, x, y, sizeX, sizeY);
    }

    @Override
    public int getScaledLevel() {
        IChemicalTank tank = getTank();
        if (tank == null) return 0;
        ChemicalStack stack = tank.getStack();
        return stack.isEmpty() ? 0 : scale(stack.getAmount(), tank.getCapacity());
    }

    /** The chemical's name and "amount / capacity mB", or the empty label. */
    @Override
    public List<Component> getTooltipText() {
        IChemicalTank tank = getTank();
        if (tank == null || tank.getStack().isEmpty()) return List.of(Component.translatable("mekanism.empty"));
        ChemicalStack stack = tank.getStack();
        return List.of(stack.getTextComponent(), Component.literal(stack.getAmount() + " / " + tank.getCapacity() + " mB"));
    }

    @Override
    protected int getColor() {
        // This stub fills the gauge with one fixed colour, while Mekanism draws the stored
        // chemical's own texture and tint.
        return 0xFFB0E040;
    }
}
