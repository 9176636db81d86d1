// Stand-in for Mekanism's mekanism.client.gui.element.bar.GuiVerticalPowerBar: the energy bar. Its
// only anonymous class ($1) is the IBarInfoHandler made in the constructor; it captures the container
// (javac's synthetic field val$container) and declares getLevel()/getTooltip(), all targeted by NativeEnergyBarMixin.
package mekanism.client.gui.element.bar;

import mekanism.api.energy.IEnergyContainer;
import mekanism.client.gui.IGuiWrapper;
import mekanism.common.util.UnitDisplayUtils;

import net.minecraft.network.chat.Component;

public class GuiVerticalPowerBar extends GuiBar<GuiBar.IBarInfoHandler> {
    private static final int WIDTH = 6;

    public GuiVerticalPowerBar(IGuiWrapper gui, IEnergyContainer container, int x, int y, int desiredHeight) {
        super(gui, new IBarInfoHandler() {
            @Override
            public Component getTooltip() {
                return Component.literal(energy(container.getEnergy()) + " / " + energy(container.getMaxEnergy()));
            }

            @Override
            public double getLevel() {
                long max = container.getMaxEnergy();
                return max <= 0 ? 0.0 : Math.min(1.0, (double) container.getEnergy() / max);
            }
        }, x, y, WIDTH, desiredHeight);
    }

    /** Joules shown in the configured unit (joules / joules-per-unit, rounded down). */
    private static String energy(long joules) {
        UnitDisplayUtils.EnergyUnit unit = UnitDisplayUtils.EnergyUnit.getConfigured();
        long shown = (long) Math.floor(joules / unit.getConversion());
        return shown + (unit == UnitDisplayUtils.EnergyUnit.FORGE_ENERGY ? " FE" : " J");
    }
}
