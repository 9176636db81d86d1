// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GuiTankGauge: a gauge showing one tank,
// read through the supplier given at construction each time it is drawn.
package mekanism.client.gui.element.gauge;

import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;

public abstract class GuiTankGauge<T, TANK> extends GuiGauge<T> {
    private final Supplier<TANK> tankSupplier;

    protected GuiTankGauge(Supplier<TANK> tankSupplier, GaugeType type, IGuiWrapper gui, int x, int y, int width, int height) {
        super(type, gui, x, y, width, height);
        this.tankSupplier = tankSupplier;
    }

    public TANK getTank() {
        return tankSupplier == null ? null : tankSupplier.get();
    }
}
