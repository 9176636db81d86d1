// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GuiEnergyGauge: shows one energy
// container. Declares the constructor, getScaledLevel() and getTooltipText() that NativeEnergyGaugeMixin targets.
package mekanism.client.gui.element.gauge;

import java.util.List;

import mekanism.api.energy.IEnergyContainer;
import mekanism.client.gui.IGuiWrapper;
import mekanism.common.util.UnitDisplayUtils;

import net.minecraft.network.chat.Component;

public class GuiEnergyGauge extends GuiGauge<Void> {
    private final IEnergyContainer container;

    public GuiEnergyGauge(IEnergyContainer container, GaugeType type, IGuiWrapper gui, int x, int y) {
        super(type, gui, x, y);
        this.container = container;
    }

    @Override
    public int getScaledLevel() {
        return container == null ? 0 : scale(container.getEnergy(), container.getMaxEnergy());
    }

    /** One line: stored / capacity in the configured energy unit. */
    @Override
    public List<Component> getTooltipText() {
        if (container == null) return List.of();
        return List.of(Component.literal(energy(container.getEnergy()) + " / " + energy(container.getMaxEnergy())));
    }

    @Override
    protected int getColor() {
        return 0xFFD03030;
    }

    /** Joules shown in the configured unit (joules / joules-per-unit, rounded down). */
    private static String energy(long joules) {
        UnitDisplayUtils.EnergyUnit unit = UnitDisplayUtils.EnergyUnit.getConfigured();
        long shown = (long) Math.floor(joules / unit.getConversion());
        return shown + (unit == UnitDisplayUtils.EnergyUnit.FORGE_ENERGY ? " FE" : " J");
    }
}
