// Stand-in for AE2's appeng.api.networking.ticking.IGridTickable: a machine ticked by its grid's tick manager.
package appeng.api.networking.ticking;

import appeng.api.networking.IGridNode;

public interface IGridTickable {
    TickingRequest getTickingRequest(IGridNode node);

    TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall);
}
