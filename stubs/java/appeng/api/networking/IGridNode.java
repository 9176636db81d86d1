// Stand-in for AE2's appeng.api.networking.IGridNode: one node of a grid.
package appeng.api.networking;

public interface IGridNode {
    /** The grid the node is in, or null. */
    IGrid getGrid();
}
