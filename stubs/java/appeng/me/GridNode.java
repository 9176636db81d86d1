// Stand-in for AE2's appeng.me.GridNode: a machine's node in a grid.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;

public class GridNode implements IGridNode {
    private final Grid grid;

    public GridNode(Grid grid) {
        this.grid = grid;
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }
}
