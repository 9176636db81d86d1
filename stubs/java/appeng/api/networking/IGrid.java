// Stand-in for AE2's appeng.api.networking.IGrid: a network with its energy and tick services.
package appeng.api.networking;

import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.ticking.ITickManager;

public interface IGrid {
    IEnergyService getEnergyService();

    ITickManager getTickManager();
}
