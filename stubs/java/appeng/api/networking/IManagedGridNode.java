// Stand-in for AE2's appeng.api.networking.IManagedGridNode: a machine's handle on its grid node (parallelapi calls
// getGrid and getNode through reflection).
package appeng.api.networking;

public interface IManagedGridNode {
    /** The grid, or null while the machine is not connected. */
    IGrid getGrid();

    /** The node, or null while the machine is not connected. */
    IGridNode getNode();
}
