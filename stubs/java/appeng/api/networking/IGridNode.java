// Stand-in for AE2's appeng.api.networking.IGridNode: one node of a grid, belonging to a machine.
package appeng.api.networking;

public interface IGridNode {
    /** The grid the node is in, or null. */
    IGrid getGrid();

    /** The machine that owns the node. */
    Object getOwner();
}
