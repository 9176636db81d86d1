// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GuiTankGauge: a gauge showing one tank,
// read through the suppliers given at construction each time it is drawn.
package mekanism.client.gui.element.gauge;

import java.util.List;
import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;

public abstract class GuiTankGauge<T, TANK> extends GuiGauge<T> {
    private final Supplier<TANK> tankSupplier;
    private final Supplier<List<TANK>> tanksSupplier;

    protected GuiTankGauge(Supplier<TANK> tankSupplier, Supplier<List<TANK>> tanksSupplier, GaugeType type, IGuiWrapper gui, int x, int y, int width, int height) {
        super(type, gui, x, y, width, height);
        this.tankSupplier = tankSupplier;
        this.tanksSupplier = tanksSupplier;
    }

    public TANK getTank() {
        return tankSupplier == null ? null : tankSupplier.get();
    }

    /** Position of the shown tank among the machine's tanks, or -1. */
    public int getTankIndex() {
        TANK tank = getTank();
        List<TANK> tanks = tanksSupplier == null ? null : tanksSupplier.get();
        return tank == null || tanks == null ? -1 : tanks.indexOf(tank);
    }
}
