// Stand-in for AE2's appeng.api.networking.ticking.ITickManager: ticks the grid's machines; wakeDevice restarts a
// sleeping one.
package appeng.api.networking.ticking;

import appeng.api.networking.IGridNode;

public interface ITickManager {
    /** Wakes the node's machine; false if the node is not ticked by this manager. */
    boolean wakeDevice(IGridNode node);
}
