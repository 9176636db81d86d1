// Stand-in for AE2's appeng.menu.implementations.UpgradeableMenu: the menu of a machine with upgrade cards.
// parallelapi finds getHost() with MethodHandles, so its erased return type must be IUpgradeableObject.
package appeng.menu.implementations;

import appeng.api.inventories.InternalInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.menu.AEBaseMenu;
import appeng.menu.slot.AppEngSlot;
import net.minecraft.world.inventory.MenuType;

public class UpgradeableMenu<T extends IUpgradeableObject> extends AEBaseMenu {
    private final T host;

    /**
     * Adds no player or upgrade slots, unlike AE2's constructor.
     */
    public UpgradeableMenu(MenuType<?> type, int containerId, T host) {
        super(type, containerId);
        this.host = host;
    }

    public T getHost() {
        return host;
    }

    /** Adds a slot showing {@code slot} of {@code inventory} at (x, y). */
    public AppEngSlot addInventorySlot(InternalInventory inventory, int slot, int x, int y) {
        AppEngSlot added = new AppEngSlot(inventory, slot, x, y);
        addSlot(added);
        return added;
    }
}
