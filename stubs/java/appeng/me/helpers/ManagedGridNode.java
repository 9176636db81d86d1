// Stand-in for AE2's appeng.me.helpers.ManagedGridNode: a machine's grid connection; connect() joins a grid (and
// registers a tickable owner with the grid's tick manager), disconnect() leaves it.
package appeng.me.helpers;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.me.Grid;
import appeng.me.GridNode;

public class ManagedGridNode implements IManagedGridNode {
    private final Object owner;
    private GridNode node;

    public ManagedGridNode(Object owner) {
        this.owner = owner;
    }

    public void connect(Grid grid) {
        disconnect();
        node = new GridNode(grid);
        if (owner instanceof IGridTickable tickable) grid.getTickManager().addNode(node, tickable);
    }

    public void disconnect() {
        if (node != null) ((Grid) node.getGrid()).getTickManager().removeNode(node);
        node = null;
    }

    @Override
    public IGrid getGrid() {
        return node == null ? null : node.getGrid();
    }

    @Override
    public IGridNode getNode() {
        return node;
    }

    /** Wakes the owner on its grid's tick manager; false when not connected. */
    public boolean wake() {
        return node != null && node.getGrid().getTickManager().wakeDevice(node);
    }
}
