// Stand-in for AE2's appeng.util.inv.InternalInventoryHost: told when an owned inventory changes.
package appeng.util.inv;

public interface InternalInventoryHost {
    void onChangeInventory(AppEngInternalInventory inventory, int slot);
}
