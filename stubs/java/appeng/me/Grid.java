// Stand-in for AE2's appeng.me.Grid: a network of machines with one energy store and one tick manager. tick() is one
// grid tick (whoever runs the world calls it).
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.me.service.EnergyService;
import appeng.me.service.TickManagerService;

public class Grid implements IGrid {
    private final EnergyService energy = new EnergyService();
    private final TickManagerService ticks = new TickManagerService();

    @Override
    public EnergyService getEnergyService() {
        return energy;
    }

    @Override
    public TickManagerService getTickManager() {
        return ticks;
    }

    public void tick() {
        ticks.tick();
    }
}
